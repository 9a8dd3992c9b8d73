package com.melvinia.rift;

import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.melvinia.entity.ChainLightningBeamEntity;
import com.melvinia.entity.ModEntities;
import com.melvinia.particle.ModParticles;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3;

/** Server-driven visuals and sounds: the tier-scaled opening cinematic, the dark summon
 *  beam, the shadow burst and the per-wave start cue.
 *  Encapsulates the particle/spawn calls so the phase classes just tick timing. */
public final class RiftParticles {
    private RiftParticles() {}

    // Void-smoke dust color: near-black, faint violet tint (ARGB).
    private static final int VOID_COLOR = ARGB.colorFromFloat(1f, 0.08f, 0f, 0.12f);

    // --- Opening cinematic ---

    /** Drives the tier-scaled opening: opening sounds, cosmetic lightning, the rift weather,
     *  and a darkness pulse for nearby players. Pure presentation. */
    public static void tickOpening(ServerLevel level, BlockPos pos, int openTick, int tier) {
        // Darkness pulse for players within 30 blocks
        if (openTick == 160) {
            double r = 30;
            double cx = pos.getX() + 0.5, cy = pos.getY(), cz = pos.getZ() + 0.5;
            // Compares squared distances against 30², which avoids a square root.
            for (var p : level.getPlayers(p -> p.distanceToSqr(cx, cy, cz) < r * r)) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
            }
        }

        if (openTick == 1) {
            level.playSound(null, pos, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.0f, 0.8f);
            level.playSound(null, pos, SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 0.5f, 0.5f);
        }

        // Phase 2: cosmetic lightning and the start of the rift weather
        if (openTick > 60 && openTick <= 120) {
            if (openTick == 65 && isCosmeticLightningAllowed(level, pos)) {
                spawnCosmeticLightning(level, pos, 3, 6); // close flash
            }
            if (openTick == 70) {
                RiftWeather.startRiftWeather(level, tier);
            }
            if (openTick == 100 && isCosmeticLightningAllowed(level, pos)) {
                spawnCosmeticLightning(level, pos, 5, 8); // farther flash
            }
        }

        // Phase 3: Tear forming, lightning crescendo
        if (openTick > 120 && openTick <= 180) {
            if (openTick == 130) {
                level.playSound(null, pos, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 2.0f, 0.5f);
            }

            // Cosmetic lightning scales with tier — more tiers = more storm
            int burstCount = Math.min(10, 2 + tier / 10);
            int burstStart = 140;
            for (int i = 0; i < burstCount; i++) {
                int strikeTime = burstStart;
                if (openTick == strikeTime && isCosmeticLightningAllowed(level, pos)) {
                    spawnCosmeticLightning(level, pos, 3, 10);
                }
                // The gaps shrink 6, 5, 4, 3, 2, then 1. Ten strikes fall at 140, 146, 151, 155,
                // 158, 160, 161, 162, 163 and 164, all inside the 180 window.
                burstStart += Math.max(1, 6 - i);
            }
        }

        if (openTick == 160) {
            level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0f, 0.6f);
        }
    }

    public static boolean isCosmeticLightningAllowed(ServerLevel level, BlockPos altarPos) {
        if (!(level.getBlockEntity(altarPos) instanceof RiftAltarBlockEntity altar)) {
            // With no altar block entity at the position, lightning is allowed by default.
            return true;
        }
        return altar.isCosmeticLightningEnabled();
    }

    public static void spawnCosmeticLightning(ServerLevel level, BlockPos pos, int minRadius, int maxRadius) {
        var rng = ThreadLocalRandom.current();
        double angle = rng.nextDouble() * Math.PI * 2;
        // nextInt's upper bound is exclusive, so +1 makes maxRadius reachable.
        int radius = rng.nextInt(minRadius, maxRadius + 1);
        int bx = pos.getX() + (int)(Math.cos(angle) * radius);
        int bz = pos.getZ() + (int)(Math.sin(angle) * radius);
        // The bolt is placed on the motion-blocking surface at that column.
        int topY = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, bx, bz);
        var bolt = EntityTypes.LIGHTNING_BOLT.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        if (bolt != null) {
            // A visual-only bolt does not ignite blocks or hurt entities.
            bolt.setVisualOnly(true);
            bolt.setPos(bx + 0.5, topY, bz + 0.5);
            level.addFreshEntity(bolt);
        }
    }

    // --- Summon VFX ---

    /** Dark-variant chain-lightning beam from the altar core to the target. */
    public static void spawnDarkSummonBolt(ServerLevel level, BlockPos altarPos, Vec3 target, float energy) {
        ChainLightningBeamEntity beam = ModEntities.CHAIN_LIGHTNING_BEAM.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        if (beam != null) {
            // The beam starts 6.5 blocks above the altar block and ends 1 block above the target
            // position.
            Vec3 corePos = new Vec3(altarPos.getX() + 0.5, altarPos.getY() + 6.5, altarPos.getZ() + 0.5);
            beam.setBeam(corePos, target.add(0, 1.0, 0));
            beam.setDark(true);
            beam.setSummonEnergy(energy);
            level.addFreshEntity(beam);
        }
    }

    /** Soft black burst one block above the given position. */
    public static void spawnShadowBurst(ServerLevel level, Vec3 pos) {
        double x = pos.x, y = pos.y + 1.0, z = pos.z;
        // Args after the coordinates: particle count, then x/y/z spread, then speed.
        level.sendParticles(new DustParticleOptions(VOID_COLOR, 1.6f), x, y, z, 16, 0.35, 0.55, 0.35, 0.03);
        level.sendParticles(ModParticles.VOID_MOTE, x, y, z, 12, 0.25, 0.45, 0.25, 0.16);
        level.playSound(null, x, y, z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 1.0f);
    }

    // --- Per-wave cue ---

    /** Era-scaled wave-start sound: a roar in the GREATER era, a dragon growl in the PERFECT era. */
    public static void spawnWaveStartBurst(ServerLevel level, BlockPos altarPos, int riftLevel) {
        RiftLevelData.Era era = RiftLevelData.getEra(riftLevel);
        // Eras other than GREATER and PERFECT play no cue.
        if (era == RiftLevelData.Era.GREATER) {
            level.playSound(null, altarPos, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.0f, 0.6f);
        } else if (era == RiftLevelData.Era.PERFECT) {
            level.playSound(null, altarPos, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
    }
}
