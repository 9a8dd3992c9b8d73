package com.melvinia.reveal;

import com.melvinia.network.StalkerEventPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Phantoms that may haunt a player holding up a revealing item outside safe daylight. Each specter waits at a bearing
 * until first seen, then creeps closer while watched, may relocate or bite once the player looks away, and bites when
 * fully risen. Bright open daylight makes them retreat.
 */
public final class PhantomStalker {
    private PhantomStalker() {}

    public static final int PHASE_NONE = 0;
    /** Waits at its bearing until first seen. */
    public static final int PHASE_WAITING = 1;
    public static final int PHASE_HUNT = 2;
    public static final int PHASE_RELENTLESS = 3;

    /**
     * Seen ticks to go from progress 0 to 1.
     */
    public static final float RISE_TICKS = 30.0f;

    public static final float DECAY_PER_TICK = 0.005f;

    /** Progress a specter falls back to after biting. */
    public static final float AFTER_STRIKE = 0.45f;

    /** A bite never takes the player below this health. */
    private static final float HEALTH_FLOOR = 1.0f;
    private static final float STRIKE_DAMAGE = 4.0f;

    /** Spawn chance before the depletion and haunt bonuses. */
    private static final float BASE_CHANCE = 0.05f;
    /** Added in proportion to how much of the pendant's clarity is spent. */
    private static final float MISSING_BONUS = 0.50f;
    /** Added when the pendant is haunted. */
    public static final float HAUNT_BONUS = 0.30f;
    /** Each additional watcher survives with this multiple of the prior chance. */
    private static final float CHAIN_FACTOR = 0.50f;
    private static final int MAX_SPECTERS = 3;
    /** Minimum ticks between bites across all specters of a player. */
    private static final int BITE_STAGGER_TICKS = 6;

    /** Free line length a spawn bearing should have; otherwise the bearing with the most room wins. */
    private static final double PLACEMENT_MIN_FREE = 10.0;
    /** Minimum angular separation between specters in radians (~51 deg). */
    private static final float STALKER_SPACING = 0.9f;

    /** Distance from the eyes and height above them at progress 0 (far) and 1 (near). */
    public static final float DIST_FAR = 20.0f;
    public static final float DIST_NEAR = 1.1f;
    public static final float HEIGHT_FAR = 6.0f;
    public static final float HEIGHT_NEAR = 0.0f;
    /** Minimum cosine between the look direction and a point for it to count as seen. */
    public static final float SEEN_DOT = 0.42f;

    /**
     * Ticks a hunter must stay unseen before its approach roll.
     */
    private static final int LOOKAWAY_GRACE_TICKS = 6;

    public record SpecterState(int id, int phase, float progress, float bearing) {}

    /** A player's specters and whether they currently stand safe. */
    public record Snapshot(List<SpecterState> specters, boolean safe) {
        /** Shared empty value. */
        public static final Snapshot NONE = new Snapshot(List.of(), true);
    }

    /** Internal mutable state; {@link #snapshotOf} freezes it into {@link SpecterState} views for consumers. */
    private static final class State {
        int id;
        int phase;
        float progress;
        float bearing;
        /** Game tick the specter last lost sight, Long.MIN_VALUE while seen (grace hysteresis). */
        long unseenSince = Long.MIN_VALUE;
        /** Whether this specter's approach roll already happened in the current unseen stretch. */
        boolean rolledThisUnseen;

        /**
         * Starts at progress 0, the far high point.
         */
        State(int id, float bearing) {
            this.id = id;
            this.phase = PHASE_WAITING;
            this.bearing = bearing;
        }
    }

    /** Stalking state of one player. */
    private static final class PerPlayer {
        /** Whether this raise already rolled spawns. */
        boolean rolled;
        /** Specters spawned during this raise. */
        final List<State> stalkers = new ArrayList<>(MAX_SPECTERS);
        int nextId;
        /** Global cadence for every specter bite. */
        long lastBiteTick = Long.MIN_VALUE;
        /**
         * Game tick of the last tickRaised call, Long.MIN_VALUE before the first.
         */
        long lastTick = Long.MIN_VALUE;
        /** Remaining use ticks at the last tick; a value that does not drop marks a new raise. */
        int lastRemaining = Integer.MIN_VALUE;
    }

    /**
     * Minimum sky light at the eyes, on the 0..15 scale, for safety.
     */
    private static final int SUNLIT_SKY_LIGHT = 10;

    /**
     * Entries leave this map only through forget and clearAll.
     */
    private static final Map<UUID, PerPlayer> STALKERS = new HashMap<>();

    /** Called each tick while a revealing item is raised, with its remaining use ticks. */
    public static void tickRaised(ServerLevel level, LivingEntity user, int remaining) {
        if (!(user instanceof ServerPlayer player)) {
            return;
        }
        PerPlayer state = STALKERS.computeIfAbsent(player.getUUID(), k -> new PerPlayer());
        long now = level.getGameTime();
        // A new raise begins after a missed tick, a clock jump back, or when the
        // remaining ticks fail to drop; it re-arms the spawn roll.
        boolean fresh = state.lastTick == Long.MIN_VALUE || now > state.lastTick + 1 || now < state.lastTick
                || remaining >= state.lastRemaining;
        if (fresh) {
            state.rolled = false;
            state.stalkers.clear();
            state.nextId = 0;
            state.lastBiteTick = Long.MIN_VALUE;
        }
        state.lastTick = now;
        state.lastRemaining = remaining;
        // Peaceful drops the specters on every tick but leaves rolled as it was, so a raise that
        // rolled before switching to peaceful does not roll again.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            state.stalkers.clear();
            return;
        }
        boolean safe = isSafe(level, player);
        if (!state.rolled && !safe) {
            // The spawn roll happens once per raise, on the first unsafe tick.
            state.rolled = true;
            float chance = spawnChance(level, player);
            // Chance halves per extra watcher, e.g. 0.30 then 0.15 then 0.075; the worst case 0.85
            // (0.05 + 0.50 + 0.30) stays below 1, so a run of spawns always ends.
            while (state.stalkers.size() < MAX_SPECTERS && level.getRandom().nextFloat() < chance) {
                State s = new State(state.nextId++, pickBearing(level, player, state, null));
                state.stalkers.add(s);
                send(player, 0, s);
                chance *= CHAIN_FACTOR;
            }
            if (!state.stalkers.isEmpty()) {
                // Only a roll that actually spawned something taints the pendant.
                Clarity.markHaunt(player.getUUID());
            }
        }
        if (state.stalkers.isEmpty()) {
            return;
        }
        // Explicit iterator so dispersed specters can be removed mid-loop.
        Iterator<State> it = state.stalkers.iterator();
        while (it.hasNext()) {
            State s = it.next();
            Vec3 pos = logicalPos(level, player, s);
            boolean seen = isSeen(player, pos);
            switch (s.phase) {
                case PHASE_WAITING -> {
                    if (seen) {
                        // The first sighting starts the hunt.
                        s.phase = PHASE_HUNT;
                        s.unseenSince = Long.MIN_VALUE;
                        s.rolledThisUnseen = false;
                    }
                }
                case PHASE_HUNT -> {
                    if (seen) {
                        s.unseenSince = Long.MIN_VALUE;
                        s.rolledThisUnseen = false;
                        if (!safe) {
                            // 1/RISE_TICKS per seen tick: 30 seen ticks take progress from 0 to 1,
                            // about 17 from AFTER_STRIKE.
                            s.progress = Math.min(1.0f, s.progress + 1.0f / RISE_TICKS);
                        }
                    } else {
                        if (s.unseenSince == Long.MIN_VALUE) {
                            s.unseenSince = now;
                        }
                        // With LOOKAWAY_GRACE_TICKS at 6, a glance away must last 6 ticks before
                        // any roll.
                        if (!safe && !s.rolledThisUnseen && now - s.unseenSince >= LOOKAWAY_GRACE_TICKS) {
                            // One approach chance per unseen period, not per tick: a
                            // continuous side glance is not a death sentence.
                            s.rolledThisUnseen = true;
                            // Half the rolls do nothing; a strike needs a second heads plus an
                            // open cooldown, so at most a quarter of rolls bite.
                            if (level.getRandom().nextBoolean()) {
                                // Either strike from ahead (second coin flip, bite cooldown open) or relocate.
                                if (level.getRandom().nextBoolean() && biteReady(state, now)) {
                                    ultra(level, player, state, s);
                                } else {
                                    s.bearing = pickBearing(level, player, state, s);
                                    send(player, 1, s);
                                }
                            }
                        }
                    }
                }
                case PHASE_RELENTLESS -> {
                    // Relentless specters close in whether seen or not.
                    if (!safe) {
                        s.progress = Math.min(1.0f, s.progress + 1.0f / RISE_TICKS);
                    }
                }
                default -> {}
            }
            if (safe) {
                // Daylight pulls progress back 0.02 per tick, so a full rise takes 50 safe ticks
                // to undo.
                s.progress = Math.max(0.0f, s.progress - 0.02f);
                if (s.progress <= 0.0f && s.phase != PHASE_WAITING) {
                    // Only active hunters disperse into daylight. Waiting specters remain.
                    it.remove();
                    continue;
                }
            }
            // Seen specters bite as soon as the cooldown opens.
            if (s.progress >= 1.0f && s.phase != PHASE_WAITING) {
                // Relentless specters may strike unseen; hunters still need to be seen.
                if ((s.phase == PHASE_RELENTLESS || seen) && biteReady(state, now)) {
                    // One cooldown per player, so several risen specters cannot bite on the same
                    // tick.
                    state.lastBiteTick = now;
                    strike(level, player);
                    s.progress = AFTER_STRIKE;
                    s.phase = PHASE_RELENTLESS;
                    send(player, 3, s);
                }
            }
        }
    }

    private static boolean biteReady(PerPlayer state, long now) {
        // A clock that went backwards reopens the cooldown instead of blocking bites.
        return state.lastBiteTick == Long.MIN_VALUE
                || now < state.lastBiteTick
                || now - state.lastBiteTick >= BITE_STAGGER_TICKS;
    }

    /** Peaceful, or bright open daylight without rain at the player's eyes. */
    public static boolean isSafe(ServerLevel level, Player player) {
        // && binds tighter than ||: either peaceful, or all three daylight tests pass.
        return level.getDifficulty() == Difficulty.PEACEFUL
                || level.isBrightOutside()
                && !level.isRaining()
                && level.getBrightness(LightLayer.SKY, BlockPos.containing(player.getEyePosition()))
                        >= SUNLIT_SKY_LIGHT;
    }

    private static float spawnChance(ServerLevel level, ServerPlayer player) {
        RevealTier active = RevealingItem.raisedTier(player);
        ItemStack stack = player.getUseItem();
        float empty = 0.0f;
        if (active != null && stack.getItem() instanceof RevealingItem) {
            empty = 1.0f
                    - (float) Clarity.liveValue(player, stack, active, level.getGameTime()) / Clarity.max(active);
        }
        float haunt = Clarity.isHaunted(stack) ? HAUNT_BONUS : 0.0f;
        // Half-spent clarity gives 0.05 + 0.50 * 0.5 = 0.30, plus 0.30 if haunted; empty stays 0
        // unless a revealing item is in use.
        return BASE_CHANCE + MISSING_BONUS * Mth.clamp(empty, 0.0f, 1.0f) + haunt;
    }

    /**
     * Tries eight random bearings that are out of view and not crowding another specter, taking the first with at least
     * PLACEMENT_MIN_FREE of open line, else the one with the most room.
     */
    private static float pickBearing(ServerLevel level, ServerPlayer player, PerPlayer state, State except) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        float best = 0.0f;
        double bestFree = -1.0;
        for (int i = 0; i < 8; i++) {
            float ang = level.getRandom().nextFloat() * Mth.TWO_PI;
            Vec3 spawn = eye.add(Math.cos(ang) * DIST_FAR, HEIGHT_FAR, Math.sin(ang) * DIST_FAR);
            Vec3 to = spawn.subtract(eye);
            double tLen = to.length();
            // Skips candidates inside the view cone, measured to the spawn point 20 out and 6 up.
            if (tLen > 1.0e-3 && (look.x * to.x + look.y * to.y + look.z * to.z) / tLen > SEEN_DOT) {
                continue;
            }
            boolean crowded = false;
            for (State s : state.stalkers) {
                if (s != except
                        && Math.abs(Mth.wrapDegrees((float) Math.toDegrees(ang - s.bearing)))
                                < Math.toDegrees(STALKER_SPACING)) {
                    crowded = true;
                    break;
                }
            }
            if (crowded) {
                continue;
            }
            double free = freeDistance(level, player, eye, spawn);
            if (free >= PLACEMENT_MIN_FREE) {
                return ang;
            }
            if (free > bestFree) {
                bestFree = free;
                best = ang;
            }
        }
        // bestFree stays -1 only when all eight candidates were skipped.
        if (bestFree < 0.0) {
            // No candidate qualified: come from directly behind.
            return (float) Mth.atan2(-look.z, -look.x);
        }
        // No bearing fully clears PLACEMENT_MIN_FREE: take the one with the most room.
        return best;
    }

    /** Free distance along the ray, or the whole ray when nothing blocks it. */
    private static double freeDistance(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
        HitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS
                ? from.distanceTo(to) : from.distanceTo(hit.getLocation()) * 0.85;
    }

    /** The specter's position: along its bearing, nearer and lower as progress rises, held short of walls. */
    private static Vec3 logicalPos(ServerLevel level, ServerPlayer player, State s) {
        Vec3 eye = player.getEyePosition();
        float dist = Mth.lerp(s.progress, DIST_FAR, DIST_NEAR);
        float height = Mth.lerp(s.progress, HEIGHT_FAR, HEIGHT_NEAR);
        Vec3 want = eye.add(Math.cos(s.bearing) * dist, height, Math.sin(s.bearing) * dist);
        Vec3 to = want.subtract(eye);
        double tLen = to.length();
        if (tLen < 1.0e-3) {
            return want;
        }
        // Walls cap the approach.
        double free = freeDistance(level, player, eye, want);
        // As tLen is never below DIST_NEAR (1.1), this is min(tLen, free): wanted 20 out with 8.5
        // free places it 8.5 out.
        double place = Math.max(Math.min(0.9, free), Math.min(tLen, free));
        return eye.add(to.scale(place / tLen));
    }

    private static boolean isSeen(ServerPlayer player, Vec3 pos) {
        Vec3 to = pos.subtract(player.getEyePosition());
        double tLen = to.length();
        // A point at the eyes counts as seen.
        if (tLen < 1.0e-3) {
            return true;
        }
        Vec3 look = player.getViewVector(1.0f);
        return (look.x * to.x + look.y * to.y + look.z * to.z) / tLen > SEEN_DOT;
    }

    /** Moves the specter right in front of the player and bites; if that spot would not count as seen, it relocates instead. */
    private static void ultra(
            ServerLevel level, ServerPlayer player, PerPlayer state, State s) {
        Vec3 look = player.getViewVector(1.0f);
        // The spot is level with the eyes, so its cosine to the look is cos(pitch); above about 65
        // degrees of pitch it fails SEEN_DOT.
        float ahead = (float) Mth.atan2(look.z, look.x);
        Vec3 spot = player.getEyePosition().add(
                Math.cos(ahead) * DIST_NEAR, 0.0, Math.sin(ahead) * DIST_NEAR);
        if (!isSeen(player, spot)) {
            s.bearing = pickBearing(level, player, state, s);
            send(player, 1, s);
            return;
        }
        s.bearing = ahead;
        state.lastBiteTick = level.getGameTime();
        strike(level, player);
        s.progress = AFTER_STRIKE;
        s.phase = PHASE_RELENTLESS;
        send(player, 2, s);
    }

    /** Magic damage that never takes the player below HEALTH_FLOOR, plus the phantom bite sound. */
    private static void strike(ServerLevel level, ServerPlayer player) {
        // At health 3 the bite deals 2; at 1 or less it deals nothing but the sound still plays.
        float damage = Math.min(STRIKE_DAMAGE, player.getHealth() - HEALTH_FLOOR);
        if (damage > 0.0f) {
            player.hurt(level.damageSources().magic(), damage);
        }
        player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.PHANTOM_BITE), SoundSource.HOSTILE,
                player.getX(), player.getY(), player.getZ(), 1.0f, 0.9f, player.getRandom().nextLong()));
    }

    private static void send(ServerPlayer player, int event, State s) {
        // Event codes: 0 spawn, 1 relocate, 2 bite from ahead, 3 bite when risen.
        ServerPlayNetworking.send(player, new StalkerEventPayload(event, s.id, s.bearing, s.progress));
    }

    /** Current specters and safety for this player. Reads never create. */
    public static Snapshot snapshotOf(ServerPlayer player) {
        PerPlayer state = STALKERS.get(player.getUUID());
        // Same gap rule as tickRaised: stale state must never read as the
        // current raise.
        if (state == null || state.lastTick == Long.MIN_VALUE) {
            return Snapshot.NONE;
        }
        long now = player.level().getGameTime();
        if (now > state.lastTick + 1 || now < state.lastTick) {
            return Snapshot.NONE;
        }
        List<SpecterState> copy = new ArrayList<>(state.stalkers.size());
        for (State s : state.stalkers) {
            copy.add(new SpecterState(s.id, s.phase,
                    Mth.clamp(s.progress, 0.0f, 1.0f), s.bearing));
        }
        return new Snapshot(copy, isSafe(player.level(), player));
    }

    /** Drops this player's state. */
    public static void forget(UUID player) {
        STALKERS.remove(player);
    }

    public static void clearAll() {
        STALKERS.clear();
    }
}
