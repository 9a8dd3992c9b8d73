package com.melvinia.transport;

import com.melvinia.network.FlowNetPayload;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerTickEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Sync of the Numen flow net: every {@link #PERIOD_TICKS} ticks each player
 * receives, through {@link FlowNetPayload}, every link of their level with an
 * end within {@link #RANGE} blocks. A player who had links and now has none
 * gets one empty payload so the client clears them.
 */
public final class FlowNetSync {
    /** 0.5 s between syncs. */
    private static final int PERIOD_TICKS = 10;

    private FlowNetSync() {
    }

    /** Players who received links last time: when their list becomes empty they
     *  get ONE empty payload. */
    private static final Set<UUID> HOLDING = ConcurrentHashMap.newKeySet();

    /** Distance from a player within which a link end makes it visible. */
    private static final double RANGE = 96.0;
    private static final double RANGE_SQ = RANGE * RANGE;

    public static void register() {
        ServerTickEvents.END_WORLD_TICK.register(FlowNetSync::tick);
    }

    private static void tick(ServerLevel level) {
        // Runs on game ticks divisible by 10, per level, so each level syncs only its own players.
        if (level.getGameTime() % PERIOD_TICKS != 0) {
            return;
        }
        // Nobody in this level to send to.
        if (level.players().isEmpty()) {
            return;
        }
        NumenLedger ledger = NumenLedger.of(level);
        List<BlockPos> senders = ledger.senders();
        List<UUID> entitySenders = ledger.entitySenders();
        for (ServerPlayer player : level.players()) {
            Vec3 here = player.position();
            List<FlowNetPayload.EdgeVis> visible = new ArrayList<>();
            // Block senders.
            for (BlockPos source : senders) {
                for (NumenLedger.Edge edge : ledger.edgesFrom(source)) {
                    Vec3 end = edge.lastKnownEnd;
                    // A block sender is near by its block's center or by the link's end; the
                    // center test is strict (under 96), the end test inclusive.
                    boolean near = source.closerToCenterThan(here, RANGE)
                            || here.distanceToSqr(end.x, end.y, end.z) <= RANGE_SQ;
                    if (!near) {
                        continue;
                    }
                    Vec3 start = Vec3.atCenterOf(source);
                    if (edge.kind == NumenLedger.Kind.PULL) {
                        // Pull drawn reversed: from the target block to the sender.
                        BlockPos pick = edge.blockTarget;
                        if (pick == null) {
                            continue;  // pulls from entities are not shown
                        }
                        visible.add(new FlowNetPayload.EdgeVis(
                                pick, (float) end.x, (float) end.y, (float) end.z, false,
                                (float) start.x, (float) start.y, (float) start.z, false,
                                (byte) 1, edge.visState, (float) edge.flowMemory, source));
                    } else {
                        visible.add(new FlowNetPayload.EdgeVis(
                                source, (float) start.x, (float) start.y, (float) start.z, false,
                                (float) end.x, (float) end.y, (float) end.z, true,
                                edge.kind == NumenLedger.Kind.ITEM ? (byte) 1 : (byte) 0, edge.visState,
                                (float) edge.flowMemory, edge.blockTarget));
                    }
                }
            }
            // Entity senders: ranged by their last known start position.
            for (UUID senderId : entitySenders) {
                for (NumenLedger.Edge edge : ledger.edgesFromEntity(senderId)) {
                    // Falls back to the end when no start was stored yet, so ranging never reads a
                    // null start.
                    Vec3 start = edge.lastKnownStart != null
                            ? edge.lastKnownStart : edge.lastKnownEnd;
                    Vec3 end = edge.lastKnownEnd;
                    boolean near = here.distanceToSqr(start.x, start.y, start.z) <= RANGE_SQ
                            || here.distanceToSqr(end.x, end.y, end.z) <= RANGE_SQ;
                    if (!near) {
                        continue;
                    }
                    visible.add(new FlowNetPayload.EdgeVis(
                            BlockPos.containing(start.x, start.y, start.z),
                            (float) start.x, (float) start.y, (float) start.z, true,
                            (float) end.x, (float) end.y, (float) end.z, true,
                            edge.kind == NumenLedger.Kind.ITEM ? (byte) 1 : (byte) 0, edge.visState,
                            (float) edge.flowMemory, edge.blockTarget));
                }
            }
            // Each sync sends the whole visible list, not only what changed.
            if (!visible.isEmpty()) {
                ServerPlayNetworking.send(player, new FlowNetPayload(visible));
                // Marks the client as holding links; remove() below returns true only once, so
                // exactly one empty payload follows.
                HOLDING.add(player.getUUID());
            } else if (HOLDING.remove(player.getUUID())) {
                // Clearing payload only for players who had links shown.
                ServerPlayNetworking.send(player, new FlowNetPayload(List.of()));
            }
        }
    }
}
