/*
 * Sorts attribute identifiers into one of seven coloured display categories, with UNKNOWN for
 * anything unlisted. When the enum class initialises, a static block fills a shared lookup table
 * from fixed lists of bare attribute names. fromAttributeId reduces an identifier's path to its
 * last dot-separated segment and looks that up. getArgbColor turns a category's stored RGB into an
 * opaque ARGB value for drawing.
 */
package com.melvinia.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Classifies attribute types into colored categories.
 */
public enum AttributeCategory {

    COMBAT(0xDD3333),
    MAGIC(0xAA55DD),
    DEBUFF(0xDD8833),
    DEFENSE(0x33BBDD),
    HEALING(0x33BB55),
    RANGED(0x2E6BE0),
    UTILITY(0xDDCC33),
    UNKNOWN(0x888888);

    private final int color;

    /**
     * The stored colour is plain 24-bit RGB with no alpha byte; getArgbColor supplies the alpha.
     */
    AttributeCategory(int color) {
        this.color = color;
    }

    /** Returns the category color as opaque ARGB. */
    public int getArgbColor() {
        // OR-ing in 0xFF000000 sets the alpha byte to fully opaque, so RANGED's 0x2E6BE0 becomes
        // 0xFF2E6BE0.
        return 0xFF000000 | color;
    }

    /**
     * Keyed by the bare name only, never the namespace or any dotted prefix; if a name were listed
     * under two categories, the later put would win.
     */
    private static final java.util.Map<String, AttributeCategory> MAP = new java.util.HashMap<>();

    static {
        // Combat
        for (String s : new String[]{"critical_rate", "critical_damage", "super_crit", "double_hit",
                "combo_damage", "backstab_damage", "armor_penetration", "low_hp_damage",
                "execution_damage", "undead_damage", "arthropod_damage", "aquatic_damage",
                "illager_damage", "airborne_damage", "fury", "whirlwind", "attack_damage", "attack_speed"}) {
            MAP.put(s, COMBAT);
        }
        // Magic
        for (String s : new String[]{"spellsurge", "chain_lightning", "blight", "plague",
                "necromancy", "elementalist"}) {
            MAP.put(s, MAGIC);
        }
        // Debuff
        for (String s : new String[]{"poison_on_hit", "wither_on_hit", "slowness_on_hit",
                "weakness_on_hit", "freeze_on_hit", "fire_on_hit", "disorient_on_hit",
                "bleed_on_hit", "stat_steal"}) {
            MAP.put(s, DEBUFF);
        }
        // Defense
        for (String s : new String[]{"dodge", "barrier", "block_chance", "magic_resist",
                "poison_immunity", "cleanse_on_hurt", "regen_on_hurt", "resist_on_hurt",
                "speed_on_hurt", "thorns", "freeze_attacker", "fire_attacker",
                "wither_attacker", "poison_attacker", "riposte", "reckoning",
                "armor", "armor_toughness", "knockback_resistance"}) {
            MAP.put(s, DEFENSE);
        }
        // Healing
        for (String s : new String[]{"life_on_hit", "heal_on_hurt", "percent_heal_on_hurt",
                "life_on_execute", "lifesteal", "max_health"}) {
            MAP.put(s, HEALING);
        }
        // Ranged
        for (String s : new String[]{"draw_speed", "accuracy", "arrow_velocity",
                "arrow_damage", "explosive_arrow", "lightning_arrow", "gravity_arrow", "pierce"}) {
            MAP.put(s, RANGED);
        }
        // Utility
        for (String s : new String[]{"bonus_xp", "bonus_xp_mining_ore", "smelters_touch",
                "bonus_durability", "dig_speed", "mining_efficiency", "movement_speed",
                "swim_speed", "water_gravity", "bloodlust", "pack_leader"}) {
            MAP.put(s, UTILITY);
        }
    }

    /**
     * Maps an attribute id, by the last dot-separated part of its path, to a category.
     */
    public static AttributeCategory fromAttributeId(Identifier attributeId) {
        String path = attributeId.getPath();
        int dot = path.lastIndexOf('.');
        // The namespace is ignored and only the final segment counts: a path of
        // "generic.attack_damage" gives "attack_damage" and so COMBAT, a path with no dot is used
        // whole, and any name not in the table falls back to UNKNOWN.
        String key = dot >= 0 ? path.substring(dot + 1) : path;
        return MAP.getOrDefault(key, UNKNOWN);
    }
}
