/*
 * Holds the rift subsystem's fixed tuning numbers as compile-time constants, plus accessors that
 * look up adjustable formula values in TuningTable.RIFT, each passing its own hard-coded default
 * with the key. The accessors keep no value of their own, so every call goes back to TuningTable.
 * Two accessors clamp their result to a floor and log a warning the first time a low value
 * appears, using the warnedGrowth and warnedDivisor flags.
 */
package com.melvinia.rift;

import com.melvinia.MelviNia;
import com.melvinia.value.TuningTable;

/** Tuning constants and JSON-backed rift formulas. */
public final class RiftConstants {

    /**
     * Not instantiable; every member is static.
     */
    private RiftConstants() {}

    // ==================== TIER BOUNDARIES ====================
    public static final int MAX_LEVEL = 178;
    /**
     * RiftLevelData.getEra uses these bounds: levels up to 64 are pure, 65 to 121 are greater, and
     * anything above 121 is perfect, up to MAX_LEVEL.
     */
    public static final int PURE_ERA_END = 64;
    public static final int GREATER_ERA_START = 65;
    public static final int GREATER_ERA_END = 121;

    // ==================== LEVEL-TO-ESSENCE-COUNT OFFSETS ====================
    public static final int GREATER_COST_OFFSET = 57;
    /**
     * getEssenceCount subtracts these offsets to place a level within its tier. Level 65 − 57 = 8
     * and level 122 − 114 = 8, so each higher tier starts at count 8, and its last level lands on
     * 64 (121 − 57, 178 − 114).
     */
    public static final int PERFECT_COST_OFFSET = 114;

    // ==================== BLOCK ALIGNMENT ====================
    public static final int BLOCK_SIZE = 10;

    /**
     * Set the first time waveGrowthFactor sees a value below 1.1, so that warning is logged once;
     * nothing here resets it.
     */
    private static boolean warnedGrowth;
    /**
     * Same one-shot warning flag for xpCostDivisor values below 1.
     */
    private static boolean warnedDivisor;

    // ==================== TIER PROGRESSION ====================
    public static final int PURE_ERA_WAVE_OFFSET = 0;
    /**
     * RiftExpectedMobs.getWaveCount passes this per-era index to RiftWaveEngine.getWaveCount; only
     * the greater era uses 1.
     */
    public static final int GREATER_ERA_WAVE_OFFSET = 1;
    public static final int PERFECT_ERA_WAVE_OFFSET = 0;

    // ==================== WAVE SLOT SCALING ====================
    public static final int SLOT_MULTIPLIER = 2;

    // ==================== TIMER ====================
    public static final int RIFT_TIMER_BASE_TICKS = 12000;
    /**
     * getTimerTicks adds 100 ticks per level above 80 to the 12000 base and caps the result at
     * 18000. Level 100 gives 12000 + 20 × 100 = 14000, and from level 140 on the cap holds (12000
     * + 60 × 100 = 18000).
     */
    public static final int RIFT_TIMER_EXTRA_PER_LEVEL = 100;
    public static final int RIFT_TIMER_SCALE_START = 80;
    public static final int RIFT_TIMER_MAX_TICKS = 18000;

    // ==================== WAVE & SPAWN ====================
    public static final int OPENING_DURATION_TICKS = 200;
    /**
     * getBetweenWaveDelay uses LOW below level 100, MID from level 100, and HIGH from
     * WAVE_BOSS_START_LEVEL (151), so the pause between waves shrinks as levels climb.
     */
    public static final int BETWEEN_WAVE_DELAY_LOW = 80;
    public static final int BETWEEN_WAVE_DELAY_MID = 60;
    public static final int BETWEEN_WAVE_DELAY_HIGH = 40;
    public static final int MINIWAVE_DELAY_FLOOR = 20;
    public static final double MINIWAVE_DELAY_FACTOR_NUMERATOR = 32.0;
    public static final double MINIWAVE_DELAY_FACTOR_CAP = 2.0;
    public static final int SPAWN_QUEUE_INTERVAL_TICKS = 20;
    public static final int SPAWN_QUEUE_ACCEL_TICKS = 1;
    public static final int SPAWN_QUEUE_MIN_INTERVAL_TICKS = 7;
    public static final double SPAWN_PRESSURE_CHANCE_PER_MOB = 0.015;

    // ==================== SPAWN POSITIONING ====================
    public static final int SPAWN_RADIUS_MIN = 4;
    public static final int SPAWN_RADIUS_MAX = 10;
    public static final int SPAWN_POSITION_ATTEMPTS = 10;

    // ==================== FORCEFIELD ====================
    public static final int FORCEFIELD_RADIUS = 22;
    /**
     * Written as seconds times 20 server ticks per second, i.e. 7 seconds.
     */
    public static final int FORCEFIELD_STUCK_SUMMON_TICKS = 7 * 20;
    public static final int MOB_RETARGET_INTERVAL = 100;

    // ==================== TEAM SPAWN SUPPRESSION ====================
    public static final int SPAWN_SUPPRESSION_RADIUS = 64;
    public static final int BOSS_SPAWN_DELAY_TICKS = 3 * 20;

    // ==================== PROGRESSIVE SCALING ====================
    public static final int MOB_SIZE_GROWTH_START = 100;
    /**
     * getMobSizeScale returns 1.0 below level 100, then lerps from 1.1 at level 100 to 2.0 at
     * MAX_LEVEL, so scale steps from 1.0 to 1.1 at level 100. Level 139 gives 1.1 + (39/78) × 0.9
     * = 1.55.
     */
    public static final float MOB_SIZE_AT_GROWTH_START = 1.1F;
    public static final float MOB_SIZE_AT_MAX = 2.0F;
    /**
     * These are the anchors for interpolateSize: 1.5 at level 1, 2.15 at level 64, 3.5 reached at
     * level 121 (GREATER_ERA_END), and 5.5 at MAX_LEVEL. Level 150 gives 3.5 + (29/57) × 2.0 ≈
     * 4.52.
     */
    public static final float BOSS_SIZE_L1 = 1.5F;
    public static final float BOSS_SIZE_L64 = 2.15F;
    public static final float BOSS_SIZE_L122 = 3.5F;
    public static final float BOSS_SIZE_L178 = 5.5F;

    // ==================== DEBUG (TURN OFF BEFORE RELEASE) ====================
    public static final boolean BYPASS_LEVEL_GATE = false;

    // ==================== PER-LEVEL ACTIVATION ====================
    public static final int BOSS_ADDS_START_LEVEL = 65;

    // ==================== WAVE BOSS CONSTANTS ====================
    public static final int WAVE_BOSS_START_LEVEL = 151;
    public static final int WAVE_BOSS_ADDS_RESUME_LEVEL = 171;

    // ==================== EQUIPMENT ====================
    public static final int EQUIPMENT_START_LEVEL = 50;

    // ==================== SPAWN SPACE VALIDATION ====================
    public static final int SPACE_CHECK_HEADROOM = 3;
    public static final int SPACE_CHECK_SAMPLES = 8;
    public static final int SPACE_CHECK_REQUIRED_VALID = 16;
    public static final int SPACE_CHECK_Y_SCAN = 5;
    public static final int SPACE_CHECK_COOLDOWN_TICKS = 60;

    // ==================== ALTAR ARENA CACHE ====================
    public static final int ARENA_CACHE_Y_RANGE = 15;
    public static final int ARENA_CACHE_BUFFER = 4;
    public static final int ARENA_SCAN_TICKS = 20;
    public static final int ARENA_MAX_HALF_WIDTH = 4;

    // ==================== ALTAR INTERACTION ====================
    public static final int ALTAR_CLICK_COOLDOWN_TICKS = 40;

    // ==================== POUCH ====================
    public static final int POUCH_STACK_LIMIT = 27;

    // ==================== BONUS CHEST ====================
    public static final int BONUS_CHEST_DELAY_MIN_TICKS = 1 * 20;
    /**
     * Given as seconds × 20 ticks: the spawn delay runs from 1 to 10 seconds and the lifetime from
     * 10 to 25 seconds.
     */
    public static final int BONUS_CHEST_DELAY_MAX_TICKS = 10 * 20;
    public static final int BONUS_CHEST_CUE_TICKS_BEFORE_SPAWN = 20;
    public static final int BONUS_CHEST_LIFETIME_MIN_TICKS = 10 * 20;
    public static final int BONUS_CHEST_LIFETIME_MAX_TICKS = 25 * 20;
    public static final int BONUS_CHEST_FROSTFIRE_BONUS_TICKS = 10 * 20;
    public static final int BONUS_CHEST_WARNING_TICKS = 5 * 20;
    public static final int BONUS_CHEST_LUMINANCE = 12;
    public static final int BONUS_CHEST_VISUAL_ITEM_TICKS = 3 * 20;
    public static final int BONUS_CHEST_DESPAWN_FLASH_TICKS = 1 * 20;

    // ==================== ESSENCE BEAM ====================
    public static final int BEAM_SPAWN_INTERVAL_TICKS = 30 * 20;
    /**
     * Spawn interval and lifetime are both 600 ticks (30 seconds).
     */
    public static final int BEAM_LIFETIME_TICKS = 30 * 20;
    public static final double BEAM_PICKUP_RADIUS = 1.5;
    public static final int BEAM_WRATH_DURATION_TICKS = 10 * 20;
    public static final int BEAM_VITALITY_DURATION_TICKS = 5 * 20;
    public static final int BEAM_SWIFTNESS_DURATION_TICKS = 10 * 20;
    public static final int BEAM_IMMUNITY_DURATION_TICKS = 6 * 20;
    public static final int BEAM_EDGE_IMMUNITY_DURATION_TICKS = 10 * 20;
    public static final float BEAM_WRATH_DAMAGE_MULTIPLIER = 2.0F;
    public static final double BEAM_SWIFTNESS_ATTACK_SPEED_BONUS = 0.5;
    public static final int BEAM_EDGE_LIFETIME_TICKS = 30 * 20;
    public static final int BEAM_EDGE_SPAWN_RADIUS_MIN = 20;
    public static final int BEAM_EDGE_SPAWN_RADIUS_MAX = 22;

    // ==================== DATA-BACKED FORMULA ACCESSORS ====================

    /** Greater-era pure-equivalent factor per level. */
    public static int greaterPureMultiplier() { return TuningTable.RIFT.getInt("greater_pure_multiplier", 9); }

    /**
     * getPureEquivalent uses this factor: a perfect-era level counts as (level − 114) × 81 pure
     * levels. Level 122 is therefore 8 × 81 = 648, which with the default budget multiplier of 50
     * gives a total budget of 32400. The default 81 is the greater factor 9 squared.
     */
    public static int perfectPureMultiplier() { return TuningTable.RIFT.getInt("perfect_pure_multiplier", 81); }

    /** Budget multiplier for the spawn budget. */
    public static int budgetMultiplier() { return TuningTable.RIFT.getInt("budget_multiplier", 50); }

    /** Total-budget ratio granted to the altar amplification pool. */
    public static double ampBudgetRatio() { return TuningTable.RIFT.get("amp_budget_ratio", 0.85); }

    /** K term of the damage-amp multiplier formula. */
    public static double ampK() { return TuningTable.RIFT.get("amp_k", 4590.0); }

    /** Divisor for the damage amp. */
    public static double ampDmgDivisor() { return TuningTable.RIFT.get("amp_dmg_divisor", 5.0); }

    /** Per-wave budget growth; never below 1.1. */
    public static double waveGrowthFactor() {
        double raw = TuningTable.RIFT.get("wave_growth_factor", 2.5);
        // Only the first low value is reported; later low values are clamped without a log line.
        if (raw < 1.1 && !warnedGrowth) {
            warnedGrowth = true;
            MelviNia.LOGGER.warn("[rift] wave_growth_factor {} is below 1.1; 1.1 is used", raw);
        }
        // The clamp applies on every call, so 0.9 in the table yields 1.1, while the default 2.5
        // passes through unchanged.
        return Math.max(1.1, raw);
    }

    /** Budget share for boss adds. */
    public static double bossAddsBudgetRatio() { return TuningTable.RIFT.get("boss_adds_budget_ratio", 0.15); }

    // ==================== WAVE BOSS (EXTENDED) ====================

    /** Per-level budget growth for wave bosses. */
    public static double waveBossBudgetPerLevel() {
        // Read as a double fraction per level; this accessor does not range-check it.
        return TuningTable.RIFT.get("wave_boss_budget_per_level", 0.015);
    }

    /** Budget units per stat step. */
    public static int waveBossStatUnit() { return TuningTable.RIFT.getInt("wave_boss_stat_unit", 150); }

    /** HP bonus per stat step. */
    public static double waveBossHpPerUnit() { return TuningTable.RIFT.get("wave_boss_hp_per_unit", 0.1); }

    /** Damage bonus per stat step. */
    public static double waveBossDmgPerUnit() { return TuningTable.RIFT.get("wave_boss_dmg_per_unit", 0.025); }

    // ==================== EQUIPMENT (BUDGET RATIOS) ====================

    /** Lower bound of the equipment budget share. */
    public static double equipmentBudgetRatioMin() { return TuningTable.RIFT.get("equipment_budget_ratio_min", 0.1); }

    /** Upper bound of the equipment budget share. */
    public static double equipmentBudgetRatioMax() { return TuningTable.RIFT.get("equipment_budget_ratio_max", 0.15); }

    // ==================== ESSENCE COST ====================

    public static int xpCostOffset() { return TuningTable.RIFT.getInt("xp_cost_offset", 15); }

    /**
     * Floored at 1 because getXpCost divides by this value. Zero would throw ArithmeticException
     * in integer division, and a negative value would flip the sign of the cost.
     */
    public static int xpCostDivisor() {
        int raw = TuningTable.RIFT.getInt("xp_cost_divisor", 3);
        if (raw < 1 && !warnedDivisor) {
            warnedDivisor = true;
            MelviNia.LOGGER.warn("[rift] xp_cost_divisor {} is below 1; 1 is used", raw);
        }
        // With the defaults, getXpCost(64) = (64 + 15) / 3 = 26 after integer division, and
        // getXpCost(1) = 16 / 3 = 5.
        return Math.max(1, raw);
    }

    // ==================== REWARD BUDGET ====================

    /** Base of the reward spending budget. */
    public static int rewardBudgetBase() { return TuningTable.RIFT.getInt("reward_budget_base", 50); }

    /**
     * Integer per-level step of the reward budget, read from the table with a default of 10.
     */
    public static int rewardBudgetPerLevel() { return TuningTable.RIFT.getInt("reward_budget_per_level", 10); }

    // ==================== BONUS CHEST ====================

    /** Base bonus chest chance. */
    public static float bonusChestBaseChance() {
        // The table stores doubles; the bonus-chest accessors narrow them to float.
        return (float) TuningTable.RIFT.get("bonus_chest_base_chance", 0.02);
    }

    public static float bonusChestChanceIncrement() {
        return (float) TuningTable.RIFT.get("bonus_chest_chance_increment", 0.01);
    }

    /** Pity-curve exponent. */
    public static float bonusChestPityCurveFactor() {
        // Read as a float exponent; no floor or cap is applied here, unlike waveGrowthFactor.
        return (float) TuningTable.RIFT.get("bonus_chest_pity_curve_factor", 2.0);
    }

    /** Budget variance range around 1.0. */
    public static float bonusChestBudgetVariance() {
        // Also narrowed to float and not range-checked in this accessor.
        return (float) TuningTable.RIFT.get("bonus_chest_budget_variance", 0.4);
    }
}
