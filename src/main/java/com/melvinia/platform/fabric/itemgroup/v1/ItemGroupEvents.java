package com.melvinia.platform.fabric.itemgroup.v1;

import com.melvinia.platform.fabric.event.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Events to modify items displayed in an item group, i.e. a creative tab.
 */
public final class ItemGroupEvents {
    private ItemGroupEvents() {
    }

    /**
     * Concurrent map so events may be created from any thread; one Event per tab key.
     */
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyEntries>> EVENTS = new ConcurrentHashMap<>();

    /**
     * Retrieves the {@link Event} wrapping group modification event for a given creative tab key.
     *
     * @param key {@link ResourceKey} of the {@link CreativeModeTab} being extended.
     * @return group modification event for the given creative tab
     */
    public static Event<ModifyEntries> modifyEntriesEvent(final ResourceKey<CreativeModeTab> key) {
        // computeIfAbsent keeps one Event per key, so listeners registered through repeated calls
        // all land on it.
        return EVENTS.computeIfAbsent(key,
                i -> new Event<>(listeners -> entries -> {
                    for (ModifyEntries event : listeners) {
                        event.modifyEntries(entries);
                    }
                }));
    }

    /**
     * Retrieves the existing {@link Event} wrapping group modification event for a given creative tab key.
     *
     * @param key {@link ResourceKey} of the {@link CreativeModeTab} being extended.
     * @return group modification event for the given creative tab, or {@code null} if no event has been created for it
     */
    public static Event<ModifyEntries> existing(final ResourceKey<CreativeModeTab> key) {
        // Never creates an Event; returns null for keys no one has asked for, so callers can skip
        // tabs without listeners.
        return EVENTS.get(key);
    }

    /**
     * Listens for entries being added to a creative tab.
     */
    @FunctionalInterface
    public interface ModifyEntries {
        /**
         * Callback for when the entries in a creative tab are being built.
         *
         * @param entries the builder of the creative tab, use {@link Entries#accept} to add entries
         */
        void modifyEntries(Entries entries);
    }

    /**
     * Building of entries for creative tabs.
     */
    public interface Entries {
        /**
         *
         * @param itemStack ItemStack to add
         */
        void accept(ItemStack itemStack);

        /**
         *
         * @param item Item to add
         */
        default void accept(ItemLike item) {
            // Wraps the item in a stack of count one.
            accept(new ItemStack(item));
        }
    }
}
