// Stand-in for Minecraft 26.x (common side): an explosion that hurts entities and breaks nothing.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final DamageSource damage;
    private final ExplosionDamageCalculator calc;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, DamageSource damage, ExplosionDamageCalculator calc, Vec3 center, float radius) {
        this.level = level;
        this.damage = damage != null ? damage : Explosion.getDefaultDamageSource(level, source);
        this.calc = calc;
        this.center = center;
        this.radius = radius;
    }

    @Override public Vec3 center() { return center; }
    @Override public float radius() { return radius; }

    public void explode() {
        double r = radius * 2;
        for (Entity e : level.getEntities((Entity) null, new AABB(center.subtract(r, r, r), center.add(r, r, r)), e -> true)) {
            if (!calc.shouldDamageEntity(this, e)) continue;
            float amount = calc.getEntityDamageAmount(this, e);
            if (amount > 0) e.hurtServer(level, damage, amount);
        }
    }
}
