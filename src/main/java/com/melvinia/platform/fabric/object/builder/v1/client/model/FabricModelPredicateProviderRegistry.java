package com.melvinia.platform.fabric.object.builder.v1.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Fabric Item Api Model Predicate Provider Registry.
 */
@SuppressWarnings({"UnstableApiUsage", "unused"})
public final class FabricModelPredicateProviderRegistry {

	// One registered item property: the item, the property id and the function that computes its
	// value.
	public record Entry(Item item, ResourceLocation id, ClampedItemPropertyFunction function) {
	}

	private static final List<Entry> ENTRIES = new ArrayList<>();

	private FabricModelPredicateProviderRegistry() {
	}

	/**
	 * Tells the model predicate provider which item will be registered with an id and will be passed as value of an override of the item.
	 * @param item the item
	 * @param id the id of the property
	 * @param provider the value of the override
	 */
	public static void register(Item item, ResourceLocation id, ClampedItemPropertyFunction provider) {
		// Entries are only added, never checked. Registering the same item and id again adds a
		// second entry rather than replacing the first.
		ENTRIES.add(new Entry(item, id, provider));
	}

	/**
	 * @return list of entries.
	 */
	public static List<Entry> entries() {
		// Returns the shared, live static list.
		return ENTRIES;
	}
}
