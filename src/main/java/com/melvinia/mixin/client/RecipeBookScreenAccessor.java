/*
 * Mixin applies this interface to the target screen class at load time, so code can cast such a
 * screen to it and call the getter.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the recipe book component of recipe book screens. */
@Mixin(AbstractRecipeBookScreen.class)
public interface RecipeBookScreenAccessor {

	/**
	 * Mixin finds the field by this exact name, not by the method name, so the two must stay in
	 * step.
	 */
	@Accessor("recipeBookComponent")
	RecipeBookComponent<?> melvinia$recipeBook();
}
