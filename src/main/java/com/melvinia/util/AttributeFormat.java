package com.melvinia.util;

import com.melvinia.config.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Formats modifier values for display.
 *
 * Formatting depends on the operation and the attribute:
 * - ADD_MULTIPLIED_BASE/TOTAL op: show as percentage (e.g., +50%)
 * - ADD_VALUE op: depends on attribute category
 *   - Percent-based: +20% Movement Speed
 *   - Flat numeric: +2 Max Health, +1 Armor
 *   - Decimal: +0.5 Step Height
 */
public class AttributeFormat {

    // --- Language access ---

    private static boolean hasTranslation(String key) {
        return Language.getInstance().has(key);
    }

    /**
     * Runs the translated text through String.format with no arguments so a stray specifier shows
     * up here. A bare %s throws and yields the "Format error: " prefix. A translation that wants a
     * literal percent sign must write %%, which comes out as %. Every caller in this class checks
     * hasTranslation first, so the key always exists.
     */
    private static String translate(String key) {
        String translated = Language.getInstance().getOrDefault(key);
        // Validate the format string to catch raw %s / missing parameters
        try {
            return String.format(translated);
        } catch (IllegalFormatException e) {
            return "Format error: " + translated;
        }
    }

    // --- Attribute format mappings ---
    // Keyed by the canonical attribute key (path without generic./player. prefix) so the
    // prefixed and unprefixed ids resolve to the same entry.
    // Missing keys fall back to "percent".

    private static final Map<String, String> ATTRIBUTE_FORMATS = new HashMap<>();

    static {
        // Flat format (+N)
        ATTRIBUTE_FORMATS.put("max_health", "flat");
        ATTRIBUTE_FORMATS.put("armor", "flat");
        ATTRIBUTE_FORMATS.put("armor_toughness", "flat");
        ATTRIBUTE_FORMATS.put("attack_knockback", "flat");
        ATTRIBUTE_FORMATS.put("luck", "flat");

        // Percent format (+N%)
        ATTRIBUTE_FORMATS.put("attack_damage", "percent");
        ATTRIBUTE_FORMATS.put("attack_speed", "percent");
        ATTRIBUTE_FORMATS.put("movement_speed", "percent");
        ATTRIBUTE_FORMATS.put("knockback_resistance", "percent");
        ATTRIBUTE_FORMATS.put("flying_speed", "percent");
        ATTRIBUTE_FORMATS.put("fall_damage_multiplier", "percent");
        ATTRIBUTE_FORMATS.put("explosion_knockback_resistance", "percent");
        ATTRIBUTE_FORMATS.put("movement_efficiency", "percent");
        ATTRIBUTE_FORMATS.put("water_movement_efficiency", "percent");
        ATTRIBUTE_FORMATS.put("oxygen_bonus", "flat");
        ATTRIBUTE_FORMATS.put("burning_time", "percent");
        ATTRIBUTE_FORMATS.put("sneaking_speed", "percent");
        ATTRIBUTE_FORMATS.put("sweeping_damage_ratio", "percent");

        // Mixed vanilla attributes
        ATTRIBUTE_FORMATS.put("gravity", "decimal");
        ATTRIBUTE_FORMATS.put("scale", "percent");
        ATTRIBUTE_FORMATS.put("max_absorption", "flat");
        ATTRIBUTE_FORMATS.put("safe_fall_distance", "flat");
        ATTRIBUTE_FORMATS.put("step_height", "decimal");
        ATTRIBUTE_FORMATS.put("jump_strength", "percent");
        ATTRIBUTE_FORMATS.put("block_interaction_range", "decimal");
        ATTRIBUTE_FORMATS.put("entity_interaction_range", "decimal");
        ATTRIBUTE_FORMATS.put("block_break_speed", "percent");
        ATTRIBUTE_FORMATS.put("mining_efficiency", "decimal");
        ATTRIBUTE_FORMATS.put("submerged_mining_speed", "percent");
        // IP special
        ATTRIBUTE_FORMATS.put("critical_rate", "percent");
        ATTRIBUTE_FORMATS.put("dig_speed", "percent");
        ATTRIBUTE_FORMATS.put("draw_speed", "percent");
        ATTRIBUTE_FORMATS.put("accuracy", "percent");
        ATTRIBUTE_FORMATS.put("arrow_velocity", "percent");
        ATTRIBUTE_FORMATS.put("arrow_damage", "percent");
        ATTRIBUTE_FORMATS.put("poison_on_hit", "percent");
        ATTRIBUTE_FORMATS.put("wither_on_hit", "percent");
        ATTRIBUTE_FORMATS.put("slowness_on_hit", "percent");
        ATTRIBUTE_FORMATS.put("weakness_on_hit", "percent");
        ATTRIBUTE_FORMATS.put("freeze_on_hit", "percent");
        ATTRIBUTE_FORMATS.put("fire_on_hit", "percent");
        ATTRIBUTE_FORMATS.put("disorient_on_hit", "percent");
        ATTRIBUTE_FORMATS.put("chain_lightning", "percent");
        ATTRIBUTE_FORMATS.put("blight", "percent");
        ATTRIBUTE_FORMATS.put("plague", "percent");
        ATTRIBUTE_FORMATS.put("stat_steal", "decimal");
        ATTRIBUTE_FORMATS.put("necromancy", "percent");
        ATTRIBUTE_FORMATS.put("elementalist", "percent");
        ATTRIBUTE_FORMATS.put("regen_on_hurt", "percent");
        ATTRIBUTE_FORMATS.put("resist_on_hurt", "percent");
        ATTRIBUTE_FORMATS.put("speed_on_hurt", "percent");
        ATTRIBUTE_FORMATS.put("freeze_attacker", "percent");
        ATTRIBUTE_FORMATS.put("fire_attacker", "percent");
        ATTRIBUTE_FORMATS.put("wither_attacker", "percent");
        ATTRIBUTE_FORMATS.put("poison_attacker", "percent");
        ATTRIBUTE_FORMATS.put("thorns", "flat");
        ATTRIBUTE_FORMATS.put("life_on_hit", "decimal");
        ATTRIBUTE_FORMATS.put("heal_on_hurt", "decimal");
        ATTRIBUTE_FORMATS.put("percent_heal_on_hurt", "percent");
        ATTRIBUTE_FORMATS.put("life_on_execute", "decimal");
        ATTRIBUTE_FORMATS.put("bonus_xp", "flat");
        ATTRIBUTE_FORMATS.put("bonus_xp_mining_ore", "flat");
        ATTRIBUTE_FORMATS.put("smelters_touch", "percent");
        ATTRIBUTE_FORMATS.put("bonus_durability", "percent");
        // IP rare attributes; "scaled100" values are multiplied by 100 and shown without a % suffix.
        ATTRIBUTE_FORMATS.put("dodge", "scaled100");
        ATTRIBUTE_FORMATS.put("barrier", "percent");
        ATTRIBUTE_FORMATS.put("block_chance", "scaled100");
        ATTRIBUTE_FORMATS.put("lifesteal", "percent");
        ATTRIBUTE_FORMATS.put("critical_damage", "percent");
        ATTRIBUTE_FORMATS.put("magic_resist", "percent");
        ATTRIBUTE_FORMATS.put("undead_damage", "percent");
        ATTRIBUTE_FORMATS.put("arthropod_damage", "percent");
        ATTRIBUTE_FORMATS.put("aquatic_damage", "percent");
        ATTRIBUTE_FORMATS.put("illager_damage", "percent");
        ATTRIBUTE_FORMATS.put("airborne_damage", "percent");
        ATTRIBUTE_FORMATS.put("backstab_damage", "percent");
        ATTRIBUTE_FORMATS.put("armor_penetration", "scaled100");
        ATTRIBUTE_FORMATS.put("low_hp_damage", "percent");
        ATTRIBUTE_FORMATS.put("execution_damage", "percent");
        ATTRIBUTE_FORMATS.put("explosive_arrow", "percent");
        ATTRIBUTE_FORMATS.put("lightning_arrow", "percent");
        ATTRIBUTE_FORMATS.put("gravity_arrow", "percent");
        ATTRIBUTE_FORMATS.put("pierce", "flat");
        ATTRIBUTE_FORMATS.put("poison_immunity", "percent");
        ATTRIBUTE_FORMATS.put("cleanse_on_hurt", "percent");
        ATTRIBUTE_FORMATS.put("combo_damage", "percent");
        ATTRIBUTE_FORMATS.put("fury", "percent");
        ATTRIBUTE_FORMATS.put("bloodlust", "percent");
        ATTRIBUTE_FORMATS.put("riposte", "percent");
        ATTRIBUTE_FORMATS.put("whirlwind", "percent");
        ATTRIBUTE_FORMATS.put("reckoning", "percent");
        ATTRIBUTE_FORMATS.put("bleed_on_hit", "decimal");
        ATTRIBUTE_FORMATS.put("super_crit", "percent");
        ATTRIBUTE_FORMATS.put("double_hit", "percent");
        ATTRIBUTE_FORMATS.put("pack_leader", "decimal");
        ATTRIBUTE_FORMATS.put("swim_speed", "percent");
        ATTRIBUTE_FORMATS.put("water_gravity", "decimal");
        ATTRIBUTE_FORMATS.put("spellsurge", "percent");
    }

    // -----------------------------------------------------------------------
    // Value formatting
    // -----------------------------------------------------------------------

    /**
     * Format a modifier value for display based on the attribute's type and operation.
     *
     * @param attributeId The attribute identifier (e.g., minecraft:generic.max_health)
     * @param amount      The modifier amount
     * @param isInverted  Whether this attribute is inverted (lower is better, like fall_damage_multiplier)
     * @param operation   The modifier operation (determines % vs numeric formatting)
     * @return Formatted string like "+50%", "+2", "-0.5"
     */
    public static String formatValue(Identifier attributeId, double amount, boolean isInverted,
            AttributeModifier.Operation operation) {
        String formatType = getFormatType(attributeId, operation);
        // Zero and negative zero both print with "+", since -0.0 < 0 is false. The sign is split
        // off so each formatter only sees a non-negative magnitude.
        String sign = amount < 0 ? "-" : "+";
        double absAmount = Math.abs(amount);

        return switch (formatType) {
            // 0.5 becomes "+50%". -0.125 becomes "-12.50%" at two decimal places.
            case "percent" -> sign + formatPercent(absAmount * 100) + "%";
            // 2.0 becomes "+2". A non-whole value such as 2.5 prints with the active decimal
            // places.
            case "flat" -> sign + formatFlat(absAmount);
            // Always keeps a decimal point, unlike flat: 1.0 becomes "+1.0", and 0.5 becomes
            // "+0.5" even when zero places are configured.
            case "decimal" -> sign + formatDecimal(absAmount);
            // Scaled by 100 like a percent, but shown as a bare number without a % suffix.
            case "scaled100" -> sign + formatFlat(absAmount * 100);
            // Any other format name renders as a percentage, matching the map's default.
            default -> sign + formatPercent(absAmount * 100) + "%";
        };
    }

    /**
     * Overload for callers that don't have an operation; assumes ADD_VALUE.
     */
    public static String formatValue(Identifier attributeId, double amount, boolean isInverted) {
        // ADD_VALUE lets the attribute's own entry in ATTRIBUTE_FORMATS decide. Either multiply
        // operation would force percent.
        return formatValue(attributeId, amount, isInverted, AttributeModifier.Operation.ADD_VALUE);
    }

    // Convenience overloads
    public static String formatValue(Identifier attributeId, double amount) {
        return formatValue(attributeId, amount, false, AttributeModifier.Operation.ADD_VALUE);
    }

    public static String formatValue(String attributeIdStr, double amount, boolean isInverted,
            AttributeModifier.Operation operation) {
        Identifier id = Identifier.tryParse(attributeIdStr);
        // An unparseable id cannot be looked up, so the value is shown as a percentage whatever
        // the operation.
        if (id == null) {
            return (amount < 0 ? "-" : "+") + formatPercent(Math.abs(amount) * 100) + "%";
        }
        return formatValue(id, amount, isInverted, operation);
    }

    public static String formatValue(String attributeIdStr, double amount, boolean isInverted) {
        return formatValue(attributeIdStr, amount, isInverted, AttributeModifier.Operation.ADD_VALUE);
    }

    // -----------------------------------------------------------------------
    // Display name & description lookup
    // -----------------------------------------------------------------------

    /**
     * Display names of all mapped attributes under the melvinia namespace, sorted alphabetically.
     */
    public static List<String> allDisplayNames() {
        List<String> names = new ArrayList<>();
        for (String key : ATTRIBUTE_FORMATS.keySet()) {
            // Each key is wrapped in the melvinia namespace, vanilla keys included. Names
            // therefore resolve through attribute.name.melvinia.<key> or the title-cased
            // fallback, never through the melvinia.attribute.name.* override keys.
            Identifier id = Identifier.fromNamespaceAndPath("melvinia", key);
            names.add(getDisplayName(id));
        }
        // Sorting makes the order independent of HashMap iteration. String order is
        // case-sensitive, so capitalised names sort before lowercase ones.
        Collections.sort(names);
        return names;
    }

    /**
     * Get the display name for an attribute. Uses translation keys with fallback:
     * 1. melvinia.attribute.name.{path} (minecraft namespace only)
     * 2. attribute.name.{path} or attribute.name.{namespace}.{key}
     * 3. Formatted fallback from the attribute path
     */
    public static String getDisplayName(Identifier attributeId) {
        // IP-scoped translation keys for minecraft-namespace attributes
        if (attributeId.getNamespace().equals("minecraft")) {
            // Checked before the stock key so a vanilla attribute can be renamed under
            // melvinia keys. The override key keeps the full path, prefix included:
            // minecraft:generic.max_health looks up
            // melvinia.attribute.name.generic.max_health.
            String ipKey = "melvinia.attribute.name." + attributeId.getPath();
            if (hasTranslation(ipKey)) {
                return translate(ipKey);
            }
        }
        // Standard vanilla/mod translation key
        String translationKey = getNameKey(attributeId);
        if (hasTranslation(translationKey)) {
            return translate(translationKey);
        }
        // Only reached when neither key has a translation. generic.max_health becomes "Max
        // Health".
        return formatFallbackName(attributeId.getPath());
    }

    public static String getDisplayName(String attributeIdStr) {
        Identifier id = Identifier.tryParse(attributeIdStr);
        // An unparseable id is returned as its own display name.
        if (id == null) return attributeIdStr;
        return getDisplayName(id);
    }

    /**
     * Get the description for an attribute.
     * 1. melvinia.attribute.desc.{path} (minecraft namespace only)
     * 2. attribute.desc.{path} or attribute.desc.{namespace}.{key}
     * 3. empty string if no translation exists
     */
    public static String getDescription(Identifier attributeId) {
        if (attributeId.getNamespace().equals("minecraft")) {
            // Same full-path rule as the name override: minecraft:generic.armor looks up
            // melvinia.attribute.desc.generic.armor.
            String ipKey = "melvinia.attribute.desc." + attributeId.getPath();
            if (hasTranslation(ipKey)) {
                return translate(ipKey);
            }
        }
        String descKey = getDescKey(attributeId);
        if (hasTranslation(descKey)) {
            return translate(descKey);
        }
        // An empty string, not null, means no description exists.
        return "";
    }

    // -----------------------------------------------------------------------
    // Format type / inversion helpers
    // -----------------------------------------------------------------------

    /**
     * Determine the format type for an attribute + operation.
     *
     * Uses the operation as the primary signal: percent operations always render
     * as percentages regardless of the attribute. Falls back to the
     * attribute's default format type only for ADD_VALUE operations.
     *
     * @return "decimal" for raw numbers, "flat" for +N, "scaled100" for +N*100, "percent" for +N%
     */
    public static String getFormatType(Identifier attributeId, AttributeModifier.Operation operation) {
        // Percent operations always render as percentages
        if (operation == AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                || operation == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            return "percent";
        }
        // For ADD_VALUE, use the attribute's default format type
        String attrId = AttributeNames.key(attributeId);
        // The namespace is ignored and a generic. or player. prefix is stripped. So
        // minecraft:player.block_interaction_range maps to "decimal", and any path not in the map
        // gets "percent".
        return ATTRIBUTE_FORMATS.getOrDefault(attrId, "percent");
    }

    /**
     * Get a full display string: formatted value + attribute name.
     * E.g., "+20% Movement Speed" or "+2 Max Health" or "-0.5 Step Height".
     */
    public static String getFullDisplay(Identifier attributeId, double amount, boolean isInverted,
            AttributeModifier.Operation operation) {
        return formatValue(attributeId, amount, isInverted, operation) + " " + getDisplayName(attributeId);
    }

    /**
     * String-based overload.
     */
    public static String getFullDisplay(String attributeIdStr, double amount, boolean isInverted,
            AttributeModifier.Operation operation) {
        Identifier id = Identifier.tryParse(attributeIdStr);
        if (id == null) {
            // An unparseable id is shown as a percentage followed by the raw string in place of a
            // display name.
            return (amount < 0 ? "-" : "+") + formatPercent(Math.abs(amount) * 100) + "% " + attributeIdStr;
        }
        return getFullDisplay(id, amount, isInverted, operation);
    }

    /**
     * Check if an attribute is inverted (lower value is better).
     */
    public static boolean isInvertedAttribute(Identifier attributeId) {
        return AttributeNames.isInverted(attributeId);
    }

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    /**
     * Strips the generic. prefix from attribute paths.
     * E.g. "generic.max_health" -> "max_health", "dodge" -> "dodge"
     */
    private static String stripGenericPrefix(String path) {
        return AttributeNames.stripGeneric(path);
    }

    private static String getNameKey(Identifier attributeId) {
        return AttributeNames.nameKey(attributeId);
    }

    private static String getDescKey(Identifier attributeId) {
        // Strip generic. prefix for modded description lookups
        if (attributeId.getNamespace().equals("minecraft")) {
            // Minecraft ids keep the whole path, generic. included. Modded ids drop only generic.,
            // so a player. prefix stays in the key. Example: melvinia:generic.dodge gives
            // attribute.desc.melvinia.dodge.
            return "attribute.desc." + attributeId.getPath();
        }
        return "attribute.desc." + attributeId.getNamespace() + "." + stripGenericPrefix(attributeId.getPath());
    }

    /**
     * Precision override for decimal places. -1 means no override, so decimal
     * places resolve from the config value.
     */
    private static int contextDecimals = -1;

    public static void setContextDecimals(int places) {
        // One static value shared by every caller. It stays in effect for all later formatting
        // until set to any negative value, which returns to the config setting.
        contextDecimals = places;
    }

    /** Active decimal places: override when set, else the config value. */
    private static int currentPlaces() {
        // Zero is a valid override meaning no decimals. Only negative values defer to
        // SettingsManager.
        return contextDecimals >= 0 ? contextDecimals : SettingsManager.getTooltipDecimals();
    }

    /**
     * Format a number (percent values already multiplied by 100): whole numbers without
     * decimals, everything else with the active number of decimal places.
     */
    private static String formatPercent(double value) {
        // Whole values print with no decimal point: 50.0 gives "50". Floating-point error can push
        // a product off a whole number: 0.07 * 100 is 7.000000000000001, so it prints "7.00" at
        // two places.
        if (value == Math.floor(value) && value < 1e10) {
            return String.valueOf((long) value);
        }
        // String.format uses the JVM default locale, so the decimal separator may be a comma.
        return String.format("%." + currentPlaces() + "f", value);
    }

    /**
     * Format a flat numeric value (no % suffix). E.g., 2.0 -> "2".
     */
    private static String formatFlat(double value) {
        // Same rules as percent formatting. Only the % suffix, which the caller adds, differs.
        return formatPercent(value);
    }

    /**
     * Format a raw decimal (no scaling, no % suffix) with at least one decimal place.
     */
    private static String formatDecimal(double value) {
        // Math.max keeps at least one place even when the active setting is 0, so 2.0 prints "2.0"
        // rather than "2".
        return String.format("%." + Math.max(1, currentPlaces()) + "f", value);
    }

    private static String formatFallbackName(String path) {
        return AttributeNames.fallback(path);
    }
}
