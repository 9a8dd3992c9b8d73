/*
 * Holds two lookup tables, one for weapons and one for armor, that map a bare attribute name to a
 * minimum and maximum value. The two static initializers fill the tables when the class loads, and
 * after that the tables are only read. getRange reduces an Identifier to the part of its path
 * after the last dot and looks that name up in the preferred table. If the name is missing there,
 * it tries the other table, and it returns null when neither table has the name. Callers therefore
 * always get a bound for any name present in either table, even when the item kind does not match.
 */
package com.melvinia.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Maps attribute IDs to their weapon and armor value ranges.
 */
public final class AttributeRangeHelper {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private AttributeRangeHelper() {}

    /**
     * Lower and upper bound of an attribute's value. The record does not check min <= max, but
     * every entry registered here keeps that order. For negative ranges such as burning_time, min
     * is the value farther from zero.
     */
    public record Range(double min, double max) {}

    /**
     * Weapon ranges, keyed by the name extractName yields: no namespace and no dotted prefix.
     * Writes happen only inside the static initializers, and the JVM serializes class
     * initialization, so the plain HashMap is complete before any getRange call can read it.
     */
    private static final Map<String, Range> WEAPON = new HashMap<>();
    /**
     * Armor ranges, keyed the same way as WEAPON and filled by the second static block.
     */
    private static final Map<String, Range> ARMOR = new HashMap<>();

    static {
        // Many armor entries below are exactly half of the weapon entry with the same name (armor:
        // weapon 0.8–2.4, armor 0.4–1.2), but not all are. For example, movement_speed is
        // 0.05–0.16 for weapons and 0.03–0.08 for armor, and riposte is 0.03–0.10 against
        // 0.02–0.05. Each table must therefore be edited on its own.
        addWeapon("airborne_damage",              0.1,    0.3);
        addWeapon("armor",                        0.8,    2.4);
        addWeapon("armor_penetration",            0.12,   0.36);
        addWeapon("armor_toughness",              0.5,    1.5);
        addWeapon("attack_damage",                0.04,   0.12);
        addWeapon("attack_knockback",             0.4,    1.6);
        addWeapon("attack_speed",                 0.04,   0.12);
        addWeapon("backstab_damage",              0.1,    0.3);
        addWeapon("barrier",                      0.04,   0.12);
        addWeapon("fury",                          0.009,  0.027);
        addWeapon("bleed_on_hit",                 0.24,   0.72);
        addWeapon("block_chance",                 0.07,   0.20);
        addWeapon("block_interaction_range",      0.5,    2.0);
        addWeapon("block_break_speed",            0.30,   0.90);
        // Negative range: burning_time can only be rolled downward, from -0.24 up to -0.06.
        // fall_damage_multiplier and gravity follow the same pattern.
        addWeapon("burning_time",                 -0.24,   -0.06);
        addWeapon("cleanse_on_hurt",              0.04,   0.12);
        addWeapon("combo_damage",                 0.009,  0.027);
        addWeapon("critical_rate",                0.06,   0.20);
        addWeapon("critical_damage",              0.06,   0.20);
        addWeapon("wither_attacker",              0.12,   0.36);
        addWeapon("dig_speed",                    0.15,   0.45);
        addWeapon("disorient_on_hit",             0.04,   0.12);
        addWeapon("dodge",                        0.07,   0.20);
        addWeapon("bonus_durability",             0.15,   0.40);
        addWeapon("entity_interaction_range",     0.125,  0.50);
        addWeapon("execution_damage",             0.1,    0.3);
        addWeapon("explosion_knockback_resistance", 0.30,   0.90);
        addWeapon("fall_damage_multiplier",       -0.4,   -0.1);
        addWeapon("fire_attacker",                0.12,   0.36);
        addWeapon("flying_speed",                 0.1,    0.3);
        addWeapon("freeze_on_hit",                0.1,    0.3);
        addWeapon("freeze_attacker",              0.12,   0.36);
        addWeapon("gravity",                      -0.03,   -0.015);
        addWeapon("life_on_execute",              1.0,    4.0);
        addWeapon("percent_heal_on_hurt",         0.012,  0.054);
        addWeapon("fire_on_hit",                  0.1,    0.3);
        addWeapon("jump_strength",                0.1,    0.3);
        addWeapon("knockback_resistance",         0.12,   0.36);
        addWeapon("life_on_hit",                  0.2025, 0.91125);
        addWeapon("heal_on_hurt",                 0.4,    1.2);
        addWeapon("lifesteal",                    0.02,   0.09);
        addWeapon("luck",                         0.2,    0.8);
        addWeapon("magic_resist",                 0.048,  0.144);
        addWeapon("max_health",                   1.0,    4.0);
        addWeapon("mining_efficiency",            1.5,    4.5);
        addWeapon("movement_speed",               0.05,   0.16);
        addWeapon("bonus_xp_mining_ore",          2.0,    8.0);
        addWeapon("smelters_touch",               0.05,   0.2);
        addWeapon("oxygen_bonus",                 2.0,    7.0);
        addWeapon("pack_leader",                  0.55,   2.2);
        addWeapon("poison_on_hit",                0.1,    0.3);
        addWeapon("poison_attacker",              0.12,   0.36);
        addWeapon("poison_immunity",              0.1,    0.3);
        addWeapon("regen_on_hurt",                0.1,    0.3);
        addWeapon("resist_on_hurt",               0.04,   0.12);
        addWeapon("safe_fall_distance",           1.0,    4.0);
        addWeapon("scale",                        0.1,    0.4);
        addWeapon("slowness_on_hit",              0.1,    0.3);
        addWeapon("sneaking_speed",               0.2,    0.6);
        addWeapon("speed_on_hurt",                0.08,   0.24);
        addWeapon("step_height",                  0.2,    0.6);
        addWeapon("super_crit",                   0.06,   0.20);
        addWeapon("sweeping_damage_ratio",        0.08,   0.24);
        addWeapon("water_movement_efficiency",    0.2,    0.6);
        addWeapon("movement_efficiency",          0.2,    0.6);
        addWeapon("thorns",                       1.5,    3.0);
        addWeapon("submerged_mining_speed",       0.2,    0.6);

        addWeapon("aquatic_damage",               0.1,    0.3);
        addWeapon("arthropod_damage",             0.1,    0.3);
        addWeapon("illager_damage",               0.1,    0.3);
        addWeapon("undead_damage",                0.1,    0.3);
        addWeapon("weakness_on_hit",              0.1,    0.3);
        addWeapon("wither_on_hit",                0.1,    0.3);
        // bonus_xp and bonus_xp_mining_ore stay distinct keys, because extractName keeps the whole
        // final segment and never shortens it further.
        addWeapon("bonus_xp",                     2.0,    8.0);
        addWeapon("low_hp_damage",                0.1,    0.3);

        // Special
        addWeapon("riposte",                       0.03,   0.10);
        // The special entries share the table and the lookup path with the ordinary ones. Their
        // separate grouping only organizes the source; getRange treats them the same.
        addWeapon("whirlwind",                     0.02,   0.06);
        addWeapon("chain_lightning",               0.03,   0.08);
        addWeapon("blight",                        0.04,   0.12);
        addWeapon("reckoning",                     0.04,   0.12);
        addWeapon("stat_steal",                    0.07,   0.20);
        addWeapon("bloodlust",                     0.07,   0.20);
        addWeapon("plague",                        0.04,   0.12);
        addWeapon("necromancy",                    0.08,   0.24);
        addWeapon("elementalist",                  0.02,   0.06);
        addWeapon("double_hit",                    0.03,   0.10);
        addWeapon("spellsurge",                    0.08,   0.24);
    }

    static {
        // This table also holds names the weapon table lacks: accuracy, arrow_damage, pierce,
        // arrow_velocity, draw_speed, explosive_arrow, gravity_arrow and lightning_arrow. A weapon
        // lookup for one of these falls through to the armor range here. Every weapon name also
        // appears in this table.
        addArmor("accuracy",                      0.05,   0.15);
        addArmor("airborne_damage",               0.05,   0.15);
        addArmor("armor",                         0.4,    1.2);
        addArmor("armor_penetration",             0.06,   0.18);
        addArmor("armor_toughness",               0.25,   0.75);
        addArmor("arrow_damage",                  0.02,   0.06);
        addArmor("pierce",                        0.5,    1.5);
        addArmor("arrow_velocity",                0.05,   0.15);
        addArmor("attack_damage",                 0.02,   0.06);
        addArmor("attack_knockback",              0.2,    0.8);
        addArmor("attack_speed",                  0.02,   0.06);
        addArmor("backstab_damage",               0.05,   0.15);
        addArmor("barrier",                       0.02,   0.06);
        addArmor("fury",                           0.0045, 0.0135);
        addArmor("bleed_on_hit",                  0.12,   0.36);
        addArmor("block_chance",                  0.035,  0.10);
        addArmor("block_interaction_range",       0.25,   1.0);
        addArmor("block_break_speed",             0.15,   0.45);
        addArmor("burning_time",                  -0.12,   -0.03);
        addArmor("cleanse_on_hurt",               0.02,   0.06);
        addArmor("combo_damage",                  0.0045, 0.0135);
        addArmor("critical_rate",                 0.03,   0.10);
        addArmor("critical_damage",               0.03,   0.10);
        addArmor("wither_attacker",               0.06,   0.18);
        addArmor("dig_speed",                     0.075,  0.225);
        addArmor("disorient_on_hit",              0.02,   0.06);
        addArmor("dodge",                         0.035,  0.10);
        addArmor("draw_speed",                    0.05,   0.15);
        addArmor("bonus_durability",              0.06665,0.20);
        addArmor("entity_interaction_range",      0.0625, 0.25);
        addArmor("execution_damage",              0.05,   0.15);
        addArmor("explosion_knockback_resistance",0.15,   0.45);
        addArmor("explosive_arrow",               0.025,  0.075);
        addArmor("fall_damage_multiplier",        -0.2,   -0.05);
        addArmor("fire_attacker",                 0.06,   0.18);
        addArmor("flying_speed",                  0.05,   0.15);
        addArmor("freeze_on_hit",                 0.05,   0.15);
        addArmor("freeze_attacker",               0.06,   0.18);
        addArmor("gravity",                       -0.015,  -0.0075);
        addArmor("gravity_arrow",                 0.05,   0.15);
        addArmor("life_on_execute",               0.5,    2.0);
        addArmor("percent_heal_on_hurt",          0.006,  0.027);
        addArmor("fire_on_hit",                   0.05,   0.15);
        addArmor("jump_strength",                 0.05,   0.15);
        addArmor("knockback_resistance",          0.06,   0.18);
        addArmor("life_on_hit",                   0.10125,0.456);
        addArmor("heal_on_hurt",                  0.2,    0.6);
        addArmor("lifesteal",                     0.01,   0.045);
        addArmor("lightning_arrow",               0.025,  0.075);
        addArmor("luck",                          0.1,    0.4);
        addArmor("magic_resist",                  0.024,  0.072);
        addArmor("max_health",                    0.5,    2.0);
        addArmor("mining_efficiency",             0.75,   2.25);
        addArmor("movement_speed",                0.03,   0.08);
        addArmor("bonus_xp_mining_ore",           1.0,    4.0);
        addArmor("smelters_touch",                0.03,   0.1);
        addArmor("oxygen_bonus",                  1.0,    3.5);
        addArmor("pack_leader",                   0.275,  1.1);
        addArmor("poison_on_hit",                 0.05,   0.15);
        addArmor("poison_attacker",               0.06,   0.18);
        addArmor("poison_immunity",               0.05,   0.15);
        addArmor("regen_on_hurt",                 0.05,   0.15);
        addArmor("resist_on_hurt",                0.02,   0.06);
        addArmor("safe_fall_distance",            0.5,    2.0);
        addArmor("scale",                         0.05,   0.2);
        addArmor("slowness_on_hit",               0.05,   0.15);
        addArmor("sneaking_speed",                0.1,    0.3);
        addArmor("speed_on_hurt",                 0.04,   0.12);
        addArmor("step_height",                   0.1,    0.3);
        addArmor("super_crit",                    0.03,   0.10);
        addArmor("sweeping_damage_ratio",         0.04,   0.12);
        addArmor("water_movement_efficiency",     0.1,    0.3);
        addArmor("movement_efficiency",           0.1,    0.3);
        addArmor("thorns",                        0.75,   1.5);
        addArmor("submerged_mining_speed",        0.1,    0.3);

        addArmor("aquatic_damage",                0.05,   0.15);
        addArmor("arthropod_damage",              0.05,   0.15);
        addArmor("illager_damage",                0.05,   0.15);
        addArmor("undead_damage",                 0.05,   0.15);
        addArmor("weakness_on_hit",               0.05,   0.15);
        addArmor("wither_on_hit",                 0.05,   0.15);
        addArmor("bonus_xp",                      1.0,    4.0);
        addArmor("low_hp_damage",                 0.05,   0.15);

        // Special
        addArmor("riposte",                        0.02,   0.05);
        addArmor("whirlwind",                      0.01,   0.03);
        addArmor("chain_lightning",                0.01,   0.04);
        addArmor("blight",                         0.02,   0.06);
        addArmor("reckoning",                      0.02,   0.06);
        addArmor("stat_steal",                     0.03,   0.10);
        addArmor("bloodlust",                      0.03,   0.10);
        addArmor("plague",                         0.02,   0.06);
        addArmor("necromancy",                     0.04,   0.12);
        addArmor("elementalist",                   0.01,   0.03);
        addArmor("double_hit",                     0.02,   0.05);
        addArmor("spellsurge",                     0.04,   0.12);
    }

    /**
     * Get the value range for an attribute from the weapon or armor table.
     * Falls back to the other table, then null.
     */
    public static Range getRange(Identifier attrId, boolean isWeapon) {
        // Worked example: a path such as "generic.attack_damage" becomes "attack_damage". With
        // isWeapon=true the result is Range(0.04, 0.12); with isWeapon=false it is Range(0.02,
        // 0.06).
        String name = extractName(attrId);
        // The isWeapon flag only picks which table is tried first. It does not restrict the result
        // to that table.
        Range r = isWeapon ? WEAPON.get(name) : ARMOR.get(name);
        // Fallback example: "draw_speed" with isWeapon=true misses WEAPON and then hits ARMOR,
        // which yields Range(0.05, 0.15). So a weapon can get an armor-sized range for an
        // armor-only name.
        if (r == null) {
            // Fall back to the other table
            r = isWeapon ? ARMOR.get(name) : WEAPON.get(name);
        }
        // Null only when the name is in neither table. Callers must check for it before reading
        // min or max.
        return r; // may be null if not mapped
    }

    /**
     * Identifier.getPath excludes the namespace, so only the path is split. Everything after the
     * last '.' is kept, and a path with no dot is returned whole. Other separators such as '/' are
     * not split, so a path like "a/b" is looked up as "a/b" and matches none of the registered
     * keys.
     */
    private static String extractName(Identifier id) {
        String path = id.getPath();
        int dot = path.lastIndexOf('.');
        return dot >= 0 ? path.substring(dot + 1) : path;
    }

    /**
     * Map.put replaces any earlier value, so if a name were registered twice, the later call in
     * the static block would decide the weapon range.
     */
    private static void addWeapon(String key, double min, double max) {
        WEAPON.put(key, new Range(min, max));
    }

    /**
     * Same overwrite rule for the armor table: the last addArmor call for a name wins.
     */
    private static void addArmor(String key, double min, double max) {
        ARMOR.put(key, new Range(min, max));
    }
}
