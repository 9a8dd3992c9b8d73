/*
 * Decodes the mod's gameplay JSON tables into typed values with Mojang's DataFixerUpper codecs.
 * Each public decode method passes its object through clean, parses it with a record codec that
 * mirrors the file's layout, and then flatMaps the result into a toEntry, toTable or similar step.
 * That step checks the rules that span fields and returns a DataResult error carrying a readable
 * message at the first failure. Material, price and creature rows decode to an Optional, so a row
 * naming an unregistered item or entity is logged through absent and dropped instead of failing.
 * decodePractice validates a whole page node by node, then checks how the nodes refer to one
 * another; it is also the only decoder that reads its context argument.
 */
package com.melvinia.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvinia.MelviNia;
import com.melvinia.cauldron.CauldronDropTable;
import com.melvinia.platform.fabric.loader.FabricLoader;
import com.melvinia.practice.PracticeNode;
import com.melvinia.recipe.CalcinationBonus;
import com.melvinia.reveal.OreSightTable;
import com.melvinia.sigil.SigilForce;
import com.melvinia.value.MaterialRegistry;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Every gameplay JSON table declared as a {@link Codec}.
 *
 * <p>Doc fields are stripped before a codec ever sees the object ({@link ClassCodecs#stripNotes}).
 * Each decoder parses one file or row and then checks the values the codec alone cannot refuse.
 */
public final class TableCodecs {

    /**
     * The class holds only static codecs and helpers, so it is never instantiated.
     */
    private TableCodecs() {}

    /** A failed result carrying the given message. */
    private static <T> DataResult<T> refuse(final String why) {
        // Being generic in T lets one helper serve as a return value inside any typed flatMap, so
        // validation steps can just return refuse with a message. The message is built eagerly by
        // the caller, and the supplier only hands it back.
        return DataResult.error(() -> why);
    }

    /** The codecs never see a file's documentation notes. */
    private static JsonObject clean(final JsonObject object) {
        // Every decoder goes through this one helper, so no codec in this class parses an object
        // that has not first been passed through stripNotes.
        return ClassCodecs.stripNotes(object);
    }

    /** The registered item, or empty after logging the missing id via {@link #absent}. */
    private static Optional<Item> installedItem(final Identifier id, final String table) {
        // The existence check comes before the lookup, so an unknown id is reported and dropped
        // instead of being fetched from the registry.
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            absent(id, table);
            return Optional.empty();
        }
        return Optional.of(BuiltInRegistries.ITEM.getValue(id));
    }

    /** Logs a row naming an unregistered id: a warning when the id's mod is loaded (a likely typo),
     *  a debug note when the mod is simply not installed. */
    public static void absent(final Identifier id, final String table) {
        // The id's namespace is used as a mod id. For example, "othermod:ruby" logs a warning when
        // othermod is loaded and only a debug line when it is not, so packs that name items from
        // optional mods stay quiet.
        if (FabricLoader.getInstance().isModLoaded(id.getNamespace())) {
            MelviNia.LOGGER.warn("[data] {} names {}, which does not exist; the row is skipped", table, id);
        } else {
            MelviNia.LOGGER.debug("[data] {} names {} from a mod that is not installed; the row is skipped", table, id);
        }
    }

    // ------------------------------------------------------------------- materials

    /** One material row: an item or a tag carrying a tier, never both. */
    public record MaterialRow(Optional<Identifier> item, Optional<Identifier> tag,
            Optional<String> name, Optional<Double> tier, Optional<Integer> additive) {

        /**
         * Every field is optional in the codec, so a missing item, tag or tier reaches toEntry and
         * is refused there with a message specific to materials, not a generic missing-key error.
         */
        static final Codec<MaterialRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.optionalFieldOf("item").forGetter(MaterialRow::item),
                Identifier.CODEC.optionalFieldOf("tag").forGetter(MaterialRow::tag),
                Codec.STRING.optionalFieldOf("name").forGetter(MaterialRow::name),
                Codec.DOUBLE.optionalFieldOf("tier").forGetter(MaterialRow::tier),
                Codec.INT.optionalFieldOf("additive").forGetter(MaterialRow::additive)
        ).apply(i, MaterialRow::new));

        /** An item that is not registered yields an empty result rather than an error. */
        DataResult<Optional<MaterialEntry>> toEntry() {
            // The checks run in a fixed order and the first failure wins. A row with neither key
            // is reported as lacking an id, even when its tier is bad as well.
            if (item.isEmpty() && tag.isEmpty()) {
                return refuse("a material needs \"item\" or \"tag\"");
            }
            if (item.isPresent() && tag.isPresent()) {
                return refuse("a material is an item or a tag, not both");
            }
            if (tier.isEmpty()) {
                return refuse("a material needs a \"tier\"");
            }
            // A tier of 0 or below is refused, so a material with "tier": 0 never reaches the
            // registry.
            if (tier.get() <= 0) {
                return refuse("tier is " + tier.get() + ", it must be positive");
            }
            // additive is checked only when present. An absent additive becomes 0 below.
            if (additive.isPresent() && additive.get() < 0) {
                return refuse("additive is " + additive.get() + ", it cannot be negative");
            }
            // Exactly one of item or tag is present by now, so this yields whichever was given,
            // for example "minecraft:iron_ingot".
            final Identifier id = item.orElseGet(tag::get);
            final MaterialRegistry.Material material =
                    new MaterialRegistry.Material(name.orElse(id.getPath()), tier.get(), additive.orElse(0));
            // Tags are not resolved against any registry here. A tag entry is accepted even if no
            // block or item carries that tag.
            if (tag.isPresent()) return DataResult.success(Optional.of(new MaterialEntry(id, true, material)));

            // The looked-up Item itself is discarded and only its existence matters. An empty
            // Optional is still a success, which tells the caller to skip the row without failing
            // the file.
            return DataResult.success(installedItem(id, "material")
                    .map(ignored -> new MaterialEntry(id, false, material)));
        }
    }

    /** One decoded material. */
    public record MaterialEntry(Identifier id, boolean tag, MaterialRegistry.Material material) {}

    /** One row, or the reason it cannot be read. */
    public static DataResult<Optional<MaterialEntry>> decodeMaterial(final String context, final JsonObject object) {
        // A type error from the codec, such as a string for tier, short-circuits the flatMap, so
        // toEntry runs only on a structurally valid row.
        return MaterialRow.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(MaterialRow::toEntry);
    }

    // ---------------------------------------------------------------------- prices

    /** One price row: an item or a tag carrying a numen value, never both. */
    public record PriceRow(Optional<Identifier> item, Optional<Identifier> tag, Optional<Double> numen) {

        /**
         * All three fields are optional so that toEntry can refuse a missing one with a message
         * specific to prices.
         */
        static final Codec<PriceRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.optionalFieldOf("item").forGetter(PriceRow::item),
                Identifier.CODEC.optionalFieldOf("tag").forGetter(PriceRow::tag),
                Codec.DOUBLE.optionalFieldOf("numen").forGetter(PriceRow::numen)
        ).apply(i, PriceRow::new));

        /** An item that is not registered yields an empty result rather than an error. */
        DataResult<Optional<PriceEntry>> toEntry() {
            // The same presence rules as materials apply: exactly one of item or tag.
            if (item.isEmpty() && tag.isEmpty()) {
                return refuse("a price needs \"item\" or \"tag\"");
            }
            if (item.isPresent() && tag.isPresent()) {
                return refuse("a price is for an item or a tag, not both");
            }
            if (numen.isEmpty()) {
                return refuse("a price needs \"numen\"");
            }
            // The negated comparison refuses zero, negatives and NaN alike, since NaN > 0 is
            // false.
            if (!(numen.get() > 0)) {
                return refuse("numen is " + numen.get() + ", it must be positive");
            }
            // With exactly one of item or tag present, this picks the one that was given.
            final Identifier id = item.orElseGet(tag::get);
            // A tag price is kept as its id without any registry lookup.
            if (tag.isPresent()) return DataResult.success(Optional.of(new PriceEntry(id, true, numen.get())));

            // An unregistered item is logged by installedItem and yields an empty success, so the
            // row is silently skipped by the caller.
            return DataResult.success(installedItem(id, "price")
                    .map(ignored -> new PriceEntry(id, false, numen.get())));
        }
    }

    /** One decoded price. */
    public record PriceEntry(Identifier id, boolean tag, double numen) {}

    /** One row, or the reason it cannot be read. */
    public static DataResult<Optional<PriceEntry>> decodePrice(final String context, final JsonObject object) {
        // context is not read here. Codec errors come back unchanged and validation errors come
        // from toEntry.
        return PriceRow.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(PriceRow::toEntry);
    }

    // -------------------------------------------------------------- recipe formats

    /** How one recipe format is read: skipped, or by its list of amounts (keys or literal counts). */
    public record RecipeFormat(boolean skip, List<Either<String, Integer>> amounts) {

        /**
         * skip defaults to false and amounts to an empty list. Each amount is either a string key
         * or an integer count, and both kinds may appear in one list.
         */
        static final Codec<RecipeFormat> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("skip", false).forGetter(RecipeFormat::skip),
                Codec.either(Codec.STRING, Codec.INT).listOf()
                        .optionalFieldOf("amounts", List.of()).forGetter(RecipeFormat::amounts)
        ).apply(i, RecipeFormat::new));
    }

    /**
     * The whole file must hold its formats under a top-level "formats" object. Each key there is a
     * format id and each value is decoded as a RecipeFormat.
     */
    private static final Codec<Map<String, RecipeFormat>> RECIPE_FORMATS =
            Codec.unboundedMap(Codec.STRING, RecipeFormat.CODEC).fieldOf("formats").codec();

    /** The recipe formats keyed by format id. */
    public static DataResult<Map<String, RecipeFormat>> decodeRecipeFormats(final String context, final JsonObject object) {
        // Validation walks every format and stops at the first bad one, so one broken entry
        // refuses the whole file.
        return RECIPE_FORMATS.parse(JsonOps.INSTANCE, clean(object)).flatMap(formats -> {
            for (final Map.Entry<String, RecipeFormat> entry : formats.entrySet()) {
                // A key must parse as an Identifier, for example "minecraft:crafting_shaped".
                // tryParse returns null for a string that is not a valid id, and that null is what
                // triggers the refusal.
                if (Identifier.tryParse(entry.getKey()) == null) {
                    return refuse("\"" + entry.getKey() + "\" is not a recipe format id");
                }
                // A format must either skip or list amounts. A format with skip true and amounts
                // too is accepted.
                if (!entry.getValue().skip() && entry.getValue().amounts().isEmpty()) {
                    return refuse(entry.getKey() + " needs \"amounts\" or \"skip\": true");
                }
                for (final Either<String, Integer> amount : entry.getValue().amounts()) {
                    // Only literal counts are range-checked. String keys pass through without any
                    // check here.
                    if (amount.right().isPresent() && amount.right().get() < 0) {
                        return refuse(entry.getKey() + ": an amount cannot be negative");
                    }
                }
            }
            // The map handed back is an immutable copy, so callers cannot change the decoded
            // formats.
            return DataResult.success(Map.copyOf(formats));
        });
    }

    // ----------------------------------------------------------------- creatures

    /** One creature price row. A refused creature carries neither a value nor an ability. */
    public record MobPriceRow(Identifier entity, Optional<Double> value, boolean ability, boolean refused) {

        /**
         * entity is the only required key. ability and refused default to false and value may be
         * absent.
         */
        static final Codec<MobPriceRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("entity").forGetter(MobPriceRow::entity),
                Codec.DOUBLE.optionalFieldOf("value").forGetter(MobPriceRow::value),
                Codec.BOOL.optionalFieldOf("ability", false).forGetter(MobPriceRow::ability),
                Codec.BOOL.optionalFieldOf("refused", false).forGetter(MobPriceRow::refused)
        ).apply(i, MobPriceRow::new));

        /** A creature that is not registered yields an empty result rather than an error. */
        DataResult<Optional<MobPrice>> toEntry() {
            // value is checked only when present. An absent value becomes null in the MobPrice.
            if (value.isPresent() && value.get() <= 0) {
                return refuse("value is " + value.get() + ", a price must be positive");
            }
            // A refused creature may carry neither a value nor ability true. A row with just
            // "refused": true is accepted.
            if (refused && (value.isPresent() || ability)) {
                return refuse("a refused creature carries no value and no ability");
            }
            // The value rules are checked before the registry, so a malformed row is refused even
            // when its entity is not installed.
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(entity)) {
                absent(entity, "numen/mobs");
                return DataResult.success(Optional.empty());
            }
            // value.orElse(null) turns an absent value into the nullable Double that MobPrice
            // documents.
            return DataResult.success(Optional.of(new MobPrice(BuiltInRegistries.ENTITY_TYPE.getValue(entity),
                    value.orElse(null), ability, refused)));
        }
    }

    /** A creature price, resolved to its entity type; {@code value} is {@code null} when none was given. */
    public record MobPrice(EntityType<?> type, Double value, boolean ability, boolean refused) {}

    /** One row, or the reason it cannot be read. */
    public static DataResult<Optional<MobPrice>> decodeMobPrice(final String context, final JsonObject object) {
        // A codec error, such as a missing "entity" key, is returned unchanged and toEntry is
        // skipped.
        return MobPriceRow.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(MobPriceRow::toEntry);
    }

    // ----------------------------------------------------------- id -> number maps

    private static final Codec<Map<String, Double>> NUMBERS =
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE);

    /** A flat map of named numbers, in file order. */
    public static DataResult<Map<String, Double>> decodeTuning(final String context, final JsonObject object) {
        // Any value that is not a number fails the whole map. The result is copied into a mutable
        // LinkedHashMap that keeps the order the codec produced.
        return NUMBERS.parse(JsonOps.INSTANCE, clean(object)).map(LinkedHashMap::new);
    }

    // ------------------------------------------------------------------- gem fusion

    /** One fusion-gem row, optionally naming the block built from the gem. */
    public record GemRow(Identifier item, int power, int boostChance, int selectionWeight,
            Optional<String> name, Optional<Identifier> block, Optional<String> blockName) {

        /**
         * item and power are required. boost_chance and selection_weight default to 0, and the
         * three names are optional.
         */
        static final Codec<GemRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("item").forGetter(GemRow::item),
                Codec.INT.fieldOf("power").forGetter(GemRow::power),
                Codec.INT.optionalFieldOf("boost_chance", 0).forGetter(GemRow::boostChance),
                Codec.INT.optionalFieldOf("selection_weight", 0).forGetter(GemRow::selectionWeight),
                Codec.STRING.optionalFieldOf("name").forGetter(GemRow::name),
                Identifier.CODEC.optionalFieldOf("block").forGetter(GemRow::block),
                Codec.STRING.optionalFieldOf("block_name").forGetter(GemRow::blockName)
        ).apply(i, GemRow::new));

        /** The gem entry always, the block entry when the row names a block. Names default to the
         *  item's path and to "Block of " plus the gem's name. */
        DataResult<Gem> toGem() {
            // Power must be at least 1, and boost_chance must lie in 0..100 inclusive. For
            // example, 100 passes and 101 is refused.
            if (power <= 0) return refuse("power is " + power + ", it must be positive");
            if (boostChance < 0 || boostChance > 100)
                return refuse("boost_chance is " + boostChance + ", it is a percentage");
            if (selectionWeight < 0)
                return refuse("selection_weight is " + selectionWeight + ", it cannot be negative");
            // A block_name needs a block to name. A block without a block_name is fine and gets
            // the default name below.
            if (blockName.isPresent() && block.isEmpty()) return refuse("block_name without a block");

            // For example, "mymod:ruby" with no name gives the gem name "ruby", and a block row
            // without block_name gives the block name "Block of ruby".
            final String gemName = name.orElse(item.getPath());
            // Neither the gem nor the block id is checked against a registry here. Both are split
            // into namespace and path as written.
            final GemData.GemEntry gem = new GemData.GemEntry(item.getNamespace(), item.getPath(),
                    power, boostChance, selectionWeight, gemName);
            // The block entry records both the block's own id and the gem item's id, so each block
            // stays linked to the gem it is built from.
            final Optional<GemData.BlockEntry> blockEntry = block.map(id -> new GemData.BlockEntry(
                    id.getNamespace(), id.getPath(), item.getNamespace(), item.getPath(),
                    blockName.orElse("Block of " + gemName)));

            return DataResult.success(new Gem(gem, blockEntry));
        }
    }

    /** A decoded gem and its optional block. */
    public record Gem(GemData.GemEntry gem, Optional<GemData.BlockEntry> block) {}

    /** One row, or the reason it cannot be read. */
    public static DataResult<Gem> decodeGem(final String context, final JsonObject object) {
        // context is unused. An error from the codec or from toGem is returned as is.
        return GemRow.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(GemRow::toGem);
    }

    /** One essence row; {@code name} defaults to the item's path. */
    public record EssenceRow(Identifier item, int power, int boostChance, Optional<String> name) {

        /**
         * item and power are required. boost_chance defaults to 0 and name is optional.
         */
        static final Codec<EssenceRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("item").forGetter(EssenceRow::item),
                Codec.INT.fieldOf("power").forGetter(EssenceRow::power),
                Codec.INT.optionalFieldOf("boost_chance", 0).forGetter(EssenceRow::boostChance),
                Codec.STRING.optionalFieldOf("name").forGetter(EssenceRow::name)
        ).apply(i, EssenceRow::new));

        /**
         * Applies the same power and boost_chance rules as gems. Only the item's path is kept, so
         * the namespace of the essence id is dropped.
         */
        DataResult<GemData.EssenceEntry> toEssence() {
            if (power <= 0) return refuse("power is " + power + ", it must be positive");
            if (boostChance < 0 || boostChance > 100)
                return refuse("boost_chance is " + boostChance + ", it is a percentage");
            // The EssenceEntry takes its arguments as path, power, name, then boost chance. The
            // name falls back to the path, so "mymod:fire_essence" becomes "fire_essence".
            return DataResult.success(new GemData.EssenceEntry(item.getPath(), power,
                    name.orElse(item.getPath()), boostChance));
        }
    }

    /** One row, or the reason it cannot be read. */
    public static DataResult<GemData.EssenceEntry> decodeEssence(final String context, final JsonObject object) {
        // context is unused. Errors from parsing or from toEssence come back as they are.
        return EssenceRow.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(EssenceRow::toEssence);
    }

    // ------------------------------------------------------------------ infusion

    /** Infusion settings; {@code block_multiplier} defaults to 9. */
    public record InfusionTuning(double blockMultiplier) {

        /**
         * With no block_multiplier key, an empty object decodes to 9.0.
         */
        static final Codec<InfusionTuning> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.optionalFieldOf("block_multiplier", 9.0).forGetter(InfusionTuning::blockMultiplier)
        ).apply(i, InfusionTuning::new));
    }

    /** The block multiplier, refusing one that is not positive. */
    public static DataResult<Double> decodeInfusionTuning(final String context, final JsonObject object) {
        // Only the multiplier is returned, not the record. A value of 0 or below is refused, for
        // example "block_multiplier": -2.
        return InfusionTuning.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(t ->
                t.blockMultiplier() <= 0
                        ? refuse("block_multiplier is " + t.blockMultiplier() + ", it must be positive")
                        : DataResult.success(t.blockMultiplier()));
    }

    // ----------------------------------------------------------------------- inks

    /** The four ink potencies, with defaults 5, 10, 20 and 40. */
    public record Inks(int crude, int glow, int numen, int arcane) {

        /**
         * Each potency is optional with its own default, so an empty object yields 5, 10, 20 and
         * 40.
         */
        static final Codec<Inks> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("crude", 5).forGetter(Inks::crude),
                Codec.INT.optionalFieldOf("glow", 10).forGetter(Inks::glow),
                Codec.INT.optionalFieldOf("numen", 20).forGetter(Inks::numen),
                Codec.INT.optionalFieldOf("arcane", 40).forGetter(Inks::arcane)
        ).apply(i, Inks::new));

        /** The potencies in order crude, glow, numen, arcane; each must be at least 1. */
        DataResult<int[]> toLadder() {
            // The array's order is fixed as crude, glow, numen, arcane, so callers read it by
            // position.
            final int[] ladder = {crude, glow, numen, arcane};
            for (final int note : ladder) {
                // The first potency below 1 is reported. Only the value appears in the message,
                // not which ink it belongs to.
                if (note < 1) return refuse("an ink potency is " + note + ", every potency must be at least 1");
            }
            // Each call builds a fresh array, so a caller may change the result without affecting
            // the record.
            return DataResult.success(ladder);
        }
    }

    /** The ink ladder, or the reason it cannot be read. */
    public static DataResult<int[]> decodeInks(final String context, final JsonObject object) {
        // context is unused. A non-integer potency fails in the codec before toLadder runs.
        return Inks.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(Inks::toLadder);
    }

    // --------------------------------------------------------------- tool ranges

    /** A min/max pair. */
    public record Range(double min, double max) {

        /**
         * Both min and max are required numbers, so a range object missing either fails the codec.
         */
        static final Codec<Range> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("min").forGetter(Range::min),
                Codec.DOUBLE.fieldOf("max").forGetter(Range::max)
        ).apply(i, Range::new));
    }

    /** One id's ranges; either may be absent. */
    public record RangeRow(Optional<Range> weapon, Optional<Range> armor) {

        /**
         * Both ranges are optional. A row with neither adds nothing to the result.
         */
        static final Codec<RangeRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Range.CODEC.optionalFieldOf("weapon").forGetter(RangeRow::weapon),
                Range.CODEC.optionalFieldOf("armor").forGetter(RangeRow::armor)
        ).apply(i, RangeRow::new));
    }

    /** The parsed table: weapon and armor ranges kept apart, each as a {@code [min, max]} pair. */
    public record Ranges(Map<String, double[]> weapon, Map<String, double[]> armor) {}

    /** The ranges keyed by id. */
    public static DataResult<Ranges> decodeRanges(final String context, final JsonObject object) {
        // The top-level object is itself the map: every key is an id and every value a RangeRow. A
        // bad row anywhere fails the whole file.
        return Codec.unboundedMap(Codec.STRING, RangeRow.CODEC).parse(JsonOps.INSTANCE, clean(object)).flatMap(rows -> {
            // Plain HashMaps are used, so file order is not kept in the result.
            final Map<String, double[]> weapons = new HashMap<>();
            final Map<String, double[]> armor = new HashMap<>();
            for (final Map.Entry<String, RangeRow> entry : rows.entrySet()) {
                // An id lands in the weapon map, the armor map, both, or neither, depending on
                // which ranges its row gives. Each range becomes a two-element array holding min
                // then max.
                entry.getValue().weapon().ifPresent(range ->
                        weapons.put(entry.getKey(), new double[]{range.min(), range.max()}));
                entry.getValue().armor().ifPresent(range ->
                        armor.put(entry.getKey(), new double[]{range.min(), range.max()}));
            }
            // The Ranges record holds the two maps built here.
            return DataResult.success(new Ranges(weapons, armor));
        });
    }

    // ------------------------------------------------------------------- sight: ores

    /** One ore-sight row; {@code tier} is base, powered or both, and {@code blocks} lists block ids
     *  or {@code #}-prefixed block tags. */
    public record OreRow(String name, String tier, int power, String color, double identityRange,
                         float size, List<String> blocks) {

        /**
         * Only color is required. The defaults are name "", tier "both", power 50, identity_range
         * 20, size 1 and an empty block list.
         */
        static final Codec<OreRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("name", "").forGetter(OreRow::name),
                Codec.STRING.optionalFieldOf("tier", "both").forGetter(OreRow::tier),
                Codec.INT.optionalFieldOf("power", 50).forGetter(OreRow::power),
                Codec.STRING.fieldOf("color").forGetter(OreRow::color),
                Codec.DOUBLE.optionalFieldOf("identity_range", 20.0).forGetter(OreRow::identityRange),
                Codec.FLOAT.optionalFieldOf("size", 1.0f).forGetter(OreRow::size),
                Codec.STRING.listOf().optionalFieldOf("blocks", List.of()).forGetter(OreRow::blocks)
        ).apply(i, OreRow::new));
    }

    /**
     * The ore-sight file is a top-level object with a required "entries" list of ore rows.
     */
    public record OreFile(List<OreRow> entries) {

        static final Codec<OreFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                OreRow.CODEC.listOf().fieldOf("entries").forGetter(OreFile::entries)
        ).apply(i, OreFile::new));

        /**
         * Rows become {@link OreSightTable.Entry entries} in file order. Colors are hex, with or
         * without a leading {@code #}, masked to 24 bits.
         */
        DataResult<List<OreSightTable.Entry>> toTable() {
            // Entries are collected in file order, and the first invalid row refuses the whole
            // file.
            final List<OreSightTable.Entry> entries = new ArrayList<>();
            for (int i = 0; i < entries().size(); i++) {
                final OreRow row = entries().get(i);
                // Error messages name the ore by its name or, when the name is blank, by its
                // 1-based position, such as "number 3".
                final String handle = row.name().isBlank() ? "number " + (i + 1) : "\"" + row.name() + "\"";

                // The tier is matched exactly and case-sensitively, so "Base" is refused.
                if (!Set.of("base", "powered", "both").contains(row.tier())) {
                    return refuse("ore " + handle + " has tier \"" + row.tier()
                            + "\", it must be base, powered or both");
                }
                // color is assigned inside the try block so that a parse failure can return a
                // refusal instead of propagating.
                final int color;
                try {
                    // Parsing as a long lets eight hex digits fit before the mask. For example,
                    // "#FF8800" gives 0xFF8800, and "80FF8800" keeps only its low 24 bits,
                    // 0xFF8800. An empty string throws and is refused.
                    color = (int) Long.parseLong(row.color().startsWith("#")
                            ? row.color().substring(1) : row.color(), 16) & 0xFFFFFF;
                } catch (final NumberFormatException e) {
                    return refuse("ore " + handle + " has color \"" + row.color() + "\", which is not #RRGGBB");
                }
                // power and identity_range may be 0, but size must be strictly above 0.
                if (row.power() < 0 || row.identityRange() < 0 || row.size() <= 0) {
                    return refuse("ore " + handle + " has a power, range or size that is not positive");
                }

                // Tags are kept as keys; plain ids are resolved now and skipped when unregistered.
                final LinkedHashSet<Block> blocks = new LinkedHashSet<>();
                // Tag keys are created without checking that the tag exists. Unlike plain ids,
                // they are resolved later by whoever reads the entry.
                final List<TagKey<Block>> tags = new ArrayList<>();
                for (final String raw : row.blocks()) {
                    // A leading "#" marks a tag. For example, "#minecraft:diamond_ores" becomes a
                    // tag key and "minecraft:diamond_ore" a block.
                    final boolean tag = raw.startsWith("#");
                    final Identifier id = Identifier.tryParse(tag ? raw.substring(1) : raw);
                    // A string that is not a valid id refuses the file, while a valid but
                    // unregistered block id is dropped without a log line.
                    if (id == null) return refuse("ore " + handle + " names \"" + raw + "\", which is not an id");
                    // The LinkedHashSet removes repeated blocks and keeps the order they were
                    // listed in.
                    if (tag) tags.add(TagKey.create(Registries.BLOCK, id)); else BuiltInRegistries.BLOCK.getOptional(id).ifPresent(blocks::add);
                }
                // The tier turns into two flags: the first is false only for "powered" and the
                // second false only for "base". So base gives true/false, powered false/true, and
                // both true/true.
                entries.add(new OreSightTable.Entry(row.name(), row.power(), color, row.identityRange(),
                        row.size(), !row.tier().equals("powered"), !row.tier().equals("base"),
                        Collections.unmodifiableSet(blocks), List.copyOf(tags)));
            }
            // The list handed back is an immutable copy of the entries in file order.
            return DataResult.success(List.copyOf(entries));
        }
    }

    /** One whole ore-sight file, in order. */
    public static DataResult<List<OreSightTable.Entry>> decodeOreSight(final String context, final JsonObject object) {
        // context is unused. A file without an "entries" list fails in the codec.
        return OreFile.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(OreFile::toTable);
    }

    // ----------------------------------------------------------- cauldron drop table

    /** One cauldron drop and its cost. */
    public record DropRow(Identifier item, int cost) {

        /**
         * Both item and cost are required in every drop.
         */
        static final Codec<DropRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("item").forGetter(DropRow::item),
                Codec.INT.fieldOf("cost").forGetter(DropRow::cost)
        ).apply(i, DropRow::new));
    }

    /** The cauldron drop file; {@code min_drop_cost} defaults to 40 and {@code budget_cap} to 10000. */
    public record CauldronFile(int minDropCost, int budgetCap, List<DropRow> drops) {

        /**
         * min_drop_cost defaults to 40, budget_cap to 10000, and drops to an empty list, so an
         * empty object is a valid table.
         */
        static final Codec<CauldronFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("min_drop_cost", 40).forGetter(CauldronFile::minDropCost),
                Codec.INT.optionalFieldOf("budget_cap", 10000).forGetter(CauldronFile::budgetCap),
                DropRow.CODEC.listOf().optionalFieldOf("drops", List.of()).forGetter(CauldronFile::drops)
        ).apply(i, CauldronFile::new));

        /**
         * Checks the file-wide limits first, then each drop, and stops at the first failure.
         */
        DataResult<CauldronTable> toTable() {
            // For example, min_drop_cost 40 with budget_cap 30 is refused, while budget_cap equal
            // to min_drop_cost passes.
            if (minDropCost < 1) return refuse("min_drop_cost is " + minDropCost + ", it must be positive");
            if (budgetCap < minDropCost) return refuse(
                    "budget_cap " + budgetCap + " is below min_drop_cost " + minDropCost);

            final List<CauldronDropTable.Drop> entries = new ArrayList<>();
            for (final DropRow row : drops()) {
                // Each cost must be at least 1. The item id is neither checked against a registry
                // nor compared with min_drop_cost.
                if (row.cost() <= 0) return refuse(
                        "drop " + row.item() + " costs " + row.cost() + ", it must be positive");
                // Each drop keeps its item as the id's string form, such as "minecraft:diamond".
                entries.add(new CauldronDropTable.Drop(row.item().toString(), row.cost()));
            }
            // The drops are returned as an immutable list in file order.
            return DataResult.success(new CauldronTable(List.copyOf(entries), minDropCost, budgetCap));
        }
    }

    /** The drop table together with its minimum drop cost and budget cap. */
    public record CauldronTable(List<CauldronDropTable.Drop> drops, int minDropCost, int budgetCap) {}

    /** One whole file, or the reason it cannot be read. */
    public static DataResult<CauldronTable> decodeCauldron(final String context, final JsonObject object) {
        // context is unused. A bad drop row fails the whole file.
        return CauldronFile.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(CauldronFile::toTable);
    }

    // --------------------------------------------------------- calcination bonus

    /** One calcination bonus: an input id and its lesser-yield range. */
    public record BonusRow(Identifier input, int lesserMin, Optional<Integer> lesserMax) {

        /**
         * input is required. lesser_min defaults to 0 and lesser_max is optional.
         */
        static final Codec<BonusRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("input").forGetter(BonusRow::input),
                Codec.INT.optionalFieldOf("lesser_min", 0).forGetter(BonusRow::lesserMin),
                Codec.INT.optionalFieldOf("lesser_max").forGetter(BonusRow::lesserMax)
        ).apply(i, BonusRow::new));
    }

    /**
     * The calcination file is a top-level object with a required "bonuses" list.
     */
    public record BonusFile(List<BonusRow> bonuses) {

        static final Codec<BonusFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                BonusRow.CODEC.listOf().fieldOf("bonuses").forGetter(BonusFile::bonuses)
        ).apply(i, BonusFile::new));

        /**
         * Keyed by the input's id, in file order. {@code lesser_max} defaults to {@code lesser_min}
         * and may not be below it; a later row for the same input replaces an earlier one.
         */
        DataResult<Map<String, CalcinationBonus.Bonus>> toTable() {
            // A LinkedHashMap keeps the first position of each key. A repeated input overwrites
            // the value but keeps the place of its first appearance.
            final Map<String, CalcinationBonus.Bonus> table = new LinkedHashMap<>();
            for (final BonusRow row : bonuses()) {
                // The default is worked out before the checks. Min 2 with no max gives 2..2, and
                // min 3 with max 1 is refused.
                final int lesserMax = row.lesserMax().orElse(row.lesserMin());
                if (row.lesserMin() < 0) {
                    return refuse("bonus for " + row.input() + " has a negative lesser_min");
                }
                if (lesserMax < row.lesserMin()) {
                    return refuse("bonus for " + row.input() + " has lesser_max " + lesserMax
                            + " < lesser_min " + row.lesserMin());
                }
                // Keys are the input id's string form, for example "minecraft:cobblestone".
                table.put(row.input().toString(), new CalcinationBonus.Bonus(row.lesserMin(), lesserMax));
            }
            // The map is handed back as built, so it is mutable.
            return DataResult.success(table);
        }
    }

    /** One whole file, keyed by each bonus's input id. */
    public static DataResult<Map<String, CalcinationBonus.Bonus>> decodeCalcination(final String context, final JsonObject object) {
        // context is unused. One bad bonus refuses the whole file.
        return BonusFile.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(BonusFile::toTable);
    }

    // ----------------------------------------------------------------------- sigils

    /** A sigil pattern as written: its id, its model number and a grid of nine force ids. */
    public record SigilRow(String id, int model, List<String> grid) {

        /**
         * id, model and grid are all required in every pattern.
         */
        static final Codec<SigilRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(SigilRow::id),
                Codec.INT.fieldOf("model").forGetter(SigilRow::model),
                Codec.STRING.listOf().fieldOf("grid").forGetter(SigilRow::grid)
        ).apply(i, SigilRow::new));
    }

    /**
     * The sigil file is a top-level object with a required "patterns" list.
     */
    public record SigilFile(List<SigilRow> patterns) {

        static final Codec<SigilFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                SigilRow.CODEC.listOf().fieldOf("patterns").forGetter(SigilFile::patterns)
        ).apply(i, SigilFile::new));

        /**
         * The patterns in file order. Ids, model numbers and grid arrangements must each be unique,
         * and every grid holds nine known forces.
         */
        DataResult<List<SigilPattern>> toTable() {
            final List<SigilPattern> patterns = new ArrayList<>();
            // The three collections track ids, grid arrangements and model owners across the whole
            // file, so a duplicate is caught wherever it appears.
            final Set<String> seenIds = new HashSet<>();
            final Set<String> grids = new HashSet<>();
            final Map<Integer, String> modelOwners = new HashMap<>();
            for (final SigilRow row : patterns()) {
                // Ids are compared exactly as written, with no trimming or case folding. This
                // check runs before the grid is inspected.
                if (!seenIds.add(row.id())) {
                    return refuse("sigil \"" + row.id() + "\" is listed twice");
                }
                // A grid of any other size, such as 8 entries, is refused before any force is
                // looked up.
                if (row.grid().size() != 9) return refuse(
                        "sigil \"" + row.id() + "\" has " + row.grid().size() + " forces, a grid holds 9");

                final List<SigilForce> grid = new ArrayList<>(9);
                for (final String name : row.grid()) {
                    // A null from SigilForce.byId is treated as an unknown force name.
                    final SigilForce force = SigilForce.byId(name);
                    if (force == null) return refuse(
                            "sigil \"" + row.id() + "\" names force \"" + name + "\", which does not exist");
                    grid.add(force);
                }

                // Model ids are unique: two sigils can never share one model.
                final String holder = modelOwners.put(row.model(), row.id());
                // put has already stored the new owner, but the method returns here, so that
                // change does not matter. The message names both sigils.
                if (holder != null) {
                    return refuse("sigils \"" + holder + "\" and \"" + row.id()
                            + "\" both claim model " + row.model() + "; model ids are unique");
                }
                // The arrangement is unique too: two patterns with the same grid would make crafting ambiguous.
                if (!grids.add(String.join(",", row.grid()))) return refuse("sigil \"" + row.id()
                        + "\" repeats another sigil's arrangement; crafting would be ambiguous");

                // The pattern keeps the resolved forces in grid order as an immutable list.
                patterns.add(new SigilPattern(row.id(), row.model(), List.copyOf(grid)));
            }
            return DataResult.success(List.copyOf(patterns));
        }
    }

    /** A decoded sigil pattern. */
    public record SigilPattern(String id, int model, List<SigilForce> grid) {}

    /** One whole file, or the reason it cannot be read. */
    public static DataResult<List<SigilPattern>> decodeSigils(final String context, final JsonObject object) {
        // context is unused. Any duplicate or unknown force refuses the whole file.
        return SigilFile.CODEC.parse(JsonOps.INSTANCE, clean(object)).flatMap(SigilFile::toTable);
    }

    // ----------------------------------------------------------------------- gifts

    /** One gift as written in a practice file. */
    public record GiftRow(Optional<String> id, String item, int count,
            Optional<String> name, Optional<String> enchants, Optional<String> book, Optional<String> potion,
            Optional<String> sigil, Optional<String> attributes, Optional<String> echo,
            Optional<String> title, Optional<String> author, List<String> pages, Optional<CompoundTag> blockData, int damage) {

        /**
         * Only item is required. count defaults to 1, damage to 0, pages to an empty list, and
         * every other field is optional.
         */
        static final Codec<GiftRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("id").forGetter(GiftRow::id),
                Codec.STRING.fieldOf("item").forGetter(GiftRow::item),
                Codec.INT.optionalFieldOf("count", 1).forGetter(GiftRow::count),
                Codec.STRING.optionalFieldOf("name").forGetter(GiftRow::name),
                Codec.STRING.optionalFieldOf("enchants").forGetter(GiftRow::enchants),
                Codec.STRING.optionalFieldOf("book").forGetter(GiftRow::book),
                Codec.STRING.optionalFieldOf("potion").forGetter(GiftRow::potion),
                Codec.STRING.optionalFieldOf("sigil").forGetter(GiftRow::sigil),
                Codec.STRING.optionalFieldOf("attributes").forGetter(GiftRow::attributes),
                Codec.STRING.optionalFieldOf("echo").forGetter(GiftRow::echo),
                Codec.STRING.optionalFieldOf("title").forGetter(GiftRow::title),
                Codec.STRING.optionalFieldOf("author").forGetter(GiftRow::author),
                Codec.STRING.listOf().optionalFieldOf("pages", List.of()).forGetter(GiftRow::pages),
                CompoundTag.CODEC.optionalFieldOf("block_data").forGetter(GiftRow::blockData),
                Codec.INT.optionalFieldOf("damage", 0).forGetter(GiftRow::damage)
        ).apply(i, GiftRow::new));

        /**
         * Converts a row into a gift. Absent strings become "" and every string is trimmed. count
         * is raised to at least 1 (0 or -3 becomes 1) and damage to at least 0. The id field is
         * not part of the gift, because toOption reads it instead.
         */
        PracticeNode.Gift toGift() {
            // block_data is copied, so the gift does not share the tag decoded from JSON, and a
            // missing block_data becomes null.
            return new PracticeNode.Gift(item.trim(), Math.max(1, count), name.orElse("").trim(),
                    enchants.orElse("").trim(), book.orElse("").trim(), potion.orElse("").trim(),
                    sigil.orElse("").trim(), attributes.orElse("").trim(), echo.orElse("").trim(),
                    title.orElse("").trim(), author.orElse("").trim(), List.copyOf(pages),
                    blockData.map(CompoundTag::copy).orElse(null), Math.max(0, damage));
        }
    }

    /** One option of a pick: a single gift carrying its own id, or a named bundle of gifts. */
    public record OptionRow(Optional<GiftRow> single, Optional<OptionRow.BundleRow> bundle) {

        /**
         * A bundle needs its own id and a list of items. The name is optional.
         */
        public record BundleRow(String id, Optional<String> name, List<GiftRow> items) {

            static final Codec<BundleRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.STRING.fieldOf("id").forGetter(BundleRow::id),
                    Codec.STRING.optionalFieldOf("name").forGetter(BundleRow::name),
                    GiftRow.CODEC.listOf().fieldOf("items").forGetter(BundleRow::items)
            ).apply(i, BundleRow::new));
        }

        /**
         * Codec.either tries the gift codec first, so any object with an "item" string decodes as
         * a single gift, even if it also has "items". Only when that fails is the object read as a
         * bundle. Encoding reverses this: single if present, otherwise the bundle.
         */
        static final Codec<OptionRow> CODEC = Codec.either(GiftRow.CODEC, BundleRow.CODEC)
                .xmap(e -> e.map(g -> new OptionRow(Optional.of(g), Optional.empty()),
                        b -> new OptionRow(Optional.empty(), Optional.of(b))),
                        o -> o.single.isPresent()
                                ? Either.left(o.single.get()) : Either.right(o.bundle.orElseThrow()));

        /**
         * context is the id of the node that owns the pick and is used only in messages.
         */
        DataResult<PracticeNode.Option> toOption(final String context) {
            if (single.isPresent()) {
                final GiftRow gift = single.get();
                // A single-gift option is named by the gift's own id, so the id is required here
                // even though GiftRow treats it as optional.
                if (gift.id().isEmpty()) {
                    return refuse("node \"" + context + "\": an option of a pick carries no \"id\"");
                }
                // The option id and name are trimmed, and an absent name becomes "".
                return DataResult.success(new PracticeNode.Option(gift.id().get().trim(),
                        List.of(gift.toGift()), gift.name().orElse("").trim()));
            }
            // A row built by the codec holds either a single gift or a bundle, so a bundle is
            // present once single is empty.
            final BundleRow bundle = this.bundle.orElseThrow();
            // An empty items list is refused, since such an option would give nothing.
            if (bundle.items().isEmpty()) return refuse(
                    "node \"" + context + "\": an option names neither an \"item\" nor \"items\"");

            final List<PracticeNode.Gift> gifts = new ArrayList<>();
            for (final GiftRow gift : bundle.items()) {
                // Only the bundle carries a name, so a gift inside it that has an id is refused.
                if (gift.id().isPresent()) return refuse("node \"" + context + "\": a gift inside the option \""
                        + bundle.id() + "\" carries an \"id\"; only the option is named");
                gifts.add(gift.toGift());
            }
            // The bundle id and name are trimmed. Whether the id is a valid name is checked by
            // decodePractice.
            return DataResult.success(new PracticeNode.Option(bundle.id().trim(), List.copyOf(gifts),
                    bundle.name().orElse("").trim()));
        }
    }

    // ----------------------------------------------------------------- practice

    /**
     * One chest: named, holding either {@code items} given together or a {@code pick} of options,
     * never both. {@code waits_for} names nodes the chest waits on.
     */
    public record RewardRow(String id, List<GiftRow> items,
                            List<OptionRow> pick, List<String> waitsFor) {

        /**
         * Only id is required. items, pick and waits_for default to empty lists, and
         * decodePractice enforces which combinations are allowed.
         */
        static final Codec<RewardRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(RewardRow::id),
                GiftRow.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(RewardRow::items),
                OptionRow.CODEC.listOf().optionalFieldOf("pick", List.of()).forGetter(RewardRow::pick),
                Codec.STRING.listOf().optionalFieldOf("waits_for", List.of()).forGetter(RewardRow::waitsFor)
        ).apply(i, RewardRow::new));
    }

    /**
     * One node of a practice page. A node either follows others ({@code after}) or hangs beneath a
     * {@code parent}, never both.
     */
    public record NodeRow(String id, Optional<String> title, int x, int y,
            Optional<Identifier> scan,
            Map<String, Double> offer, double insight,
            List<String> after,
            Optional<String> parent,
            Optional<String> name,
            boolean feedEarly,
            double share,
            List<RewardRow> rewards,
            boolean isFinal,
            boolean summon,
            Map<String, Integer> require) {

        /**
         * id, x and y are required. summon defaults to true, final and feed_early to false,
         * insight and share to 0, and the lists and maps to empty.
         */
        static final Codec<NodeRow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(NodeRow::id),
                Codec.STRING.optionalFieldOf("title").forGetter(NodeRow::title),
                Codec.INT.fieldOf("x").forGetter(NodeRow::x),
                Codec.INT.fieldOf("y").forGetter(NodeRow::y),
                Identifier.CODEC.optionalFieldOf("scan").forGetter(NodeRow::scan),
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
                        .optionalFieldOf("offer", Map.of()).forGetter(NodeRow::offer),
                Codec.DOUBLE.optionalFieldOf("insight", 0.0).forGetter(NodeRow::insight),
                Codec.STRING.listOf().optionalFieldOf("after", List.of()).forGetter(NodeRow::after),
                Codec.STRING.optionalFieldOf("parent").forGetter(NodeRow::parent),
                Codec.STRING.optionalFieldOf("name").forGetter(NodeRow::name),
                Codec.BOOL.optionalFieldOf("feed_early", false).forGetter(NodeRow::feedEarly),
                Codec.DOUBLE.optionalFieldOf("share", 0.0).forGetter(NodeRow::share),
                RewardRow.CODEC.listOf().optionalFieldOf("rewards", List.of()).forGetter(NodeRow::rewards),
                Codec.BOOL.optionalFieldOf("final", false).forGetter(NodeRow::isFinal),
                Codec.BOOL.optionalFieldOf("summon", true).forGetter(NodeRow::summon),
                Codec.unboundedMap(Codec.STRING, Codec.INT)
                        .optionalFieldOf("require", Map.of()).forGetter(NodeRow::require)
        ).apply(i, NodeRow::new));
    }

    /**
     * One practice page: its id, an optional title, a sort {@code order}, and
     * {@code final_waits_for} ("road" or "all").
     */
    public record PageFile(String page, Optional<String> title, int order,
                           String finalWaitsFor, List<NodeRow> nodes) {

        /**
         * page and nodes are required. order defaults to 0 and final_waits_for to "road".
         */
        static final Codec<PageFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("page").forGetter(PageFile::page),
                Codec.STRING.optionalFieldOf("title").forGetter(PageFile::title),
                Codec.INT.optionalFieldOf("order", 0).forGetter(PageFile::order),
                Codec.STRING.optionalFieldOf("final_waits_for", "road").forGetter(PageFile::finalWaitsFor),
                NodeRow.CODEC.listOf().fieldOf("nodes").forGetter(PageFile::nodes)
        ).apply(i, PageFile::new));
    }

    /** Node keys of an older schema that are no longer read; a node using one is refused. */
    private static final java.util.Set<String> OLD_SHAPE = java.util.Set.of(
            "kind", "prev", "hidden", "spill_rate", "spill_cap", "exclusive_group",
            "reveal", "requires_discovery", "accepts", "cost", "ui_x", "ui_y", "label");

    /**
     * One page per file. Any inconsistency refuses the whole page: blank or repeated node ids,
     * misused parents, shares and name modes, invalid offerings or requirements, malformed chests,
     * more than one final node, and edges naming nodes not on the page.
     */
    public static DataResult<List<PracticeNode>> decodePractice(final String context, final JsonObject object) {
        // The object is cleaned once and reused both for the explicit key check and for the raw
        // scan of node keys below.
        final JsonObject body = clean(object);
        // The "page" key is checked before the codec so that a file without it gets this specific
        // message instead of the codec's missing-key error.
        if (!body.has("page")) return refuse("practice file \"" + context
                + "\" has no \"page\" key: each Table of Practice file holds one page");

        final DataResult<PageFile> parsed = PageFile.CODEC.parse(JsonOps.INSTANCE, body);
        // map on an error result never calls its function. It only changes the result's type to
        // List<PracticeNode> and keeps the codec's message.
        if (parsed.isError()) return parsed.map(ignored -> null);
        // The error case returned above, so result() is present here.
        final PageFile page = parsed.result().get();

        // The page id is trimmed and lower-cased, so " Forest " and "forest" name the same page.
        final String worldId = page.page().trim().toLowerCase(Locale.ROOT);
        if (worldId.isBlank()) return refuse("practice file \"" + context + "\" has a blank page id");

        final boolean finalFeedsEveryGate;
        // The mode is matched after trimming and lower-casing, so "ALL" is accepted, but the
        // message quotes the value as written.
        switch (page.finalWaitsFor().trim().toLowerCase(Locale.ROOT)) {
            case "road" -> finalFeedsEveryGate = false;
            case "all" -> finalFeedsEveryGate = true;
            default -> {
                return refuse("page \"" + worldId + "\": final_waits_for is \""
                        + page.finalWaitsFor() + "\", it is \"road\" or \"all\"");
            }
        }

        // The record codec ignores keys it does not know, so keys from the older schema are looked
        // for in the raw JSON. The "nodes" array exists here because the codec has already parsed
        // it.
        for (final JsonElement element : body.getAsJsonArray("nodes")) {
            if (!element.isJsonObject()) continue;
            for (final String key : element.getAsJsonObject().keySet()) {
                if (OLD_SHAPE.contains(key)) return refuse("page \"" + worldId
                        + "\": a node uses \"" + key + "\", which the Table of Practice no longer reads");
            }
        }

        // names collects every trimmed node id on the page, and the reference checks after the
        // loop use it.
        final List<PracticeNode> entries = new ArrayList<>();
        final java.util.Set<String> names = new HashSet<>();
        int finals = 0;

        for (final NodeRow row : page.nodes()) {
            // Ids are trimmed before the duplicate check, so "gate" and " gate " count as the same
            // node.
            final String node = row.id.trim();
            if (node.isBlank()) return refuse("page \"" + worldId + "\" has a node with a blank id");
            if (!names.add(node)) return refuse(
                    "page \"" + worldId + "\" lists node \"" + node + "\" twice");

            // after and parent are mutually exclusive, but a node with neither is accepted.
            if (!row.after.isEmpty() && row.parent.isPresent()) return refuse("node \"" + node
                    + "\" both follows and hangs; one or the other");
            // insight may be 0. share must lie in 0..100 inclusive, so 100 passes and 100.5 is
            // refused.
            if (row.insight < 0) return refuse("node \"" + node + "\" has a negative insight");
            if (row.share < 0 || row.share > 100) return refuse("node \"" + node + "\" has a share outside 0..100");
            // A positive share or feed_early only makes sense on a child, so both are refused on a
            // node without a parent.
            if (row.share > 0 && row.parent.isEmpty()) return refuse("node \"" + node
                    + "\" takes a share but has no parent");
            if (row.feedEarly && row.parent.isEmpty()) return refuse("node \"" + node
                    + "\" says feed_early but has no parent");

            // parse() refuses an unknown mode; only a child node may set a mode other than scanned.
            final PracticeNode.NameMode naming;
            // An absent name passes null to parse. Any IllegalArgumentException it throws becomes
            // a refusal that lists the allowed modes.
            try {
                naming = PracticeNode.NameMode.parse(row.name.orElse(null));
            } catch (final IllegalArgumentException refusal) {
                return refuse("node \"" + node + "\" has name \"" + row.name.orElse("")
                        + "\"; it is always, scanned or finished");
            }
            // A road node may only spell out the default: "name": "scanned" is accepted, while
            // "always" or "finished" without a parent is refused.
            if (row.parent.isEmpty() && naming != PracticeNode.NameMode.SCANNED && row.name.isPresent()) {
                return refuse("node \"" + node + "\" sets a name mode but is not a child;"
                        + " a road node always shows its name");
            }

            // "offer" and "require" compile to one list of accepted items or tags ("#" prefix).
            final List<PracticeNode.Accept> offerings = new ArrayList<>();
            // A key such as "#c:gems" with value 2.5 becomes a tag accept for "c:gems" worth 2.5.
            // The "#" is stripped before storing.
            for (final var entry : row.offer.entrySet()) {
                // Each offered value must be above 0.
                if (entry.getValue() <= 0) return refuse("node \"" + node + "\" offers "
                        + entry.getKey() + " for " + entry.getValue() + ", which teaches nothing");
                final boolean tag = entry.getKey().startsWith("#");
                // The part after any "#" must parse as an id. A key that fails is refused before
                // anything is added.
                if (Identifier.tryParse(tag ? entry.getKey().substring(1) : entry.getKey()) == null) return refuse(
                        "node \"" + node + "\" offers \"" + entry.getKey() + "\", which is no item or tag id");
                offerings.add(new PracticeNode.Accept(tag ? entry.getKey().substring(1) : entry.getKey(), tag, entry.getValue()));
            }
            // Exact requirements add their counts to the node's insight.
            final boolean exact = !row.require.isEmpty();
            // insight starts from the row's value and, for exact nodes, grows by each required
            // count below.
            double insight = row.insight;
            if (exact) {
                // An exact node may take neither offerings nor a positive insight of its own. An
                // explicit insight of 0 is allowed.
                if (!offerings.isEmpty() || row.insight > 0) return refuse("node \"" + node
                        + "\" both requires exact items and takes offerings;"
                        + " a node is one mode or the other");
                for (final var entry : row.require.entrySet()) {
                    // Counts must be at least 1.
                    if (entry.getValue() <= 0) return refuse("node \"" + node + "\" requires " + entry.getKey()
                            + " times " + entry.getValue() + "; a count is one or more");
                    final boolean tag = entry.getKey().startsWith("#");
                    if (Identifier.tryParse(tag ? entry.getKey().substring(1) : entry.getKey()) == null) return refuse(
                            "node \"" + node + "\" requires \"" + entry.getKey()
                                    + "\", which is no item or tag id; it could never be met");
                    offerings.add(new PracticeNode.Accept(tag ? entry.getKey().substring(1) : entry.getKey(), tag, entry.getValue()));
                    // For example, require {"minecraft:diamond": 3, "#c:ingots": 2} with insight 0
                    // leaves the node asking 5 insight.
                    insight += entry.getValue();
                }
            }
            // Offerings and insight must come together. An offer map with insight 0 is refused,
            // and so is insight 5 with nothing to offer.
            if (!offerings.isEmpty() && insight <= 0) return refuse("node \"" + node
                    + "\" takes offerings but asks no insight");
            if (offerings.isEmpty() && insight > 0) return refuse("node \"" + node + "\" asks insight but names nothing to offer");
            // This check needs the offerings list complete, so it runs after both the offer and
            // the require loops.
            if (row.parent.isPresent() && naming == PracticeNode.NameMode.FINISHED && offerings.isEmpty()) return refuse(
                    "node \"" + node + "\" hides its name until finished and offers nothing: the player would see nothing");

            // Chests: a unique lowercase id each, and either items or a pick of two or more options.
            final List<PracticeNode.Reward> rewards = new ArrayList<>();
            // Chest ids are unique only within one node, so two nodes may each have a chest named
            // "loot".
            final java.util.Set<String> chests = new HashSet<>();

            for (final RewardRow chest : row.rewards) {
                final String chestId = chest.id.trim();
                // The id is trimmed first and must then be lowercase letters, digits and
                // underscores, so "Gold" or "gold-chest" is refused.
                if (!chestId.matches("[a-z0-9_]+")) return refuse(
                        "node \"" + node + "\" names a chest \"" + chest.id
                                + "\"; a name is lowercase letters, digits and underscores");
                if (!chests.add(chestId)) return refuse("node \"" + node
                        + "\" names two chests \"" + chestId + "\"");

                // A chest gives either items or a pick, never neither, and a pick needs at least
                // two options.
                if (!chest.items.isEmpty() && !chest.pick.isEmpty()) return refuse("node \"" + node
                        + "\" has a chest that both gives items and offers a pick");
                if (chest.items.isEmpty() && chest.pick.isEmpty()) return refuse(
                        "node \"" + node + "\" has an empty chest");
                if (!chest.pick.isEmpty() && chest.pick.size() < 2) return refuse("node \"" + node
                        + "\" offers a pick of one; a pick needs two or more");

                // Either branch produces the chest's options: one for a plain item chest, two or
                // more for a pick.
                final List<PracticeNode.Option> options = new ArrayList<>();
                if (!chest.items.isEmpty()) {
                    // The chest's items become one option named after the chest; gifts carry no ids.
                    final List<PracticeNode.Gift> items = new ArrayList<>();

                    // Gifts in a plain chest may not carry an id. Only the chest and a pick's
                    // options are named.
                    for (final GiftRow gift : chest.items) {
                        if (gift.id().isPresent()) return refuse("node \"" + node + "\": a gift inside the chest \""
                                + chestId + "\" carries an \"id\"; only a chest and a pick's option are named");
                        items.add(gift.toGift());
                    }

                    // The whole item list becomes one option named after the chest, with an empty
                    // display name.
                    options.add(new PracticeNode.Option(chestId, List.copyOf(items), ""));
                } else {
                    // Option ids must be unique within this chest, so the set is fresh for each
                    // chest.
                    final java.util.Set<String> branches = new HashSet<>();

                    for (final OptionRow branch : chest.pick) {
                        // The node id is passed as the context for messages. A refusal from
                        // toOption is returned with its type changed.
                        final DataResult<PracticeNode.Option> parsedItem = branch.toOption(node);
                        if (parsedItem.isError()) return parsedItem.map(ignored -> null);

                        final PracticeNode.Option item = parsedItem.result().get();
                        // The id checked here has already been trimmed by toOption.
                        if (!item.id().matches("[a-z0-9_]+")) return refuse("node \"" + node
                                + "\" names an option \"" + item.id() + "\" in the chest \""
                                + chestId + "\"; a name is lowercase letters, digits and underscores");
                        if (!branches.add(item.id())) return refuse("node \"" + node
                                + "\" names two options \"" + item.id() + "\" in the chest \"" + chestId + "\"");

                        options.add(item);
                    }
                }

                // The second argument is true exactly when the chest is a pick. waits_for is
                // copied as written and checked against the page's nodes after the loop.
                rewards.add(new PracticeNode.Reward(chestId, !chest.pick.isEmpty(), List.copyOf(options), List.copyOf(chest.waitsFor)));
            }

            // Final nodes are only counted here. The limit of one per page is checked once every
            // node is built.
            if (row.isFinal) finals++;

            // The title is trimmed and becomes null when blank, the parent is trimmed or null, and
            // scan is null when absent. The page id, order and final mode are taken from the page.
            entries.add(new PracticeNode(node,
                    row.title.map(String::trim).filter(trimmed -> !trimmed.isEmpty()).orElse(null),
                    row.after, row.parent.map(String::trim).orElse(null),
                    row.scan.orElse(null), insight, worldId, page.order(), row.x, row.y,
                    offerings, naming, row.feedEarly, row.share, rewards, row.isFinal, finalFeedsEveryGate,
                    row.summon, exact));
        }

        // The count covers the whole page, so a second final node anywhere refuses it.
        if (finals > 1) return refuse("page \"" + worldId + "\" marks " + finals + " final nodes; a page ends once");

        // A share taxes a parent's insight, so the parent cannot be an exact-item node.
        for (final PracticeNode node : entries) {
            // Only nodes with a positive share and a parent are checked. Each one scans every
            // entry to find its parent, so the check grows with the square of the node count.
            if (node.share <= 0 || node.parent == null) continue;
            for (final PracticeNode parent : entries) {
                if (parent.id.equals(node.parent) && parent.exact) return refuse("node \""
                        + node.id + "\" takes a share of \"" + parent.id
                        + "\", which requires exact items and has no insight to share");
            }
        }

        // Edges, parents and chest waits must all name a node of this page.
        for (final PracticeNode node : entries) {
            // Each follow entry must equal a trimmed node id exactly.
            for (final String line : node.prev) if (!names.contains(line)) return refuse(
                    "node \"" + node.id + "\" follows \"" + line + "\", which is not on its page");

            // The parent was trimmed when the node was built and must name a node on this page.
            if (node.parent != null && !names.contains(node.parent)) return refuse(
                    "node \"" + node.id + "\" hangs off \"" + node.parent + "\", which is not on its page");

            // Every waits_for entry of every chest must name a node on this page, otherwise the
            // whole page is refused.
            for (final PracticeNode.Reward chest : node.rewards)
                for (final String line : chest.waitsFor()) if (!names.contains(line)) return refuse("node \""
                        + node.id + "\" has a chest waiting for \"" + line + "\", which is not on its page");
        }

        // Nodes are returned as an immutable list in file order, and only once every reference on
        // the page has passed.
        return DataResult.success(List.copyOf(entries));
    }
}
