/*
 * Turns a finished rift into items the player receives. claimReward generates loot in three groups
 * (the chest loot, the budget loot and the supplements), adds any loot stored on the key to the
 * supplements, and passes everything through enforceAffixOverrides, which re-rolls class data at
 * level 122 and above. It then merges each group, packs it into shulker boxes or a pouch when the
 * level is high enough, and gives it out. Last, it sends a chat summary and an overlay message.
 * buildKey, keyName and keyColor all take their item, name or colour from the era of the level.
 */
package com.melvinia.rift;

import com.melvinia.component.MobLootData;
import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassManager;
import com.melvinia.data.ClassMappingManager;
import com.melvinia.data.ClassRoller;
import com.melvinia.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;

import org.jetbrains.annotations.Nullable;

/**
 * Reward claiming: processes rift loot and delivers it to the player.
 */
public final class RiftReward {

    private RiftReward() {}

    /**
     * Equal to ANCHOR_LOW, so the interpolation factor is 0 at the first level where overrides
     * apply.
     */
    private static final int AFFIX_OVERRIDE_MIN_LEVEL = 122;
    /** Lerp anchor points: [122] start values and [150] end values for override weights. */
    private static final double ANCHOR_LOW = 122, ANCHOR_HIGH = 150;

    /** Per-range lerp: different weight distribution at [122] vs [150] per range. */
    private record AffixOverride(String rangeKey, int[] anchor122, int[] anchor150) {}

    /**
     * Each array gives weight i for rolling i+1 positive affixes, and both anchors of an entry
     * have the same length. findOverride matches a key built by detectAffixRange, so a range such
     * as "1-3" has no entry and gets no override.
     */
    private static final List<AffixOverride> AFFIX_OVERRIDES = List.of(
            new AffixOverride("1-4", new int[]{0, 50, 40, 10}, new int[]{0, 10, 70, 20}),
            new AffixOverride("1-2", new int[]{35, 65}, new int[]{15, 85}),
            new AffixOverride("2-3", new int[]{0, 65, 35}, new int[]{0, 30, 70}),
            new AffixOverride("3-4", new int[]{0, 0, 65, 35}, new int[]{0, 0, 27, 73})
    );

    /**
     * Chest loot at or above this level is packed into shulker boxes, 27 stacks per box (one box's
     * slot count). Budget loot goes into one pouch from level 122.
     */
    private static final int SHULKER_BOX_MIN_LEVEL = 145;
    private static final int SHULKER_SLOT_LIMIT = 27;
    private static final int NETHERITE_POUCH_MIN_LEVEL = 122;

    /** Detect the positive affix range for a ClassDef (1-based).
     * Returns null if uncontrolled (min=max=1) or if no affix count has a positive weight.
     */
    @Nullable
    private static String detectAffixRange(ClassManager.ClassDef def) {
        // Explicit min/max counts take priority over the weight array. A fixed 1-1 class is left
        // alone.
        if (def.hasCustomAffixCounts() && def.minPositiveAffixes != null && def.maxPositiveAffixes != null) {
            if (def.minPositiveAffixes == 1 && def.maxPositiveAffixes == 1) return null;
            return def.minPositiveAffixes + "-" + def.maxPositiveAffixes;
        }
        // A class with neither custom counts nor custom weights is treated as the full 1-4 range.
        if (!def.hasCustomAffixWeights()) return "1-4";

        // Finds the 1-based span of non-zero weights. For example, {0, 5, 3, 0} gives "2-3", and
        // an all-zero array gives null.
        int[] weights = def.affixCountWeights;
        int firstNonZero = -1;
        int lastNonZero = 0;
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] > 0) {
                if (firstNonZero == -1) firstNonZero = i + 1;
                lastNonZero = i + 1;
            }
        }
        if (firstNonZero == -1) return null;
        return firstNonZero + "-" + lastNonZero;
    }

    @Nullable
    private static AffixOverride findOverride(String rangeKey) {
        for (AffixOverride o : AFFIX_OVERRIDES) {
            if (o.rangeKey.equals(rangeKey)) return o;
        }
        return null;
    }

    /** Compute lerped weights for the given override and level. */
    private static int[] computeLerpedWeights(AffixOverride override, int riftLevel) {
        // t is 0 at level 122 and 1 at level 150. Above 150, t passes 1 and the weights keep
        // moving past the 150 anchor, which is why the results are clamped at 0.
        double t = (riftLevel - ANCHOR_LOW) / (ANCHOR_HIGH - ANCHOR_LOW);
        int[] weights = new int[override.anchor122.length];
        for (int i = 0; i < weights.length; i++) {
            // At level 136, t = 0.5, so the "1-4" entry becomes {0, 30, 55, 15}. At level 178, t =
            // 2, and its second weight, 50 + 2 × (−40) = −30, is clamped to 0.
            weights[i] = Math.max(0, (int) Math.round(override.anchor122[i] + t * (override.anchor150[i] - override.anchor122[i])));
        }
        return weights;
    }

    /** Get minimum affix count from weights array (first non-zero index + 1). */
    private static int getMinAffixFromWeights(int[] weights) {
        // For {0, 30, 55, 15} this returns 2. An all-zero array falls back to a minimum of 1.
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] > 0) return i + 1;
        }
        return 1;
    }

    /**
     * Post-process loot items: enforce drop distribution at rift level >= 122.
     * For each item with CLASS_DATA: if positive affix count is below target, strip and re-roll.
     * For items without CLASS_DATA:
     * look up the item's source class via ClassMappingManager and roll with override weights.
     * Does nothing below rift level 122.
     */
    private static void enforceAffixOverrides(List<ItemStack> items, ServerPlayer player, int riftLevel) {
        // Below this level, loot keeps whatever class data it was generated with, and unclassed
        // items are not rolled here.
        if (riftLevel < AFFIX_OVERRIDE_MIN_LEVEL) return;

        for (ItemStack stack : items) {
            if (stack.isEmpty()) continue;

            // Items that already have a class are re-rolled only when they have too few positive
            // affixes. An item that meets the minimum keeps its rolled modifiers.
            if (stack.has(ModComponents.CLASS_DATA)) {
                // Items that already have class data
                ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
                if (classData == null) continue;

                ClassManager.ClassDef def = ClassManager.INSTANCE.getClass(classData.classId());
                if (def == null) continue;

                String rangeKey = detectAffixRange(def);
                if (rangeKey == null) continue;

                AffixOverride override = findOverride(rangeKey);
                if (override == null) continue;

                int[] overrideWeights = computeLerpedWeights(override, riftLevel);
                int minPositive = getMinAffixFromWeights(overrideWeights);
                // Only non-negative modifiers are counted. For example, a "3-4" item at level 122
                // needs at least 3 positive modifiers, so an item with 2 positive and 1 negative
                // is re-rolled.
                long actual = classData.modifiers().stream().filter(m -> !m.isNegative()).count();
                if (actual >= minPositive) continue;

                // The old class data is removed before rolling again with the interpolated
                // weights.
                stack.remove(ModComponents.CLASS_DATA);
                ClassRoller.rollClass(stack, player, ClassRoller.RollSource.LOOT_CHEST, overrideWeights);
            } else {
                // Items without CLASS_DATA
                ClassMappingManager.TagMapping mapping = ClassMappingManager.INSTANCE.getMapping(stack, player.level());
                // An item with no mapping to any class is left as it is.
                if (mapping == null || mapping.classes == null || mapping.classes.isEmpty()) continue;

                ClassManager.ClassDef def = null;
                // The range is taken from the first mapped class that ClassManager knows. Other
                // mapped classes do not affect the weights.
                for (ClassMappingManager.ClassEntry entry : mapping.classes) {
                    def = ClassManager.INSTANCE.getClass(entry.classId());
                    if (def != null) break;
                }
                if (def == null) continue;

                String rangeKey = detectAffixRange(def);
                // Unclassed items always get a class roll here. The default roll is used when the
                // class has no range or its range has no override.
                if (rangeKey == null) {
                    ClassRoller.rollClass(stack, player, ClassRoller.RollSource.LOOT_CHEST);
                    continue;
                }
                AffixOverride override = findOverride(rangeKey);
                if (override == null) {
                    ClassRoller.rollClass(stack, player, ClassRoller.RollSource.LOOT_CHEST);
                    continue;
                }

                int[] overrideWeights = computeLerpedWeights(override, riftLevel);
                ClassRoller.rollClass(stack, player, ClassRoller.RollSource.LOOT_CHEST, overrideWeights);
            }
        }
    }

    /**
     * Build a rift key item for the given level.
     */
    public static ItemStack buildKey(int level, int completedWaves, int maxWave, boolean completed, @Nullable List<ItemStack> mobLoot) {
        RiftLevelData.Era era = RiftLevelData.getEra(level);

        // The switch covers each era, so every level maps to exactly one key item. keyName,
        // keyColor and claimReward use the same era split.
        Item keyItem = switch (era) {
            case PURE -> ModItems.RIFT_KEY;
            case GREATER -> ModItems.TWISTED_RIFT_KEY;
            case PERFECT -> ModItems.CURSED_RIFT_KEY;
        };

        ItemStack key = new ItemStack(keyItem);
        key.set(ModComponents.RIFT_KEY_LEVEL, level);
        key.set(ModComponents.RIFT_KEY_WAVE, new ModComponents.RiftKeyWaveData(completedWaves, maxWave, completed));

        if (mobLoot != null && !mobLoot.isEmpty()) {
            // Only the list is copied, not the stacks in it. An empty or null list leaves the key
            // without the loot component.
            key.set(ModComponents.RIFT_KEY_CHEST_LOOT, new MobLootData(new ArrayList<>(mobLoot)));
        }

        return key;
    }

    /** Get the display name for a key at level. */
    public static String keyName(int level) {
        return switch (RiftLevelData.getEra(level)) {
            case PURE -> "Rift Key";
            case GREATER -> "Twisted Rift Key";
            case PERFECT -> "Cursed Rift Key";
        };
    }

    /** Get the key color formatting. */
    public static ChatFormatting keyColor(int level) {
        return switch (RiftLevelData.getEra(level)) {
            case PURE -> ChatFormatting.GREEN;
            case GREATER -> ChatFormatting.LIGHT_PURPLE;
            case PERFECT -> ChatFormatting.GOLD;
        };
    }

    /**
     * Claim rewards for a player based on rift level.
     */
    public static void claimReward(ServerPlayer player, int level, @Nullable MobLootData chestLoot,
                                    @Nullable ModComponents.RiftKeyWaveData waveData) {
        // Without wave data, the reward multiplier defaults to 1.0.
        RiftLootTable.SeparatedLoot separated = RiftLootTable.generateLootSeparated(player, level,
                waveData != null ? waveData.getRewardMultiplier() : 1.0);

        List<ItemStack> mobLoot = new ArrayList<>(separated.chestLoot());
        List<ItemStack> bossLoot = new ArrayList<>(separated.budgetLoot());
        List<ItemStack> supplementLoot = new ArrayList<>(separated.supplementLoot());

        // Include key-stored chest loot
        if (chestLoot != null && !chestLoot.isEmpty()) {
            // The stacks are copied, so changes made later during rolling and merging leave the
            // key's stored data untouched.
            for (ItemStack stack : chestLoot.items()) {
                supplementLoot.add(stack.copy());
            }
        }

        // allLoot holds the same stack objects as the three group lists. Re-rolls made through
        // allLoot are therefore seen when those lists are merged and delivered below.
        List<ItemStack> allLoot = new ArrayList<>();
        allLoot.addAll(mobLoot);
        allLoot.addAll(bossLoot);
        allLoot.addAll(supplementLoot);

        // When there is no loot at all, nothing is given and neither the summary nor the overlay
        // message is sent.
        if (allLoot.isEmpty()) return;

        // Post-process: enforce drop distribution at rift level >= 122
        enforceAffixOverrides(allLoot, player, level);

        // Copy items for summary BEFORE moving into containers
        List<ItemStack> itemsCopy = new ArrayList<>();
        // The summary copies are taken after re-rolling, so the chat shows the final classes. They
        // are also taken before merging, and the summary does its own grouping.
        for (ItemStack s : allLoot) {
            if (!s.isEmpty()) itemsCopy.add(s.copy());
        }

        // Merge stackable loot so same-type items occupy fewer slots
        List<ItemStack> mobMerged = RiftLootCollector.mergeLoot(mobLoot);
        List<ItemStack> bossMerged = RiftLootCollector.mergeLoot(bossLoot);
        List<ItemStack> supMerged = RiftLootCollector.mergeLoot(supplementLoot);

        // Route based on rift level
        if (level >= SHULKER_BOX_MIN_LEVEL) {
            // Endgame: treasure shulker (split across multiple if loot exceeds 27 slots)
            List<ItemStack> nonEmpty = mobMerged.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
            if (!nonEmpty.isEmpty()) {
                int idx = 0;
                while (idx < nonEmpty.size()) {
                    // Each box takes at most 27 stacks. For example, 60 merged stacks become boxes
                    // of 27, 27 and 6.
                    int end = Math.min(idx + SHULKER_SLOT_LIMIT, nonEmpty.size());
                    ItemStack shulker = createTreasureShulker(nonEmpty.subList(idx, end), level);
                    insertOrDrop(player, shulker);
                    idx = end;
                }
            }
        } else {
            // Non-endgame: regular items in inventory
            for (ItemStack s : mobMerged) {
                if (!s.isEmpty()) insertOrDrop(player, s);
            }
        }

        // At 122 to 144, chest loot is given loose while budget loot goes into the pouch. From
        // 145, both are packed into containers.
        if (level >= NETHERITE_POUCH_MIN_LEVEL) {
            // 122+: boss loot in a single Netherite Pouch
            List<ItemStack> bossNonEmpty = bossMerged.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
            if (!bossNonEmpty.isEmpty()) {
                ItemStack pouch = new ItemStack(ModItems.MOB_LOOT_POUCH);
                pouch.set(ModComponents.MOB_LOOT, new MobLootData(bossNonEmpty));
                pouch.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                        Component.literal("Netherite Pouch").withStyle(ChatFormatting.DARK_PURPLE));
                insertOrDrop(player, pouch);
            }
        } else {
            // Below 122: boss loot as regular items in inventory
            for (ItemStack s : bossMerged) {
                if (!s.isEmpty()) insertOrDrop(player, s);
            }
        }

        // Loot supplements: always deliver as regular items in inventory
        for (ItemStack s : supMerged) {
            // Supplements, including the loot stored on the key, are never packed into a container
            // at any level.
            if (!s.isEmpty()) insertOrDrop(player, s);
        }

        // Send reward summary in chat
        sendRewardSummary(player, level, itemsCopy);

        // Notify
        RiftLevelData.Era era = RiftLevelData.getEra(level);
        // Same era-to-colour mapping as keyColor and the summary header.
        ChatFormatting color = switch (era) {
            case PURE -> ChatFormatting.GREEN;
            case GREATER -> ChatFormatting.LIGHT_PURPLE;
            case PERFECT -> ChatFormatting.GOLD;
        };
        player.sendOverlayMessage(Component.literal("Rift rewards claimed!").withStyle(color));
    }

    /** Create a shulker box filled with items at the given rift level. */
    private static ItemStack createTreasureShulker(List<ItemStack> items, int level) {
        ItemStack shulker = new ItemStack(Items.SHULKER_BOX);
        // items may be a subList view of the merged list. It is read here while that list is still
        // unchanged.
        shulker.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        shulker.set(DataComponents.CUSTOM_NAME,
                Component.literal("Rift L" + level + " Treasure").withStyle(ChatFormatting.GOLD));
        return shulker;
    }

    /** Insert item into player inventory or drop it. */
    private static void insertOrDrop(ServerPlayer player, ItemStack stack) {
        // Every item delivered by claimReward passes through this single method, so a change here
        // changes the delivery of all rift rewards.
        com.melvinia.util.PlayerGive.giveOrHover(player, stack);
    }

    /** Send a chat message listing the rift reward items with hoverable tooltips. */
    private static void sendRewardSummary(ServerPlayer player, int level, List<ItemStack> items) {
        // claimReward passes only non-empty copies, so an empty list here means there is nothing
        // to report.
        if (items.isEmpty()) return;

        RiftLevelData.Era era = RiftLevelData.getEra(level);
        ChatFormatting color = switch (era) {
            case PURE -> ChatFormatting.GREEN;
            case GREATER -> ChatFormatting.LIGHT_PURPLE;
            case PERFECT -> ChatFormatting.GOLD;
        };

        MutableComponent msg = Component.literal("Rift L" + level + " Rewards: ").withStyle(color);

        // Group duplicates: item -> total count
        List<ItemStack> uniqueItems = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();

        for (ItemStack stack : items) {
            if (stack.isEmpty()) continue;
            int foundIdx = -1;
            for (int i = 0; i < uniqueItems.size(); i++) {
                // Stacks with the same item and components are merged by adding their counts. For
                // example, 16 and 8 of an identical item show as "24x". Items that differ in class
                // data stay as separate entries.
                if (ItemStack.isSameItemSameComponents(uniqueItems.get(i), stack)) {
                    foundIdx = i;
                    break;
                }
            }
            if (foundIdx >= 0) {
                counts.set(foundIdx, counts.get(foundIdx) + stack.getCount());
            } else {
                uniqueItems.add(stack);
                counts.add(stack.getCount());
            }
        }

        boolean first = true;
        for (int i = 0; i < uniqueItems.size(); i++) {
            ItemStack item = uniqueItems.get(i);
            int count = counts.get(i);

            if (!first) msg.append(Component.literal(", ").withStyle(ChatFormatting.DARK_GRAY));
            first = false;

            // Empty stacks were skipped during grouping, so every entry meets the non-empty
            // requirement of fromNonEmptyStack.
            HoverEvent.ShowItem hoverEvent = new HoverEvent.ShowItem(ItemStackTemplate.fromNonEmptyStack(item));
            Component itemName = item.getHoverName();
            Style nameStyle = itemName.getStyle();

            MutableComponent entry = Component.empty();
            // Each part of the entry (brackets, count and name) carries the hover event, so
            // hovering any part shows the item tooltip. The brackets take the style of the item
            // name.
            entry.append(Component.literal("[").setStyle(nameStyle.withHoverEvent(hoverEvent)));
            // The count prefix is shown only for more than one item, so a single item appears as
            // just its bracketed name.
            if (count > 1)
                entry.append(Component.literal(count + "x ").withStyle(ChatFormatting.GRAY)
                        .withStyle(s -> s.withHoverEvent(hoverEvent)));
            entry.append(itemName.copy().withStyle(s -> s.withHoverEvent(hoverEvent)));
            entry.append(Component.literal("]").setStyle(nameStyle.withHoverEvent(hoverEvent)));
            msg.append(entry);
        }

        player.sendSystemMessage(msg);
    }
}
