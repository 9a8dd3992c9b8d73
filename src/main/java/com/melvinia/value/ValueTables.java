/*
 * Named accessors over the NUMEN and RITUAL tuning tables, each pairing one key with its built-in
 * default. Every call reads the table afresh, so a value changes as soon as a reload or sync swaps
 * the table, and nothing is cached here. Some accessors clamp the value or derive it from another
 * before returning it.
 */
package com.melvinia.value;

import com.melvinia.transport.StoneTier;

public final class ValueTables {

    private ValueTables() {}

    public static double mobFormulaCoeff() {
        return TuningTable.NUMEN.get("mob_formula_coeff", 34.62D);
    }

    public static double mobHealthExponent() {
        return TuningTable.NUMEN.get("mob_health_exponent", 0.542D);
    }

    public static double mobAttackExponent() {
        return TuningTable.NUMEN.get("mob_attack_exponent", 0.603D);
    }

    public static double mobDefaultAttackDamage() {
        return TuningTable.NUMEN.get("mob_default_attack_damage", 2.0D);
    }

    public static double mobAbilityTax() {
        return TuningTable.NUMEN.get("mob_ability_tax", 1.19D);
    }

    public static double normalization() {
        return TuningTable.NUMEN.get("normalization", 1.0D);
    }

    public static double mobScale() {
        return TuningTable.NUMEN.get("mob_scale", 10.0D);
    }

    public static double mobNumenPerPotency() {
        return TuningTable.RITUAL.get("mob_numen_per_potency", 4.0D);
    }

    public static double itemNumenPerPotency() {
        return TuningTable.RITUAL.get("item_numen_per_potency", 0.5D);
    }

    public static double ritualActivationMult() {
        return TuningTable.RITUAL.get("ritual_activation_mult", 10.0D);
    }

    /**
     * The (int) cast truncates rather than rounds: a value of 200.9 gives 200. The same holds for
     * the other int accessors below except materialMaxAdditives.
     */
    public static int actBeatTicks() {
        return (int) TuningTable.RITUAL.get("act_beat_ticks", 200.0D);
    }

    public static double summonCostDial() { return TuningTable.RITUAL.get("summon_cost_dial", 2.0D); }
    public static double summonItemTempoDial() { return TuningTable.RITUAL.get("summon_item_tempo_dial", 0.5D); }
    public static double summonItemCostDial() { return TuningTable.RITUAL.get("summon_item_cost_dial", 2.0D); }
    public static double summonTempoDial() { return TuningTable.RITUAL.get("summon_tempo_dial", 2.0D); }
    /**
     * Returned unclamped, so a negative value such as the default -1 reaches callers as is.
     */
    public static double summonRegenDial() { return TuningTable.RITUAL.get("summon_regen_dial", -1.0D); }
    public static double passTax() { return TuningTable.RITUAL.get("pass_tax", 0.05D); }
    public static double orderScale() { return TuningTable.RITUAL.get("order_scale", 1.0D / 3.0D); }
    public static double passShake() { return TuningTable.RITUAL.get("pass_shake", 0.05D); }
    public static double leakFlatPerSecond() { return TuningTable.RITUAL.get("leak_flat_per_second", 0.1D); }
    public static double leakPctPerSecond() { return TuningTable.RITUAL.get("leak_pct_per_second", 0.01D); }
    /**
     * Floored at 1 so the division in recentDecayPerTick never divides by zero or by a negative.
     */
    public static double recentWindowTicks() {
        return Math.max(1.0D, TuningTable.RITUAL.get("recent_window_ticks", 100.0D));
    }

    // Per-tick decay factor for an exponential average over the recent window.
    public static double recentDecayPerTick() {
        // With the default window of 100 ticks this is exp(-0.01), about 0.990, so a reading keeps
        // roughly 37% of its weight after 100 ticks.
        return Math.exp(-1.0D / recentWindowTicks());
    }
    public static int awakenCastTicks() { return (int) TuningTable.RITUAL.get("awaken_cast_ticks", 200.0D); }
    public static int summonEntityCap() { return (int) TuningTable.RITUAL.get("summon_entity_cap", 100.0D); }
    public static double summonEntityCapRadius() { return TuningTable.RITUAL.get("summon_entity_cap_radius", 48.0D); }
    public static int subritualSlots() { return (int) TuningTable.RITUAL.get("subritual_slots", 2.0D); }
    public static int chalkMaxNetwork() { return (int) TuningTable.RITUAL.get("chalk_max_network", 256.0D); }

    public static double drainNumenPerFuel() {
        // Floored at 1, and drainFuelCap uses this as its own lower bound.
        return Math.max(1.0D, TuningTable.RITUAL.get("drain_numen_per_fuel", 1000.0D));
    }

    // Never below one unit of fuel.
    public static double drainFuelCap() {
        // With 1000 numen per fuel and a configured cap of 500, the cap becomes 1000.
        return Math.max(drainNumenPerFuel(),
                TuningTable.RITUAL.get("drain_fuel_cap", 10000.0D));
    }

    public static double drainItemGenesisScale() {
        return TuningTable.RITUAL.get("drain_item_genesis_scale", 2.0D / 3.0D);
    }

    public static double drainBitesPerSecond() {
        // Floored at 0.05, so a zero or negative setting still gives one bite every 20 seconds.
        return Math.max(0.05D, TuningTable.RITUAL.get("drain_bites_per_second", 4.0D));
    }

    public static double drainTrickleDivisor() {
        // Floored at 1 so it is never zero or negative.
        return Math.max(1.0D, TuningTable.RITUAL.get("drain_trickle_divisor", 20.0D));
    }

    public static double ritualLeakReductionPerFace() {
        return TuningTable.RITUAL.get("leak_reduction_per_face", 0.5D);
    }

    // Tier is clamped to 1..4.
    public static double ritualTierFloorMean(int tier) {
        // Out-of-range tiers map to the nearest end: tier 0 reads tier1_min_mean_potency and tier
        // 7 reads tier4_min_mean_potency.
        return switch (Math.max(1, Math.min(4, tier))) {
            case 2 -> TuningTable.RITUAL.get("tier2_min_mean_potency", 25.0D);
            case 3 -> TuningTable.RITUAL.get("tier3_min_mean_potency", 125.0D);
            case 4 -> TuningTable.RITUAL.get("tier4_min_mean_potency", 600.0D);
            default -> TuningTable.RITUAL.get("tier1_min_mean_potency", 5.0D);
        };
    }

    public static double numenRegenPerSecond() {
        return TuningTable.RITUAL.get("drain_regen_per_second", 0.001D);
    }

    public static double drainEffExponent() {
        return TuningTable.RITUAL.get("drain_eff_exponent", 0.5D);
    }

    public static double itemCostFloor() {
        return TuningTable.RITUAL.get("item_cost_floor", 0.1D);
    }

    public static double itemCostJunk() {
        return TuningTable.RITUAL.get("item_cost_junk", 0.9D);
    }

    public static double itemCostSteepness() {
        return TuningTable.RITUAL.get("item_cost_steepness", 4.0D);
    }

    public static double ritualLinkRange() {
        // The default follows the LAPILLUS stone tier's emit range and applies only when the file
        // omits the key.
        return TuningTable.RITUAL.get("ritual_link_range", StoneTier.LAPILLUS.emitRange());
    }

    public static double materialUnitScale() {
        return TuningTable.NUMEN.get("material_unit_scale", 20.0D);
    }

    public static int materialMaxAdditives() {
        // Unlike the casts above, getInt rounds to the nearest whole number.
        return TuningTable.NUMEN.getInt("material_max_additives", 3);
    }
}
