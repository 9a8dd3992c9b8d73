package com.melvinia.platform.fabric.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * Fabric Color Provider Registry.
 *
 * <p>Collects item and block color providers together with the targets they apply to.</p>
 */
@SuppressWarnings({"UnstableApiUsage", "unused"})
public final class ColorProviderRegistry<T, P> {

	/** Item Color Provider Registry. */
	public static final ColorProviderRegistry<ItemLike, ItemColor> ITEM = new ColorProviderRegistry<>();

	/** Block Color Provider Registry. */
	public static final ColorProviderRegistry<Block, BlockColor> BLOCK = new ColorProviderRegistry<>();

	// targets is the varargs array exactly as given. An array passed directly is stored as is, not
	// copied, and may be empty.
	public record Entry<T, P>(P provider, T[] targets) {
	}

	private final List<Entry<T, P>> entries = new ArrayList<>();

	private ColorProviderRegistry() {
	}

	/**
	 * Register a color provider implementation for any number of targets.
	 * @param provider the color provider
	 * @param blocks the targets
	 */
	@SafeVarargs
	public final void register(P provider, T... blocks) {
		// Each call adds a new entry. Registering the same provider twice keeps both entries.
		entries.add(new Entry<T, P>(provider, blocks));
	}

	/**
	 * @return list<entry<target, color provider>>
	 */
	public List<Entry<T, P>> entries() {
		// Returns the live list.
		return entries;
	}
}
