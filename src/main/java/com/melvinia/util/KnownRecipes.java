package com.melvinia.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.Level;

/**
 * Side-safe access to a {@link RecipeMap}:
 *
 *  - Server (dedicated or integrated): the server's own recipe map.
 *  - Client: {@link #client}, a mirror kept up to date elsewhere.
 */
public final class KnownRecipes {

	private KnownRecipes() {}

	/** Client-side mirror of the server's {@link RecipeMap}. Empty until it is first set. */
	public static volatile RecipeMap client = RecipeMap.EMPTY;

	/** The {@link RecipeMap} for this level's side. */
	public static RecipeMap of(Level level) {
		// Any level that is not a ServerLevel reads the mirror, which is RecipeMap.EMPTY until it
		// is set, so lookups there find nothing.
		return level instanceof ServerLevel serverLevel ? serverLevel.recipeAccess().recipeMap() : client;
	}
}
