package com.melvinia.client;

import com.melvinia.network.BullaPayloads;
import com.melvinia.transport.BullaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Client-side bulla mirror: entries keyed by stable id, with removal animation data. */
public final class BullaClientState {
    private BullaClientState() {}

    /** Client clock ticks without a sync after which a bulla is dropped. */
    private static final int EXPIRY_TICKS = 100;
    /** Ticks a removal flash plays before the renderer forgets it. */
    private static final int BURST_LIFE_TICKS = 14;
    /** A bulla first seen at most this many ticks into its travel grows in from zero progress. */
    private static final float NEWBORN_TICKS = 12f;

    /** One mirrored bulla plus its interpolation state. Between syncs the client extrapolates
     *  progress at {@code progressPerTick} per tick; {@link #smoothProgress} eases the drawn
     *  progress toward that target. */
    public static final class VisBulla {
        private final long id;
        private Vec3 start, end;
        private float targetProgress, progressPerTick;
        private ItemStack stack;
        /**
         * Game time of the last sync; extrapolation counts ticks from here.
         */
        private long syncedAt;
        /**
         * Client clock reading at the last sync; expiry in bullae() is measured against this, not
         * game time.
         */
        private long freshAt;
        /**
         * Progress actually drawn, eased toward the extrapolated target by smoothProgress.
         */
        private float displayT;
        /** Game time of first sync. */
        private final long firstSeenAt;

        VisBulla(long id, long firstSeenAt) {
            this.id = id;
            this.firstSeenAt = firstSeenAt;
        }

        public long id() { return id; }
        public Vec3 start() { return start; }
        public Vec3 end() { return end; }
        public ItemStack stack() { return stack; }

        /** Age in ticks since the bulla first appeared. */
        public float age(long gameTime, float partialTick) {
            return (gameTime - firstSeenAt) + partialTick;
        }

        /** True once the extrapolated progress has reached the end of the path. */
        public boolean waiting(long gameTime, float partialTick) {
            // Slightly under 1, so a target that creeps toward 1 through float steps still counts
            // as arrived.
            return target(gameTime, partialTick) >= 0.999f;
        }

        private float target(long gameTime, float partialTick) {
            float ticks = (gameTime - syncedAt) + partialTick;
            // Clamped so extrapolation never runs past the end. Example: synced at 0.5 with 0.05
            // per tick gives 0.7 four ticks later, and 1 twelve ticks later.
            return Math.min(1f, targetProgress + ticks * progressPerTick);
        }

        /** Eases the displayed progress toward the extrapolated target; tiny errors snap at once. */
        public float smoothProgress(long gameTime, float partialTick, float deltaFrames) {
            float tgt = target(gameTime, partialTick);
            float err = tgt - displayT;
            if (Math.abs(err) < 0.004f) {
                displayT = tgt;
            } else {
                // Moves a share of the gap set by frame time: 0.1 frames closes 60% of it, and a
                // sixth of a frame or more jumps straight to the target.
                displayT += err * Math.min(1f, deltaFrames * 6f);
            }
            return displayT;
        }

        /** Position along the path at the smoothed progress. */
        public Vec3 smoothPosition(long gameTime, float partialTick, float deltaFrames) {
            float t = smoothProgress(gameTime, partialTick, deltaFrames);
            return start.add(end.subtract(start).scale(t)).add(BullaManager.meanderOffset(id, t, start, end));
        }

        /** Raw extrapolated position, without smoothing. */
        public Vec3 position(long gameTime, float partialTick) {
            float t = target(gameTime, partialTick);
            return start.add(end.subtract(start).scale(t)).add(BullaManager.meanderOffset(id, t, start, end));
        }
    }

    /** Removal flash playing where a bulla vanished. */
    public record Burst(Vec3 at, byte fx, long startedAt) {}

    private static final Map<Long, VisBulla> BULLAE = new HashMap<>();
    private static final List<Burst> BURSTS = new ArrayList<>();

    public static void accept(BullaPayloads.SyncPayload payload, Minecraft mc) {
        // With no level the sync is dropped, so its entries are not refreshed and may expire.
        if (mc.level == null) return;
        long gt = mc.level.getGameTime();
        for (BullaPayloads.SyncPayload.Vis v : payload.bullae()) {
            // The newborn check runs only the first time an id is seen; later syncs keep
            // firstSeenAt and displayT.
            VisBulla b = BULLAE.computeIfAbsent(v.id(), id -> {
                VisBulla fresh = new VisBulla(id, gt);
                // A bulla only a few ticks into its travel grows in from zero instead of
                // popping in at its current progress.
                float age = v.progressPerTick() > 0f
                        ? v.progress() / v.progressPerTick() : Float.MAX_VALUE;
                // Example: progress 0.3 at 0.05 per tick gives an age of 6 ticks, so it starts
                // from 0. Zero or negative speed counts as old and starts at its progress.
                fresh.displayT = age <= NEWBORN_TICKS ? 0f : v.progress();
                return fresh;
            });
            b.start = new Vec3(v.sx(), v.sy(), v.sz());
            b.end = new Vec3(v.ex(), v.ey(), v.ez());
            b.targetProgress = v.progress();
            b.progressPerTick = v.progressPerTick();
            b.stack = v.stack();
            b.syncedAt = gt;
            b.freshAt = ClientClock.now();
        }
    }

    public static void gone(BullaPayloads.GonePayload payload, Minecraft mc) {
        // The entry is removed even with no level; only the flash needs one.
        BULLAE.remove(payload.id());
        if (mc.level != null) {
            BURSTS.add(new Burst(new Vec3(payload.x(), payload.y(), payload.z()),
                    payload.fx(), mc.level.getGameTime()));
        }
    }

    public static List<VisBulla> bullae(long gameTime) {
        if (BULLAE.isEmpty()) return List.of();
        // Drop bullae that no sync has refreshed within EXPIRY_TICKS of the client clock.
        long now = ClientClock.now();
        // Expiry happens on read and mutates the shared map; callers get a copy they may keep.
        BULLAE.values().removeIf(b -> now - b.freshAt > EXPIRY_TICKS);
        return new ArrayList<>(BULLAE.values());
    }

    public static List<Burst> bursts(long gameTime) {
        if (BURSTS.isEmpty()) return List.of();
        // A flash stamped after the current game time is also dropped, so a clock that goes
        // backwards clears stale flashes.
        BURSTS.removeIf(b -> gameTime - b.startedAt > BURST_LIFE_TICKS || gameTime < b.startedAt);
        return new ArrayList<>(BURSTS);
    }

    public static void clear() {
        BULLAE.clear();
        BURSTS.clear();
    }
}
