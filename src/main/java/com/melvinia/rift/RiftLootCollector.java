package com.melvinia.rift;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

/**
 * Intercepts mob drops within rift instances and collects them into a registered
 * bucket instead of letting them spawn as ItemEntities. Keyed by riftId.
 */
public final class RiftLootCollector {

    private RiftLootCollector() {}

    /**
     * Keyed by riftId. The registry holds the caller's own list, so intercepted drops land
     * directly in that list.
     */
    private static final Map<UUID, List<ItemStack>> REGISTRY = new ConcurrentHashMap<>();

    public static void register(UUID riftId, List<ItemStack> bucket) {
        REGISTRY.put(riftId, bucket);
    }

    public static void unregister(UUID riftId) {
        REGISTRY.remove(riftId);
    }

    public static void unregisterAll(Collection<UUID> riftIds) {
        for (UUID id : riftIds) {
            REGISTRY.remove(id);
        }
    }

    /**
     * Tries to intercept a drop for a mob belonging to the given rift.
     * Returns true if intercepted (caller should NOT spawn the ItemEntity).
     */
    public static boolean interceptDrop(UUID riftId, ItemStack drop) {
        List<ItemStack> bucket = REGISTRY.get(riftId);
        // With no bucket registered for this rift, or an empty drop, this returns false and the
        // caller spawns the item as usual.
        if (bucket == null || drop.isEmpty()) return false;
        // Stores a copy, so later changes to the caller's drop never alter the collected stack.
        bucket.add(drop.copy());
        return true;
    }

    /**
     * Deduplicates and consolidates a list of collected loot stacks.
     * Same-item stacks are merged up to their max stack size.
     */
    public static List<ItemStack> mergeLoot(List<ItemStack> raw) {
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack stack : raw) {
            if (stack.isEmpty()) continue;
            int remaining = stack.getCount();
            for (ItemStack existing : merged) {
                // Stop scanning once the whole stack has been placed.
                if (remaining <= 0) break;
                // Stacks in merged are always copies, so growing them never changes the stacks in
                // raw.
                if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    int space = existing.getMaxStackSize() - existing.getCount();
                    if (space > 0) {
                        int transfer = Math.min(remaining, space);
                        existing.grow(transfer);
                        remaining -= transfer;
                    }
                }
            }
            // The leftover is split into new stacks capped at the max size. For example, 100 of a
            // 64-stack item with no room left gives 64 and 36.
            while (remaining > 0) {
                ItemStack copy = stack.copy();
                copy.setCount(Math.min(remaining, copy.getMaxStackSize()));
                merged.add(copy);
                remaining -= copy.getCount();
            }
        }
        return merged;
    }

    public static void clearAll() {
        REGISTRY.clear();
    }
}
