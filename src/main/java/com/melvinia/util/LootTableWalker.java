/*
 * Estimates, for each item a loot table can drop, the chance it shows up at least once, reading
 * pools and entries through mixin accessors. For each pool, item weights are gathered recursively
 * through nested entries, and each item's chance is its weight over the pool total. These chances
 * are then combined across pools as if the pools were independent. The list that comes back is
 * sorted from most to least likely.
 */
package com.melvinia.util;

import com.melvinia.mixin.CombinedEntryChildrenAccessor;
import com.melvinia.mixin.ItemEntryItemAccessor;
import com.melvinia.mixin.LeafEntryWeightAccessor;
import com.melvinia.mixin.LootPoolEntriesAccessor;
import com.melvinia.mixin.LootTablePoolsAccessor;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.CompositeEntryBase;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

public final class LootTableWalker {
    private LootTableWalker() {}

    /**
     * chance lies in 0..1 and is the combined probability of at least one drop across all pools.
     */
    public record WeightedItem(Item item, float chance) {}

    public static List<WeightedItem> walk(LootTable table) {
        List<LootPool> pools = ((LootTablePoolsAccessor) table).melvinia$getPools();
        Map<Item, Float> accumulated = new LinkedHashMap<>();

        for (LootPool pool : pools) {
            Map<Item, Integer> itemWeights = new LinkedHashMap<>();
            for (LootPoolEntryContainer entry : ((LootPoolEntriesAccessor) pool).melvinia$getEntries()) {
                collectItems(entry, itemWeights);
            }
            // A pool with no item entries is skipped, which also keeps totalWeight from being zero
            // in the division.
            if (itemWeights.isEmpty()) continue;
            int totalWeight = itemWeights.values().stream().mapToInt(Integer::intValue).sum();
            for (var entry : itemWeights.entrySet()) {
                Item item = entry.getKey();
                // Air is left out of the result but its weight stays in totalWeight, so it still
                // lowers other items' chances. For example, air 1 and diamond 3 gives diamond
                // 0.75.
                if (item == Items.AIR) continue;
                float chance = (float) entry.getValue() / totalWeight;
                float existing = accumulated.getOrDefault(item, 0f);
                // Probability of appearing in at least one pool: 1 − (1 − existing)(1 − chance).
                // For example, 0.5 in two pools gives 0.75.
                accumulated.put(item, 1f - (1f - existing) * (1f - chance));
            }
        }

        return accumulated.entrySet().stream()
            .map(e -> new WeightedItem(e.getKey(), e.getValue()))
            .sorted(Comparator.comparingDouble(WeightedItem::chance).reversed())
            .toList();
    }

    /**
     * Composite entries are walked through all their children. Entry types other than LootItem and
     * composites add nothing.
     */
    private static void collectItems(LootPoolEntryContainer entry, Map<Item, Integer> itemWeights) {
        if (entry instanceof LootItem lootItem) {
            Item item = ((ItemEntryItemAccessor) lootItem).melvinia$getItem().value();
            int weight = ((LeafEntryWeightAccessor) lootItem).melvinia$getWeight();
            // Weights below 1 count as 1. The same item listed more than once in a pool has its
            // weights summed.
            itemWeights.merge(item, Math.max(1, weight), Integer::sum);
        } else if (entry instanceof CompositeEntryBase composite) {
            for (LootPoolEntryContainer child : ((CombinedEntryChildrenAccessor) composite).melvinia$getChildren()) {
                collectItems(child, itemWeights);
            }
        }
    }
}
