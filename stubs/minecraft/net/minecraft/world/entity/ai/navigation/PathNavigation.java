// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

// No pathfinding: a path is the straight line to the target, and tick() walks the mob along it.
public class PathNavigation {
    protected final Mob mob;
    private Path path;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public Path createPath(BlockPos target, int accuracy) {
        return new Path(java.util.List.of(new Node(mob.getBlockX(), mob.getBlockY(), mob.getBlockZ()),
                new Node(target.getX(), target.getY(), target.getZ())), target, true);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        // Always reports success, while the game returns false when no path to the entity can be
        // found.
        targetEntity = entity;
        path = createPath(entity, 1);
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Path path, double speed) {
        targetEntity = null;
        this.path = path;
        speedModifier = speed;
        return path != null;
    }

    public void setSpeedModifier(double speed) {
        speedModifier = speed;
    }

    public boolean isDone() {
        return path == null;
    }

    public void stop() {
        path = null;
        targetEntity = null;
    }

    public void tick() {
        if (path == null) return;
        Node end = path.getEndNode();
        Vec3 goal = targetEntity != null ? targetEntity.position() : new Vec3(end.x + 0.5, end.y, end.z + 0.5);
        Vec3 delta = goal.subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        if (delta.horizontalDistance() <= Math.max(step, 0.5)) {
            mob.setPos(goal.x, goal.y, goal.z);
            if (targetEntity == null) path = null;
            return;
        }
        // Sets the position directly, through any blocks in the way, while the game steers the mob
        // through its move control.
        mob.setPos(mob.position().add(delta.normalize().scale(step)));
        mob.setYRot((float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0));
    }
}
