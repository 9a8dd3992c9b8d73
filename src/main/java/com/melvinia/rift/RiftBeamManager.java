package com.melvinia.rift;

import com.melvinia.MelviNia;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.RiftBeamBlockEntity;
import com.melvinia.effect.ModEffects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Per-challenge beam scheduler. Spawns temporary beam blocks into the arena
 * at a fixed interval and stores the beam type on the block's
 * RiftBeamBlockEntity.
 *
 * Effects apply when a participant walks close to the beam (auto-pickup).
 * Beams despawn after a timeout or once collected.
 */
public final class RiftBeamManager {

    /**
     * 600 ticks is 30 s at 20 ticks per second. The first beam also waits a full interval, because
     * the constructor starts the timer here rather than at 0.
     */
    private static final int BEAM_SPAWN_INTERVAL = RiftConstants.BEAM_SPAWN_INTERVAL_TICKS;       // 30 seconds
    private static final double PLAYER_PICKUP_RADIUS_SQ = 2.25; // 1.5 block radius (squared)

    private final ServerLevel world;
    private final BlockPos altarPos;
    private final Set<UUID> participants;
    private int spawnTimer;

    private static class ActiveBeam {
        final BlockPos pos;
        final BeamType type;
        int ticksRemaining;
        final boolean isEdge;
        boolean collected = false;

        ActiveBeam(BlockPos pos, BeamType type, int ticksRemaining, boolean isEdge) {
            // Copied so a mutable position passed in cannot move the beam afterwards.
            this.pos = pos.immutable();
            this.type = type;
            this.ticksRemaining = ticksRemaining;
            this.isEdge = isEdge;
        }
    }

    private final List<ActiveBeam> activeBeams = new ArrayList<>();

    public RiftBeamManager(ServerLevel world, BlockPos altarPos, Set<UUID> participants) {
        this.world = world;
        this.altarPos = altarPos.immutable();
        this.participants = participants;
        this.spawnTimer = BEAM_SPAWN_INTERVAL;
    }

    /** Advances the spawn timer and all active beams by one tick. */
    public void tick() {
        spawnTimer--;
        if (spawnTimer <= 0) {
            spawnBeam();
            spawnTimer = BEAM_SPAWN_INTERVAL;
        }
        tickActiveBeams();
    }

    private void tickActiveBeams() {
        Iterator<ActiveBeam> it = activeBeams.iterator();
        while (it.hasNext()) {
            ActiveBeam beam = it.next();
            // Decrement happens before the pickup and particle checks. A beam spawned with 600
            // ticks reaches 0 on its 600th tick, which is the same tick the next spawn fires. So
            // without a failed placement only one beam is normally alive at a time.
            beam.ticksRemaining--;

            // Check for nearby participants for auto-pickup
            if (!beam.collected) {
                checkProximityPickup(beam);
            }

            // Spawn a few ambient particles while active (uncollected)
            if (!beam.collected && beam.ticksRemaining % 4 == 0) {
                spawnAmbientParticles(beam);
            }

            // A beam collected earlier in this same iteration is removed now, not on the next
            // tick.
            if (beam.ticksRemaining <= 0 || beam.collected) {
                despawnBeam(beam);
                it.remove();
            }
        }
    }

    private void checkProximityPickup(ActiveBeam beam) {
        // Use XZ distance plus a lower Y bound so players standing on the tile
        // or walking past can trigger pickup
        double beamX = beam.pos.getX() + 0.5;
        double beamZ = beam.pos.getZ() + 0.5;
        double beamY = beam.pos.getY();

        for (ServerPlayer player : world.players()) {
            if (!participants.contains(player.getUUID())) continue;
            if (!player.isAlive()) continue;

            // Y check: player must not be more than 1 block below the beam
            if (player.position().y < beamY - 1.0) continue;

            // XZ distance check
            double dx = player.position().x - beamX;
            double dz = player.position().z - beamZ;
            // Compares squared distances to avoid a sqrt. Example: dx=1, dz=1 gives 2 ≤ 2.25, so
            // the beam is picked up. dx=1.2, dz=1 gives 2.44, so it is not.
            if (dx * dx + dz * dz <= PLAYER_PICKUP_RADIUS_SQ) {
                collectBeam(beam, player);
                // Only one player can collect a beam. The first participant in world.players()
                // order that qualifies wins.
                return;
            }
        }
    }

    private void collectBeam(ActiveBeam beam, ServerPlayer player) {
        beam.collected = true;

        applyBeamEffect(beam.type, beam.isEdge, player);

        world.playSound(null, player.blockPosition(),
                beam.type.getCollectSound(), SoundSource.PLAYERS, 1.5f, 1.0f);

        player.sendOverlayMessage(
                Component.literal(beam.type.getDisplayName() + " Beam!")
                        .withStyle(beam.type.getFormatting(), ChatFormatting.BOLD));

        spawnCollectParticles(beam);

        MelviNia.LOGGER.debug("Beam {} collected by {} at {}",
                beam.type.name(), player.getName().getString(), beam.pos);
    }

    private void applyBeamEffect(BeamType type, boolean isEdge, ServerPlayer player) {
        switch (type) {
            case WRATH -> {
                player.addEffect(new MobEffectInstance(
                        ModEffects.WRATH, RiftConstants.BEAM_WRATH_DURATION_TICKS, 0, false, true, true));
            }
            case VITALITY -> {
                // Heals three quarters of max health, for example 15 of 20.
                player.heal(player.getMaxHealth() * 0.75f);
                player.addEffect(new MobEffectInstance(
                        MobEffects.REGENERATION, RiftConstants.BEAM_VITALITY_DURATION_TICKS, 1, false, true, true));
            }
            case SWIFTNESS -> {
                player.addEffect(new MobEffectInstance(
                        MobEffects.SPEED, RiftConstants.BEAM_SWIFTNESS_DURATION_TICKS, 0, false, true, true));
                player.addEffect(new MobEffectInstance(ModEffects.BEAM_SWIFTNESS, RiftConstants.BEAM_SWIFTNESS_DURATION_TICKS, 0, false, true, true));
            }
            case IMMUNITY -> {
                // Edge beams, spawned while nobody was inside the arena, grant the longer 10 s
                // instead of 6 s. Amplifier 4 is Resistance V.
                int duration = isEdge ? RiftConstants.BEAM_EDGE_IMMUNITY_DURATION_TICKS : RiftConstants.BEAM_IMMUNITY_DURATION_TICKS;
                player.addEffect(new MobEffectInstance(
                        MobEffects.RESISTANCE, duration, 4, false, true, true));
            }
            case FEAST -> {
                player.getFoodData().eat(13, 13.0f);
            }
        }
    }

    private void spawnBeam() {
        // An empty participant set, or participants who are dead, in another level, or beyond 22
        // blocks, all select edge mode.
        boolean playersInArena = isAnyParticipantInside();
        BeamType type;
        int lifetime;
        BlockPos pos;

        if (playersInArena) {
            // Normal mode: random beam, spawn inside arena
            type = BeamType.random();
            lifetime = RiftConstants.BEAM_LIFETIME_TICKS; // 30s
            pos = findNormalBeamPosition();
        } else {
            // Edge mode: always immunity, spawn on the outskirts
            type = BeamType.IMMUNITY;
            lifetime = RiftConstants.BEAM_EDGE_LIFETIME_TICKS;
            // This ring sits at 20–22 blocks, right at the 22-block radius used by
            // isAnyParticipantInside.
            pos = findBeamPositionLegacy(RiftConstants.BEAM_EDGE_SPAWN_RADIUS_MIN, RiftConstants.BEAM_EDGE_SPAWN_RADIUS_MAX);
        }

        // Positions from every finder are re-checked here. Even the altarPos.above(2) fallback is
        // never tested for air before this point.
        if (!world.getBlockState(pos).isAir()) {
            // Block is occupied — try to find a nearby air pocket.
            // Search a 7×3×7 box (x ±3, y 0..2, z ±3) around pos and take the
            // first air block; copy it, since the iteration cursor is mutable.
            BlockPos fallback = null;
            for (BlockPos candidate : BlockPos.betweenClosed(
                    pos.offset(-3, 0, -3), pos.offset(3, 2, 3))) {
                if (world.getBlockState(candidate).isAir()) {
                    fallback = candidate.immutable();
                    break;
                }
            }
            if (fallback == null) {
                // No air pocket found — give up entirely
                MelviNia.LOGGER.warn("Beam not spawned: no air block near {}", pos);
                // The caller still resets the timer, so a failed spawn means the next attempt
                // comes a full interval later.
                return;
            }
            pos = fallback;
        }

        world.setBlockAndUpdate(pos, ModBlocks.RIFT_BEAM.defaultBlockState());

        // Store the beam type on the block entity and sync it
        if (world.getBlockEntity(pos) instanceof RiftBeamBlockEntity beamBE) {
            beamBE.setBeamType(type);
            world.sendBlockUpdated(pos, world.getBlockState(pos), world.getBlockState(pos), 2);
        }

        activeBeams.add(new ActiveBeam(pos, type, lifetime, !playersInArena));

        // Spawn colored dust particles around the new beam; world.sendParticles
        // broadcasts to all nearby clients
        double px = pos.getX() + 0.5;
        double py = pos.getY() + 0.5;
        double pz = pos.getZ() + 0.5;
        DustParticleOptions dustOpts = new DustParticleOptions(
                ARGB.colorFromFloat(1.0f, type.getRed(), type.getGreen(), type.getBlue()), 1.5f);
        world.sendParticles(dustOpts, px, py, pz, 20, 0.3, 0.5, 0.3, 0.01);
        world.sendParticles(ParticleTypes.END_ROD, px, py, pz, 8, 0.2, 0.4, 0.2, 0.03);

        // Play a spawn sound at the beam location (only nearby players can hear it)
        world.playSound(null, pos, SoundEvents.BEACON_ACTIVATE,
                SoundSource.BLOCKS, 1.0f, 1.5f);

        MelviNia.LOGGER.debug("Beam {} spawned at {} (edge={})",
                type.name(), pos, !playersInArena);
    }

    /** Find spawn position inside the arena (normal mode). */
    private BlockPos findNormalBeamPosition() {
        RiftArenaCache cache = RiftArenaCache.getCache(world, altarPos);
        if (cache != null && cache.isReady()) {
            Vec3 spawnPos = cache.findSpawnPosition(EntityTypes.ITEM, 1.0f);
            // containing floors each coordinate to the block holding the point.
            if (spawnPos != null) return BlockPos.containing(spawnPos);
        }
        // Fallback: old method but narrow radius
        return findBeamPositionLegacy(4, 10);
    }

    /** Check if any participant is inside the arena radius. ~22 block radius. */
    private boolean isAnyParticipantInside() {
        double cx = altarPos.getX() + 0.5;
        double cz = altarPos.getZ() + 0.5;
        double radiusSq = RiftConstants.FORCEFIELD_RADIUS * RiftConstants.FORCEFIELD_RADIUS;
        for (java.util.UUID uuid : participants) {
            net.minecraft.server.level.ServerPlayer player =
                    world.getServer().getPlayerList().getPlayer(uuid);
            if (player == null || !player.isAlive() || player.level() != world) continue;
            double dx = player.getX() - cx;
            double dz = player.getZ() - cz;
            if (dx * dx + dz * dz <= radiusSq) return true;
        }
        return false;
    }

    private void despawnBeam(ActiveBeam beam) {
        // Remove the beam block
        if (world.getBlockState(beam.pos).is(ModBlocks.RIFT_BEAM)) {
            world.removeBlock(beam.pos, false);
        }

        if (!beam.collected) {
            // Uncollected beams fade out with a few dull particles
            DustParticleOptions dustOpts = new DustParticleOptions(
                    ARGB.colorFromFloat(1.0f, beam.type.getRed(),
                            beam.type.getGreen(), beam.type.getBlue()), 1.0f);
            double px = beam.pos.getX() + 0.5;
            double py = beam.pos.getY() + 0.5;
            double pz = beam.pos.getZ() + 0.5;
            world.sendParticles(dustOpts, px, py, pz, 10, 0.3, 0.3, 0.3, 0.02);
            world.playSound(null, beam.pos, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.BLOCKS, 0.5f, 1.5f);
        }
        // Collected beams despawn silently — the particle burst already played
    }

    private void spawnAmbientParticles(ActiveBeam beam) {
        // Gentle colored particles around the beam
        DustParticleOptions dustOpts = new DustParticleOptions(
                ARGB.colorFromFloat(1.0f, beam.type.getRed(),
                        beam.type.getGreen(), beam.type.getBlue()), 1.2f);
        double px = beam.pos.getX() + 0.5;
        double py = beam.pos.getY() + 0.3;
        double pz = beam.pos.getZ() + 0.5;
        world.sendParticles(dustOpts, px, py, pz, 3, 0.4, 0.1, 0.4, 0.01);
    }

    private void spawnCollectParticles(ActiveBeam beam) {
        double px = beam.pos.getX() + 0.5;
        double py = beam.pos.getY() + 1.0;
        double pz = beam.pos.getZ() + 0.5;
        DustParticleOptions dustOpts = new DustParticleOptions(
                ARGB.colorFromFloat(1.0f, beam.type.getRed(),
                        beam.type.getGreen(), beam.type.getBlue()), 2.0f);
        world.sendParticles(dustOpts, px, py, pz, 30, 0.5, 0.8, 0.5, 0.05);
        world.sendParticles(ParticleTypes.END_ROD, px, py, pz, 10, 0.3, 0.5, 0.3, 0.08);
    }

    /** Ring-based position finder, used for edge beams and when RiftArenaCache is not ready. */
    private BlockPos findBeamPositionLegacy(int minRadius, int maxRadius) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // The upper bound is exclusive, so +1 makes maxRadius itself reachable. The (int)
            // casts truncate toward zero.
            int radius = rng.nextInt(minRadius, maxRadius + 1);
            int x = altarPos.getX() + (int) (Math.cos(angle) * radius);
            int z = altarPos.getZ() + (int) (Math.sin(angle) * radius);

            int maxDy = 5;
            for (int dy = 0; dy <= maxDy; dy++) {
                // Scans heights in the order 0, +1, −1, +2, −2 … ±5. The result is the closest
                // height to the altar, with upward tried before downward at each distance.
                for (int signedDy : (dy == 0 ? new int[]{0} : new int[]{dy, -dy})) {
                    BlockPos candidate = new BlockPos(x, altarPos.getY() + signedDy, z);
                    // Needs a full, conducting block with air above it. The air block above is
                    // returned, so the beam stands on the surface.
                    if (world.getBlockState(candidate).isRedstoneConductor(world, candidate)) {
                        BlockPos above = candidate.above();
                        if (world.getBlockState(above).isAir()) {
                            return above;
                        }
                    }
                }
            }
        }
        return altarPos.above(2);
    }

    /** Removes all active beam blocks and forgets them. */
    public void cleanup() {
        for (ActiveBeam beam : activeBeams) {
            if (world.getBlockState(beam.pos).is(ModBlocks.RIFT_BEAM)) {
                world.removeBlock(beam.pos, false);
            }
        }
        // Skips the fade-out effects. Later ticks do nothing until the next spawn adds a beam.
        activeBeams.clear();
    }
}
