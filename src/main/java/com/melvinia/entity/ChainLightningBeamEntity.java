package com.melvinia.entity;

import com.melvinia.particle.ModParticles;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A short-lived arc of chain lightning. The entity sits at one end of the beam
 * and the offset to the other end is stored in synced data so the client can
 * render the bolt.
 *
 * <p>The dark variant lives for {@link #DARK_LIFETIME_TICKS}, and on the client
 * plays thunder once and flashes the sky following {@link #darkFlashIntensity}.
 */
public class ChainLightningBeamEntity extends Entity {

    private static final EntityDataAccessor<Float> OFFSET_X =
            SynchedEntityData.defineId(ChainLightningBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> OFFSET_Y =
            SynchedEntityData.defineId(ChainLightningBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> OFFSET_Z =
            SynchedEntityData.defineId(ChainLightningBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DARK =
            SynchedEntityData.defineId(ChainLightningBeamEntity.class, EntityDataSerializers.BOOLEAN);

    public static final int LIFETIME_TICKS = 10;

    /** Lifetime of dark arcs, in ticks. */
    public static final int DARK_LIFETIME_TICKS = 16;

    /** Synced energy level, clamped to 0..1 when set. */
    private static final EntityDataAccessor<Float> SUMMON_ENERGY =
            SynchedEntityData.defineId(ChainLightningBeamEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Flash intensity of a dark arc at age {@code t} ticks: stepped levels with
     * two dips, fading out linearly after tick 12.
     */
    public static float darkFlashIntensity(final float t) {
        float s;
        if (t < 3.5f)  s = 1.00f;
        else if (t < 5.0f)  s = 0.30f; // first dip
        else if (t < 8.5f)  s = 0.90f;
        else if (t < 10.5f) s = 0.30f; // second dip
        else                s = 0.80f;
        // Fade example: at t = 14 the level is 0.8 * 0.5 = 0.4, and it reaches 0 at t = 16, the
        // dark lifetime.
        if (t > 12.0f) s *= Math.max(0.0f, 1.0f - (t - 12.0f) / 4.0f); // fade
        return s;
    }

    /** 0 up to the end of the first dip, then 1 up to the end of the second dip, then 2. */
    public static int darkFlashEpoch(final float t) {
        // Boundaries match the ends of the two dips in darkFlashIntensity.
        return t < 5.0f ? 0 : t < 10.5f ? 1 : 2;
    }

    private int ticks = 0;

    /** Client-only: whether the thunder has already been played for this arc. */
    private boolean clientAudioDone = false;

    public ChainLightningBeamEntity(final EntityType<? extends ChainLightningBeamEntity> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Sets the beam endpoints. The entity is positioned at {@code from} and the
     * synced offset points to {@code to}.
     */
    public void setBeam(final Vec3 from, final Vec3 to) {
        this.setPos(from.x, from.y, from.z);
        // Offsets are synced as floats, so very long beams lose some end-point precision.
        this.entityData.set(OFFSET_X, (float) (to.x - from.x));
        this.entityData.set(OFFSET_Y, (float) (to.y - from.y));
        this.entityData.set(OFFSET_Z, (float) (to.z - from.z));
    }

    /** The beam offset from this entity's position to the other end. */
    public Vec3 getOffset() {
        return new Vec3(
                this.entityData.get(OFFSET_X),
                this.entityData.get(OFFSET_Y),
                this.entityData.get(OFFSET_Z)
        );
    }

    public void setDark(final boolean dark) {
        this.entityData.set(DARK, dark);
    }

    public boolean isDark() {
        return this.entityData.get(DARK);
    }

    public void setSummonEnergy(final float energy) {
        // Values outside the range are clamped, so 1.5 is stored as 1 and -0.2 as 0.
        this.entityData.set(SUMMON_ENERGY, Math.max(0.0f, Math.min(1.0f, energy)));
    }

    public float getSummonEnergy() {
        return this.entityData.get(SUMMON_ENERGY);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(final double distance) {
        // Compares squared distance, so the render cut-off is 128 blocks.
        return distance < 128.0 * 128.0;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(OFFSET_X, 0.0F);
        builder.define(OFFSET_Y, 0.0F);
        builder.define(OFFSET_Z, 0.0F);
        builder.define(DARK, false);
        builder.define(SUMMON_ENERGY, 0.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel server) {
            final Vec3 offset = this.getOffset();
            // A zero-length beam still ages and expires; it just emits no particles.
            if (offset.length() > 0.0001) {
                final Vec3 base = this.position();
                final boolean dark = this.isDark();
                // A burst at the far end on the first tick; afterwards normal arcs
                // only spark at a random point along the path.
                if (this.ticks == 0) {
                    // Dark arcs burst 22 void motes with a wider spread; normal arcs burst 6
                    // electric sparks.
                    server.sendParticles(dark ? ModParticles.VOID_MOTE : ParticleTypes.ELECTRIC_SPARK,
                            base.x + offset.x, base.y + offset.y, base.z + offset.z,
                            dark ? 22 : 6, dark ? 0.35 : 0.15, dark ? 0.30 : 0.15, dark ? 0.35 : 0.15,
                            dark ? 0.15 : 0.1);
                }
                if (!dark) {
                    // t lies in [0, 1), so the spark lands somewhere from the near end up to just
                    // short of the far end.
                    final double t = server.getRandom().nextDouble();
                    server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            base.x + offset.x * t, base.y + offset.y * t, base.z + offset.z * t,
                            1, 0.05, 0.05, 0.05, 0.02);
                }
            }

            // Pre-increment: a normal arc is discarded on the server tick where ticks reaches 11,
            // a dark arc when it reaches 17.
            if (++this.ticks > (this.isDark() ? DARK_LIFETIME_TICKS : LIFETIME_TICKS)) {
                this.discard();
            }
        } else if (this.isDark()) {
            // Client-only: play the thunder once at the far end of the beam.
            if (!this.clientAudioDone) {
                this.clientAudioDone = true;
                final Vec3 src = this.position().add(this.getOffset());
                // A volume this large widens the hearing range far beyond normal; pitch varies
                // from 0.8 to 1.0.
                this.level().playLocalSound(src.x, src.y, src.z,
                        SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                        10000.0f, 0.8f + this.random.nextFloat() * 0.2f, false);
                this.level().playLocalSound(src.x, src.y, src.z,
                        SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER,
                        2.0f, 0.5f + this.random.nextFloat() * 0.2f, false);
            }
            // Flash the sky while the intensity is high.
            if (darkFlashIntensity(this.tickCount) > 0.5f) {
                // Reset every qualifying tick, so the flash lapses shortly after intensity drops.
                this.level().setSkyFlashTime(2);
            }
        }
    }

    /**
     * ticks is not saved, so a reloaded arc restarts its lifetime and replays the first-tick
     * burst.
     */
    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        // no saved state
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        // no saved state
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // Ignores all damage; the beam only expires by lifetime.
        return false;
    }
}
