package com.melvinia.reveal;

import net.minecraft.util.Mth;

public final class BlackSun {
    /** one in this many day-keys seeds an eclipse */
    public static final int CHANCE_DENOM = 15;
    /** run length: 60 seconds, ramp-up / hold / ramp-down */
    public static final long DURATION_TICKS = 1200L;
    private static final long SALT = 100167434719649L;

    private BlackSun() {}

    /** game-time to day-key */
    public static long dayOf(long gameTime) {
        // floorDiv keeps negative game times on the right day: -1 maps to day -1, not day 0, with
        // 24000 ticks per day.
        return Math.floorDiv(gameTime, 24000L);
    }

    /** during an eclipse only every this-many-th tick lets the sun gift through */
    public static final int GIFT_DIVISOR = 3;

    /** is the sun gift withheld on this world tick */
    public static boolean blocksGift(long gameTime) {
        // floorMod never goes negative, so ticks 0, 3, 6 let the gift through and the other two of
        // every three are withheld.
        return Math.floorMod(gameTime, GIFT_DIVISOR) != 0;
    }

    /** golden-ratio multiplier for the day key */
    private static final long PHI = -7046029254386353131L;

    /** is this day an eclipsed day, deterministic per world seed */
    public static boolean isBlackSunDay(long seed, long day) {
        // mix can return a negative value; floorMod keeps the result in 0..14, so about one day
        // key in 15 qualifies.
        return Math.floorMod(mix(seed ^ (day * PHI)), CHANCE_DENOM) == 0;
    }

    /** 0..1 eclipse strength, smoothstep ramp-up 25% / hold / ramp-down 25%; 0 outside */
    public static float coverage(long elapsed) {
        if (elapsed < 0L || elapsed >= DURATION_TICKS) {
            return 0.0F;
        }
        float t = elapsed / (float) DURATION_TICKS;
        // Example: elapsed 150 gives t 0.125, edge 0.5, and smoothstep gives 0.5.
        float edge = t < 0.25F ? t / 0.25F : t > 0.75F ? (1.0F - t) / 0.25F : 1.0F;
        // Keeps the smoothstep input within 0..1.
        edge = Mth.clamp(edge, 0.0F, 1.0F);
        return edge * edge * (3.0F - 2.0F * edge);
    }

    /** is an eclipse run live at startTick as of now */
    public static boolean running(long startTick, long now) {
        long elapsed = now - startTick;
        return elapsed >= 0L && elapsed < DURATION_TICKS;
    }

    /** salted golden-ratio premix followed by a 64-bit avalanche finalizer */
    private static long mix(long z) {
        z = z * PHI + SALT;
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }
}
