package com.melvinia.transport;

import com.melvinia.value.TuningTable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Anything holding or spending Numen.
 *
 * <p>A <b>reservoir</b> holds Numen and lets it move. A <b>transform</b> does
 * something to a block when Numen is spent upon it. An <b>atomic source</b>
 * pays out its worth by being destroyed.
 */
public interface NumenPort {

    /** Endpoints that hold and move Numen. */
    interface Reservoir extends NumenPort {
        /**
         * A reservoir that overrides refund may hold more than capacity(); NumenMove then finds no
         * room for it.
         */
        double stored();
        double capacity();
        /** How far this endpoint can send Numen; defaults to the tuned value, falling back to the lapillus range. */
        default double emitRange() {
            // The tuned value under "emit_range_default" wins. Without it the range is the
            // lapillus reach, 8 blocks.
            return TuningTable.NUMEN.get("emit_range_default", StoneTier.LAPILLUS.emitRange());
        }
        /** Extract up to {@code amount}; returns what was actually taken. */
        double extract(double amount);
        /** Insert up to {@code amount}; returns what was actually accepted. */
        double insert(double amount);

        /**
         * How fast this endpoint can feed an edge, Numen per tick.
         * {@code <= 0} means unlimited — the default.
         */
        default double sendBudgetPerTick() { return -1; }
        /** Clamps {@code grade} to {@code [0, max]}. */
        static double clampTake(double grade, double max) {
            // clampTake(-3, 10) gives 0; clampTake(15, 10) gives 10.
            return Math.max(0, Math.min(grade, max));
        }
        /** Clamps {@code grade} to {@code [0, max]}. */
        static double clampAccept(double grade, double max) {
            // Same bounds as clampTake.
            return Math.max(0, Math.min(grade, max));
        }

        /**
         * Takes back Numen that a transfer drew but could not deliver.
         * Defaults to {@link #insert}; a reservoir that may hold past its cap
         * overrides this. Used by {@link NumenMove#move}.
         */
        default double refund(double amount) { return insert(amount); }
    }

    /** Something a Numen edge spends upon a block. */
    interface Transform extends NumenPort {
        /** What one application costs. */
        double cost();
        /** Would spending {@link #cost} on the block at {@code pos} change it. */
        boolean canApply(ServerLevel level, BlockPos pos);
        /** Performs the application on the block at {@code pos}. */
        void apply(ServerLevel level, BlockPos pos);
    }

    /** A unit that pays out Numen by being destroyed. */
    interface AtomicSource extends NumenPort {
        /** The worth of a complete unit. */
        double fullValue();
        /** Still a unit to destroy. */
        boolean stillValid();
        /** Destroy the unit and pay out; returns the Numen released. */
        double destroyAndPayout(double poolShare);
    }
}
