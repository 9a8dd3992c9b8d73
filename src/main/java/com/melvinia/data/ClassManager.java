package com.melvinia.data;

import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Singleton reload listener. Each publish replaces both snapshot maps instead of editing them.
 */
public class ClassManager implements SimpleSynchronousResourceReloadListener {
    public static final ClassManager INSTANCE = new ClassManager();

    // Volatile so cross-thread reads see the freshly-built snapshot.
    private volatile Map<String, ClassDef> classes = Map.of();

    // Raw JSON kept per class file so it can be re-sent to clients
    // untouched (see applySynced).
    private volatile Map<String, String> rawClasses = Map.of();

    // Default modifier operations for vanilla attributes
    private static final Map<String, AttributeModifier.Operation> ATTRIBUTE_OPERATIONS = Map.of(
        "minecraft:attack_damage", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, // ×(1+v)
        "minecraft:attack_speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, // ×(1+v)
        "minecraft:movement_speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, // ×(1+v)
        // The older ids with the generic prefix are still accepted in class files.
        "minecraft:generic.attack_damage", AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
        "minecraft:generic.attack_speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
        "minecraft:generic.movement_speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE
    );

    /**
     * Gets the default operation for an attribute.
     * Defaults to ADD_VALUE for attributes not in the map (maxHealth, armorToughness, etc).
     */
    public static AttributeModifier.Operation getDefaultOperation(String attributeName) {
        // ADD_MULTIPLIED_BASE scales the base, so 0.1 gives ×1.1. ADD_VALUE adds the amount as is,
        // so 4 on max health adds 4.
        return ATTRIBUTE_OPERATIONS.getOrDefault(attributeName, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Represents a single attribute modifier that can be rolled.
     *
     * @param attribute The attribute identifier (e.g., minecraft:generic.attack_damage)
     * @param min Minimum modifier value
     * @param max Maximum modifier value
     * @param weight Weight for random selection from pool
     * @param operation The modifier operation type
     */
    public record ClassAttribute(
        Identifier attribute,
        double min,
        double max,
        int weight,
        AttributeModifier.Operation operation
    ) {}

    /**
     * Represents a static class-level modifier.
     * Supports fixed values (min == max) and ranges.
     *
     * @param attribute The attribute identifier
     * @param min Minimum modifier value (if min == max, modifier is fixed)
     * @param max Maximum modifier value
     * @param operation The modifier operation type
     * @param setBonusEligible Whether this modifier counts for set bonuses
     */
    public record StaticModifier(
        Identifier attribute,
        double min,
        double max,
        AttributeModifier.Operation operation,
        boolean setBonusEligible
    ) {
        /**
         * Rolls a modifier value. If fixed (min == max), returns min without rolling.
         */
        public double rollValue(java.util.Random random) {
            // A fixed value returns before touching random, so no draw is consumed. Changing this
            // shifts every later roll made from the same Random.
            if (min == max) {
                return min;
            }
            // Handle inverted ranges (min > max)
            if (min > max) {
                // Inverted: roll between max and min (reverse range)
                return max + random.nextDouble() * (min - max);
            }
            // nextDouble is in [0, 1), so max itself is never returned. Example: min 0.1, max 0.3
            // and a draw of 0.5 give 0.1 + 0.5 × 0.2 = 0.2.
            return min + random.nextDouble() * (max - min);
        }

        /**
         * Returns true if this is a fixed value (min == max).
         */
        public boolean isFixed() {
            return min == max;
        }
    }

    /**
     * Represents a single class in a config file.
     * Affix counts given as null fall back to the roller's defaults.
     */
    public static class ClassDef {
        public final String id;
        public final String displayName;
        public final int color;                    // RGB color for name display
        public final int rollWeight;               // Weight for random rolling (higher = more common)
        public final String namePrefix;
        public final String nameSuffix;
        public final String lore;                  // Optional lore text
        public final Integer minPositiveAffixes;
        public final Integer maxPositiveAffixes;
        public final Double negativeAffixChance;   // Decimal chance (0.0-1.0) for negative modifiers
        public final Integer maxNegativeAffixes;
        /**
         * Entry i is the weight for rolling a count of i + 1. Null or empty means no custom
         * weights.
         */
        public final int[] affixCountWeights;      // Weighted distribution [1-count, 2-count, 3-count, ...] or null
        public final Set<ClassRoller.RollSource> allowedSources;
        public final List<ClassAttribute> weaponPool;
        public final List<ClassAttribute> armorPool;
        public final List<ClassAttribute> negativeWeaponPool;
        public final List<ClassAttribute> negativeArmorPool;
        public final List<StaticModifier> staticWeaponModifiers;
        public final List<StaticModifier> staticArmorModifiers;
        public final boolean setBonus;             // Whether modifiers from this class count towards set bonuses

        public ClassDef(String id, String displayName, int color, int rollWeight, String namePrefix, String nameSuffix,
                Integer minPositiveAffixes, Integer maxPositiveAffixes, Double negativeAffixChance,
                Integer maxNegativeAffixes, int[] affixCountWeights, Set<ClassRoller.RollSource> allowedSources,
                List<ClassAttribute> weaponPool, List<ClassAttribute> armorPool,
                List<ClassAttribute> negativeWeaponPool, List<ClassAttribute> negativeArmorPool,
                List<StaticModifier> staticWeaponModifiers, List<StaticModifier> staticArmorModifiers, boolean setBonus,
                String lore) {
            this.id = id;
            this.displayName = displayName;
            this.color = color;
            this.rollWeight = rollWeight;
            this.namePrefix = namePrefix;
            this.nameSuffix = nameSuffix;
            this.minPositiveAffixes = minPositiveAffixes;
            this.maxPositiveAffixes = maxPositiveAffixes;
            this.negativeAffixChance = negativeAffixChance;
            this.maxNegativeAffixes = maxNegativeAffixes;
            this.affixCountWeights = affixCountWeights;
            this.allowedSources = allowedSources;
            this.weaponPool = weaponPool;
            this.armorPool = armorPool;
            this.negativeWeaponPool = negativeWeaponPool;
            this.negativeArmorPool = negativeArmorPool;
            this.staticWeaponModifiers = staticWeaponModifiers;
            this.staticArmorModifiers = staticArmorModifiers;
            this.setBonus = setBonus;
            this.lore = lore;
        }

        /**
         * Checks if this class has custom affix count settings.
         */
        public boolean hasCustomAffixCounts() {
            // Both bounds must be set; one alone counts as no custom counts.
            return minPositiveAffixes != null && maxPositiveAffixes != null;
        }

        /**
         * Checks if this class has weighted affix count distribution.
         */
        public boolean hasCustomAffixWeights() {
            return affixCountWeights != null && affixCountWeights.length > 0;
        }

        /**
         * Rolls affix count using weighted distribution.
         * Caller should check hasCustomAffixWeights() first.
         *
         * @param random Random for rolling
         * @return Rolled affix count
         */
        public int rollAttributeCountWeighted(java.util.Random random) {
            if (affixCountWeights == null || affixCountWeights.length == 0) {
                throw new IllegalStateException("Cannot roll weighted count without custom weights");
            }

            // Calculate total weight
            int totalWeight = 0;
            for (int weight : affixCountWeights) {
                totalWeight += weight;
            }

            // All-zero weights, or a negative sum (including one wrapped past Integer.MAX_VALUE),
            // roll 1. This avoids calling nextInt with a non-positive bound, which would throw.
            if (totalWeight <= 0) {
                return 1; // Fallback
            }

            // Roll and return appropriate count
            int weightRoll = random.nextInt(totalWeight);
            // weightRoll is in [0, totalWeight). Example: weights [5, 3, 2] give a total of 10;
            // rolls 0–4 return 1, 5–7 return 2 and 8–9 return 3.
            int cumulative = 0;

            for (int i = 0; i < affixCountWeights.length; i++) {
                cumulative += affixCountWeights[i];
                if (weightRoll < cumulative) {
                    return i + 1; // weights[0] = counting starts at 1
                }
            }

            return affixCountWeights.length; // Fallback to max
        }

        /**
         * Rolls affix count from min to max range.
         * Caller should check hasCustomAffixCounts() first.
         *
         * @param random Random for rolling
         * @return Rolled affix count
         */
        public int rollAttributeCount(java.util.Random random) {
            if (minPositiveAffixes == null || maxPositiveAffixes == null) {
                throw new IllegalStateException("Cannot roll attribute count without custom settings");
            }

            // Inverted range: use the minimum
            if (minPositiveAffixes > maxPositiveAffixes) {
                // An inverted range returns min without a draw, instead of calling nextInt with a
                // non-positive bound.
                return minPositiveAffixes;
            }

            // Both ends are inclusive: min 1 and max 3 call nextInt(3) and return 1, 2 or 3.
            return minPositiveAffixes + random.nextInt(maxPositiveAffixes - minPositiveAffixes + 1);
        }

        public boolean allowsSource(ClassRoller.RollSource source) {
            // An empty set allows every source. The set must be non-null.
            return allowedSources.isEmpty() || allowedSources.contains(source);
        }

        public List<ClassAttribute> getPositivePool(boolean isWeapon) {
            return isWeapon ? weaponPool : armorPool;
        }

        public List<ClassAttribute> getNegativePool(boolean isWeapon) {
            return isWeapon ? negativeWeaponPool : negativeArmorPool;
        }

        public List<StaticModifier> getStaticModifiers(boolean isWeapon) {
            return isWeapon ? staticWeaponModifiers : staticArmorModifiers;
        }

        /**
         * Checks if this class contributes to set bonuses.
         *
         * @return true if modifiers from this class count towards set bonus thresholds
         */
        public boolean hasSetBonus() {
            return setBonus;
        }
    }

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "class_manager");
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        publish(DataTable.readDir(manager, "classes", "classes/", true));
    }

    /**
     * Decodes and atomically publishes a class set into the volatile snapshot
     * fields. Used by both the resource reload and the sync receiver
     * ({@link #applySynced}).
     */
    private void publish(Map<String, String> rawFiles) {
        // Keyed by each definition's id, not its file name, so two files with the same id leave
        // whichever decodeAll yields last. Disabled classes are dropped here, but their JSON still
        // goes into rawClasses, so clients receive them and drop them the same way. A null id
        // makes ConcurrentHashMap.put throw.
        Map<String, ClassDef> built = new ConcurrentHashMap<>();
        for (var entry : DataTable.decodeAll(rawFiles, ClassCodecs::decodeClass, "classes").entrySet()) {
            if (!entry.getValue().enabled()) continue;
            built.put(entry.getValue().def().id, entry.getValue().def());
        }
        // An immutable copy, so getAllClasses iteration order is unspecified. The map is swapped
        // in whole, so readers see either the old set or the new one.
        classes = Map.copyOf(built);
        // Unmodifiable LinkedHashMap so iteration order is preserved for
        // re-serialization (server) and re-decoding (client).
        rawClasses = Collections.unmodifiableMap(new LinkedHashMap<>(rawFiles));
    }

    /** Client: install the server-sent class JSONs. */
    public void applySynced(Map<String, String> rawFiles) {
        // Same path as the server reload, so both sides decode and filter the JSON identically.
        publish(rawFiles);
    }

    /** Server: raw class JSONs for syncing to clients. */
    public Map<String, String> snapshotRaw() {
        return rawClasses;
    }

    /**
     * Resolves a color from either an RGB integer or a legacy color name.
     * Supports both "#RRGGBB" hex strings and legacy color names (red, gold, etc.).
     *
     * @param colorValue Color as hex string (#RRGGBB) or color name
     * @return RGB integer (0xRRGGBB)
     */
    static int parseColor(String colorValue) {
        // Try parsing as hex string first (e.g., "#FF0000")
        if (colorValue.startsWith("#")) {
            try {
                // Example: "#FF0000" gives 0xFF0000. "#FFFFFFFF" does not fit in an int and throws
                // here. It then fails the name and bare-hex steps too, ending at yellow.
                return Integer.parseInt(colorValue.substring(1), 16);
            } catch (NumberFormatException ignored) {
                // Fall through to try color name
            }
        }

        // Treat as legacy vanilla color name
        return switch (colorValue.toLowerCase()) {
            case "black" -> 0x000000;
            case "dark_blue" -> 0x0000AA;
            case "dark_green" -> 0x00AA00;
            case "dark_aqua" -> 0x00AAAA;
            case "dark_red" -> 0xAA0000;
            case "dark_purple" -> 0xAA00AA;
            case "gold" -> 0xFFAA00;
            case "gray" -> 0xAAAAAA;
            case "dark_gray" -> 0x555555;
            case "blue" -> 0x5555FF;
            case "green" -> 0x55FF55;
            case "aqua" -> 0x55FFFF;
            case "red" -> 0xFF5555;
            case "light_purple" -> 0xFF55FF;
            case "yellow" -> 0xFFFF55;
            case "white" -> 0xFFFFFF;
            default -> {
                // As last resort, try parsing as hex without #
                try {
                    // Names are tried before bare hex, so "FF0000" gives 0xFF0000. Anything
                    // unparseable yields 0xFFFF55, the same value as "yellow". A null colorValue
                    // throws at startsWith.
                    yield Integer.parseInt(colorValue, 16);
                } catch (NumberFormatException ignored) {
                    // Default to yellow if all else fails
                    yield 0xFFFF55;
                }
            }
        };
    }

    /**
     * Gets a class definition by ID.
     */
    public ClassDef getClass(String id) {
        // Null for an unknown id and for a class whose file is disabled.
        return classes.get(id);
    }

    /**
     * Gets all loaded classes.
     */
    public Collection<ClassDef> getAllClasses() {
        // Returns the values of the snapshot read at call time. A later reload does not change a
        // collection already returned, and that collection cannot be modified.
        return classes.values();
    }
}
