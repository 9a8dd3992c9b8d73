// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class RecipeBookCategories {
    /**
     * Vanilla registers more categories, such as furnace_food, while this stub has only these
     * four.
     */
    public static final RecipeBookCategory CRAFTING = Registry.register(BuiltInRegistries.RECIPE_BOOK_CATEGORY, "crafting_misc", new RecipeBookCategory());
    public static final RecipeBookCategory FURNACE = Registry.register(BuiltInRegistries.RECIPE_BOOK_CATEGORY, "furnace_misc", new RecipeBookCategory());
    public static final RecipeBookCategory SMITHING = Registry.register(BuiltInRegistries.RECIPE_BOOK_CATEGORY, "smithing", new RecipeBookCategory());
    public static final RecipeBookCategory STONECUTTER = Registry.register(BuiltInRegistries.RECIPE_BOOK_CATEGORY, "stonecutter", new RecipeBookCategory());
}
