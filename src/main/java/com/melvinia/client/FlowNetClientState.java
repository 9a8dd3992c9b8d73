/*
 * Holds the most recently received flow-network edges for rendering. accept replaces the whole map
 * with the edges of the newest payload and stamps each with ClientClock time. edges() drops
 * entries older than EXPIRY_TICKS and returns them in a new list. If no new payload arrives, the
 * edges fade out once they expire.
 */
package com.melvinia.client;

import com.melvinia.network.FlowNetPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client mirror of active flow-network edges, fed by FlowNetPayload.
 * Edges older than the expiry are dropped when read.
 */
public final class FlowNetClientState {

    private FlowNetClientState() {}

    public record VisEdge(BlockPos sender, Vec3 start, boolean rawStart, Vec3 end, boolean rawEnd,
                          byte kind, byte state, float rate, long receivedAt, @Nullable BlockPos target) {
        /**
         * Kind 1 marks an item edge.
         */
        public boolean kindItem() { return kind == 1; }
        /** Item-edge destination, if any. */
        @Nullable public BlockPos target() { return target; }
    }

    /**
     * Age limit in ClientClock units, compared against receivedAt in edges().
     */
    private static final int EXPIRY_TICKS = 100;
    private static final Map<Long, VisEdge> EDGES = new HashMap<>();

    public static void accept(FlowNetPayload p, net.minecraft.client.Minecraft mc) {
        if (mc.level == null) return;
        long now = com.melvinia.client.ClientClock.now();
        // Each payload replaces every edge rather than merging into the old set.
        EDGES.clear();
        for (FlowNetPayload.EdgeVis e : p.edges()) {
            Vec3 s = new Vec3(e.startX(), e.startY(), e.startZ());
            Vec3 t = new Vec3(e.endX(), e.endY(), e.endZ());
            // Key: sender plus quantized end position.
            long k = e.sender().asLong() * 31L
                    ^ ((long) Math.round(t.x * 4.0) << 40)
                    ^ ((long) Math.round(t.y * 4.0) << 20)
                    ^ (long) Math.round(t.z * 4.0);
            // End positions are rounded to quarter blocks for the key, so two edges from one
            // sender ending in the same quarter-block cell collide, and the later edge in the
            // payload wins.
            EDGES.put(k, new VisEdge(e.sender(), s, e.rawStart(), t, e.rawEnd(),
                    e.kind(), e.state(), e.rate(), now, e.target()));
        }
    }

    /** Live edges (defensive copy). */
    public static java.util.List<VisEdge> edges() {
        // The empty case returns an immutable list and skips pruning.
        if (EDGES.isEmpty()) return java.util.List.of();
        java.util.List<VisEdge> out = new java.util.ArrayList<>(EDGES.size());
        long now = com.melvinia.client.ClientClock.now();
        // Pruning removes expired entries from the shared map itself, so reading also shrinks the
        // state.
        EDGES.values().removeIf(v -> now - v.receivedAt() > EXPIRY_TICKS);
        out.addAll(EDGES.values());
        return out;
    }

    public static void clear() { EDGES.clear(); }
}
