/*
 * Turns raw JSON objects for item classes and item-to-class mappings into validated definitions,
 * reporting hard problems as DataResult errors and softer ones as log warnings. For a class,
 * decodeClass runs stripNotes, then normalizeClass, then warnUnknownKeys, then parses with
 * ClassFile.CODEC; ClassFile.toDef then checks ranges, converts each pool and static row, and
 * builds a ClassManager.ClassDef wrapped with its enabled flag. Mappings follow the same path
 * through decodeMapping, MappingFile.CODEC and toMapping, producing a
 * ClassMappingManager.TagMapping. The only shared state is the static key tables and codecs, which
 * are never modified after class initialisation.
 */
package com.melvinia.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvinia.MelviNia;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Codecs for class and mapping JSON, and the decoding of them into
 * ClassManager.ClassDef and ClassMappingManager.TagMapping.
 */
public final class ClassCodecs {

    /**
     * Holds only static codecs and helpers, so it is never instantiated.
     */
    private ClassCodecs() {
    }

    // ----- class schema -----

    // camelCase spellings accepted as aliases of the canonical snake_case keys.
    private static final Map<String, String> CLASS_ALIASES = Map.ofEntries(
            Map.entry("displayName", "display_name"),
            Map.entry("namePrefix", "name_prefix"),
            Map.entry("nameSuffix", "name_suffix"),
            Map.entry("rollWeight", "roll_weight"),
            Map.entry("setBonus", "set_bonus"),
            Map.entry("minPositiveAffixes", "min_positive_affixes"),
            Map.entry("maxPositiveAffixes", "max_positive_affixes"),
            Map.entry("negativeAffixChance", "negative_affix_chance"),
            Map.entry("maxNegativeAffixes", "max_negative_affixes"),
            Map.entry("affixCountWeights", "affix_count_weights"),
            Map.entry("staticWeaponModifiers", "static_weapon_modifiers"),
            Map.entry("staticArmorModifiers", "static_armor_modifiers"),
            Map.entry("weaponPool", "weapon_pool"),
            Map.entry("armorPool", "armor_pool"),
            Map.entry("negativeWeaponPool", "negative_weapon_pool"),
            Map.entry("negativeArmorPool", "negative_armor_pool"),
            Map.entry("validItems", "valid_items")
    );

    /**
     * Renames camelCase keys to snake_case (a snake_case key already present wins)
     * and drops valid_items.
     */
    public static JsonObject normalizeClass(JsonObject input) {
        // Top-level keys go into a new object, but each value is added by reference, so the rows
        // renamed below are the same objects as in the input; decodeClass passes the fresh copy
        // made by stripNotes, which keeps the caller's JSON unchanged.
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : input.entrySet()) {
            // Keys that are not aliases map to themselves, so snake_case and unknown keys pass
            // through unchanged.
            String canon = CLASS_ALIASES.getOrDefault(e.getKey(), e.getKey());
            // Compares the canonical name, so valid_items is dropped whether it was written as
            // validItems or valid_items.
            if (canon.equals("valid_items")) continue;
            // An alias is skipped when its canonical key exists, whatever the iteration order:
            // with "rollWeight": 5 and "roll_weight": 7 the output holds only roll_weight 7.
            if (!canon.equals(e.getKey()) && (input.has(canon) || out.has(canon))) continue;
            out.add(canon, e.getValue());
        }
        // Per-row translation of the static lists.
        for (String key : new String[] {"static_weapon_modifiers", "static_armor_modifiers"}) {
            // A missing or non-array list is left for the codec, which either defaults it to empty
            // or reports the wrong type.
            if (!out.has(key) || !out.get(key).isJsonArray()) continue;
            for (JsonElement el : out.getAsJsonArray(key)) {
                // Non-object rows are not touched here; the row codec rejects them during parsing.
                if (!el.isJsonObject()) continue;
                JsonObject row = el.getAsJsonObject();
                if (row.has("setBonusEligible")) {
                    // Same precedence as the top level: an existing set_bonus_eligible keeps its
                    // value and the camelCase copy is only removed.
                    if (!row.has("set_bonus_eligible")) row.add("set_bonus_eligible", row.get("setBonusEligible"));
                    row.remove("setBonusEligible");
                }
            }
        }
        return out;
    }

    /** One entry of a pool: the attribute's min, max and weight. */
    private record PoolRow(Identifier attribute, double min, double max, int weight,
                           Optional<String> operation) {
        /**
         * attribute, min and max are required, so a row missing any of them fails the whole class
         * parse; weight defaults to 10 and operation may be absent.
         */
        static final Codec<PoolRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("attribute").forGetter(PoolRow::attribute),
                Codec.DOUBLE.fieldOf("min").forGetter(PoolRow::min),
                Codec.DOUBLE.fieldOf("max").forGetter(PoolRow::max),
                Codec.INT.optionalFieldOf("weight", 10).forGetter(PoolRow::weight),
                Codec.STRING.optionalFieldOf("operation").forGetter(PoolRow::operation)
        ).apply(i, PoolRow::new));

        /**
         * context is the pool's key name and only appears in messages. Produces the attribute with
         * its bounds put in order and its operation resolved.
         */
        DataResult<ClassManager.ClassAttribute> toAttribute(String context) {
            // Zero or negative weight is a hard error that fails the whole class, unlike reversed
            // bounds, which are only warned about.
            if (weight <= 0) {
                return DataResult.error(() -> context + ": " + attribute + " has weight " + weight
                        + ", it must be positive");
            }
            // Reversed bounds are accepted: min 5 and max 2 give an attribute with range 2 to 5 on
            // the following line.
            if (min > max) {
                MelviNia.LOGGER.warn("Attribute {} in {}: min {} is above max {}; the two are swapped",
                        attribute, context, min, max);
            }
            // The attribute is built only when the operation resolves; an unknown operation name
            // passes its error through map unchanged.
            return operationFor(attribute, operation, context)
                    .map(op -> new ClassManager.ClassAttribute(attribute, Math.min(min, max), Math.max(min, max), weight, op));
        }
    }

    /** One static modifier of a class: a value, or a range. */
    private record StaticRow(Identifier attribute, Optional<Double> value,
                             Optional<Double> min, Optional<Double> max,
                             Optional<String> operation, boolean setBonusEligible) {
        /**
         * Every numeric field is optional here, so the rule that a row needs value or both bounds
         * is enforced in toModifier instead of in the codec; set_bonus_eligible defaults to false.
         */
        static final Codec<StaticRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("attribute").forGetter(StaticRow::attribute),
                Codec.DOUBLE.optionalFieldOf("value").forGetter(StaticRow::value),
                Codec.DOUBLE.optionalFieldOf("min").forGetter(StaticRow::min),
                Codec.DOUBLE.optionalFieldOf("max").forGetter(StaticRow::max),
                Codec.STRING.optionalFieldOf("operation").forGetter(StaticRow::operation),
                Codec.BOOL.optionalFieldOf("set_bonus_eligible", false).forGetter(StaticRow::setBonusEligible)
        ).apply(i, StaticRow::new));

        /**
         * A fixed value wins over any bounds: value 3 with min 1 and max 9 gives the range 3 to 3.
         */
        DataResult<ClassManager.StaticModifier> toModifier(String context) {
            double lo, hi;
            if (value.isPresent()) {
                lo = hi = value.get();
            } else if (min.isPresent() && max.isPresent()) {
                lo = min.get();
                hi = max.get();
                if (lo > hi) {
                    MelviNia.LOGGER.warn("Static modifier {} in {}: min {} is above max {}; the two are swapped",
                            attribute, context, lo, hi);
                }
            } else {
                return DataResult.error(() -> context + ": " + attribute
                        + " needs \"value\", or \"min\" and \"max\"");
            }
            // As for pool rows, the range is ordered here after the warning above, and an unknown
            // operation makes the row fail.
            return operationFor(attribute, operation, context)
                    .map(op -> new ClassManager.StaticModifier(attribute, Math.min(lo, hi), Math.max(lo, hi), op, setBonusEligible));
        }
    }

    /**
     * Resolves the operation for one row: an absent name uses the per-attribute default from
     * ClassManager, and a given name is matched case-insensitively, with multiply_base and
     * multiply_total accepted as aliases of the add_multiplied forms.
     */
    private static DataResult<AttributeModifier.Operation> operationFor(Identifier attribute,
                                                                        Optional<String> declared, String context) {
        if (declared.isEmpty()) {
            return DataResult.success(ClassManager.getDefaultOperation(attribute.toString()));
        }
        return switch (declared.get().toLowerCase()) {
            case "add_value" -> DataResult.success(AttributeModifier.Operation.ADD_VALUE);
            case "add_multiplied_base", "multiply_base" ->
                    DataResult.success(AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            case "add_multiplied_total", "multiply_total" ->
                    DataResult.success(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            // The error text lists only the canonical names, although the multiply_ aliases are
            // accepted too.
            default -> DataResult.error(() -> context + ": " + attribute
                    + " names an unknown operation \"" + declared.get()
                    + "\" (add_value, add_multiplied_base, add_multiplied_total)");
        };
    }

    /**
     * All fields are optional so that absent values reach the class definition as null through
     * orElse(null), rather than as defaults chosen here.
     */
    private record Affixes(Optional<Integer> minPositive, Optional<Integer> maxPositive,
                           Optional<Double> negativeChance, Optional<Integer> maxNegative,
                           Optional<List<Integer>> countWeights) {
        /**
         * As a MapCodec inside the ClassFile group, its keys are read from the top level of the
         * class object, not from a nested object.
         */
        static final MapCodec<Affixes> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("min_positive_affixes").forGetter(Affixes::minPositive),
                Codec.INT.optionalFieldOf("max_positive_affixes").forGetter(Affixes::maxPositive),
                Codec.DOUBLE.optionalFieldOf("negative_affix_chance").forGetter(Affixes::negativeChance),
                Codec.INT.optionalFieldOf("max_negative_affixes").forGetter(Affixes::maxNegative),
                Codec.INT.listOf().optionalFieldOf("affix_count_weights").forGetter(Affixes::countWeights)
        ).apply(i, Affixes::new));
    }

    /**
     * Four lists of pool rows; the codec below turns each absent pool into an empty list, so toDef
     * never sees a missing pool.
     */
    private record Pools(List<PoolRow> weapon, List<PoolRow> armor,
                         List<PoolRow> negativeWeapon, List<PoolRow> negativeArmor) {
        /**
         * An absent pool becomes an empty list, and toDef then adds no attributes for it.
         */
        static final MapCodec<Pools> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                PoolRow.CODEC.listOf().optionalFieldOf("weapon_pool", List.of()).forGetter(Pools::weapon),
                PoolRow.CODEC.listOf().optionalFieldOf("armor_pool", List.of()).forGetter(Pools::armor),
                PoolRow.CODEC.listOf().optionalFieldOf("negative_weapon_pool", List.of()).forGetter(Pools::negativeWeapon),
                PoolRow.CODEC.listOf().optionalFieldOf("negative_armor_pool", List.of()).forGetter(Pools::negativeArmor)
        ).apply(i, Pools::new));
    }

    /**
     * Weapon and armor static modifiers, read from the same flat object as the other fields.
     */
    private record Statics(List<StaticRow> weapon, List<StaticRow> armor) {
        /**
         * Absent lists default to empty, like the pools.
         */
        static final MapCodec<Statics> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                StaticRow.CODEC.listOf().optionalFieldOf("static_weapon_modifiers", List.of()).forGetter(Statics::weapon),
                StaticRow.CODEC.listOf().optionalFieldOf("static_armor_modifiers", List.of()).forGetter(Statics::armor)
        ).apply(i, Statics::new));
    }

    /**
     * Mirrors the normalised class JSON field for field; affixes, pools and statics each group
     * several top-level keys into one record component.
     */
    private record ClassFile(String id, String displayName, String color, int rollWeight,
                             String namePrefix, String nameSuffix,
                             String lore, boolean enabled,
                             List<String> sources,
                             boolean setBonus,
                             Affixes affixes, Pools pools, Statics statics) {
        /**
         * id, display_name and color are required, and a missing one fails the parse before toDef
         * runs; the three map codecs each fill one slot of the group while reading their keys from
         * the same object.
         */
        static final Codec<ClassFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(ClassFile::id),
                Codec.STRING.fieldOf("display_name").forGetter(ClassFile::displayName),
                Codec.STRING.fieldOf("color").forGetter(ClassFile::color),
                Codec.INT.optionalFieldOf("roll_weight", 100).forGetter(ClassFile::rollWeight),
                Codec.STRING.optionalFieldOf("name_prefix", "").forGetter(ClassFile::namePrefix),
                Codec.STRING.optionalFieldOf("name_suffix", "").forGetter(ClassFile::nameSuffix),
                Codec.STRING.optionalFieldOf("lore", "").forGetter(ClassFile::lore),
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(ClassFile::enabled),
                Codec.STRING.listOf().optionalFieldOf("sources", List.of()).forGetter(ClassFile::sources),
                Codec.BOOL.optionalFieldOf("set_bonus", false).forGetter(ClassFile::setBonus),
                Affixes.MAP_CODEC.forGetter(ClassFile::affixes),
                Pools.MAP_CODEC.forGetter(ClassFile::pools),
                Statics.MAP_CODEC.forGetter(ClassFile::statics)
        ).apply(i, ClassFile::new));

        /** Validates the decoded file and builds the class definition from it. */
        DataResult<Decoded> toDef() {
            // Checks run in a fixed order and the first failure is returned, so a file with
            // several problems reports only the earliest.
            if (rollWeight <= 0) {
                return DataResult.error(() -> "roll_weight is " + rollWeight + ", it must be positive");
            }
            // An empty sources list gives an empty set, and repeated names collapse into one
            // entry.
            Set<ClassRoller.RollSource> rollSources = EnumSet.noneOf(ClassRoller.RollSource.class);
            for (String src : sources) {
                try {
                    // Names are upper-cased before lookup, so "loot_chest" and "LOOT_CHEST" name
                    // the same constant; the first unknown name fails the class.
                    rollSources.add(ClassRoller.RollSource.valueOf(src.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    return DataResult.error(() -> "sources names \"" + src
                            + "\"; the sources are craft, loot_chest, loot_entity, loot_equipment, inventory and summon");
                }
            }

            // A negative minimum is rejected, while zero is allowed.
            if (affixes.minPositive().isPresent() && affixes.minPositive().get() < 0) {
                return DataResult.error(() -> "min_positive_affixes is " + affixes.minPositive().get()
                        + ", it cannot be negative");
            }
            // The maximum must be at least 1, so 0 is rejected here even though the minimum may be
            // 0.
            if (affixes.maxPositive().isPresent() && affixes.maxPositive().get() < 1) {
                return DataResult.error(() -> "max_positive_affixes is " + affixes.maxPositive().get()
                        + ", it must be at least 1");
            }
            // A minimum above the maximum is only logged; both values are passed to the class
            // definition unchanged.
            if (affixes.minPositive().isPresent() && affixes.maxPositive().isPresent()
                    && affixes.minPositive().get() > affixes.maxPositive().get()) {
                MelviNia.LOGGER.warn("Class {}: min_positive_affixes {} is above max_positive_affixes {}; the min is used",
                        id, affixes.minPositive().get(), affixes.maxPositive().get());
            }

            // Stays null when the key is absent or its list is empty; the individual weights are
            // not range-checked here.
            int[] countWeights = null;
            if (affixes.countWeights().isPresent()) {
                List<Integer> list = affixes.countWeights().get();
                if (list.isEmpty()) {
                    MelviNia.LOGGER.warn("Class {}: affix_count_weights is empty; it is ignored", id);
                } else {
                    countWeights = list.stream().mapToInt(Integer::intValue).toArray();
                }
            }

            List<ClassManager.ClassAttribute> weaponPool = new ArrayList<>();
            List<ClassManager.ClassAttribute> armorPool = new ArrayList<>();
            List<ClassManager.ClassAttribute> negativeWeaponPool = new ArrayList<>();
            List<ClassManager.ClassAttribute> negativeArmorPool = new ArrayList<>();
            List<ClassManager.StaticModifier> staticWeapon = new ArrayList<>();
            List<ClassManager.StaticModifier> staticArmor = new ArrayList<>();
            // Each fill returns null on success or its failing result, and every later call runs
            // only while bad is still null, so the first bad row in this order decides the error:
            // a bad armor_pool row stops the two negative pools and both static lists from being
            // converted.
            DataResult<?> bad = fill(pools.weapon(), "weapon_pool", weaponPool);
            if (bad == null) bad = fill(pools.armor(), "armor_pool", armorPool);
            if (bad == null) bad = fill(pools.negativeWeapon(), "negative_weapon_pool", negativeWeaponPool);
            if (bad == null) bad = fill(pools.negativeArmor(), "negative_armor_pool", negativeArmorPool);
            if (bad == null) bad = fillStatic(statics.weapon(), "static_weapon_modifiers", staticWeapon);
            if (bad == null) bad = fillStatic(statics.armor(), "static_armor_modifiers", staticArmor);
            if (bad != null) {
                // bad has a wildcard type, so it is copied into a final local for the lambda and
                // its message is rewrapped as an error of this method's result type, with "bad
                // row" used when the result carries no message.
                DataResult<?> err = bad;
                return DataResult.error(() -> err.error().map(DataResult.Error::message).orElse("bad row"));
            }

            // Absent affix settings are passed as null, and the color string is converted through
            // ClassManager.parseColor.
            ClassManager.ClassDef def = new ClassManager.ClassDef(
                    id, displayName, ClassManager.parseColor(color), rollWeight, namePrefix, nameSuffix,
                    affixes.minPositive().orElse(null), affixes.maxPositive().orElse(null),
                    affixes.negativeChance().orElse(null), affixes.maxNegative().orElse(null),
                    countWeights, rollSources, weaponPool, armorPool,
                    negativeWeaponPool, negativeArmorPool, staticWeapon, staticArmor,
                    setBonus, lore);
            // The enabled flag travels beside the definition, so a disabled class is still fully
            // validated.
            return DataResult.success(new Decoded(enabled, def));
        }

        /**
         * Appends each converted row to out in order; on the first failure it stops and returns
         * that result, leaving out partly filled, which toDef then discards.
         */
        private static DataResult<?> fill(List<PoolRow> rows, String pool, List<ClassManager.ClassAttribute> out) {
            for (PoolRow row : rows) {
                DataResult<ClassManager.ClassAttribute> r = row.toAttribute(pool);
                if (r.isError()) return r;
                out.add(r.result().get());
            }
            return null;
        }

        /**
         * Same contract as fill, for the static modifier lists.
         */
        private static DataResult<?> fillStatic(List<StaticRow> rows, String list, List<ClassManager.StaticModifier> out) {
            for (StaticRow row : rows) {
                DataResult<ClassManager.StaticModifier> r = row.toModifier(list);
                if (r.isError()) return r;
                out.add(r.result().get());
            }
            return null;
        }
    }

    /**
     * Result of decodeClass: the class definition together with its enabled flag, which ClassDef
     * itself does not hold.
     */
    public record Decoded(boolean enabled, ClassManager.ClassDef def) {}

    /**
     * Decodes a class JSON object into a class definition.
     */
    public static DataResult<Decoded> decodeClass(String file, JsonObject json) {
        // Notes are stripped first so underscore keys are never reported as unknown, and
        // normalisation runs before the key check so accepted aliases and valid_items are not
        // reported either.
        JsonObject normalized = normalizeClass(stripNotes(json));
        // Unknown keys only cause a warning; they stay in the object and the codec does not read
        // them.
        warnUnknownKeys(file, normalized, CLASS_KEYS);
        // toDef runs only when the parse succeeds; a parse error is returned as is.
        return ClassFile.CODEC.parse(JsonOps.INSTANCE, normalized).flatMap(ClassFile::toDef);
    }

    /**
     * Must list every key the ClassFile codecs read after normalisation; a key read by a codec but
     * missing here is still decoded, yet draws a warning on each load.
     */
    private static final Set<String> CLASS_KEYS = Set.of(
            "id", "display_name", "color", "name_prefix", "name_suffix", "roll_weight",
            "sources", "set_bonus",
            "min_positive_affixes", "max_positive_affixes", "negative_affix_chance",
            "max_negative_affixes", "affix_count_weights",
            "static_weapon_modifiers", "static_armor_modifiers",
            "weapon_pool", "armor_pool", "negative_weapon_pool", "negative_armor_pool",
            "lore", "enabled");

    /**
     * Top-level keys read by MappingFile.CODEC, kept in step with it for the same reason as
     * CLASS_KEYS.
     */
    private static final Set<String> MAPPING_KEYS = Set.of(
            "tag", "item", "classes", "naming_mode", "exclude_attributes",
            "attribute_overrides", "attribute_multiplier", "numen",
            "summon_blocked", "item_multipliers");

    /** Drops every key starting with "_", at any depth: annotations do not reach the parser. */
    public static JsonObject stripNotes(JsonObject obj) {
        // Builds new objects and arrays rather than editing the input:
        // {"a":{"_c":1,"b":[{"_x":2}]}} becomes {"a":{"b":[{}]}}.
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            if (e.getKey().startsWith("_")) continue;
            out.add(e.getKey(), stripNotes(e.getValue()));
        }
        return out;
    }

    private static JsonElement stripNotes(JsonElement el) {
        // Recurses into objects and arrays, including objects nested inside arrays.
        if (el.isJsonObject()) return stripNotes(el.getAsJsonObject());
        if (el.isJsonArray()) {
            JsonArray arr = new JsonArray();
            for (JsonElement item : el.getAsJsonArray()) arr.add(stripNotes(item));
            return arr;
        }
        // Primitives and JSON null are returned as they are.
        return el;
    }

    /**
     * Checks top-level keys only, so an unknown key inside a pool or static row draws no warning.
     */
    private static void warnUnknownKeys(String file, JsonObject json, Set<String> known) {
        for (String key : json.keySet()) {
            if (!known.contains(key)) {
                MelviNia.LOGGER.warn("[data] {}: unknown key \"{}\" is ignored", file, key);
            }
        }
    }

    // ----- mapping schema -----

    private record WeightObject(Optional<Integer> weight) {
        /**
         * An absent weight becomes a null weight in the class entry built by toMapping.
         */
        static final Codec<WeightObject> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("weight").forGetter(WeightObject::weight)
        ).apply(i, WeightObject::new));
    }

    private record OverrideRow(Optional<Double> min, Optional<Double> max, Optional<Integer> weight) {
        /**
         * Each bound and the weight is optional and becomes null in the override when absent.
         */
        static final Codec<OverrideRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.optionalFieldOf("min").forGetter(OverrideRow::min),
                Codec.DOUBLE.optionalFieldOf("max").forGetter(OverrideRow::max),
                Codec.INT.optionalFieldOf("weight").forGetter(OverrideRow::weight)
        ).apply(i, OverrideRow::new));
    }

    /**
     * Every field besides the two lists, the two maps and summon_blocked is optional and becomes
     * null in the mapping when absent.
     */
    private record MappingFile(Optional<String> tag,
                               Optional<String> item,
                               // Either an array of class ids or an object of class id to weight.
                               Optional<Either<List<String>, Map<String, WeightObject>>> classes,
                               Optional<String> namingMode,
                               List<String> excludeAttributes,
                               Map<String, OverrideRow> attributeOverrides,
                               Optional<Double> attributeMultiplier,
                               // no default: when absent, the mapping gets a null numen
                               Optional<Double> numen,
                               // defaults to false
                               boolean summonBlocked,
                               Map<String, Double> itemMultipliers) {
        /**
         * For classes the list form is tried first, then the object form: ["a","b"] gives two
         * entries with null weights, and {"a":{"weight":5},"b":{}} gives a with 5 and b with null.
         */
        static final Codec<MappingFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("tag").forGetter(MappingFile::tag),
                Codec.STRING.optionalFieldOf("item").forGetter(MappingFile::item),
                Codec.either(
                        Codec.STRING.listOf(),
                        Codec.unboundedMap(Codec.STRING, WeightObject.CODEC)
                ).optionalFieldOf("classes").forGetter(MappingFile::classes),
                Codec.STRING.optionalFieldOf("naming_mode").forGetter(MappingFile::namingMode),
                Codec.STRING.listOf().optionalFieldOf("exclude_attributes", List.of())
                        .forGetter(MappingFile::excludeAttributes),
                Codec.unboundedMap(Codec.STRING, OverrideRow.CODEC)
                        .optionalFieldOf("attribute_overrides", Map.of())
                        .forGetter(MappingFile::attributeOverrides),
                Codec.DOUBLE.optionalFieldOf("attribute_multiplier").forGetter(MappingFile::attributeMultiplier),
                Codec.DOUBLE.optionalFieldOf("numen").forGetter(MappingFile::numen),
                Codec.BOOL.optionalFieldOf("summon_blocked", false).forGetter(MappingFile::summonBlocked),
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
                        .optionalFieldOf("item_multipliers", Map.of())
                        .forGetter(MappingFile::itemMultipliers)
        ).apply(i, MappingFile::new));

        /**
         * Validates the decoded mapping and builds the TagMapping, returning the first problem as
         * an error.
         */
        DataResult<ClassMappingManager.TagMapping> toMapping() {
            // The numen check runs before the tag and item check; an absent numen is allowed,
            // while zero or a negative value is rejected.
            if (numen.isPresent() && numen.get() <= 0) {
                return DataResult.error(() -> "numen is " + numen.get() + ", a declared price must be positive");
            }
            // A mapping may give both tag and item; only the case where both are absent is
            // rejected.
            if (tag.isEmpty() && item.isEmpty()) {
                return DataResult.error(() -> "a mapping needs \"tag\" or \"item\"");
            }
            List<ClassMappingManager.ClassEntry> entries = new ArrayList<>();
            // Without classes the mapping keeps an empty entry list rather than failing.
            if (classes.isPresent()) {
                classes.get().ifLeft(ids -> ids.forEach(id ->
                        entries.add(new ClassMappingManager.ClassEntry(id, null))));
                classes.get().ifRight(map -> map.forEach((id, wo) ->
                        entries.add(new ClassMappingManager.ClassEntry(id, wo.weight().orElse(null)))));
            }
            ClassMappingManager.NamingMode mode = null;
            if (namingMode.isPresent()) {
                // Matched case-insensitively; absent leaves the mode null, and an unknown name
                // fails the mapping.
                switch (namingMode.get().toLowerCase()) {
                    case "prefix" -> mode = ClassMappingManager.NamingMode.PREFIX;
                    case "suffix" -> mode = ClassMappingManager.NamingMode.SUFFIX;
                    case "both" -> mode = ClassMappingManager.NamingMode.BOTH;
                    default -> {
                        return DataResult.error(() -> "namingMode \"" + namingMode.get()
                                + "\"; the modes are prefix, suffix and both");
                    }
                }
            }
            // Override keys are copied as given; they are not checked against attribute ids here.
            Map<String, ClassMappingManager.AttributeOverride> overrides = new HashMap<>();
            attributeOverrides.forEach((attr, row) ->
                    overrides.put(attr, new ClassMappingManager.AttributeOverride(
                            row.min().orElse(null), row.max().orElse(null), row.weight().orElse(null))));

            // The exclude list is copied into a HashSet, so repeated attributes collapse, and the
            // item multipliers are copied into an immutable map.
            ClassMappingManager.TagMapping mapping = new ClassMappingManager.TagMapping(
                    tag.orElse(null), item.orElse(null), entries, mode,
                    new HashSet<>(excludeAttributes), overrides,
                    attributeMultiplier.orElse(null), Map.copyOf(itemMultipliers));
            // numen and summonBlocked are set as fields after construction rather than passed to
            // the constructor.
            mapping.numen = numen.orElse(null);
            mapping.summonBlocked = summonBlocked;
            return DataResult.success(mapping);
        }
    }

    /**
     * Decodes a mapping JSON object; a camelCase "namingMode" is accepted for "naming_mode".
     */
    public static DataResult<ClassMappingManager.TagMapping> decodeMapping(String file, JsonObject json) {
        // The rename happens after stripping and before the key check; when both spellings are
        // present, namingMode stays, is warned about as unknown and is not read.
        JsonObject cleaned = stripNotes(json);
        if (cleaned.has("namingMode") && !cleaned.has("naming_mode")) {
            cleaned.add("naming_mode", cleaned.remove("namingMode"));
        }
        warnUnknownKeys(file, cleaned, MAPPING_KEYS);
        // toMapping runs only on a successful parse, and its error, if any, becomes the returned
        // result.
        return MappingFile.CODEC.parse(JsonOps.INSTANCE, cleaned).flatMap(MappingFile::toMapping);
    }
}
