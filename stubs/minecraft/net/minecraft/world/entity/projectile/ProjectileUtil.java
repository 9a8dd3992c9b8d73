// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    // The nearest entity in the box whose (slightly grown) bounding box the segment crosses.
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        EntityHitResult result = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(0.3);
            Vec3 at = bb.contains(from) ? from : bb.clip(from, to).orElse(null);
            if (at == null) continue;
            double d = from.distanceToSqr(at);
            if (d < best || best == 0.0) {
                best = d;
                result = new EntityHitResult(e, at);
            }
        }
        return result;
    }

    public static EntityHitResult getEntityHitResult(Level level, Projectile projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(projectile, from, to, box, filter, Double.MAX_VALUE);
    }

    /**
     * This always makes a plain Arrow with a fixed damage bonus; the game lets the arrow item
     * choose the kind of arrow and randomizes the damage.
     */
    public static AbstractArrow getMobArrow(LivingEntity mob, ItemStack arrow, float velocity, ItemStack weapon) {
        Arrow result = new Arrow(mob.level(), mob, arrow.copyWithCount(1), weapon);
        result.setBaseDamage(result.getBaseDamage() + velocity * 0.5);
        return result;
    }
}
