package com.melvinia.transport;

import com.melvinia.block.BaetylBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.PerfectBaetylBlock;
import com.melvinia.network.NumenBarPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The server half of the Numen bars: which Numen Stones are ticking, and the bars feed.
 *
 * Ticking stones report themselves here; an entry older than STALE_TICKS is dropped, so a
 * stone that stops reporting falls off without an explicit stop signal.
 *
 * Every FEED_INTERVAL_TICKS each player is sent the calcite-rooted stones within
 * ALWAYS_ON_RADIUS; sendRevealBars sends all stones within a given radius.
 */
public final class NumenBarServer {

    private NumenBarServer() {}

    private static final TagKey<Block> PURE_CALCITE = ModBlocks.PURE_CALCITE_TAG;
    private static final int ALWAYS_ON_RADIUS = 48;
    private static final long STALE_TICKS = 5L;

    /** dimension -> stone position -> last game-time reported. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>> TICKING = new HashMap<>();

    public static final int FEED_INTERVAL_TICKS = 10;

    /** One bars packet, at most this many stones; the nearest are kept. */
    private static final int MAX_STONES_PER_PAYLOAD = 128;

    /** Per-tick report from a ticking Numen Stone. */
    public static void report(ServerLevel server, BlockPos pos) {
        // Each dimension's map is created on its first report.
        Map<BlockPos, Long> per = TICKING.computeIfAbsent(server.dimension(), k -> new HashMap<>());
        // The key is made immutable because a caller may pass a mutable position. Re-reporting the
        // same stone only refreshes its time and never adds a second entry.
        per.put(pos.immutable(), server.getGameTime());
        // Prune stale entries so the map can't grow without bound.
        if (per.size() > 512) {
            long now = server.getGameTime();
            // Times in the future, such as after game time is set back, count as stale. A stone
            // reported at tick 100 survives through tick 105 and is dropped at 106.
            per.values().removeIf(t -> now - t < 0 || now - t > STALE_TICKS);
        }
    }

    public static void clearAll() {
        TICKING.clear();
    }

    /** Sends each player the calcite-rooted stones within the always-on radius. */
    public static void tick(MinecraftServer server) {
        // This uses the server tick count, not a dimension's game time, so it runs on every tenth
        // server tick.
        if (server.getTickCount() % FEED_INTERVAL_TICKS != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            List<NumenBarPayload.StoneBar> stones =
                    collectStones(player.level(), player.blockPosition(), ALWAYS_ON_RADIUS, true);
            if (!stones.isEmpty()) {
                ServerPlayNetworking.send(player, new NumenBarPayload(stones));
            }
        }
    }

    /** Sends the player every ticking stone within {@code radius}, calcite-rooted or not. */
    public static void sendRevealBars(ServerPlayer player, int radius) {
        List<NumenBarPayload.StoneBar> stones =
                collectStones(player.level(), player.blockPosition(), radius, false);
        if (!stones.isEmpty()) {
            ServerPlayNetworking.send(player, new NumenBarPayload(stones));
        }
    }

    /**
     * Ticking stones inside {@code radius} whose chunk is loaded, nearest-first, capped.
     * With {@code requireCalcite} only stones touching pure calcite (directly or through a
     * Baetyl/Perfect Baetyl spine above them) are included.
     */
    private static List<NumenBarPayload.StoneBar> collectStones(ServerLevel server, BlockPos center, int radius,
            boolean requireCalcite) {
        Map<BlockPos, Long> per = TICKING.get(server.dimension());
        if (per == null || per.isEmpty()) return List.of();
        long now = server.getGameTime();
        List<NumenBarPayload.StoneBar> out = new ArrayList<>();
        // The sweep covers the whole dimension, not just this radius, and it changes the shared
        // map.
        per.entrySet().removeIf(e -> {
            long age = now - e.getValue();
            return age < 0 || age > STALE_TICKS;
        });
        List<BlockPos> inRange = new ArrayList<>();
        for (BlockPos pos : per.keySet()) {
            // The test is strict, so a stone exactly radius away is left out.
            if (pos.closerThan(center, radius)) inRange.add(pos);
        }
        // The list is sorted before the cap is applied, so the cap keeps the nearest stones.
        inRange.sort(Comparator.comparingDouble(p -> p.distSqr(center)));
        for (BlockPos pos : inRange) {
            // Skips stones in unloaded chunks without loading them.
            NumenPort.Reservoir reservoir = NumenApi.reservoirAt(server, pos);
            // The chunk may be unloaded, or the block may no longer be a port even though it
            // reported recently.
            if (reservoir == null) continue;
            boolean calciteRooted = hasAdjacentCalcite(server, pos);
            if (requireCalcite && !calciteRooted) continue;
            // Projectable: calcite-rooted and inside the always-on radius.
            boolean projectable = calciteRooted && pos.closerThan(center, ALWAYS_ON_RADIUS);
            out.add(new NumenBarPayload.StoneBar(pos, (float) reservoir.stored(),
                    (float) reservoir.capacity(), projectable));
            // Only included stones count toward the cap, so skipped ones do not use up slots.
            if (out.size() >= MAX_STONES_PER_PAYLOAD) break;
        }
        return out;
    }

    /**
     * Whether this stone touches pure calcite on any of its six sides, or a block of a
     * Baetyl/Perfect Baetyl spine stacked above it does (up to three levels checked).
     */
    private static boolean hasAdjacentCalcite(ServerLevel server, BlockPos pos) {
        BlockPos.MutableBlockPos neighbour = pos.mutable();
        // Pass 0 checks the stone, and passes 1 and 2 check up to two spine blocks. A third spine
        // block is stepped onto but never checked.
        for (int level = 0; level < 3; level++) {
            for (Direction dir : Direction.values()) {
                // Calling relative leaves neighbour where it is. The UP face on pass 0 is the
                // spine block itself.
                if (server.getBlockState(neighbour.relative(dir)).is(PURE_CALCITE)) {
                    return true;
                }
            }
            Block above = server.getBlockState(neighbour.above()).getBlock();
            // The spine ends at the first block above that is neither kind of Baetyl.
            if (above instanceof PerfectBaetylBlock || above instanceof BaetylBlock) {
                neighbour.move(Direction.UP);
            } else {
                return false;
            }
        }
        return false;
    }
}
