package com.melvinia.transport;

/**
 * The capacity, emit-range and thread-cap scale of a port —
 * lapillus ⇒ baetyl ⇒ perfect baetyl.
 */
public enum StoneTier {
    /**
     * The arguments are capacity in Numen, emit range in blocks, and thread cap. Lapillus's
     * 8-block range is also the default reach in NumenPort.Reservoir.
     */
    LAPILLUS(2_000, 8, 2),
    BAETYL(30_000, 24, 4),
    PERFECT_BAETYL(1_000_000, 64, 8);

    private final double capacity;
    private final int emitRange;
    private final int threadCap;

    StoneTier(double capacity, int emitRange, int threadCap) {
        this.capacity = capacity;
        this.emitRange = emitRange;
        this.threadCap = threadCap;
    }

    public double capacity() { return capacity; }
    /** Reach in blocks. */
    public int emitRange() { return emitRange; }
    /** Thread cap of this tier. */
    public int threadCap() { return threadCap; }
}
