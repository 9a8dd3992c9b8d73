// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }
    public float getKnockbackMultiplier(Entity entity) { return 1f; }

    /** Full exposure assumed: falls off linearly to zero at twice the radius. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float d = 2f * explosion.radius();
        double impact = 1 - Math.sqrt(entity.distanceToSqr(explosion.center())) / d;
        return impact <= 0 ? 0f : (float) ((impact * impact + impact) / 2 * 7 * d + 1);
    }
}
