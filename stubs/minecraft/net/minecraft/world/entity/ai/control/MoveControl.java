// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
    }

    // Moves straight toward the wanted position (used by flying mobs such as vexes).
    public void tick() {
        if (!hasWanted) return;
        hasWanted = false;
        double step = mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) * speedModifier;
        net.minecraft.world.phys.Vec3 delta = new net.minecraft.world.phys.Vec3(wantedX - mob.getX(), wantedY - mob.getY(), wantedZ - mob.getZ());
        mob.setPos(delta.length() <= step ? new net.minecraft.world.phys.Vec3(wantedX, wantedY, wantedZ) : mob.position().add(delta.normalize().scale(step)));
    }
}
