/*
 * Keeps one shared map from item to burn time. Each ItemLike is reduced to its item, so a block
 * and its item share a single entry.
 */
package com.melvinia.platform.fabric.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class FuelRegistry {
    public static final FuelRegistry INSTANCE = new FuelRegistry();

    private FuelRegistry() {
    }

    private final Map<Item, Integer> times = new HashMap<>();

    public void add(ItemLike item, int time) {
        times.put(item.asItem(), time);
    }

    /**
     * Returns null when no time has been added for the item.
     */
    public Integer get(ItemLike item) {
        return times.get(item.asItem());
    }

    public void forEach(BiConsumer<Item, Integer> consumer) {
        times.forEach(consumer);
    }
}
