// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// Keeps accelerating along its heading.
public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement, Level level) {
        this(type, level);
        snapTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        setOwner(owner);
        setDeltaMovement(movement.normalize().scale(accelerationPower));
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        Vec3 motion = getDeltaMovement();
        // Drag is always 0.95 here and shouldBurn never sets it burning; in the game water drags
        // harder and the tick ignites it when shouldBurn is true.
        setDeltaMovement(motion.add(motion.normalize().scale(accelerationPower)).scale(0.95));
    }

    protected boolean shouldBurn() {
        return true;
    }

    protected ParticleOptions getTrailParticle() {
        return ParticleTypes.SMOKE;
    }
}
