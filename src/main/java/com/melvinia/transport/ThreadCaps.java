package com.melvinia.transport;

import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.block.entity.OchemaBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The thread counts a node is allowed, read off the block entity at the node.
 *
 * <p>Only numen threads are counted here.
 */
public final class ThreadCaps {

    /** Nodes that take any number of threads. */
    public static final int UNLIMITED = Integer.MAX_VALUE;

    private ThreadCaps() {}

    /** How many numen threads the node at {@code pos} may lead, by what stands there. */
    public static int numenCap(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof NumenStoneBlockEntity stone) {
            // A stone's cap comes from its tier, so it changes when the tier changes.
            return stone.tier().threadCap();
        } else if (blockEntity instanceof OchemaBlockEntity) {
            // An ochema may lead exactly one numen thread.
            return 1;
        } else {
            // Any other node is uncapped.
            return UNLIMITED;
        }
    }

    /** Threads already leading out of {@code pos}. */
    public static int numenOut(NumenLedger ledger, BlockPos pos) {
        int count = 0;
        for (NumenLedger.Edge edge : ledger.edgesFrom(pos)) {
            // Item threads from the same node do not count toward the numen cap.
            if (edge.kind == NumenLedger.Kind.NUMEN) count++;
        }
        return count;
    }

    /** Threads already reaching {@code pos}, from block and entity senders. */
    public static int numenIn(NumenLedger ledger, BlockPos pos) {
        int count = 0;
        // This walks every block sender in the ledger, so the cost grows with the whole ledger,
        // not with the node.
        for (BlockPos sender : ledger.senders()) {
            if (sender.equals(pos)) continue; // the node's own threads are not incoming
            for (NumenLedger.Edge edge : ledger.edgesFrom(sender)) {
                // equals is called on pos, so an edge with a null blockTarget does not match and
                // does not throw.
                if (edge.kind == NumenLedger.Kind.NUMEN && pos.equals(edge.blockTarget)) count++;
            }
        }
        // Entity senders are keyed by UUID, not by position, so no self-skip is needed here.
        for (UUID sender : ledger.entitySenders()) {
            for (NumenLedger.Edge edge : ledger.edgesFromEntity(sender)) {
                if (edge.kind == NumenLedger.Kind.NUMEN && pos.equals(edge.blockTarget)) count++;
            }
        }
        return count;
    }
}
