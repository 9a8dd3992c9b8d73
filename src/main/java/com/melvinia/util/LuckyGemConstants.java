package com.melvinia.util;

/**
 * Shared constants for the Lucky Gem spin animation.
 */
public final class LuckyGemConstants {
    public static final int SETUP_TICKS          = 30;
    public static final int REEL_LAND_TICKS      = 18;
    public static final int CELEBRATION_TICKS    = 30;

    /**
     * Each duration equals the last tick offset of its velocity map (48, 88 and 80); keep the two
     * in step.
     */
    public static final int SPIN_DURATION_NORMAL     = 48;
    public static final int SPIN_DURATION_OVERSHOOT  = 88;
    public static final int SPIN_DURATION_UNDERSHOOT = 80;

    /**
     * Deterministic spin seed: the same gem type and spin count always yield the same seed.
     */
    public static long calculateSeed(int gemTypeOrdinal, int spinCount) {
        // For example, gem ordinal 2 with spin count 3 gives 62 + 51 + 12345 = 12458.
        return gemTypeOrdinal * SEED_MULT_1 + spinCount * SEED_MULT_2 + SEED_OFFSET;
    }
    public static final long SEED_MULT_1 = 31L;
    public static final long SEED_MULT_2 = 17L;
    public static final long SEED_OFFSET = 12345L;

    public static final int LANDING_THRESHOLD_UNDERSHOOT = 20;
    public static final int LANDING_THRESHOLD_OVERSHOOT  = 40;

    public static final float OUTCOME_THRESHOLD_SAD     = 0.25f;
    public static final float OUTCOME_THRESHOLD_JACKPOT = 0.75f;

    public static final int BASE_XP_COST = 1;
    public static final int MAX_USES = 7;

    /**
     * XP cost for a given spin count, doubling with each spin.
     * Returns -1 if max spins reached.
     */
    public static int getXpCost(int spinCount) {
        if (spinCount >= MAX_USES) return -1;
        // spinCount 6 costs 64 and spinCount 7 returns -1. A negative spinCount shifts by its low
        // five bits, so -1 shifts by 31.
        return BASE_XP_COST << spinCount; // 1, 2, 4, 8, 16, 32, 64
    }

    // Velocity map [tick_offset, velocity] - standard fast→slow deceleration
    public static final float[][] VELOCITY_MAP_NORMAL = {
        {0f,  0.250f},
        {10f, 0.150f},
        {40f, 0.030f},
        {44f, 0.012f},
        {48f, 0.005f}
    };

    // Overshoot: slows almost to a stop, then speeds up again
    public static final float[][] VELOCITY_MAP_OVERSHOOT = new float[][]{
        {0f,  0.250f},
        {10f, 0.150f},
        {40f, 0.030f},
        {44f, 0.012f},
        {46f, 0.005f},
        {48f, 0.001f},
        {50f, 0.0006f},
        {52f, 0.0012f},
        {56f, 0.006f},
        {88f, 0.060f}
    };

    // Undershoot: decelerates into negative velocity (backward)
    public static final float[][] VELOCITY_MAP_UNDERSHOOT = new float[][]{
        {0f,  0.250f},
        {10f, 0.150f},
        {40f, 0.030f},
        {44f, 0.012f},
        {46f, 0.004f},
        {48f, -0.001f},
        {50f, -0.0036f},
        {52f, -0.006f},
        {56f, -0.012f},
        {80f, -0.060f}
    };

    /**
     * Outcome 1 is undershoot and 2 is overshoot; any other value falls back to normal.
     */
    public static int getSpinDuration(int spinOutcome) {
        return switch (spinOutcome) {
            case 1 -> SPIN_DURATION_UNDERSHOOT;
            case 2 -> SPIN_DURATION_OVERSHOOT;
            default -> SPIN_DURATION_NORMAL;
        };
    }

    /**
     * These are the shared static arrays, so writing into a returned map changes it for every
     * caller.
     */
    public static float[][] getVelocityMap(int spinOutcome) {
        return switch (spinOutcome) {
            case 1 -> VELOCITY_MAP_UNDERSHOOT;
            case 2 -> VELOCITY_MAP_OVERSHOOT;
            default -> VELOCITY_MAP_NORMAL;
        };
    }

    private LuckyGemConstants() {}
}
