package com.melvinia.rift;

import java.util.Arrays;

/**
 * Central level-data formulas for the Rift of Infused Power. The threshold rates stay
 * hardcoded while multipliers and constants flow through {@link RiftConstants}.
 *
 * <p>Eras: Pure (1-64), Greater (65-121), Perfect (122-178) with altar amplification.
 */
public final class RiftLevelData {

    private RiftLevelData() {}

    // ==================== ERA DEFINITION ====================

    public enum Era {
        PURE,      // Levels 1-64
        GREATER,   // Levels 65-121
        PERFECT;   // Levels 122-178

        /** Whether this tier uses altar amplification. */
        public boolean hasAmplification() {
            return this == PERFECT;
        }
    }

    /** Returns the era for a given level. */
    public static Era getEra(int level) {
        // No range check here: levels of 0 or below count as PURE, and levels above 178 count as
        // PERFECT.
        if (level <= RiftConstants.PURE_ERA_END) return Era.PURE;
        if (level <= RiftConstants.GREATER_ERA_END) return Era.GREATER;
        return Era.PERFECT;
    }

    /** Returns the level within the current era (1-indexed, resets per era). */
    public static int getEraLevel(int level) {
        return switch (getEra(level)) {
            case PURE -> level;
            // Greater 65 maps to 1 and 121 to 57. Perfect 122 maps to 1 and 178 to 57.
            case GREATER -> level - RiftConstants.PURE_ERA_END;
            case PERFECT -> level - RiftConstants.GREATER_ERA_END;
        };
    }

    /**
     * Essence-type index for the given global level: 0 = pure, 1 = greater, 2 = perfect.
     */
    public static int getEssenceTypeIndex(int level) {
        return switch (getEra(level)) {
            case PURE -> 0;
            case GREATER -> 1;
            case PERFECT -> 2;
        };
    }

    /** The essence count for this level: its offset position within its tier, 1-64. */
    public static int getEssenceCount(int level) {
        // Pure gives 1-64. Greater and perfect give 8-64, because the cost offsets (57, 114) are
        // smaller than the era ends.
        return switch (getEra(level)) {
            case PURE -> level;
            case GREATER -> level - RiftConstants.GREATER_COST_OFFSET;
            case PERFECT -> level - RiftConstants.PERFECT_COST_OFFSET;
        };
    }

    // ==================== PURE-EQUIVALENT LEVEL ====================

    /**
     * Returns the "pure equivalent level" used for budget scaling.
     *
     * Pure era:  equivalent = level
     * Greater:   equivalent = (level - GREATER_COST_OFFSET) * greaterPureMult (9)
     * Perfect:   equivalent = (level - PERFECT_COST_OFFSET) * perfectPureMult (81)
     */
    public static int getPureEquivalent(int level) {
        Era era = getEra(level);
        return switch (era) {
            case PURE -> level;
            // Example with defaults: level 100 gives (100-57)*9 = 387, and level 178 gives 64*81 =
            // 5184.
            case GREATER -> (level - RiftConstants.GREATER_COST_OFFSET) * RiftConstants.greaterPureMultiplier();
            case PERFECT -> (level - RiftConstants.PERFECT_COST_OFFSET) * RiftConstants.perfectPureMultiplier();
        };
    }

    // ==================== BUDGET ====================

    /**
     * Returns the total mob budget for a level.
     *
     * formula: total_budget = budgetMult * pureEquivalent(level)
     * Values are clamped to signed 32-bit integer range.
     */
    public static int getTotalBudget(int level) {
        // Multiplying in long avoids overflow when the config values are large. Only the upper end
        // is capped. Example: 50 * 5184 = 259200 at level 178.
        long total = (long) RiftConstants.budgetMultiplier()
                * (long) getPureEquivalent(level);
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Returns the band-playable budget (for non-amplified tiers).
     * = total budget - amp budget (which is 0 for non-amp tiers).
     */
    public static int getSpawnBudget(int level) {
        int total = getTotalBudget(level);
        if (getEra(level).hasAmplification()) {
            // Example at level 178 with defaults: 259200 - 220320 = 38880 left for spawning.
            return total - getAmpBudget(level);
        }
        return total;
    }

    /**
     * Returns the amplification budget (for altar-amplified tiers only).
     * = total budget * ampBudgetRatio.
     */
    public static int getAmpBudget(int level) {
        if (!getEra(level).hasAmplification()) return 0;
        int total = getTotalBudget(level);
        // Rounded to the nearest integer; eras without amplification always return 0.
        return (int) Math.round(total * RiftConstants.ampBudgetRatio());
    }

    // ==================== TIMER ====================

    /**
     * Returns the rift timer in ticks.
     * RIFT_TIMER_BASE_TICKS for levels not exceeding RIFT_TIMER_SCALE_START,
     * then growing by RIFT_TIMER_EXTRA_PER_LEVEL ticks per level, capped at RIFT_TIMER_MAX_TICKS.
     */
    public static int getTimerTicks(int level) {
        if (level <= RiftConstants.RIFT_TIMER_SCALE_START) {
            return RiftConstants.RIFT_TIMER_BASE_TICKS;
        }
        int bonus = (level - RiftConstants.RIFT_TIMER_SCALE_START) * RiftConstants.RIFT_TIMER_EXTRA_PER_LEVEL;
        return Math.min(RiftConstants.RIFT_TIMER_MAX_TICKS, RiftConstants.RIFT_TIMER_BASE_TICKS + bonus);
    }

    // ==================== ESSENCE COST ====================

    /**
     * Returns the XP level cost for opening a rift at the given essence count.
     *
     * formula: xpCost = (essenceCount + offset) / divisor (integer division)
     */
    public static int getXpCost(int essenceCount) {
        // Example with defaults: essence 64 gives (64+15)/3 = 26, and essence 1 gives 16/3 = 5.
        return (essenceCount + RiftConstants.xpCostOffset()) / RiftConstants.xpCostDivisor();
    }

    // ==================== BETWEEN WAVE DELAY ====================

    /**
     * Returns the delay in ticks between waves.
     */
    public static int getBetweenWaveDelay(int level) {
        if (level >= RiftConstants.WAVE_BOSS_START_LEVEL) return RiftConstants.BETWEEN_WAVE_DELAY_HIGH;
        // The 100 here is a literal and is not tied to MOB_SIZE_GROWTH_START.
        if (level >= 100) return RiftConstants.BETWEEN_WAVE_DELAY_MID;
        return RiftConstants.BETWEEN_WAVE_DELAY_LOW;
    }

    // ==================== MOB SIZE ====================

    /**
     * Returns a growth multiplier for mob hitboxes. Vanilla-sized below level 100, then
     * grows smoothly to double size by max level.
     */
    public static float getMobSizeScale(int level) {
        if (level < RiftConstants.MOB_SIZE_GROWTH_START) return 1.0f;
        if (level >= RiftConstants.MAX_LEVEL) return RiftConstants.MOB_SIZE_AT_MAX;
        // Example: level 139 gives t = 39/78 = 0.5, so the size is 1.1 + 0.5*0.9 = 1.55.
        float t = (float) (level - RiftConstants.MOB_SIZE_GROWTH_START)
                / (RiftConstants.MAX_LEVEL - RiftConstants.MOB_SIZE_GROWTH_START);
        return RiftConstants.MOB_SIZE_AT_GROWTH_START
                + t * (RiftConstants.MOB_SIZE_AT_MAX - RiftConstants.MOB_SIZE_AT_GROWTH_START);
    }

    /**
     * Returns the growth multiplier for boss mob hitboxes. Piecewise lerp through the
     * boss size table.
     */
    public static float getBossSizeScale(int level) {
        return interpolateSize(level, RiftConstants.BOSS_SIZE_L1, RiftConstants.BOSS_SIZE_L64,
                RiftConstants.BOSS_SIZE_L122, RiftConstants.BOSS_SIZE_L178);
    }

    private static float interpolateSize(int level, float sizeL1, float sizeL64,
                                          float sizeL122, float sizeL178) {
        // Levels of 1 or below all take the level-1 size.
        if (level <= 1) return sizeL1;
        if (level <= RiftConstants.PURE_ERA_END) {
            // Level 64 gives t = 1 and the L64 size. Level 32 gives t = 31/63.
            float t = (float) (level - 1) / (RiftConstants.PURE_ERA_END - 1);
            return sizeL1 + t * (sizeL64 - sizeL1);
        }
        if (level <= RiftConstants.GREATER_ERA_END) {
            float t = (float) (level - RiftConstants.PURE_ERA_END)
                    / (RiftConstants.GREATER_ERA_END - RiftConstants.PURE_ERA_END);
            return sizeL64 + t * (sizeL122 - sizeL64);
        }
        // Levels at or above MAX_LEVEL take the final size, so t never exceeds 1.
        if (level >= RiftConstants.MAX_LEVEL) return sizeL178;
        float t = (float) (level - RiftConstants.GREATER_ERA_END)
                / (RiftConstants.MAX_LEVEL - RiftConstants.GREATER_ERA_END);
        return sizeL122 + t * (sizeL178 - sizeL122);
    }

    // ==================== MILESTONE PROGRESSION ====================

    /**
     * Default progression milestones; see {@link #getMaxUnlockedLevel(int)}.
     */
    private static final int[] DEFAULT_MILESTONES = {
            1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55,
            60, 64, 65, 70, 75, 80, 85, 90, 95, 100,
            105, 110, 115, 120, 121, 122, 125, 130, 135, 140, 145, 150, 155,
            160, 165, 170, 171, 172, 173, 174, 175, 176, 177
    };

    /** Milestone table in effect; the data file replaces the defaults on reload. */
    private static volatile int[] MILESTONES = DEFAULT_MILESTONES;

    /** Installs the progression milestones (sorted on store); null/empty restores defaults. */
    public static void setMilestones(int[] milestones) {
        if (milestones == null || milestones.length == 0) {
            MILESTONES = DEFAULT_MILESTONES;
            return;
        }
        // The caller's array is cloned before sorting, so it is neither aliased nor reordered.
        // Duplicates are kept.
        int[] sorted = milestones.clone();
        java.util.Arrays.sort(sorted);
        MILESTONES = sorted;
    }

    /**
     * Highest level the player may currently select. Equals {@code MILESTONES[k+1]}
     * where {@code k} is the highest milestone {@code <= progress}; before any
     * milestone has been reached, only level 1 is reachable.
     */
    public static int getMaxUnlockedLevel(int progress) {
        // Example with the defaults: progress 4 unlocks 5, progress 64 unlocks 65, and any
        // progress from 177 up unlocks 178.
        if (progress <= 0) return 1;
        int[] milestones = MILESTONES;
        int k = milestoneFloorIndex(milestones, progress);
        // k is -1 when progress is below the first milestone.
        if (k < 0) return 1;
        if (k + 1 >= milestones.length) return RiftConstants.MAX_LEVEL;
        return milestones[k + 1];
    }

    /**
     * Whether a player with {@code progress} may currently attempt {@code level}.
     */
    public static boolean canAttemptLevel(int level, int progress) {
        // Levels below 1 are always rejected.
        return level >= 1 && level <= getMaxUnlockedLevel(progress);
    }

    private static int milestoneFloorIndex(int[] table, int progress) {
        // Binary search for the last index whose value is at most progress. With duplicate
        // milestones this is the highest such index. >>> 1 keeps the midpoint non-negative.
        int lo = 0, hi = table.length - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (table[mid] <= progress) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }
}
