package com.melvinia.entity;

import com.melvinia.value.TuningTable;

/** Kobalos tunables, read from {@link TuningTable#KOBALOS} on every call. Each getter carries the
 *  code default; a non-finite table value falls back to it. Package-private. */
final class KobalosTuning {
    private KobalosTuning() {
    }

    // ---- helpers ----

    private static double d(String key, double fallback) {
        double value = TuningTable.KOBALOS.get(key, fallback);
        // Covers NaN and infinities, which a table entry could still produce.
        return Double.isFinite(value) ? value : fallback;
    }

    private static int i(String key, int fallback) {
        double value = TuningTable.KOBALOS.get(key, fallback);
        if (!Double.isFinite(value)) {
            return fallback;
        }
        // Rounds half up, then clamps to the int range before casting. For example, 2.5 gives 3
        // and 1e12 gives Integer.MAX_VALUE.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(value)));
    }

    // ---- body ----

    /** Base max health (45). Floored to 1 so the entity is never built at 0 or below. */
    static double baseHealth() {
        // The floor of 1 also keeps the division in KobalosState.clamp from dividing by zero or
        // flipping sign.
        return Math.max(1.0d, d("base_health", 45.0d));
    }

    /** Health added per death, in percent (compounding) (10). */
    static double healthPerDeathPercent() {
        return d("health_per_death_percent", 10.0d);
    }

    /** Health shed per flee, in percent (3). */
    static double healthPerEscapePercent() {
        return d("health_per_escape_percent", 3.0d);
    }

    /** Floor for the scaled max health (30). */
    static double minHealth() {
        return d("min_health", 30.0d);
    }

    /** Absolute ceiling the scaled max health cannot exceed. */
    static double healthCeiling() {
        // Fixed in code, not read from the table, so no config can raise it.
        return 100000.0d;
    }

    /** Step the drop chance is quantised into, in percent (10). Non-positive means 100; otherwise
     *  clamped to 1..100. */
    static double dropStepPercent() {
        double step = d("drop_step_percent", 10.0d);
        // Examples: 0 or -5 gives 100, 0.5 gives 1, and 250 gives 100.
        return step <= 0.0d ? 100.0d : Math.min(100.0d, Math.max(1.0d, step));
    }

    /** Expected rolls per drop (1.2). */
    static double rollsPerDrop() {
        return d("rolls_per_drop", 1.2d);
    }

    /** Rolls made on the killing hit (8). */
    static int rollsOnDeath() {
        return i("rolls_on_death", 8);
    }

    /** XP granted per kill (25). */
    static int xp() {
        return i("xp", 25);
    }

    // ---- ai ----

    /** Alarm distance (10). */
    static double alarmDistance() {
        return d("alarm_distance", 10.0d);
    }

    /** Alarm duration in ticks (16). */
    static int alarmTicks() {
        return i("alarm_ticks", 16);
    }

    /** Wander speed. */
    static double wanderSpeed() {
        return d("wander_speed", 0.7d);
    }

    /** Flee speed. */
    static double fleeSpeed() {
        return d("flee_speed", 1.05d);
    }

    /** Sprint speed. */
    static double sprintSpeed() {
        return d("sprint_speed", 1.45d);
    }

    /** Stun duration in ticks (12). */
    static int stunTicks() {
        return i("stun_ticks", 12);
    }

    /** Post-stun immunity in ticks (80). */
    static int stunImmunityTicks() {
        return i("stun_immunity_ticks", 80);
    }

    /** Bounds of one sprint burst, in ticks (min 40). */
    static int sprintTicksMin() {
        // Each min/max pair is read on its own. Nothing here keeps the min at or below the max, so
        // callers get whatever the table holds.
        return i("sprint_ticks_min", 40);
    }

    /** Bounds of one sprint burst, in ticks (max 60). */
    static int sprintTicksMax() {
        return i("sprint_ticks_max", 60);
    }

    /** Sprint cooldown bounds, in ticks (min 80). */
    static int sprintCooldownMin() {
        return i("sprint_cooldown_min", 80);
    }

    /** Sprint cooldown bounds, in ticks (max 140). */
    static int sprintCooldownMax() {
        return i("sprint_cooldown_max", 140);
    }

    /** Distance to a hostile below which a sprint may trigger (12). */
    static double sprintTriggerDistance() {
        return d("sprint_trigger_distance", 12.0d);
    }

    /** Ticks before confuse mode starts (min 80). */
    static int confuseAfterMinTicks() {
        return i("confuse_after_min_ticks", 80);
    }

    /** Ticks before confuse mode starts (max 140). */
    static int confuseAfterMaxTicks() {
        return i("confuse_after_max_ticks", 140);
    }

    /** Duration of confuse mode (min 40). */
    static int confuseMinTicks() {
        return i("confuse_min_ticks", 40);
    }

    /** Duration of confuse mode (max 60). */
    static int confuseMaxTicks() {
        return i("confuse_max_ticks", 60);
    }

    /** Flee window range in ticks (min 280). */
    static int fleeMinTicks() {
        return i("flee_min_ticks", 280);
    }

    /** Flee window range in ticks (max 520). */
    static int fleeMaxTicks() {
        return i("flee_max_ticks", 520);
    }

    // ---- channel ----

    /** Channel duration: 6 s. */
    static int channelTicks() {
        // 120 ticks at 20 ticks per second is 6 s.
        return i("channel_ticks", 120);
    }

    /** Damage reduction while casting, in percent (65). */
    static double castDamageReductionPercent() {
        // Not clamped here, so values above 100 or below 0 pass through unchanged.
        return d("cast_damage_reduction_percent", 65.0d);
    }

    /** Escape duration in ticks (26). */
    static int escapeTicks() {
        return i("escape_ticks", 26);
    }

    /** A player within this distance counts as meeting it (24). */
    static double meetDistance() {
        return d("meet_distance", 24.0d);
    }

    // ---- spawn ----

    /** Wild-spawn check cadence (1200 = 1 min). */
    static int wildCheckTicks() {
        return i("wild_check_ticks", 1200);
    }

    /** Wild-spawn chance per check (0.02). */
    static double wildChance() {
        // Chance and distance getters are not range-checked, only checked for finiteness.
        return d("wild_chance", 0.02d);
    }

    /** Wild-spawn minimum gap between spawns (36000 = 30 min). */
    static int wildGapTicks() {
        return i("wild_gap_ticks", 36000);
    }

    /** Wild-spawn minimum distance (40). */
    static double wildMinDistance() {
        return d("wild_min_distance", 40.0d);
    }

    /** Wild-spawn maximum distance (72). */
    static double wildMaxDistance() {
        return d("wild_max_distance", 72.0d);
    }

    /** Days without a meeting before pity spawns begin (5). */
    static double pityDays() {
        // A double, so fractional days are allowed.
        return d("pity_days", 5.0d);
    }

    /** Pity-check cadence (24000 = 20 min). */
    static int pityCheckTicks() {
        // 24000 ticks at 20 ticks per second is 20 min.
        return i("pity_check_ticks", 24000);
    }

    /** Pity-spawn chance per check (0.35). */
    static double pityChance() {
        return d("pity_chance", 0.35d);
    }

    /** Pity-spawn minimum distance (20). */
    static double pityMinDistance() {
        return d("pity_min_distance", 20.0d);
    }

    /** Pity-spawn maximum distance (44). */
    static double pityMaxDistance() {
        return d("pity_max_distance", 44.0d);
    }

    /** Entity lifetime cap (36000 = 30 min). */
    static int lifetimeTicks() {
        return i("lifetime_ticks", 36000);
    }
}
