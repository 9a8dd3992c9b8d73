/*
 * Turns the rift table files, given as JSON objects, into the game objects the rift uses. Each
 * public decode method strips notes from the object, parses it with a Mojang codec into a plain
 * record that mirrors the JSON, and then passes that record to its toTable, toEntry or toBand
 * method. That method checks the numbers, looks up ids in the built-in registries and builds the
 * rift types. The first failed check ends the decode with an error result that carries a readable
 * sentence. Missing mobs, equippable entities, equipment, budget items and supplements are
 * reported and skipped, but a missing boss, miniboss or mount refuses the band. Boss stats are
 * stacked with BossStats.over, so per-level rows only have to name what changes.
 */
package com.melvinia.rift;

import com.google.gson.JsonObject;
import com.melvinia.MelviNia;
import com.melvinia.data.ClassCodecs;
import com.melvinia.data.TableCodecs;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

/**
 * The codecs for the rift table files.
 *
 * <p>A file that does not decode is refused with the reason why; entities
 * and items that are not installed are reported and dropped.
 */
public final class RiftCodecs {
    /**
     * Everything here is static, so the class is never instantiated.
     */
    private RiftCodecs() {}

    // ---- shared helpers: refuse with a reason, or produce a value ---------

    private static <T> DataResult<T> refuse(final String reason) {
        // The reason is wrapped in a supplier because DataResult.error takes one. T is inferred
        // from the caller's return type, so the same helper serves DataResult<Equipment>,
        // DataResult<int[]> and the other result types.
        return DataResult.error(() -> reason);
    }

    /** {@code #RRGGBB} or bare {@code RRGGBB} to an int, or empty when it is not hex. */
    private static OptionalInt rgb(final String text) {
        // Six hex digits are at most 0xFFFFFF = 16777215, which fits in an int, so the parse here
        // always has an int to return.
        try {
            // Strips a single leading "#" and reads the rest as base 16. "#FF8800" gives 0xFF8800
            // = 16746496, and the supplement default "#CCCCCC" gives 13421772. Anything that is
            // not exactly six hex digits comes back empty.
            final String hex = text.startsWith("#") ? text.substring(1) : text;
            // Only one "#" is stripped, so "##FF8800" fails here, and so does the three-digit form
            // "#F80".
            if (!hex.matches("[0-9A-Fa-f]{6}")) {
                return OptionalInt.empty();
            }
            return OptionalInt.of(Integer.parseInt(hex, 16));
        } catch (final NumberFormatException notHex) {
            return OptionalInt.empty();
        }
    }

    /** An item id to its item, or empty, reported as absent, when it is not installed. */
    private static Optional<Item> installedItem(final Identifier id, final String where) {
        // The key is checked before getValue, so a missing id is reported through
        // TableCodecs.absent with the text "rift " plus where, and is never fetched.
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            TableCodecs.absent(id, "rift " + where);
            return Optional.empty();
        }
        return Optional.of(BuiltInRegistries.ITEM.getValue(id));
    }

    /** An entity id to its type, or empty, reported as absent, when it is not installed. */
    private static Optional<EntityType<?>> installedEntity(final Identifier id, final String where) {
        // Used for mob rows and the equippable list, where a missing entity is skipped. Bosses,
        // minibosses and mounts check the registry themselves and refuse instead.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            TableCodecs.absent(id, "rift " + where);
            return Optional.empty();
        }
        return Optional.of(BuiltInRegistries.ENTITY_TYPE.getValue(id));
    }

    /** A two-number {@code [low, high]} pair, with the refusal worded for {@code field}. */
    private static DataResult<int[]> range(final List<Integer> pair, final String field) {
        // The size is checked before get(0) and get(1) are read, so [5] refuses with "has 1
        // numbers" and never fails on a missing index. Equal ends pass, so [3, 3] is a range of
        // one level.
        if (pair.size() != 2) {
            return refuse(field + " must be [low, high], it has " + pair.size() + " numbers");
        }
        if (pair.get(0) > pair.get(1)) {
            return refuse(field + " runs backwards: " + pair.get(0) + " > " + pair.get(1));
        }
        return DataResult.success(new int[]{pair.get(0), pair.get(1)});
    }

    /** Strips the notes from a file before it is decoded. */
    private static JsonObject clean(final JsonObject json) {
        // Every decode method calls this on the raw object before parsing.
        return ClassCodecs.stripNotes(json);
    }

    // ---- mobs --------------------------------------------------------------

    /** One row of the mob pool. */
    public record MobRow(Identifier entity, int cost, String name,
                         Optional<String> variant, boolean nightOnly, int minLevel) {
        /**
         * entity, cost and name are required, so a row without them fails in parse and toEntry
         * never runs. A missing variant becomes an empty Optional, night_only defaults to false
         * and min_level defaults to 0.
         */
        static final Codec<MobRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("entity").forGetter(MobRow::entity),
            Codec.INT.fieldOf("cost").forGetter(MobRow::cost),
            Codec.STRING.fieldOf("name").forGetter(MobRow::name),
            Codec.STRING.optionalFieldOf("variant").forGetter(MobRow::variant),
            Codec.BOOL.optionalFieldOf("night_only", false).forGetter(MobRow::nightOnly),
            Codec.INT.optionalFieldOf("min_level", 0).forGetter(MobRow::minLevel)
        ).apply(i, MobRow::new));

        /**
         * A bad cost or min_level refuses the row. An entity that is not installed is still a
         * success, but with an empty Optional, so the caller can skip the row without an error.
         * cost 0 is refused, min_level 0 is allowed, and an empty variant reaches MobEntry as
         * null.
         */
        DataResult<Optional<RiftMobPool.MobEntry>> toEntry() {
            if (cost <= 0) {
                return refuse("cost is " + cost + ", it must be positive");
            }
            if (minLevel < 0) {
                return refuse("min_level is " + minLevel + ", it cannot be negative");
            }
            return DataResult.success(
                installedEntity(entity, "mob " + name)
                    .map(t -> new RiftMobPool.MobEntry(t, cost, name, variant.orElse(null), nightOnly, minLevel)));
        }
    }

    /** One mob row, or empty when its entity is not installed. */
    public static DataResult<Optional<RiftMobPool.MobEntry>> decodeMob(final String file, final JsonObject json) {
        // flatMap runs toEntry only when parsing succeeded; a parse error is passed back
        // unchanged.
        return MobRow.CODEC.parse(JsonOps.INSTANCE, clean(json)).flatMap(MobRow::toEntry);
    }

    // ---- equipment ---------------------------------------------------------

    /** One row of the equipment pool. */
    public record EquipmentRow(Identifier item, int cost, String slot, String name) {
        /**
         * All four fields are required. slot stays a string here and becomes an EquipmentSlot in
         * EquipmentFile.toTable.
         */
        static final Codec<EquipmentRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("item").forGetter(EquipmentRow::item),
            Codec.INT.fieldOf("cost").forGetter(EquipmentRow::cost),
            Codec.STRING.fieldOf("slot").forGetter(EquipmentRow::slot),
            Codec.STRING.fieldOf("name").forGetter(EquipmentRow::name)
        ).apply(i, EquipmentRow::new));
    }

    /** Everything an equipment file builds. */
    public record Equipment(Set<EntityType<?>> equippable, List<RiftEquipment.EquipmentEntry> pool) {}

    /**
     * A whole equipment file.
     *
     * <p>A slot that is not a slot refuses the whole file.
     */
    public static DataResult<Equipment> decodeEquipment(final String file, final JsonObject json) {
        // A parse error comes back as it is; otherwise toTable builds the Equipment or gives the
        // first refusal.
        return EquipmentFile.CODEC.parse(JsonOps.INSTANCE, clean(json)).flatMap(EquipmentFile::toTable);
    }

    /**
     * Both lists default to empty, so an empty object decodes to an Equipment with no equippable
     * types and an empty pool.
     */
    public record EquipmentFile(List<Identifier> equippable, List<EquipmentRow> pool) {
        static final Codec<EquipmentFile> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.listOf().optionalFieldOf("equippable", List.of()).forGetter(EquipmentFile::equippable),
            EquipmentRow.CODEC.listOf().optionalFieldOf("pool", List.of()).forGetter(EquipmentFile::pool)
        ).apply(i, EquipmentFile::new));

        /**
         * The equippable ids are handled first, then the pool rows in file order. The first bad
         * pool row returns its refusal, and everything built so far is thrown away.
         */
        DataResult<Equipment> toTable() {
            // A HashSet, so an entity id listed twice counts once.
            final Set<EntityType<?>> equippable = new HashSet<>();
            for (final Identifier id : this.equippable) {
                installedEntity(id, "equippable").ifPresent(equippable::add);
            }
            final List<RiftEquipment.EquipmentEntry> pool = new ArrayList<>();
            for (final EquipmentRow row : this.pool) {
                // Cost is checked before slot, so a row with both a cost of 0 and a bad slot
                // reports the cost.
                if (row.cost() <= 0) {
                    return refuse("equipment " + row.item() + " costs " + row.cost() + ", it must be positive");
                }
                final EquipmentSlot slot;
                try {
                    // The slot text is upper-cased in the root locale to match the enum constant
                    // names, so "head" and "Head" both give HEAD. A name that matches no constant
                    // makes valueOf throw, and that becomes the refusal below.
                    slot = EquipmentSlot.valueOf(row.slot().toUpperCase(Locale.ROOT));
                } catch (final IllegalArgumentException notASlot) {
                    return refuse("equipment " + row.item() + " has slot \"" + row.slot() + "\", which is not a slot");
                }
                // The item is looked up only after cost and slot pass, so a row with a bad slot
                // refuses the file even when its item is not installed.
                final Optional<Item> item = installedItem(row.item(), "equipment " + row.name());
                if (item.isPresent()) {
                    pool.add(new RiftEquipment.EquipmentEntry(item.get(), row.cost(), slot, row.name()));
                }
            }
            // Set.copyOf and List.copyOf hand out unmodifiable copies of the working collections.
            return DataResult.success(new Equipment(Set.copyOf(equippable), List.copyOf(pool)));
        }
    }

    // ---- chest budget ------------------------------------------------------

    /** One row of the chest budget. */
    public record BudgetRow(Identifier item, int count, int cost, int levelMin, int levelMax) {
        /**
         * All five fields are required, with no defaults.
         */
        static final Codec<BudgetRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("item").forGetter(BudgetRow::item),
            Codec.INT.fieldOf("count").forGetter(BudgetRow::count),
            Codec.INT.fieldOf("cost").forGetter(BudgetRow::cost),
            Codec.INT.fieldOf("level_min").forGetter(BudgetRow::levelMin),
            Codec.INT.fieldOf("level_max").forGetter(BudgetRow::levelMax)
        ).apply(i, BudgetRow::new));
    }

    /** The chest budget items. */
    public static DataResult<List<RiftLootTable.BudgetItem>> decodeBudget(final String file, final JsonObject json) {
        return BudgetFile.CODEC.parse(JsonOps.INSTANCE, clean(json)).flatMap(BudgetFile::toTable);
    }

    /**
     * "items" is required, so a file without it fails to parse, while "items": [] gives an empty
     * list.
     */
    public record BudgetFile(List<BudgetRow> items) {
        static final Codec<BudgetFile> CODEC = RecordCodecBuilder.create(i -> i.group(
            BudgetRow.CODEC.listOf().fieldOf("items").forGetter(BudgetFile::items)
        ).apply(i, BudgetFile::new));

        /**
         * Each row is checked in this order: cost, count, level range, then the item. The first
         * failure refuses the whole file. level_min equal to level_max is allowed.
         */
        DataResult<List<RiftLootTable.BudgetItem>> toTable() {
            final List<RiftLootTable.BudgetItem> out = new ArrayList<>();
            for (final BudgetRow row : this.items) {
                if (row.cost() <= 0) {
                    return refuse("budget item " + row.item() + " costs " + row.cost() + ", it must be positive");
                }
                // A count of 0 is refused; 1 is the smallest stack a row may give.
                if (row.count() < 1) {
                    return refuse("budget item " + row.item() + " gives " + row.count() + ", it must give at least 1");
                }
                if (row.levelMin() > row.levelMax()) {
                    return refuse("budget item " + row.item() + " has level_min " + row.levelMin()
                        + " > level_max " + row.levelMax());
                }
                final Optional<Item> item = installedItem(row.item(), "budget item");
                if (item.isPresent()) {
                    out.add(new RiftLootTable.BudgetItem(item.get(), row.count(), row.cost(), row.levelMin(), row.levelMax()));
                }
            }
            return DataResult.success(List.copyOf(out));
        }
    }

    // ---- difficulty --------------------------------------------------------

    /** One row of the floor tiers. */
    public record DifficultyRow(int levelMin, int levelMax, String label, String color,
                                List<String> tips, boolean flash) {
        /**
         * level_min, level_max, label and color are required. tips defaults to an empty list and
         * flash to false. color is parsed from hex text in toTable.
         */
        static final Codec<DifficultyRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("level_min").forGetter(DifficultyRow::levelMin),
            Codec.INT.fieldOf("level_max").forGetter(DifficultyRow::levelMax),
            Codec.STRING.fieldOf("label").forGetter(DifficultyRow::label),
            Codec.STRING.fieldOf("color").forGetter(DifficultyRow::color),
            Codec.STRING.listOf().optionalFieldOf("tips", List.of()).forGetter(DifficultyRow::tips),
            Codec.BOOL.optionalFieldOf("flash", false).forGetter(DifficultyRow::flash)
        ).apply(i, DifficultyRow::new));
    }

    /** The difficulty tiers; each {@code color} is {@code #RRGGBB}. */
    public static DataResult<List<RiftDifficulty>> decodeDifficulty(final String file, final JsonObject json) {
        return DifficultyFile.CODEC.parse(JsonOps.INSTANCE, clean(json)).flatMap(DifficultyFile::toTable);
    }

    /**
     * "tiers" is required, so an empty list is the smallest valid file.
     */
    public record DifficultyFile(List<DifficultyRow> tiers) {
        static final Codec<DifficultyFile> CODEC = RecordCodecBuilder.create(i -> i.group(
            DifficultyRow.CODEC.listOf().fieldOf("tiers").forGetter(DifficultyFile::tiers)
        ).apply(i, DifficultyFile::new));

        /**
         * Rows are checked one at a time, level range first and then color. Nothing here compares
         * one tier's range with another's.
         */
        DataResult<List<RiftDifficulty>> toTable() {
            final List<RiftDifficulty> out = new ArrayList<>();
            for (final DifficultyRow row : this.tiers) {
                if (row.levelMin() > row.levelMax()) {
                    return refuse("difficulty \"" + row.label() + "\" has level_min " + row.levelMin()
                        + " > level_max " + row.levelMax());
                }
                // Tier colors are hex: "#FF8800" passes and "orange" refuses. Boss colors, by
                // contrast, are color words, read by formattingNamed.
                final OptionalInt rgb = rgb(row.color());
                if (rgb.isEmpty()) {
                    return refuse("difficulty \"" + row.label() + "\" has color \"" + row.color() + "\", which is not #RRGGBB");
                }
                // The tips are copied into an unmodifiable list for each tier.
                out.add(new RiftDifficulty(row.label(), rgb.getAsInt(), row.levelMin(), row.levelMax(),
                    List.copyOf(row.tips()), row.flash()));
            }
            return DataResult.success(List.copyOf(out));
        }
    }

    // ---- chest variants ----------------------------------------------------

    /** One row of the chest-variant tuning. */
    public record VariantRow(String id,
                             Optional<Double> spawnWeight, Optional<Double> jackpotMultiplier,
                             Optional<Double> shardMultiplier, Optional<Double> bookMultiplier,
                             Optional<String> primaryParticle, Optional<String> secondaryParticle) {
        /**
         * Only id is required. Every knob is an Optional, so a knob that is left out stays empty
         * and is skipped by VariantTuning.apply.
         */
        static final Codec<VariantRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(VariantRow::id),
            Codec.DOUBLE.optionalFieldOf("spawn_weight").forGetter(VariantRow::spawnWeight),
            Codec.DOUBLE.optionalFieldOf("jackpot_multiplier").forGetter(VariantRow::jackpotMultiplier),
            Codec.DOUBLE.optionalFieldOf("shard_multiplier").forGetter(VariantRow::shardMultiplier),
            Codec.DOUBLE.optionalFieldOf("book_multiplier").forGetter(VariantRow::bookMultiplier),
            Codec.STRING.optionalFieldOf("primary_particle").forGetter(VariantRow::primaryParticle),
            Codec.STRING.optionalFieldOf("secondary_particle").forGetter(VariantRow::secondaryParticle)
        ).apply(i, VariantRow::new));
    }

    /** The chest-variant tuning, decoded and validated. */
    public record VariantTuning(RiftBonusChestManager.ChestVariant variant,
                                Optional<Double> spawnWeight, Optional<Double> jackpotMultiplier,
                                Optional<Double> shardMultiplier, Optional<Double> bookMultiplier) {
        /**
         * Writes each knob that is present into the enum constant's own field. An enum constant is
         * one shared object, so the new value is seen by every use of that variant and stays until
         * it is assigned again. Decoding alone changes nothing; only this method writes.
         */
        void apply() {
            spawnWeight.ifPresent(w -> variant.spawnWeight = w);
            jackpotMultiplier.ifPresent(v -> variant.jackpotMultiplier = v);
            shardMultiplier.ifPresent(v -> variant.shardMultiplier = v);
            bookMultiplier.ifPresent(v -> variant.bookMultiplier = v);
        }
    }

    /**
     * Tunes a chest variant's knobs.
     *
     * <p>{@code id} names a built-in variant. Knobs a row does not name keep
     * their value.
     */
    public static DataResult<List<VariantTuning>> decodeVariants(final String file, final JsonObject json) {
        // Returns one tuning per row, in file order, or the first refusal.
        return VariantsFile.CODEC.parse(JsonOps.INSTANCE, clean(json)).flatMap(VariantsFile::toTable);
    }

    /**
     * "variants" is required.
     */
    public record VariantsFile(List<VariantRow> variants) {
        static final Codec<VariantsFile> CODEC = RecordCodecBuilder.create(i -> i.group(
            VariantRow.CODEC.listOf().fieldOf("variants").forGetter(VariantsFile::variants)
        ).apply(i, VariantsFile::new));

        DataResult<List<VariantTuning>> toTable() {
            final List<VariantTuning> out = new ArrayList<>();
            for (final VariantRow row : this.variants) {
                final RiftBonusChestManager.ChestVariant variant;
                try {
                    // The id is upper-cased in the root locale to match enum constant names, so
                    // any letter case of a constant's name resolves to it. An unknown id makes
                    // valueOf throw, which becomes the refusal.
                    variant = RiftBonusChestManager.ChestVariant.valueOf(row.id().toUpperCase(Locale.ROOT));
                } catch (final IllegalArgumentException notVariant) {
                    return refuse("chest variant \"" + row.id() + "\" does not exist");
                }
                // The four numeric knobs are checked together. Only negative values refuse, so
                // -0.5 fails and 0 passes.
                for (final Optional<Double> knob : List.of(
                    row.spawnWeight(), row.jackpotMultiplier(), row.shardMultiplier(), row.bookMultiplier())) {
                    if (knob.isPresent() && knob.get() < 0) {
                        return refuse("chest variant \"" + row.id() + "\" has a negative number");
                    }
                }
                out.add(new VariantTuning(variant, row.spawnWeight(), row.jackpotMultiplier(),
                    row.shardMultiplier(), row.bookMultiplier()));
            }
            return DataResult.success(List.copyOf(out));
        }
    }

    // ---- books -------------------------------------------------------------

    /** One book on one tier. */
    public record BookRow(Identifier enchantment, int level, double weight) {
        /**
         * All three fields are required.
         */
        static final Codec<BookRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("enchantment").forGetter(BookRow::enchantment),
            Codec.INT.fieldOf("level").forGetter(BookRow::level),
            Codec.DOUBLE.fieldOf("weight").forGetter(BookRow::weight)
        ).apply(i, BookRow::new));
    }

    /** One tier's enchantment pool. */
    public record BookTierRow(int levelMin, List<BookRow> books) {
        /**
         * level_min is required and books defaults to empty, so a tier with no books gives a
         * BookTier with an empty drop list.
         */
        static final Codec<BookTierRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("level_min").forGetter(BookTierRow::levelMin),
            BookRow.CODEC.listOf().optionalFieldOf("books", List.of()).forGetter(BookTierRow::books)
        ).apply(i, BookTierRow::new));
    }

    /**
     * The enchanted-book table, per tier.
     *
     * <p>The enchantment ids are not checked here.
     */
    public static DataResult<List<RiftBonusChestManager.BookTier>> decodeBookTiers(final String file, final JsonObject json) {
        return BookTiersFile.CODEC.parse(JsonOps.INSTANCE, clean(json)).flatMap(BookTiersFile::toTable);
    }

    /**
     * "tiers" is required.
     */
    public record BookTiersFile(List<BookTierRow> tiers) {
        static final Codec<BookTiersFile> CODEC = RecordCodecBuilder.create(i -> i.group(
            BookTierRow.CODEC.listOf().fieldOf("tiers").forGetter(BookTiersFile::tiers)
        ).apply(i, BookTiersFile::new));

        /**
         * Every book in every tier is checked: a level below 1 or a negative weight refuses the
         * whole file. A weight of 0 passes.
         */
        DataResult<List<RiftBonusChestManager.BookTier>> toTable() {
            final List<RiftBonusChestManager.BookTier> out = new ArrayList<>();
            for (final BookTierRow tier : this.tiers) {
                final List<RiftBonusChestManager.BookDrop> drops = new ArrayList<>();
                for (final BookRow row : tier.books()) {
                    if (row.level() < 1) {
                        return refuse("book " + row.enchantment() + " has level " + row.level()
                            + ", it must be at least 1");
                    }
                    if (row.weight() < 0) {
                        return refuse("book " + row.enchantment() + " has a negative weight");
                    }
                    // ResourceKey.create only pairs the enchantment registry with the id, so an
                    // unknown enchantment is not detected at this point.
                    drops.add(new RiftBonusChestManager.BookDrop(
                        ResourceKey.create(Registries.ENCHANTMENT, row.enchantment()), row.level(), row.weight()));
                }
                // One BookTier per tier row, in file order, each with its own unmodifiable drop
                // list.
                out.add(new RiftBonusChestManager.BookTier(tier.levelMin(), List.copyOf(drops)));
            }
            return DataResult.success(List.copyOf(out));
        }
    }

    // ---- milestones --------------------------------------------------------

    /** The unlock milestones; each must be level 1 or above. */
    public static DataResult<int[]> decodeMilestones(final String file, final JsonObject json) {
        return MilestonesFile.CODEC.parse(JsonOps.INSTANCE, clean(json)).flatMap(MilestonesFile::toTable);
    }

    /**
     * "unlock_milestones" is required.
     */
    public record MilestonesFile(List<Integer> unlockMilestones) {
        static final Codec<MilestonesFile> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.listOf().fieldOf("unlock_milestones").forGetter(MilestonesFile::unlockMilestones)
        ).apply(i, MilestonesFile::new));

        /**
         * An empty list is refused, and each entry must be at least 1. Nothing here sorts the list
         * or removes duplicates, so [5, 3, 5] comes back unchanged as an int array.
         */
        DataResult<int[]> toTable() {
            if (this.unlockMilestones.isEmpty()) {
                return refuse("unlock_milestones is empty");
            }
            // The array keeps the list's order and length. The loop fills it while checking, and
            // returns early on the first entry below 1.
            final int[] out = new int[this.unlockMilestones.size()];
            for (int i = 0; i < out.length; i++) {
                if (this.unlockMilestones.get(i) < 1) {
                    return refuse("milestone " + this.unlockMilestones.get(i) + " is below level 1");
                }
                out[i] = this.unlockMilestones.get(i);
            }
            return DataResult.success(out);
        }
    }

    // ---- supplements -------------------------------------------------------

    /** One supplement row. */
    public record SupplementRow(Identifier item, int levelMin, int levelMax, int count,
                                double plusOneEvery, int randomMin, int randomMax, String color) {
        /**
         * Only item, level_min and level_max are required. count, plus_one_every, random_min and
         * random_max default to 0, and color defaults to "#CCCCCC".
         */
        static final Codec<SupplementRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("item").forGetter(SupplementRow::item),
            Codec.INT.fieldOf("level_min").forGetter(SupplementRow::levelMin),
            Codec.INT.fieldOf("level_max").forGetter(SupplementRow::levelMax),
            Codec.INT.optionalFieldOf("count", 0).forGetter(SupplementRow::count),
            Codec.DOUBLE.optionalFieldOf("plus_one_every", 0.0D).forGetter(SupplementRow::plusOneEvery),
            Codec.INT.optionalFieldOf("random_min", 0).forGetter(SupplementRow::randomMin),
            Codec.INT.optionalFieldOf("random_max", 0).forGetter(SupplementRow::randomMax),
            Codec.STRING.optionalFieldOf("color", "#CCCCCC").forGetter(SupplementRow::color)
        ).apply(i, SupplementRow::new));
    }

    /** The supplement rows; items that are not installed are dropped. */
    public static DataResult<List<RiftSupplements.Row>> decodeSupplements(final String file, final JsonObject json) {
        return SupplementsFile.CODEC.parse(JsonOps.INSTANCE, clean(json)).flatMap(SupplementsFile::toTable);
    }

    public record SupplementsFile(List<SupplementRow> rows) {
        static final Codec<SupplementsFile> CODEC = RecordCodecBuilder.create(i -> i.group(
            SupplementRow.CODEC.listOf().fieldOf("rows").forGetter(SupplementsFile::rows)
        ).apply(i, SupplementsFile::new));

        /**
         * Each row is checked in this order: level range, random range, negatives, color, then the
         * item. The first failure refuses the file.
         */
        DataResult<List<RiftSupplements.Row>> toTable() {
            final List<RiftSupplements.Row> out = new ArrayList<>();
            for (final SupplementRow row : this.rows) {
                if (row.levelMin() > row.levelMax()) {
                    return refuse("supplement " + row.item() + " has level_min " + row.levelMin()
                        + " > level_max " + row.levelMax());
                }
                // This check comes before the negatives check, and together they also keep
                // random_max non-negative. For example, random_min 0 with random_max -1 already
                // refuses here.
                if (row.randomMin() > row.randomMax()) {
                    return refuse("supplement " + row.item() + " has random_min " + row.randomMin()
                        + " > random_max " + row.randomMax());
                }
                // Any one of count, random_min or plus_one_every below 0 gives the same message.
                if (row.count() < 0 || row.randomMin() < 0 || row.plusOneEvery() < 0) {
                    return refuse("supplement " + row.item() + " has a negative count");
                }
                // The default "#CCCCCC" always passes; only a color given in the file can fail
                // here.
                final OptionalInt rgb = rgb(row.color());
                if (rgb.isEmpty()) {
                    return refuse("supplement " + row.item() + " has color \"" + row.color() + "\", which is not #RRGGBB");
                }
                // The item is looked up last, so a row whose item is not installed still has every
                // field checked and can still refuse the file.
                final Optional<Item> item = installedItem(row.item(), "supplement");
                if (item.isPresent()) {
                    out.add(new RiftSupplements.Row(item.get(), row.levelMin(), row.levelMax(), row.count(),
                        row.plusOneEvery(), row.randomMin(), row.randomMax(), rgb.getAsInt()));
                }
            }
            return DataResult.success(List.copyOf(out));
        }
    }

    // ---- bosses + minibosses + chests: the band files ----------------------

    /** What a hit does, by effect id and duration. */
    public record OnHit(Identifier effect, int ticks, int amplifier) {
        /**
         * effect and ticks are required. amplifier defaults to 0 whenever it is left out,
         * including inside a per-level override.
         */
        static final Codec<OnHit> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("effect").forGetter(OnHit::effect),
            Codec.INT.fieldOf("ticks").forGetter(OnHit::ticks),
            Codec.INT.optionalFieldOf("amplifier", 0).forGetter(OnHit::amplifier)
        ).apply(i, OnHit::new));
    }

    /** A boss's mount and its stats; every stat is optional. */
    public record MountStats(Optional<Identifier> entity, Optional<Double> hp, Optional<Double> dmg,
                             Optional<Double> speed, Optional<Double> kb, Optional<Double> armor,
                             Optional<Double> size) {
        /**
         * Every field is optional, so an empty mount object decodes to all-empty stats.
         */
        static final Codec<MountStats> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("entity").forGetter(MountStats::entity),
            Codec.DOUBLE.optionalFieldOf("hp").forGetter(MountStats::hp),
            Codec.DOUBLE.optionalFieldOf("dmg").forGetter(MountStats::dmg),
            Codec.DOUBLE.optionalFieldOf("speed").forGetter(MountStats::speed),
            Codec.DOUBLE.optionalFieldOf("kb").forGetter(MountStats::kb),
            Codec.DOUBLE.optionalFieldOf("armor").forGetter(MountStats::armor),
            Codec.DOUBLE.optionalFieldOf("size").forGetter(MountStats::size)
        ).apply(i, MountStats::new));

        /**
         * The all-empty stats. toDef uses them when a boss names a mount entity but has no mount
         * block, so no mount stat is set.
         */
        static final MountStats NONE = new MountStats(
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty());

        /** This object's rows, falling back to the line's. */
        MountStats over(final MountStats line) {
            // Fields are merged one at a time, and this object wins where it has a value. For
            // example, this {hp 40} over a line of {hp 20, speed 0.3} gives {hp 40, speed 0.3}.
            return new MountStats(
                this.entity.or(line::entity),
                this.hp.or(line::hp), this.dmg.or(line::dmg), this.speed.or(line::speed),
                this.kb.or(line::kb), this.armor.or(line::armor), this.size.or(line::size));
        }
    }

    /**
     * One boss stat block. Every stat is optional, so a {@code per_level}
     * override names only what changes from the head.
     */
    public record BossStats(Optional<Identifier> entity, Optional<String> name, Optional<Double> hp,
                            Optional<Double> dmg, Optional<Double> speed, Optional<Double> kb,
                            Optional<Double> armor, Optional<Double> size, Optional<String> color,
                            Optional<String> bar, Optional<OnHit> onHit, Optional<Integer> bowPower,
                            Optional<Identifier> mountEntity, Optional<MountStats> mount) {
        /**
         * A MapCodec so BossHead can read these fields straight from the "boss" object itself,
         * next to per_level, instead of from a nested object.
         */
        static final MapCodec<BossStats> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.optionalFieldOf("entity").forGetter(BossStats::entity),
            Codec.STRING.optionalFieldOf("name").forGetter(BossStats::name),
            Codec.DOUBLE.optionalFieldOf("hp").forGetter(BossStats::hp),
            Codec.DOUBLE.optionalFieldOf("dmg").forGetter(BossStats::dmg),
            Codec.DOUBLE.optionalFieldOf("speed").forGetter(BossStats::speed),
            Codec.DOUBLE.optionalFieldOf("kb").forGetter(BossStats::kb),
            Codec.DOUBLE.optionalFieldOf("armor").forGetter(BossStats::armor),
            Codec.DOUBLE.optionalFieldOf("size").forGetter(BossStats::size),
            Codec.STRING.optionalFieldOf("color").forGetter(BossStats::color),
            Codec.STRING.optionalFieldOf("bar").forGetter(BossStats::bar),
            OnHit.CODEC.optionalFieldOf("on_hit").forGetter(BossStats::onHit),
            Codec.INT.optionalFieldOf("bow_power").forGetter(BossStats::bowPower),
            Identifier.CODEC.optionalFieldOf("mount_entity").forGetter(BossStats::mountEntity),
            MountStats.CODEC.optionalFieldOf("mount").forGetter(BossStats::mount)
        ).apply(i, BossStats::new));
        /**
         * The standalone form, used for the values of the per_level and bosses maps.
         */
        static final Codec<BossStats> CODEC = MAP_CODEC.codec();

        /**
         * This object's rows, falling back to the base's. The mount object is
         * a sub-block: present on both sides means merge per field, not swap
         * wholesale.
         */
        BossStats over(final BossStats base) {
            // Example: a head mount {entity A, hp 50} under an override mount {hp 80} merges to
            // {entity A, hp 80}. Replacing the whole mount would lose entity A. When only one side
            // has a mount, that side's mount is used as it is.
            final Optional<MountStats> mergedMount = this.mount.isPresent() && base.mount().isPresent()
                ? Optional.of(this.mount.get().over(base.mount().get()))
                : this.mount.or(base::mount);
            // Apart from mount, each field is replaced whole. An override on_hit without amplifier
            // therefore gets the codec's 0, not the head's amplifier.
            return new BossStats(
                this.entity.or(base::entity), this.name.or(base::name),
                this.hp.or(base::hp), this.dmg.or(base::dmg), this.speed.or(base::speed),
                this.kb.or(base::kb), this.armor.or(base::armor), this.size.or(base::size),
                this.color.or(base::color), this.bar.or(base::bar), this.onHit.or(base::onHit),
                this.bowPower.or(base::bowPower), this.mountEntity.or(base::mountEntity), mergedMount);
        }

        /** A finished definition for one level, or the sentence for why there is not one. */
        DataResult<RiftBossPool.FinalBossDef> toDef(final int level) {
            // Prefixed to every refusal so the message says which level failed.
            final String where = "level " + level;
            // Entity and name are required only here, not in the codec, so a per-level override
            // can leave them out and inherit them from the head. A head without them refuses at
            // the band's first level.
            if (this.entity.isEmpty()) return refuse(where + " has no boss entity");
            if (this.name.isEmpty()) return refuse(where + " has no boss name");
            // A boss whose entity is not installed refuses the band; it is not dropped the way a
            // mob row is.
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(this.entity.get())) {
                return refuse(where + " names boss " + this.entity.get() + ", which is not an entity");
            }
            // Both level bounds are the given level, so each definition covers exactly one level.
            final RiftBossPool.FinalBossDef def = new RiftBossPool.FinalBossDef(
                level, level, BuiltInRegistries.ENTITY_TYPE.getValue(this.entity.get()), this.name.get());
            // Only the stats that are present are set on the definition; absent ones are not
            // touched.
            this.hp.ifPresent(def::hp);
            this.dmg.ifPresent(def::dmg);
            this.speed.ifPresent(def::speed);
            this.kb.ifPresent(def::kb);
            this.armor.ifPresent(def::armor);
            this.size.ifPresent(def::size);
            // The color here is a text color word, such as "dark_purple", not hex. A word that
            // formattingNamed cannot match refuses the level.
            if (this.color.isPresent()) {
                final ChatFormatting fmt = formattingNamed(this.color.get());
                if (fmt == null) {
                    return refuse(where + " has color \"" + this.color.get() + "\", which is not a text color");
                }
                def.color(fmt);
            }
            if (this.bar.isPresent()) {
                // The bar text is upper-cased in the root locale to match BossBarColor names, so
                // "purple" gives PURPLE. A name with no match makes valueOf throw, which becomes
                // the refusal.
                try {
                    def.bar(BossEvent.BossBarColor.valueOf(this.bar.get().toUpperCase(Locale.ROOT)));
                } catch (final IllegalArgumentException notABarColor) {
                    return refuse(where + " has bar \"" + this.bar.get() + "\", which is not a boss bar color");
                }
            }
            if (this.onHit.isPresent()) {
                final OnHit hit = this.onHit.get();
                // ticks is checked before the effect is looked up, so ticks of 0 refuse the level
                // even when the effect id is unknown.
                if (hit.ticks() < 1) {
                    return refuse(where + " has an on_hit effect with ticks " + hit.ticks());
                }
                // The effect is looked up by resource key in the mob-effect registry; an id that
                // is not registered gives an empty Optional.
                final Optional<Holder.Reference<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT
                    .get(ResourceKey.create(Registries.MOB_EFFECT, hit.effect()));
                if (effect.isEmpty()) {
                    // An unknown effect does not refuse the boss; it just has no on-hit effect.
                    MelviNia.LOGGER.warn(
                        "[rift] {} names the effect {}, which does not exist; there is no on-hit effect",
                        where, hit.effect());
                } else {
                    def.onHit(effect.get(), hit.ticks(), hit.amplifier());
                }
            }
            // bow_power is set only when present.
            this.bowPower.ifPresent(def::bowPower);
            // A top-level mount_entity wins over mount.entity. For example, mount_entity A with
            // mount {entity B} rides A.
            final Optional<Identifier> mountId = this.mountEntity
                .or(() -> this.mount.flatMap(MountStats::entity));
            // Without a mount id, the mount block's stats are not used at all, even when it gives
            // hp or speed.
            if (mountId.isPresent()) {
                if (!BuiltInRegistries.ENTITY_TYPE.containsKey(mountId.get())) {
                    return refuse(where + " names mount " + mountId.get() + ", which is not an entity");
                }
                def.mount(BuiltInRegistries.ENTITY_TYPE.getValue(mountId.get()));
                // Falls back to the all-empty NONE when only mount_entity was given.
                final MountStats m = this.mount.orElse(MountStats.NONE);
                m.hp().ifPresent(def::mountHp);
                m.dmg().ifPresent(def::mountDmg);
                m.speed().ifPresent(def::mountSpeed);
                m.kb().ifPresent(def::mountKb);
                m.armor().ifPresent(def::mountArmor);
                m.size().ifPresent(def::mountSize);
            }
            return DataResult.success(def);
        }
    }

    /** A boss head with sparse {@code per_level} overrides on top. */
    public record BossHead(BossStats head, Map<String, BossStats> perLevel) {
        /**
         * The head's fields and per_level share one JSON object. The per_level keys stay strings
         * here and are turned into levels by levelKey in toBand.
         */
        static final Codec<BossHead> CODEC = RecordCodecBuilder.create(i -> i.group(
            BossStats.MAP_CODEC.forGetter(BossHead::head),
            Codec.unboundedMap(Codec.STRING, BossStats.CODEC).optionalFieldOf("per_level", Map.of())
                .forGetter(BossHead::perLevel)
        ).apply(i, BossHead::new));
    }

    /** One band's mob weights and renames, by name. */
    public record MobsBlock(Map<String, Double> weights, Map<String, String> renames) {
        /**
         * Both maps default to empty and are keyed by mob name; toBand checks the weights and
         * passes both maps to the theme.
         */
        static final Codec<MobsBlock> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("weights", Map.of())
                .forGetter(MobsBlock::weights),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("renames", Map.of())
                .forGetter(MobsBlock::renames)
        ).apply(i, MobsBlock::new));
    }

    /** One miniboss: its entity and the name it appears under. */
    public record PoolRow(Identifier entity, String name) {
        /**
         * Both fields are required; the entity is checked against the registry in toBand.
         */
        static final Codec<PoolRow> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("entity").forGetter(PoolRow::entity),
            Codec.STRING.fieldOf("name").forGetter(PoolRow::name)
        ).apply(i, PoolRow::new));
    }

    /** A band's minibosses, how many, and the levels they appear on. */
    public record MinibossBlock(Optional<List<Integer>> levels, int count, List<PoolRow> pool) {
        /**
         * Without levels the block spans the whole band. count defaults to 0 and pool to empty.
         */
        static final Codec<MinibossBlock> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.listOf().optionalFieldOf("levels").forGetter(MinibossBlock::levels),
            Codec.INT.optionalFieldOf("count", 0).forGetter(MinibossBlock::count),
            PoolRow.CODEC.listOf().optionalFieldOf("pool", List.of()).forGetter(MinibossBlock::pool)
        ).apply(i, MinibossBlock::new));
    }

    /** One chest band: the loot tables a chest rolls, and the levels it rolls on. */
    public record ChestBlock(Optional<List<Integer>> levels, List<Identifier> main, List<Identifier> extras) {
        /**
         * Without levels the block spans the whole band. main and extras default to empty lists of
         * loot-table ids.
         */
        static final Codec<ChestBlock> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.listOf().optionalFieldOf("levels").forGetter(ChestBlock::levels),
            Identifier.CODEC.listOf().optionalFieldOf("main", List.of()).forGetter(ChestBlock::main),
            Identifier.CODEC.listOf().optionalFieldOf("extras", List.of()).forGetter(ChestBlock::extras)
        ).apply(i, ChestBlock::new));
    }

    /**
     * A whole band file: the levels it covers, its theme, bosses, minibosses
     * and chests. A per-level key outside {@code levels} is refused.
     */
    public static DataResult<Band> decodeBand(final String file, final JsonObject json) {
        return BandFile.CODEC.parse(JsonOps.INSTANCE, clean(json)).flatMap(BandFile::toBand);
    }

    public record Band(RiftTheme.Theme theme, List<RiftBossPool.FinalBossDef> bosses,
                       Optional<RiftBossPool.MinibossBand> minibosses,
                       List<RiftLootTable.ChestEntry> main, List<RiftLootTable.ChestEntry> extras) {}

    /**
     * Only levels and name are required. When boss is present, toBand builds the bosses from it
     * and ignores the bosses map.
     */
    public record BandFile(List<Integer> levels, String name, Optional<String> background,
                           Optional<MobsBlock> mobs, Optional<BossHead> boss,
                           Map<String, BossStats> bosses, Optional<MinibossBlock> minibosses,
                           Optional<Either<ChestBlock, List<ChestBlock>>> chests) {
        /**
         * Codec.either tries the single-object form first and the list form second.
         */
        static final Codec<BandFile> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.listOf().fieldOf("levels").forGetter(BandFile::levels),
            Codec.STRING.fieldOf("name").forGetter(BandFile::name),
            Codec.STRING.optionalFieldOf("background").forGetter(BandFile::background),
            MobsBlock.CODEC.optionalFieldOf("mobs").forGetter(BandFile::mobs),
            BossHead.CODEC.optionalFieldOf("boss").forGetter(BandFile::boss),
            Codec.unboundedMap(Codec.STRING, BossStats.CODEC).optionalFieldOf("bosses", Map.of())
                .forGetter(BandFile::bosses),
            MinibossBlock.CODEC.optionalFieldOf("minibosses").forGetter(BandFile::minibosses),
            // A bare object for one chest band, a list for several.
            Codec.either(ChestBlock.CODEC, ChestBlock.CODEC.listOf()).optionalFieldOf("chests")
                .forGetter(BandFile::chests)
        ).apply(i, BandFile::new));

        /**
         * Runs in this order: level range, mob weights and theme, boss ladder, minibosses, chests.
         * Any refusal ends it, and nothing built so far is returned.
         */
        DataResult<Band> toBand() {
            final DataResult<int[]> range = RiftCodecs.range(this.levels, "levels");
            // On an error, map keeps the message and only changes the result's type to
            // DataResult<Band>. The lambda runs only on success, so the null is never produced.
            if (range.isError()) return range.map(r -> null);
            final int lo = range.result().get()[0];
            final int hi = range.result().get()[1];

            // The mob pool's weights and renames; no weight may be negative.
            final Map<String, Double> weights = new LinkedHashMap<>();
            final Map<String, String> renames = new HashMap<>();
            this.mobs.ifPresent(m -> {
                weights.putAll(m.weights());
                renames.putAll(m.renames());
            });
            // Only negative weights refuse; a weight of 0 passes.
            for (final var e : weights.entrySet()) {
                if (e.getValue() < 0) {
                    return refuse("mob weight for \"" + e.getKey() + "\" is negative");
                }
            }
            // background is null when the file leaves it out.
            final RiftTheme.Theme theme = new RiftTheme.Theme(lo, hi, this.name, weights, renames, this.background.orElse(null));

            // The boss for every level of the band. A head fills every level
            // with its per-level rows on top; without one, each bosses entry
            // names its own level.
            final List<RiftBossPool.FinalBossDef> ladder = new ArrayList<>();
            if (this.boss.isPresent()) {
                final BossHead shape = this.boss.get();
                final Map<Integer, BossStats> overrides = new HashMap<>();
                // Every per_level key is checked and turned into a level before any definition is
                // built, so a bad key refuses the band before any boss is built.
                for (final String key : shape.perLevel().keySet()) {
                    final DataResult<Integer> lvl = levelKey(key, lo, hi, "per_level");
                    if (lvl.isError()) return lvl.map(r -> null);
                    overrides.put(lvl.result().get(), shape.perLevel().get(key));
                }
                // One definition for each level in the band. For example, levels [1, 5] with
                // per_level {"3": {"hp": 80}} gives five definitions; level 3 has hp 80 and the
                // rest come from the head.
                for (int level = lo; level <= hi; level++) {
                    final BossStats override = overrides.get(level);
                    final DataResult<RiftBossPool.FinalBossDef> def =
                        (override == null ? shape.head() : override.over(shape.head())).toDef(level);
                    if (def.isError()) return def.map(r -> null);
                    ladder.add(def.result().get());
                }
            } else {
                // Here only the levels named as keys get a definition, in the map's iteration
                // order, and an empty map gives no bosses. Keys go through Integer.parseInt, so
                // "03" names level 3.
                for (final var e : this.bosses.entrySet()) {
                    final DataResult<Integer> a = levelKey(e.getKey(), lo, hi, "bosses");
                    if (a.isError()) return a.map(r -> null);
                    final DataResult<RiftBossPool.FinalBossDef> def = e.getValue().toDef(a.result().get());
                    if (def.isError()) return def.map(r -> null);
                    ladder.add(def.result().get());
                }
            }

            // The minibosses, over the band's levels unless the block names its own.
            Optional<RiftBossPool.MinibossBand> minibossBand = Optional.empty();
            if (this.minibosses.isPresent()) {
                final MinibossBlock m = this.minibosses.get();
                // Defaults to the band's own range.
                int mlo = lo;
                int mhi = hi;
                if (m.levels().isPresent()) {
                    final DataResult<int[]> r = RiftCodecs.range(m.levels().get(), "minibosses.levels");
                    if (r.isError()) return r.map(x -> null);
                    mlo = r.result().get()[0];
                    mhi = r.result().get()[1];
                }
                // A count of 0 passes; only a negative count refuses.
                if (m.count() < 0) {
                    return refuse("minibosses.count is negative");
                }
                final List<RiftBossPool.WaveBossEntry> minions = new ArrayList<>();
                for (final PoolRow row : m.pool()) {
                    // A miniboss that is not installed refuses the whole band rather than being
                    // skipped.
                    if (!BuiltInRegistries.ENTITY_TYPE.containsKey(row.entity())) {
                        return refuse("miniboss " + row.entity() + " is not an entity");
                    }
                    // Each pool entry is built with the miniboss range's low end as its level.
                    minions.add(new RiftBossPool.WaveBossEntry(
                        BuiltInRegistries.ENTITY_TYPE.getValue(row.entity()), row.name(), mlo));
                }
                minibossBand = Optional.of(new RiftBossPool.MinibossBand(mlo, mhi, m.count(), List.copyOf(minions)));
            }

            // The chests: one band, or a list of bands each with its own range.
            final List<RiftLootTable.ChestEntry> mainChests = new ArrayList<>();
            final List<RiftLootTable.ChestEntry> extraChests = new ArrayList<>();
            if (this.chests.isPresent()) {
                // Either.map turns the single-object form into a one-item list, so both forms go
                // through the same loop.
                for (final ChestBlock c : this.chests.get().map(List::of, l -> l)) {
                    // Defaults to the band's range. Unlike per_level keys, a block's own levels
                    // are not compared with the band's range.
                    int clo = lo;
                    int chi = hi;
                    if (c.levels().isPresent()) {
                        final DataResult<int[]> r = RiftCodecs.range(c.levels().get(), "chests.levels");
                        if (r.isError()) return r.map(x -> null);
                        clo = r.result().get()[0];
                        chi = r.result().get()[1];
                    }
                    // Each chest block adds exactly one main entry and one extras entry with the
                    // same range, even when a list is empty.
                    mainChests.add(new RiftLootTable.ChestEntry(clo, chi, tables(c.main())));
                    extraChests.add(new RiftLootTable.ChestEntry(clo, chi, tables(c.extras())));
                }
            }

            return DataResult.success(new Band(theme, List.copyOf(ladder), minibossBand,
                List.copyOf(mainChests), List.copyOf(extraChests)));
        }

        /**
         * "abc" refuses as not a level. In a band of 10 to 19, "20" refuses as outside the band
         * and "15" gives 15. Integer.parseInt also accepts a leading sign, so "+15" gives 15.
         */
        private static DataResult<Integer> levelKey(final String key, final int lo, final int hi, final String field) {
            final int level;
            try {
                level = Integer.parseInt(key);
            } catch (final NumberFormatException notALevel) {
                return refuse(field + " has key \"" + key + "\", which is not a level");
            }
            if (level < lo || level > hi) {
                return refuse(field + " names level " + level + ", outside this band's " + lo + "-" + hi);
            }
            return DataResult.success(level);
        }

        /**
         * Wraps each id as a loot-table key without any lookup, keeping the order of the list.
         */
        private static List<ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> tables(final List<Identifier> ids) {
            final List<ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> out = new ArrayList<>();
            for (final Identifier id : ids) {
                out.add(ResourceKey.create(Registries.LOOT_TABLE, id));
            }
            return out;
        }
    }

    // ---- shared: a color word ----------------------------------------------

    /** "dark_purple", "DARK PURPLE", "dark-purple" to its {@link ChatFormatting}, or null. */
    private static ChatFormatting formattingNamed(final String named) {
        // Lower-cases the text and drops everything that is not a letter, so "Dark Purple",
        // "dark_purple" and "DARK-PURPLE" all become "darkpurple". Digits are dropped too.
        final String wanted = named.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        // isColor leaves out the non-color formatting constants, so a word like "bold" finds
        // nothing and returns null.
        for (final ChatFormatting fmt : ChatFormatting.values()) {
            // The first color constant in values() order whose reduced name matches is returned.
            if (fmt.isColor() && fmt.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").equals(wanted)) {
                return fmt;
            }
        }
        // null means no color matched; toDef turns it into a refusal that names the word.
        return null;
    }
}
