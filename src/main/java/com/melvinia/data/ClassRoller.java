package com.melvinia.data;

import com.melvinia.MelviNia;
import com.melvinia.compat.AccessoriesCompat;
import com.melvinia.compat.CuriosCompat;
import com.melvinia.component.ModComponents;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.AttributeNames;
import com.melvinia.util.ItemTypeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Utility class for rolling classes on items.
 * Handles attribute selection, value rolling, and integration with class mappings.
 */
public class ClassRoller {

    /**
     * The source/method by which a class is being applied to an item.
     * Used for determining which class entries are eligible.
     */
    public enum RollSource {
        /** Item was crafted at a crafting table */
        CRAFT,
        /** Item was found in a loot chest */
        LOOT_CHEST,
        /** Item was dropped by an entity */
        LOOT_ENTITY,
        /** Item was equipped on a mob */
        LOOT_EQUIPMENT,
        /** Item was picked up from the world into inventory */
        INVENTORY,
        /** Item was obtained via /give, creative mode, etc. */
        SUMMON
    }

    /**
     * Default number of attributes to roll when no affix count configs are defined.
     * Each weight is the relative chance of rolling that many attributes.
     * By default: 0% one, 65% two, 30% three, 5% four, 0% five.
     * Stored as an array for fast access (index 0 = 1 attribute, index 1 = 2 attributes, etc.).
     */
    private static final int[] DEFAULT_AFFIX_COUNT_WEIGHTS = {0, 65, 30, 5, 0};

    /**
     * Get a defensive copy of the default affix count weights, exposed for configuration UIs.
     * Position 0 = weight for 1 attribute, position 1 = weight for 2 attributes, etc.
     *
     * @return the default affix count weights (one entry per possible attribute count)
     */
    public static int[] defaultAffixCountWeights() {
        // A clone is returned so callers cannot alter the shared defaults.
        return DEFAULT_AFFIX_COUNT_WEIGHTS.clone();
    }

    /**
     * The default per-position chance that the next rolled affix is a negative one.
     * Stored as an array for fast access: index 0 is the first affix rolled, and the last
     * index covers every affix after that.
     */
    private static final double[] DEFAULT_NEGATIVE_CHANCE = {0.2, 0.15, 0.1, 0.05};

    /**
     * The default cap on negative affixes for an item.
     */
    private static final int DEFAULT_MAX_NEGATIVES = 2;

    /**
     * Get the default per-position chance that the next rolled affix is a negative one,
     * exposed for configuration UIs. The first attribute rolled uses index 0, the second
     * uses index 1, and so on; positions beyond the end reuse the last entry.
     *
     * @param attributeIndex the 0-based index of the attribute being rolled
     * @return the default chance (0.0-1.0) that this position rolls a negative
     */
    public static double defaultNegativeChance(int attributeIndex) {
        // Positions past the table reuse its last entry, 0.05. The index must be 0 or more, or the
        // array access throws.
        return DEFAULT_NEGATIVE_CHANCE[Math.min(attributeIndex, DEFAULT_NEGATIVE_CHANCE.length - 1)];
    }

    /**
     * Get the default cap on negative affixes for an item.
     *
     * @return the default maximum number of negative affixes
     */
    public static int defaultMaxNegatives() {
        return DEFAULT_MAX_NEGATIVES;
    }

    /**
     * Get the name of a class attribute's underlying attribute (its path after the last dot).
     * Exposed so configuration UIs don't duplicate the name logic.
     *
     * @param classAttr the class attribute
     * @return the attribute's short name (e.g. "max_health"), or its full path if it has no dot
     */
    public static String attributeName(ClassManager.ClassAttribute classAttr) {
        return getAttributeName(classAttr);
    }

    /**
     * Whether an item rolls from the weapon pool rather than the armor pool. Mirrors the
     * pool lookup used when rolling, so configuration UIs can offer the same weapon/armor split.
     * Items with no known type are treated as weapons.
     *
     * @param stack the item stack being modified
     * @param level the world/level context for accessory detection
     * @return true for weapon-pool items, false for armor-pool items
     */
    public static boolean usesWeaponPool(ItemStack stack, @Nullable Level level) {
        // Uses the same type detection as rolling, so this answer always matches the pool that is
        // actually rolled.
        return isWeaponType(getItemType(stack, level));
    }

    /**
     * Star and infusion level scaling. Each infusion level multiplies by {@link #INFUSION_LEVEL_SCALE},
     * each plain star by {@link #INFUSION_STAR_SCALE}, and the red star by {@link #RED_STAR_SCALE}.
     */
    public static final double INFUSION_LEVEL_SCALE = 1.1;
    public static final double INFUSION_STAR_SCALE = 1.15;
    public static final double RED_STAR_SCALE = 1.3636363636363635;

    /**
     * Scale a base value by infusion state: each plain star is {@code INFUSION_STAR_SCALE}x, and if
     * {@code redStar} (and there is at least one star) one of the stars is the red star, scaled by
     * {@code RED_STAR_SCALE} instead.
     */
    public static double infusedValue(double base, int level, int stars, boolean redStar) {
        // The red star replaces one plain star's factor rather than stacking on it. With base 10,
        // level 2, stars 3 and red: 10 × 1.1² × 1.15² × 1.3636 ≈ 21.82. A red flag with zero stars
        // is ignored, so the result is 10 × 1.21 = 12.1.
        boolean hasRed = redStar && stars > 0;
        int plainStars = hasRed ? stars - 1 : stars;
        return base * Math.pow(INFUSION_LEVEL_SCALE, level) * Math.pow(INFUSION_STAR_SCALE, plainStars)
                * (hasRed ? RED_STAR_SCALE : 1.0);
    }

    /**
     * Scale {@code base} by a per-attribute infusion data block, reading whether the attribute is
     * redded from its red-star index. Null data returns the base value unchanged.
     */
    public static double infusedValue(double base, @Nullable ModComponents.ItemInfusionData data, int index) {
        // With no data the base value comes back unchanged, meaning no level, star or red scaling.
        if (data == null) return base;
        return infusedValue(base, data.level(), data.getStars(index), data.isRed(index));
    }

    // ========== PUBLIC ROLLING METHODS ==========

    /**
     * Roll a class on an item based on the source and tag mappings.
     * Only assigns a class if the item doesn't already have one.
     *
     * @param stack     the item stack to modify
     * @param player    the player context (for level access)
     * @param source    how the item is being obtained
     * @return true if a class was successfully rolled
     */
    public static boolean rollClass(ItemStack stack, @Nullable ServerPlayer player, RollSource source) {
        // A null player means a null level, which skips accessory detection in getItemType.
        return rollClass(stack, player != null ? player.level() : null, source, null);
    }

    /**
     * Roll a class on an item with optional affix count weights override.
     *
     * @param stack         the item stack to modify
     * @param player        the player context (for level access)
     * @param source        how the item is being obtained
     * @param affixCountWeights optional weights for [1-attr, 2-attr, ...] rolls, or null for defaults
     * @return true if a class was successfully rolled
     */
    public static boolean rollClass(ItemStack stack, @Nullable ServerPlayer player, RollSource source, @Nullable int[] affixCountWeights) {
        return rollClass(stack, player != null ? player.level() : null, source, affixCountWeights);
    }

    /**
     * Roll a class on an item using level context directly (e.g. from a loot function).
     *
     * @param stack the item stack to modify
     * @param level the level context
     * @param source how the item is being obtained
     * @return true if a class was successfully rolled
     */
    public static boolean rollClass(ItemStack stack, @Nullable Level level, RollSource source) {
        return rollClass(stack, level, source, null);
    }

    /**
     * Roll a class using level context directly.
     */
    public static boolean rollClass(ItemStack stack, @Nullable Level level, RollSource source, @Nullable int[] affixCountWeights) {
        // Already has a class - don't re-roll
        if (stack.has(ModComponents.CLASS_DATA)) {
            // An existing class is never replaced. False here means nothing was rolled.
            return false;
        }

        // Get the tag mapping for this item
        ClassMappingManager.TagMapping mapping = ClassMappingManager.INSTANCE.getMapping(stack, level);

        // Items without a mapping, or whose mapping lists no classes, never receive a class.
        if (mapping == null || mapping.classes == null || mapping.classes.isEmpty()) {
            return false;
        }

        // Filter classes by existence and source eligibility
        List<ClassMappingManager.ClassEntry> eligibleClasses = new ArrayList<>();
        for (ClassMappingManager.ClassEntry entry : mapping.classes) {
            ClassManager.ClassDef classDef = ClassManager.INSTANCE.getClass(entry.classId());
            // Entries naming an unknown class, or a class that forbids this source, are dropped
            // before weighting so they cannot absorb weight.
            if (classDef == null || !classDef.allowsSource(source)) {
                continue;
            }
            eligibleClasses.add(entry);
        }

        if (eligibleClasses.isEmpty()) {
            return false;
        }

        // Select a class using weighted selection
        ClassMappingManager.ClassEntry selectedEntry = selectWeightedClass(eligibleClasses);
        if (selectedEntry == null) {
            return false;
        }

        // The entry holds only an id, so the definition is looked up again to apply it.
        ClassManager.ClassDef classDef = ClassManager.INSTANCE.getClass(selectedEntry.classId());
        if (classDef == null) {
            MelviNia.LOGGER.warn("Class {} does not exist; no class is applied", selectedEntry.classId());
            return false;
        }

        // Apply the class to the item
        return applyClassToItem(stack, level, classDef, mapping, source, affixCountWeights);
    }

    /**
     * Apply a specific class to an item, rolling its affixes and static modifiers.
     */
    private static boolean applyClassToItem(ItemStack stack, @Nullable Level level, ClassManager.ClassDef classDef,
                                           ClassMappingManager.TagMapping mapping, RollSource source, @Nullable int[] affixCountWeights) {
        // Determine item type and whether it's a weapon or armor
        String itemType = getItemType(stack, level);
        boolean isWeapon = isWeaponType(itemType);

        // Get positive and negative attribute pools for this item type
        List<ClassManager.ClassAttribute> positivePool = classDef.getPositivePool(isWeapon);
        List<ClassManager.ClassAttribute> negativePool = classDef.getNegativePool(isWeapon);

        // Apply attribute exclusions from mapping
        List<ClassManager.ClassAttribute> activePositive = positivePool != null ? new ArrayList<>(positivePool) : new ArrayList<>();
        List<ClassManager.ClassAttribute> activeNegative = negativePool != null ? new ArrayList<>(negativePool) : new ArrayList<>();

        if (mapping.excludeAttributes != null) {
            // Exclusions match the attribute's short name, for example "attack_damage", not its
            // full identifier.
            activePositive.removeIf(attr -> mapping.excludeAttributes.contains(getAttributeName(attr)));
            activeNegative.removeIf(attr -> mapping.excludeAttributes.contains(getAttributeName(attr)));
        }

        // If all positive attributes are excluded, skip this item
        if (activePositive.isEmpty()) {
            // Returns without touching the stack, so a later roll can still apply a class.
            return false;
        }

        // Determine number of positive attributes to roll
        int attributeCount;
        // Precedence is explicit caller weights, then the class's fixed counts, then the class's
        // weights, then the defaults.
        if (affixCountWeights != null) {
            attributeCount = rollWeightedAffixCount(affixCountWeights);
        } else if (classDef.hasCustomAffixCounts()) {
            attributeCount = classDef.rollAttributeCount(ThreadLocalRandom.current());
        } else if (classDef.hasCustomAffixWeights()) {
            attributeCount = classDef.rollAttributeCountWeighted(ThreadLocalRandom.current());
        } else {
            attributeCount = rollAttributeCountDefault();
        }
        // A rolled count can exceed the pool left after exclusions, so it is capped here.
        attributeCount = Math.min(attributeCount, activePositive.size());

        // Roll attributes
        List<ModComponents.AttributeModifierData> modifiers = rollAffixes(classDef, activePositive, activeNegative,
                attributeCount, mapping);

        // Build static modifiers (permanent stat modifiers)
        List<ModComponents.AttributeModifierData> staticModifiers = buildStaticModifiers(classDef, isWeapon, mapping);

        // Build prefix/suffix
        String prefix = classDef.namePrefix != null ? classDef.namePrefix : "";
        String suffix = classDef.nameSuffix != null ? classDef.nameSuffix : "";

        // Apply mapping's namingMode override if present
        if (mapping.hasNamingModeOverride()) {
            // The override only clears one side. Any other mode keeps whatever the class supplied,
            // which may itself be empty.
            switch (mapping.namingMode) {
                case PREFIX:
                    // Only use prefix, no suffix
                    suffix = "";
                    break;
                case SUFFIX:
                    // Only use suffix, no prefix
                    prefix = "";
                    break;
                default:
                    // Keep prefix and suffix as-is
                    break;
            }
        }

        // Create component data
        ModComponents.ClassData classData = new ModComponents.ClassData(
                classDef.id,
                classDef.displayName,
                classDef.color,
                isWeapon,
                prefix,
                suffix,
                modifiers,
                staticModifiers,
                source.name().toLowerCase(),
                classDef.hasSetBonus()
        );
        
        // Setting CLASS_DATA marks the stack as classed, so every later rollClass call on it
        // returns false.
        stack.set(ModComponents.CLASS_DATA, classData);

        MelviNia.LOGGER.debug("Applied class {} to {} via {} with {} modifiers ({} positive, {} negative) and {} static",
                classDef.displayName, itemType, source,
                modifiers.size(),
                modifiers.stream().filter(m -> !m.isNegative()).count(),
                modifiers.stream().filter(ModComponents.AttributeModifierData::isNegative).count(),
                staticModifiers.size());

        return true;
    }

    /**
     * Build the static modifier list from a class's static modifier pool.
     * Rolls each static modifier's value and applies the tag mapping's attributeMultiplier.
     */
    private static List<ModComponents.AttributeModifierData> buildStaticModifiers(ClassManager.ClassDef classDef, boolean isWeapon,
            @Nullable ClassMappingManager.TagMapping mapping) {
        List<ModComponents.AttributeModifierData> staticMods = new ArrayList<>();
        List<ClassManager.StaticModifier> pool = classDef.getStaticModifiers(isWeapon);
        if (pool == null) return staticMods;

        for (ClassManager.StaticModifier mod : pool) {
            double value = mod.rollValue(ThreadLocalRandom.current());
            // Only non-negative rolled values are multiplied; a negative static value keeps its
            // rolled size.
            boolean scaled = value >= 0 && mapping != null && mapping.attributeMultiplier != null;
            if (scaled) {
                value *= mapping.attributeMultiplier;
            }
            boolean isNegative = value < 0;
            // Fixed modifiers report a roll percent of 100%; rolled ones use their position in the (scaled) range.
            double rollPct;
            if (mod.isFixed()) {
                rollPct = 1.0;
            } else {
                // The bounds are ordered so a static modifier defined with min > max still yields
                // a 0-1 percent.
                double min = Math.min(mod.min(), mod.max());
                double max = Math.max(mod.min(), mod.max());
                if (scaled) {
                    min *= mapping.attributeMultiplier;
                    max *= mapping.attributeMultiplier;
                }
                rollPct = percentOf(mod.attribute(), min, max, value);
            }
            // Base and current value both start at the roll. Infusion later rewrites only the
            // second, as seen in rollAffixesForExistingClass.
            staticMods.add(new ModComponents.AttributeModifierData(mod.attribute(), value, value, mod.operation(), rollPct, isNegative, mod.setBonusEligible()));
        }

        return staticMods;
    }

    /**
     * Grant roll-related advancements after a class is rolled on an item.
     *
     * Grants:
     * - book/first_class when the item has any class
     * - rolled_epic when any positive attribute has 90%+ roll percent
     * - rolled_perfect when any positive attribute has 100% roll percent
     * - An advancement named after the class ID if it starts with "unique_"
     */
    public static void checkRollAdvancements(ItemStack stack, @Nullable ServerPlayer player) {
        // Without a player there is no one to grant advancements to.
        if (player == null) return;

        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return;

        // First class roll
        AdvancementHelper.grant(player, "book/first_class", "classed");

        // Check roll quality
        boolean hasEpic = false, hasPerfect = false;
        for (ModComponents.AttributeModifierData mod : classData.modifiers()) {
            // Negative affixes never count toward the epic or perfect advancements.
            if (!mod.isNegative()) {
                if (mod.rollPercent() >= 0.90) hasEpic = true;
                if (mod.rollPercent() >= 1.0) hasPerfect = true;
            }
        }

        if (hasEpic) AdvancementHelper.grant(player, "rolled_epic", "rolled_epic");
        if (hasPerfect) AdvancementHelper.grant(player, "rolled_perfect", "rolled_perfect");

        // Check for custom class advancement (class ID starts with "unique_")
        String classId = classData.classId();
        // The class id itself is used as both the advancement id and the criterion name.
        if (classId.startsWith("unique_")) {
            AdvancementHelper.grant(player, classId, classId);
        }
    }

    // ========== HELPER METHODS ==========

    /**
     * Roll the number of positive attributes for an item using default weights.
     * Default weights: 0% one, 65% two, 30% three, 5% four, 0% five.
     */
    private static int rollAttributeCountDefault() {
        return rollWeightedAffixCount(DEFAULT_AFFIX_COUNT_WEIGHTS);
    }

    /**
     * Roll the number of attributes using custom weights.
     *
     * @param weights array where [0]=weight for 1 attr, [1]=weight for 2 attrs, etc.
     * @return 1 to weights.length based on weighted selection (1 if all weights are zero)
     */
    private static int rollWeightedAffixCount(int[] weights) {
        int totalWeight = 0;
        for (int w : weights) {
            totalWeight += w;
        }
        // An empty array or all-zero weights fall back to a single attribute.
        if (totalWeight <= 0) return 1;

        // With the default weights the total is 100: a roll of 0-64 gives 2, 65-94 gives 3 and
        // 95-99 gives 4. Zero-weight counts can never be returned.
        int roll = ThreadLocalRandom.current().nextInt(totalWeight);
        int cumulative = 0;
        for (int i = 0; i < weights.length; i++) {
            cumulative += weights[i];
            if (roll < cumulative) {
                return i + 1;
            }
        }
        return weights.length;
    }

    /**
     * Get the item type for attribute pool lookup.
     * Uses ItemTypeHelper for centralized type detection.
     *
     * @param stack the item stack
     * @param level the world/level context (needed for accessory compat)
     * @return the item type string (e.g., "sword", "helmet")
     */
    private static String getItemType(ItemStack stack, @Nullable Level level) {
        Item item = stack.getItem();

        // Use centralized ItemTypeHelper for core types
        if (ItemTypeHelper.isSword(item)) return "sword";
        if (ItemTypeHelper.isAxe(item)) return "axe";
        if (item instanceof MaceItem) return "mace";
        if (ItemTypeHelper.isPickaxe(item)) return "pickaxe";
        if (ItemTypeHelper.isShovel(item)) return "shovel";
        if (ItemTypeHelper.isHoe(item)) return "hoe";
        if (item instanceof BowItem) return "bow";
        if (item instanceof CrossbowItem) return "crossbow";
        if (item instanceof TridentItem) return "trident";
        if (item instanceof ShieldItem) return "shield";
        if (item instanceof FishingRodItem) return "fishing_rod";

        // Check armor types
        EquipmentSlot slot = ItemTypeHelper.armorSlot(item);
        // Armor in any slot other than the four listed falls back to the generic "armor" type.
        if (slot != null) {
            return switch (slot) {
                case HEAD -> "helmet";
                case CHEST -> "chestplate";
                case LEGS -> "leggings";
                case FEET -> "boots";
                default -> "armor";
            };
        }

        // Farmer's Delight knives
        if (isInTag(stack, "farmersdelight", "tools/knives")) {
            return "knife";
        }

        // Check accessories (Accessories mod)
        if (level != null && AccessoriesCompat.isLoaded()) {
            String accessoryType = AccessoriesCompat.getAccessoryType(stack, level);
            if (accessoryType != null) {
                return accessoryType;
            }
        }

        // Check accessories (Curios mod)
        if (level != null && CuriosCompat.isLoaded()) {
            String accessoryType = CuriosCompat.getAccessoryType(stack, level);
            if (accessoryType != null) {
                return accessoryType;
            }
        }

        // "unknown" is not listed in isWeaponType, so its default branch sends it to the weapon
        // pool.
        return "unknown";
    }

    /**
     * Check if an item is in the given item tag; any failure counts as not tagged.
     */
    private static boolean isInTag(ItemStack stack, String namespace, String path) {
        try {
            // Any exception here, not just a missing tag, is treated as not tagged.
            return stack.is(TagKey.create(Registries.ITEM,
                    Identifier.fromNamespaceAndPath(namespace, path)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if an item type is a weapon (vs armor).
     */
    private static boolean isWeaponType(String itemType) {
        // A new type string returned by getItemType has to be listed here as well, or it falls to
        // the default rule.
        return switch (itemType) {
            case "sword", "axe", "mace", "pickaxe", "shovel", "hoe",
                 "bow", "crossbow", "trident", "fishing_rod", "knife" -> true;
            case "helmet", "chestplate", "leggings", "boots", "armor", "shield" -> false;
            // Known accessory types use the armor pool
            case "ring", "necklace", "belt", "hand", "back", "face", 
                 "anklet", "cape", "charm", "wrist", "hat", "shoes" -> false;
            // Accessory types ending in "_slot" use the armor pool. Any other unlisted type uses
            // the weapon pool.
            default -> !itemType.endsWith("_slot"); // "_slot" types use the armor pool, anything else the weapon pool
        };
    }

    /**
     * Get the attribute name from a ClassAttribute: its path after the last dot, if any.
     *
     * @param classAttr the class attribute
     * @return the attribute name (e.g., "max_health" from "minecraft:max_health")
     */
    private static String getAttributeName(ClassManager.ClassAttribute classAttr) {
        String path = classAttr.attribute().getPath();
        // Handle paths like "generic.attack_damage" - extract the last part after the dot
        if (path.contains(".")) {
            // "generic.attack_damage" becomes "attack_damage". The namespace is always dropped
            // because only the path is read.
            path = path.substring(path.lastIndexOf('.') + 1);
        }
        return path;
    }

    /**
     * Select a class from a list of eligible entries using their weights.
     * Higher weight = higher chance of selection.
     */
    private static ClassMappingManager.ClassEntry selectWeightedClass(List<ClassMappingManager.ClassEntry> eligibleClasses) {
        // Calculate total weight
        int totalWeight = eligibleClasses.stream()
                .mapToInt(ClassMappingManager.ClassEntry::getWeight)
                .sum();

        // If the weights sum to zero or less, the first eligible entry wins every time.
        if (totalWeight <= 0) {
            // All weights are 0 or negative - fallback to first class
            return eligibleClasses.isEmpty() ? null : eligibleClasses.get(0);
        }

        // Select based on weight
        int selection = ThreadLocalRandom.current().nextInt(totalWeight);
        int cumulativeWeight = 0;

        for (ClassMappingManager.ClassEntry entry : eligibleClasses) {
            cumulativeWeight += entry.getWeight();
            if (selection < cumulativeWeight) {
                return entry;
            }
        }

        // Fallback (should not reach here)
        return eligibleClasses.get(eligibleClasses.size() - 1);
    }

    /**
     * Roll the positive affixes, then give each rolled position a chance to add a negative affix,
     * up to the class's negative cap.
     */
    private static List<ModComponents.AttributeModifierData> rollAffixes(ClassManager.ClassDef classDef,
            List<ClassManager.ClassAttribute> positivePool, List<ClassManager.ClassAttribute> negativePool,
            int attributeCount, ClassMappingManager.TagMapping mapping) {
        List<ClassManager.ClassAttribute> selected = selectWeightedAttributes(positivePool, attributeCount, mapping);
        List<ModComponents.AttributeModifierData> modifiers = new ArrayList<>();
        for (ClassManager.ClassAttribute attr : selected) {
            RollResult roll = rollAttributeValueWithPercent(attr, mapping);
            modifiers.add(new ModComponents.AttributeModifierData(attr.attribute(), roll.value(), roll.value(),
                    attr.operation(), roll.rollPercent(), false, false));
        }

        if (!negativePool.isEmpty()) {
            int negativeCount = 0;
            int maxNegatives;
            if (classDef.maxNegativeAffixes != null) {
                // The cap can never exceed the number of positives rolled, so a one-affix item
                // gets at most one negative.
                maxNegatives = Math.min(classDef.maxNegativeAffixes, selected.size());
            } else {
                maxNegatives = Math.min(DEFAULT_MAX_NEGATIVES, selected.size());
            }

            List<ClassManager.ClassAttribute> remainingNegatives = new ArrayList<>(negativePool);
            // Each rolled positive gets at most one chance at a negative. The loop stops at the
            // cap or when the distinct negatives run out. With defaults and 3 positives the
            // chances are 0.2, 0.15 and 0.1, and at most 2 negatives are added.
            for (int i = 0; i < selected.size() && negativeCount < maxNegatives && !remainingNegatives.isEmpty(); i++) {
                double chance;
                // A class-wide chance is used at every position and replaces the falling default
                // table.
                if (classDef.negativeAffixChance != null) {
                    chance = classDef.negativeAffixChance;
                } else {
                    chance = DEFAULT_NEGATIVE_CHANCE[Math.min(i, DEFAULT_NEGATIVE_CHANCE.length - 1)];
                }

                if (ThreadLocalRandom.current().nextDouble() < chance) {
                    List<ClassManager.ClassAttribute> picked = selectWeightedAttributes(remainingNegatives, 1, mapping);
                    if (!picked.isEmpty()) {
                        ClassManager.ClassAttribute negative = picked.get(0);
                        // Removing the pick keeps the same negative from being added twice.
                        remainingNegatives.remove(negative);
                        RollResult roll = rollAttributeValueWithPercent(negative, mapping);
                        // Negatives are appended after all positives, so positives always come
                        // first in the list.
                        modifiers.add(new ModComponents.AttributeModifierData(negative.attribute(), roll.value(), roll.value(),
                                negative.operation(), roll.rollPercent(), true, false));
                        negativeCount++;
                    }
                }
            }
        }

        return modifiers;
    }

    /**
     * Pick up to {@code count} distinct attributes by weight (at least 1 each), using the tag mapping's
     * weight overrides where present.
     */
    private static List<ClassManager.ClassAttribute> selectWeightedAttributes(List<ClassManager.ClassAttribute> pool,
            int count, ClassMappingManager.TagMapping mapping) {
        List<ClassManager.ClassAttribute> selected = new ArrayList<>();
        List<ClassManager.ClassAttribute> remaining = new ArrayList<>(pool);

        // Picks are without replacement, so asking for more than the pool holds returns the whole
        // pool.
        for (int n = 0; n < count && !remaining.isEmpty(); n++) {
            int totalWeight = 0;
            int[] weights = new int[remaining.size()];
            for (int i = 0; i < remaining.size(); i++) {
                ClassManager.ClassAttribute attr = remaining.get(i);
                int weight = attr.weight();
                String attrKey = getAttributeName(attr);
                // Overrides are keyed by the short name, so attributes from different namespaces
                // with the same path share one override.
                if (mapping != null && mapping.attributeOverrides != null && mapping.attributeOverrides.containsKey(attrKey)) {
                    ClassMappingManager.AttributeOverride ov = mapping.attributeOverrides.get(attrKey);
                    if (ov.weight() != null) weight = ov.weight();
                }
                // Every weight is floored to 1, so a zero or negative weight still leaves the
                // attribute possible, just rare.
                weights[i] = Math.max(1, weight);
                totalWeight += weights[i];
            }

            // Because every weight is at least 1, the total is only non-positive if the int sum
            // overflows; in that case the pick falls back to uniform.
            if (totalWeight > 0) {
                int roll = ThreadLocalRandom.current().nextInt(totalWeight);
                int cumulative = 0;
                boolean picked = false;
                for (int i = 0; i < remaining.size(); i++) {
                    cumulative += weights[i];
                    if (roll < cumulative) {
                        selected.add(remaining.remove(i));
                        picked = true;
                        break;
                    }
                }
                if (!picked && !remaining.isEmpty()) {
                    selected.add(remaining.remove(remaining.size() - 1));
                }
            } else {
                selected.add(remaining.remove(ThreadLocalRandom.current().nextInt(remaining.size())));
            }
        }

        return selected;
    }

    /**
     * Carries a rolled value plus the normalized (0.0-1.0) rarity the roll represents.
     */
    private record RollResult(double value, double rollPercent) {}

    /**
     * Map a rarity percentile (0-1) onto the value range. A percentile of exactly 1 lands on the
     * best end, and inverted attributes read their rarity off the lower edge of the range.
     */
    public static double valueAt(Identifier attribute, double min, double max, double t) {
        boolean inverted = AttributeNames.isInverted(attribute);
        // Returning the endpoint directly keeps a perfect roll exactly equal to the bound, free of
        // floating-point rounding in min + 1 × (max - min).
        if (t == 1.0) return inverted ? min : max;
        // With min 2, max 6 and t 0.25 this gives 3. For an inverted attribute it gives 5.
        return inverted ? max - t * (max - min) : min + t * (max - min);
    }

    /**
     * Inverse of {@link #valueAt}: the 0-1 rarity a value represents within its range, where 1 is
     * always the best. A degenerate range (min == max) is treated as a perfect roll.
     */
    public static double percentOf(Identifier attribute, double min, double max, double value) {
        // A zero-width range would divide by zero, so it counts as perfect.
        if (max == min) return 1.0;
        // With min 2, max 6 and value 3 the raw percent is 0.25, or 0.75 if inverted. Values
        // outside the range, such as infused ones, clamp to 0 or 1.
        double raw = AttributeNames.isInverted(attribute) ? (max - value) / (max - min) : (value - min) / (max - min);
        return Math.max(0.0, Math.min(1.0, raw));
    }

    /**
     * Roll the value for a single attribute within its (override- and multiplier-adjusted) range.
     */
    private static RollResult rollAttributeValueWithPercent(ClassManager.ClassAttribute classAttr, ClassMappingManager.TagMapping mapping) {
        double min = classAttr.min();
        double max = classAttr.max();

        // Apply per-attribute overrides from tag mapping
        String attrKey = getAttributeName(classAttr);
        // Overrides are applied before the multiplier, so overridden bounds are scaled too.
        if (mapping != null && mapping.attributeOverrides != null && mapping.attributeOverrides.containsKey(attrKey)) {
            ClassMappingManager.AttributeOverride ov = mapping.attributeOverrides.get(attrKey);
            if (ov.min() != null) min = ov.min();
            if (ov.max() != null) max = ov.max();
        }

        // Apply mapping multiplier to value range
        if (mapping != null && mapping.attributeMultiplier != null) {
            min *= mapping.attributeMultiplier;
            max *= mapping.attributeMultiplier;
        }

        // Ensure min <= max for negative-range attributes
        if (min > max) {
            double temp = min;
            min = max;
            max = temp;
        }

        // Anything within 0.5% of perfect rolls as a perfect roll (exactly the best end).
        double t = ThreadLocalRandom.current().nextDouble();
        // Roughly 0.5% of rolls are snapped to 1.0. Only these can earn rolled_perfect, because
        // the check needs rollPercent >= 1.0.
        if (t >= PERFECT_ROLL_THRESHOLD) {
            t = 1.0;
        }
        double value = valueAt(classAttr.attribute(), min, max, t);
        // The stored percent is the rarity t, not the value's position in the range. For inverted
        // attributes a high t means a low value.
        return new RollResult(value, t);
    }

    /** At or above this percentile a roll counts as perfect. */
    public static final double PERFECT_ROLL_THRESHOLD = 0.995;

    /**
     * Result of a chaos reroll: the rerolled modifiers, the per-affix star counts, and which affix
     * holds the red star (-1 if none).
     *
     * @param modifiers        the rerolled modifiers
     * @param starDistribution per-affix star count, index-aligned to the modifier list
     * @param redStar          index of the affix holding the red star, or -1 if none
     */
    public record ChaosRollResult(
            List<ModComponents.AttributeModifierData> modifiers,
            List<Integer> starDistribution,
            int redStar) {}

    /**
     * Roll a fresh set of affixes for an existing class and scale them by the given infusion state.
     * Rolls are generated like a normal class roll but against the given class, using the tag mapping
     * for per-attribute overrides and exclusions.
     *
     * @param classId  the existing class to roll for
     * @param isWeapon whether to roll from the weapon pool
     * @param infusionLevel the infusion level to scale by
     * @param infusionStars how many stars to distribute across the positive affixes
     * @param redUnlocked whether the first distributed star becomes the red star
     * @param mapping  the tag mapping for overrides and exclusions, or null
     * @return the reroll result, or null if the class does not exist or has no positive attributes left
     */
    public static ChaosRollResult rollAffixesForExistingClass(
            String classId, boolean isWeapon, int infusionLevel, int infusionStars, boolean redUnlocked,
            @Nullable ClassMappingManager.TagMapping mapping) {
        ClassManager.ClassDef classDef = ClassManager.INSTANCE.getClass(classId);

        if (classDef == null) {
            MelviNia.LOGGER.warn("Chaos reroll: class {} does not exist; nothing is rerolled", classId);
            return null;
        }

        List<ClassManager.ClassAttribute> positivePool = classDef.getPositivePool(isWeapon);
        List<ClassManager.ClassAttribute> negativePool = classDef.getNegativePool(isWeapon);

        // Apply attribute exclusions from the tag mapping
        List<ClassManager.ClassAttribute> activePositive = positivePool != null ? new ArrayList<>(positivePool) : new ArrayList<>();
        List<ClassManager.ClassAttribute> activeNegative = negativePool != null ? new ArrayList<>(negativePool) : new ArrayList<>();
        if (mapping != null && mapping.excludeAttributes != null) {
            activePositive.removeIf(attr -> mapping.excludeAttributes.contains(getAttributeName(attr)));
            activeNegative.removeIf(attr -> mapping.excludeAttributes.contains(getAttributeName(attr)));
        }

        if (activePositive.isEmpty()) {
            MelviNia.LOGGER.warn("Chaos reroll: class {} has no positive attributes left; nothing is rerolled", classId);
            return null;
        }

        int attributeCount;
        // This path has no affix-count weights override, so the count comes only from the class
        // config or the defaults.
        if (classDef.hasCustomAffixCounts()) {
            attributeCount = classDef.rollAttributeCount(ThreadLocalRandom.current());
        } else if (classDef.hasCustomAffixWeights()) {
            attributeCount = classDef.rollAttributeCountWeighted(ThreadLocalRandom.current());
        } else {
            attributeCount = rollAttributeCountDefault();
        }
        attributeCount = Math.min(attributeCount, activePositive.size());

        // Fully reroll the affixes (new rolls and possibly a new count)
        List<ModComponents.AttributeModifierData> rolled = rollAffixes(classDef, activePositive, activeNegative, attributeCount, mapping);

        List<Integer> starCounts = new ArrayList<>();
        for (int r = 0; r < rolled.size(); r++) starCounts.add(0);

        List<Integer> positiveIdx = new ArrayList<>();
        for (int i = 0; i < rolled.size(); i++) if (!rolled.get(i).isNegative()) positiveIdx.add(i);

        // Each star goes to a uniformly random positive affix; the first one is the red star if unlocked.
        int redStarIndex = -1;
        // With no positive affixes or no stars, every count stays 0 and redStarIndex stays -1.
        if (!positiveIdx.isEmpty() && infusionStars > 0) {
            for (int s = 0; s < infusionStars; s++) {
                // Stars are drawn independently, so one affix can collect several. If stars land
                // on affixes [0, 0, 2] the counts become [2, 0, 1].
                int i = positiveIdx.get(ThreadLocalRandom.current().nextInt(positiveIdx.size()));
                starCounts.set(i, starCounts.get(i) + 1);
                // The red star is whichever affix receives the first star. If later stars land on
                // it too, infusedValue counts only one of its stars as red.
                if (s == 0 && redUnlocked) {
                    redStarIndex = i;
                }
            }
        }

        List<ModComponents.AttributeModifierData> result = new ArrayList<>();
        for (int i = 0; i < rolled.size(); i++) {
            ModComponents.AttributeModifierData rm = rolled.get(i);
            // Scaling always starts from baseValue, so repeated rerolls or infusions never
            // compound. Negative affixes never receive stars, but they still take the per-level
            // factor.
            double value = infusedValue(rm.baseValue(), infusionLevel, starCounts.get(i), i == redStarIndex);
            result.add(new ModComponents.AttributeModifierData(rm.attributeId(), rm.baseValue(), value, rm.operation(), rm.rollPercent(), rm.isNegative(), rm.setBonusEligible()));
        }
        return new ChaosRollResult(result, starCounts, redStarIndex);
    }

}
