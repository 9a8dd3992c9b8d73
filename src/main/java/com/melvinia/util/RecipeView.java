package com.melvinia.util;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

import org.jetbrains.annotations.Nullable;

/**
 * Thin wrappers over the recipe display API. Display results and custom
 * ingredients resolve with registry access when the provider is a
 * RegistryAccess; otherwise they resolve without it.
 */
public final class RecipeView {
    private RecipeView() {}

    public static ItemStack result(Recipe<?> recipe, @Nullable HolderLookup.Provider registries) {
        List<RecipeDisplay> displays = recipe.display();
        // A recipe with no display yields an empty stack instead of failing.
        if (displays.isEmpty()) return ItemStack.EMPTY;
        var builder = ContextMap.builder();
        // A null or non-RegistryAccess provider fails this check, so resolving goes ahead without
        // registries.
        if (registries instanceof RegistryAccess access) {
            builder.set(SlotDisplayContext.REGISTRIES, access);
        }
        // Only the first display's result is used; any further displays are ignored.
        return displays.getFirst().result().resolveForFirstStack(
                builder.buildAndValidate(SlotDisplayContext.CONTEXT));
    }

    public static List<Ingredient> ingredients(Recipe<?> recipe) {
        return recipe.placementInfo().ingredients();
    }

    /** One stack for every item an ingredient accepts. */
    public static ItemStack[] items(Ingredient ingredient) {
        // Each stack holds a single item.
        return ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    /**
     * The renderable form: custom ingredients resolve via their display
     * descriptor; plain ones fall back to {@link #items(Ingredient)}.
     */
    public static ItemStack[] shown(Ingredient ingredient, @Nullable HolderLookup.Provider registries) {
        // Plain ingredients skip the display context entirely.
        if (!ingredient.isCustom()) return items(ingredient);
        var builder = ContextMap.builder();
        if (registries instanceof RegistryAccess access) {
            builder.set(SlotDisplayContext.REGISTRIES, access);
        }
        return ingredient.display().resolveForStacks(
                builder.buildAndValidate(SlotDisplayContext.CONTEXT)).toArray(ItemStack[]::new);
    }
}
