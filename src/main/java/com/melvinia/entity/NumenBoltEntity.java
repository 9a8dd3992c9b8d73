package com.melvinia.entity;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.hurtingprojectile.Fireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A magic bolt that flies up to {@link #MAX_RANGE} blocks from where it was fired and, on impact,
 * damages living entities within {@link #RADIUS} blocks, falling off linearly from the center to
 * zero at the edge. The shooter is never hit.
 * <p>
 * {@link #getTrailParticle()} draws a dust trail along the flight.
 * </p>
 * Saved data: {@code NumenDamage} and {@code NumenOrigin} X/Y/Z (the range anchor).
 */
public class NumenBoltEntity extends Fireball {

    public static final double DAMAGE_DIVISOR = 10.0d;

    /** Blast radius in blocks; damage falls off linearly to zero at this edge. */
    public static final double RADIUS = 3.0d;

    /** Maximum flight distance from the origin before the bolt is discarded. */
    public static final double MAX_RANGE = 32.0d;

    /** Initial speed in blocks per tick. */
    public static final double SPEED = 1.2d;

    private static final String DAMAGE_KEY = "NumenDamage";
    private static final String ORIGIN_KEY = "NumenOrigin";

    /** The computed center damage — set by the caster at spawn, carried to the impact. */
    private float centerDamage = 15.0f;
    /** Where the bolt was fired from; the range is measured from here. */
    @Nullable private Vec3 origin = null;

    private static final DustParticleOptions NUMEN_DUST = new DustParticleOptions(ARGB.colorFromFloat(1.0f, 0.69f, 0.204f, 0.502f), 1.0f);
    /** Larger dust for the impact burst. */
    private static final DustParticleOptions NUMEN_DUST_BIG = new DustParticleOptions(ARGB.colorFromFloat(1.0f, 0.69f, 0.204f, 0.502f), 1.4f);

    public NumenBoltEntity(EntityType<? extends NumenBoltEntity> type, Level level) {
        super(type, level);
    }

    public NumenBoltEntity(Level level, LivingEntity shooter, Vec3 direction, float centerDamage, ItemStack shootStack) {
        super(ModEntities.NUMEN_BOLT, shooter, direction, level);
        this.centerDamage = centerDamage;
        // The range is measured from the eyes, not the feet.
        this.origin = shooter.getEyePosition();
        setItem(shootStack);
        // Replace the default acceleration power, then launch at SPEED along the direction.
        this.accelerationPower = 0.06315789473684211;
        setDeltaMovement(direction.normalize().scale(SPEED));
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() may already have discarded the bolt, for example after a hit.
        if (isRemoved()) return;
        // Without a saved origin, anchor the range at the current position.
        if (origin == null) origin = position();
        // Compares squared distances to avoid a square root, with 32² = 1024. This runs on the
        // server only, so clients never remove the bolt themselves.
        if (level() instanceof ServerLevel && position().distanceToSqr(origin) > MAX_RANGE * MAX_RANGE) {
            discard();
            return;
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        // Clients only run the base behaviour. Damage, particles and sound come from the server.
        if (level().isClientSide()) {
            super.onHit(hit);
            return;
        }
        ServerLevel server = (ServerLevel) level();
        // On an entity hit, the blast is centred on the target's box, so the target sits near
        // distance 0 and takes almost full damage.
        final Vec3 pos = hit instanceof EntityHitResult entityHit ? entityHit.getEntity().getBoundingBox().getCenter() : hit.getLocation();
        Entity shooterEntity = getOwner();
        // Damage from the impact point, falling off linearly to zero at the radius.
        for (LivingEntity lentity : server.getEntitiesOfClass(LivingEntity.class, new AABB(pos.subtract(RADIUS, RADIUS, RADIUS), pos.add(RADIUS, RADIUS, RADIUS)), e -> e.isAlive() && e != shooterEntity)) {
            double dist = Math.sqrt(lentity.getBoundingBox().getCenter().distanceToSqr(pos));
            if (dist > RADIUS) continue;
            // Example: 15 damage at 1.5 blocks gives 15 × (1 − 0.5) = 7.5. At exactly 3 blocks it
            // gives 0 and is skipped.
            float falloff = (float) (centerDamage * (1.0d - (dist / RADIUS)));
            if (falloff <= 0.0f) continue;
            // The bolt is the direct source and the shooter is the credited attacker, which may be
            // null.
            lentity.hurt(server.damageSources().indirectMagic(this, shooterEntity), falloff);
        }
        server.sendParticles(NUMEN_DUST_BIG, pos.x, pos.y, pos.z, 50, 0.7d, 0.7d, 0.7d, 0.15d);
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y, pos.z, 30, 0.5d, 0.5d, 0.5d, 0.4d);
        server.playSound(null, pos.x, pos.y, pos.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.2f, 0.6f);
        discard();
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat(DAMAGE_KEY, centerDamage);
        // The origin is written only once it exists. tick() sets it on the first tick, so it is
        // missing only if the bolt is saved before that.
        if (origin != null) {
            output.putDouble(ORIGIN_KEY + "X", origin.x);
            output.putDouble(ORIGIN_KEY + "Y", origin.y);
            output.putDouble(ORIGIN_KEY + "Z", origin.z);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key keeps the current value, which is 15 on a freshly constructed bolt.
        centerDamage = input.getFloatOr(DAMAGE_KEY, centerDamage);
        // Only the X key is checked. A missing Y or Z reads as 0.
        if (input.read(ORIGIN_KEY + "X", Codec.DOUBLE).isPresent()) {
            origin = new Vec3(input.getDoubleOr(ORIGIN_KEY + "X", 0.0d),
                    input.getDoubleOr(ORIGIN_KEY + "Y", 0.0d),
                    input.getDoubleOr(ORIGIN_KEY + "Z", 0.0d));
        }
    }

    /**
     * Returning false keeps the bolt from being shown on fire in flight.
     */
    protected boolean shouldBurn() {
        return false;
    }

    protected ParticleOptions getTrailParticle() {
        return NUMEN_DUST;
    }
}
