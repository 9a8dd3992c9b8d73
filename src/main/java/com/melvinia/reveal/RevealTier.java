package com.melvinia.reveal;

/** Reach of a revealing item: local scan radius, structure trail radius and ore radius. */
public record RevealTier(double localRadius, int trailRadius, int oreRadius) {
    public static final RevealTier SUNSTONE = new RevealTier(64.0, 500, 30);

    public static final RevealTier POWERED_SUNSTONE = new RevealTier(64.0, 1600, 50);

    /** Blocks of trail radius per search ring: trailRadius/this = ring count. */
    private static final int BLOCKS_PER_SEARCH_RING = 512;

    public int trailRings() {
        // At least one ring: 500 / 512 rounds to 0, giving 1; 1600 / 512 gives 3.
        return Math.max(1, trailRadius / BLOCKS_PER_SEARCH_RING);
    }

    /** Squared trail radius. */
    public double trailRadiusSq() {
        // Widened before multiplying so large radii cannot overflow int.
        return (double) trailRadius * trailRadius;
    }
}
