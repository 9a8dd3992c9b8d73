package com.melvinia.util;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared area targeting for the area-of-effect affixes: living, attackable entities
 *  about a point, the user never among them and never anything it spares. */
public final class AoeBurst {

    private AoeBurst() {}

    /**
     * Runs the consumer on every living entity within {@code radius} of the
     * user, the user and whatever it spares left out, and, if
     * {@code forwardHalf} is set, only those in front of the user.
     */
    public static void forEachTarget(
            ServerLevel level, LivingEntity user, double radius, boolean forwardHalf,
            Consumer<LivingEntity> each) {
        Vec3 position = user.position();
        // The box is only a coarse prefilter. The exact radius test is in the filter below.
        AABB area = user.getBoundingBox().inflate(radius);
        // Degrees to radians; the constant is pi/180.
        float yaw = user.getYRot() * 0.017453292F;
        // In Minecraft, yaw 0 faces +Z and yaw 90 faces -X. For yaw 90 the forward vector is (-1,
        // 0).
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);

        // Distance is measured in 3D between the feet positions. In the forward test, a dot
        // product of 0 (exactly abreast) counts as behind and is excluded.
        for (LivingEntity hit : level.getEntitiesOfClass(
                LivingEntity.class, area,
                entity -> entity != user
                        && entity.isAlive() && entity.isAttackable()
                        && !Allies.effectSpares(user, entity)
                        && entity.position().distanceTo(position) <= radius
                        && (!forwardHalf
                                || forwardX * (entity.getX() - position.x)
                                + forwardZ * (entity.getZ() - position.z) > 0)
    )) {
            each.accept(hit);
        }
    }

    /** Like {@link #forEachTarget}, but centred on a point: a horizontal disc of
     *  {@code radius} reaching two blocks up and down. */
    public static void forEachTargetAt(
            ServerLevel level, LivingEntity user, Vec3 point, double radius,
            Consumer<LivingEntity> each) {
        // Radius 3 gives a box 6 wide and 4 tall. The horizontal disc is tested below with squared
        // distances, and the height is bounded only by the box.
        AABB area = new AABB(point, point).inflate(radius, 2.0, radius);
        // Boxes are matched by overlap, so an entity whose feet are below the box but whose body
        // reaches into it still counts.
        for (LivingEntity hit : level.getEntitiesOfClass(
                LivingEntity.class, area,
                entity -> entity != user
                        && entity.isAlive() && entity.isAttackable()
                        && !Allies.effectSpares(user, entity)
                        && (entity.getX() - point.x) * (entity.getX() - point.x)
                                + (entity.getZ() - point.z) * (entity.getZ() - point.z)
                                <= radius * radius
        )) {
            each.accept(hit);
        }
    }
}
