// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** The game's random: the same 48-bit LCG as java.util.Random. */
public class LegacyRandomSource implements RandomSource {
    private static final long MULT = 0x5DEECE66DL, MASK = (1L << 48) - 1;
    /**
     * A plain field; Minecraft's keeps the seed in an atomic and throws when two threads draw at
     * once.
     */
    private long seed;

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    @Override
    public void setSeed(long seed) {
        this.seed = (seed ^ MULT) & MASK;
    }

    public int next(int bits) {
        seed = seed * MULT + 11L & MASK;
        return (int) (seed >> 48 - bits);
    }

    @Override
    public int nextInt() {
        return next(32);
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
        int bits, val;
        do {
            bits = next(31);
            val = bits % bound;
        } while (bits - val + (bound - 1) < 0);
        return val;
    }

    @Override
    public long nextLong() {
        return ((long) next(32) << 32) + next(32);
    }

    @Override
    public boolean nextBoolean() {
        return next(1) != 0;
    }

    @Override
    public float nextFloat() {
        return next(24) * 5.9604645E-8F;
    }

    @Override
    public double nextDouble() {
        return (((long) next(26) << 27) + next(27)) * 1.1102230246251565E-16;
    }
}
