/*
 * Holds the most recently received rift loot preview on the client in static fields, so every
 * caller reads the same single copy. populate swaps in both maps from a payload and marks the
 * store filled. getMobDrops looks up by entity id, and getChestLoot scans the chest map for the
 * level range that contains a level. Both lookups return an empty list before the first populate.
 */
package com.melvinia.network;

import com.melvinia.util.LootTableWalker;

import java.util.List;
import java.util.Map;

/**
 * Client-side store for the rift loot preview data received in a
 * {@link RiftLootPreviewPayload}.
 */
public final class RiftLootPreviewCache {
    private RiftLootPreviewCache() {}

    /**
     * Both maps start as empty immutable maps, so lookups made before any payload arrives return
     * empty lists instead of failing.
     */
    private static Map<String, List<LootTableWalker.WeightedItem>> mobDrops = Map.of();
    private static Map<String, List<LootTableWalker.WeightedItem>> chestLoot = Map.of();
    private static boolean populated = false;

    /**
     * Replaces both maps wholesale with the payload's own maps, so nothing from an earlier payload
     * survives.
     */
    public static void populate(RiftLootPreviewPayload p) {
        mobDrops = p.mobDrops();
        chestLoot = p.chestLoot();
        populated = true;
    }

    public static boolean isPopulated() {
        return populated;
    }

    /**
     * An entity id with no entry gives an empty list, never null.
     */
    public static List<LootTableWalker.WeightedItem> getMobDrops(String entityId) {
        return mobDrops.getOrDefault(entityId, List.of());
    }

    /** Returns the loot of the first "min-max" level range containing {@code level}. */
    public static List<LootTableWalker.WeightedItem> getChestLoot(int level) {
        // The first match wins, in the map's iteration order, which for a decoded payload is the
        // order the entries were sent. For example, key "10-19" with level 15 parses to min 10 and
        // max 19, and since 10 ≤ 15 ≤ 19 that list is returned.
        for (var entry : chestLoot.entrySet()) {
            String key = entry.getKey();
            int dash = key.indexOf('-');
            if (dash < 0) continue;
            try {
                int min = Integer.parseInt(key.substring(0, dash));
                int max = Integer.parseInt(key.substring(dash + 1));
                if (level >= min && level <= max) {
                    return entry.getValue();
                }
            } catch (NumberFormatException e) {
                // Malformed key, skip
            }
        }
        // Reached when no range holds the level, when every key is malformed, or before populate.
        return List.of();
    }
}
