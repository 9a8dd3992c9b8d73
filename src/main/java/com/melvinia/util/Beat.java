package com.melvinia.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Recurring tick operations. Each beat is a period and an {@linkplain #offset}
 * within that period; a position's phase comes from its hash, so a given
 * position always fires on the same ticks.
 */
public enum Beat {

    ITEM_GRAB(10),

    DRAIN_SCAN(20),

    AMBIENCE(40),

    OCHEMA(60),

    /** Same period as {@link #OCHEMA}, half a period later. */
    OCHEMA_PULL(60, 30),

    PULSE(20);

    /** Ticks between beats. */
    public final int period;

    /**
     * Shifts the firing ticks within the period. At 30 of 60, OCHEMA_PULL lands exactly between
     * OCHEMA's ticks at the same position.
     */
    public final int offset;

    Beat(int period) {
        this(period, 0);
    }

    Beat(int period, int offset) {
        this.period = period;
        this.offset = offset;
    }

    public boolean due(Level level, BlockPos pos) {
        // Fires once per period. With period 20, phase 7 and offset 0, it fires on game times that
        // are 13 mod 20.
        return (level.getGameTime() + phase(pos) + offset) % period == 0;
    }

    private int phase(BlockPos pos) {
        // floorMod, not abs: abs overflows at Integer.MIN_VALUE.
        return Math.floorMod(pos.hashCode(), period);
    }
}
