// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    /**
     * SMELTING is typed by AbstractCookingRecipe here, while the game types it by SmeltingRecipe
     * and adds blasting, smoking and campfire types.
     */
    RecipeType<AbstractCookingRecipe> SMELTING = register("smelting");
    RecipeType<SmithingTransformRecipe> SMITHING = register("smithing");
    RecipeType<StonecutterRecipe> STONECUTTING = register("stonecutting");

    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, name, new RecipeType<T>() {
            @Override
            public String toString() {
                return name;
            }
        });
    }
}
