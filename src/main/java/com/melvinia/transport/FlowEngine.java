package com.melvinia.transport;

import com.melvinia.MelviNia;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerTickEvents;
import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Numen mover, ticked in {@code END_WORLD_TICK}: each tick, every registered
 * sender (block or entity) splits its budget for the tick equally among its
 * Numen links that still have room. Links whose end is gone in a loaded area
 * are removed; links whose end is unloaded are paused.
 *
 * Link {@code visState}: 0 idle, 1 recently flowing, 2 paused.
 */
public final class FlowEngine {
    /** Squared distance (0.1 blocks) a moving end must shift before its stored
     *  position is refreshed. */
    private static final double END_MOVE_EPSILON_SQ = 0.1 * 0.1;

    /** How long a link keeps the flowing look after its last move. */
    private static final long FLOW_MEMORY_TICKS = 30;

    private FlowEngine() {
    }

    /** Budget of a sender for one tick: the reservoir's declared
     *  {@code sendBudgetPerTick} when not negative, else
     *  {@code capacity * send_fraction_per_second / 20}. */
    public static double sendBudgetPerTick(NumenPort.Reservoir out) {
        // A negative declared budget means none was declared. Example: capacity 1000 with the
        // default fraction 0.01 gives 1000 * 0.01 / 20 = 0.5 per tick.
        double declared = out.sendBudgetPerTick();
        return declared >= 0 ? declared
                : out.capacity() * TuningTable.NUMEN.get("send_fraction_per_second", 0.01) / 20.0;
    }

    public static void register() {
        ServerTickEvents.END_WORLD_TICK.register(FlowEngine::tick);
    }

    private static void tick(ServerLevel level) {
        NumenLedger ledger = NumenLedger.of(level);
        List<BlockPos> senders = ledger.senders();
        List<UUID> entitySenders = ledger.entitySenders();
        // Nothing registered sends, so no link state is touched this tick.
        if (senders.isEmpty() && entitySenders.isEmpty()) {
            return;
        }
        // Links whose end is gone: removed after the loops, never while iterating them.
        List<NumenLedger.Edge> obsolete = new ArrayList<>();

        for (BlockPos pos : senders) {
            List<NumenLedger.Edge> edges = ledger.edgesFrom(pos);
            if (edges.isEmpty()) {
                continue;
            }
            NumenPort.Reservoir out = NumenApi.reservoirAt(level, pos);
            // getChunk with load false returns null for a chunk that is not fully loaded, without
            // loading it; only a loaded chunk proves the sender gone.
            if (out == null) {
                // Sender gone: if its chunk is loaded the links are removed;
                // either way they are paused this tick.
                if (level.getChunk(pos.getX() >> 4, pos.getZ() >> 4,
                        ChunkStatus.FULL, false) != null) {
                    for (NumenLedger.Edge edge : edges) {
                        obsolete.add(edge);   // swept after the loop, stable here
                    }
                    MelviNia.LOGGER.warn(
                            "[numen] {} link(s) from {} removed: nothing there sends Numen",
                            edges.size(), pos.toShortString());
                }
                // Paused even when removed, so the links show no flow in their last tick.
                pauseAll(edges);
                continue;
            }
            pump(level, ledger, out, edges, sendBudgetPerTick(out), obsolete);
        }

        // Entity senders: the link start follows the entity's port anchor and is
        // stored in the ledger whenever it moves.
        for (java.util.UUID senderId : entitySenders) {
            List<NumenLedger.Edge> edges = ledger.edgesFromEntity(senderId);
            if (edges.isEmpty()) {
                continue;
            }
            Entity source = level.getEntity(senderId);
            NumenPort.Reservoir out = NumenApi.reservoirOf(source);
            if (out == null) {
                // Sender not found: if its last known position is ticking, it is gone
                // and the links are removed; otherwise they wait paused for its return.
                Vec3 last = edges.get(0).lastKnownStart != null
                        ? edges.get(0).lastKnownStart : edges.get(0).lastKnownEnd;
                // The first link's position stands for all links of this sender: its start, or its
                // end when no start was ever stored.
                if (level.isPositionEntityTicking(BlockPos.containing(last.x, last.y, last.z))) {
                    obsolete.addAll(edges);
                }
                pauseAll(edges);
                continue;
            }
            Vec3 port = NumenApi.portAnchor(source);
            // All links of this sender share the anchor; the ledger is dirtied only for a shift
            // over 0.1 blocks, not for every small sway.
            for (NumenLedger.Edge edge : edges) {
                if (edge.lastKnownStart == null
                        || port.distanceToSqr(edge.lastKnownStart) > END_MOVE_EPSILON_SQ) {
                    edge.lastKnownStart = port;
                    ledger.setDirty();
                }
            }
            pump(level, ledger, out, edges, sendBudgetPerTick(out), obsolete);
        }

        for (NumenLedger.Edge dead : obsolete) {
            ledger.remove(dead);
        }
    }

    private static void pauseAll(List<NumenLedger.Edge> edges) {
        for (NumenLedger.Edge edge : edges) {
            edge.flowLastTick = 0;   // no flow
            edge.visState = 2;
        }
    }

    /** Pumps one sender into its links. The budget is shared equally among the
     *  Numen links whose end still has room, and moving stops once the sender
     *  is empty.
     *  <p>
     *  Also sets each link's {@code visState}: paused (2) when its end is
     *  unavailable, flowing (1) when something moved within
     *  {@link #FLOW_MEMORY_TICKS}, otherwise idle (0) with its flow memory cleared. */
    private static void pump(ServerLevel level, NumenLedger ledger, NumenPort.Reservoir out,
                             List<NumenLedger.Edge> edges, double budget,
                             List<NumenLedger.Edge> obsolete) {
        List<NumenLedger.Edge> sending = new ArrayList<>(edges.size());
        List<NumenPort.Reservoir> targets = new ArrayList<>(edges.size());
        for (NumenLedger.Edge edge : edges) {
            // Cleared for every link, Numen or not, so a flow from an earlier tick never lingers.
            edge.flowLastTick = 0; // reset every tick
            edge.visState = 0;

            if (edge.kind != NumenLedger.Kind.NUMEN) {
                continue;  // only Numen links are pumped here
            }

            NumenPort.Reservoir in = resolve(level, ledger, edge, obsolete);
            if (in == null) {
                edge.visState = 2;  // end unavailable: paused
                continue;
            }
            // A full end takes no share, so the budget is split only among links that can accept.
            if (in.capacity() - in.stored() <= 0) {
                continue;  // end full
            }
            sending.add(edge);
            targets.add(in);
        }
        if (!sending.isEmpty() && out.stored() > 0) {
            // Example: budget 0.5, stored 10, 3 links gives 0.1667 each; with stored 0.3 it is 0.1
            // each. Links reached after the sender runs dry get nothing this tick.
            double ration = Math.min(budget, out.stored()) / sending.size();
            for (int i = 0; i < sending.size() && out.stored() > 0; i++) {
                NumenLedger.Edge edge = sending.get(i);
                // What move returns, not the ration, is recorded as the link's flow.
                edge.flowLastTick = NumenMove.move(out, targets.get(i), ration);
                if (edge.flowLastTick > 0) {
                    edge.lastFlowAt = level.getGameTime();
                    edge.flowMemory = Math.max(edge.flowMemory, edge.flowLastTick);
                }
            }
        }
        // Flowing if a move crossed the link in the last FLOW_MEMORY_TICKS ticks;
        // otherwise idle and its flow memory is cleared.
        long now = level.getGameTime();
        for (NumenLedger.Edge edge : edges) {
            if (edge.visState == 2) {
                continue;                            // paused stays paused
            }
            // Long.MIN_VALUE marks a link that never moved; it is tested first because now -
            // Long.MIN_VALUE overflows to a negative and would pass the age check.
            if (edge.lastFlowAt != Long.MIN_VALUE
                    && now - edge.lastFlowAt <= FLOW_MEMORY_TICKS) {
                edge.visState = 1;
            } else {
                // Idle: the peak flow kept for the link is forgotten.
                edge.flowMemory = 0;
            }
        }
    }

    /** Receiving reservoir at the link's end, or {@code null} when none is there now:
     *  <ul>
     *  <li>Block end: the reservoir at that block. If there is none and the chunk is
     *      loaded, the link is marked obsolete.</li>
     *  <li>Entity end: the entity's reservoir, with the stored end position
     *      refreshed when its anchor moved. If the entity is not found and its last
     *      known position is ticking, the link is marked obsolete; otherwise it
     *      waits.</li>
     *  </ul> */
    @Nullable
    private static NumenPort.Reservoir resolve(ServerLevel level, NumenLedger ledger,
                                               NumenLedger.Edge edge,
                                               List<NumenLedger.Edge> obsolete) {
        // A block end takes precedence; entityTarget is read only when blockTarget is null.
        if (edge.blockTarget != null) {
            NumenPort.Reservoir in = NumenApi.reservoirAt(level, edge.blockTarget);
            // Same rule as for a sender: only a fully loaded chunk with no reservoir proves the
            // end gone.
            if (in == null && level.getChunk(edge.blockTarget.getX() >> 4,
                    edge.blockTarget.getZ() >> 4, ChunkStatus.FULL, false) != null) {
                obsolete.add(edge);
                MelviNia.LOGGER.warn("[numen] a link into {} removed: nothing there takes Numen",
                        edge.blockTarget.toShortString());
            }
            return in;
        }
        if (edge.entityTarget != null) {
            // Taken from the stored end before any refresh; used only when the entity is missing.
            BlockPos endBlock = BlockPos.containing(
                    edge.lastKnownEnd.x, edge.lastKnownEnd.y, edge.lastKnownEnd.z);
            Entity entity = level.getEntity(edge.entityTarget);
            NumenPort.Reservoir in = NumenApi.reservoirOf(entity);
            if (in != null) {
                // Moving end: store its new position once it shifted enough.
                Vec3 port = NumenApi.portAnchor(entity);
                if (port.distanceToSqr(edge.lastKnownEnd) > END_MOVE_EPSILON_SQ) {
                    edge.lastKnownEnd = port;
                    ledger.setDirty();
                }
                return in;
            }
            // Only removed where the area is ticking, so the absence is certain;
            // an unloaded end waits in the ledger.
            if (level.isPositionEntityTicking(endBlock)) {
                obsolete.add(edge);
            }
            return null;
        }
        // A link with neither end set resolves to null and is paused, never removed.
        return null;
    }
}
