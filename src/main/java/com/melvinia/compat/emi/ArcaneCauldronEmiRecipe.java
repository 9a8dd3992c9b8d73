/*
 * Shows the Arcane Cauldron in EMI as a single recipe: the shared gear ingredient goes in and nine
 * fixed drops come out. The output list is built once in the constructor. getOutputs returns that
 * list, and addWidgets lays it out in the same order, so grid positions follow list positions.
 * Each output slot is tied to this recipe through recipeContext.
 */
package com.melvinia.compat.emi;

import com.melvinia.item.ModItems;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One input, several possible drops, all listed as outputs of a single
 * recipe.
 */
public class ArcaneCauldronEmiRecipe implements EmiRecipe {
    private final ResourceLocation id;
    private final List<EmiStack> outputs;

    public ArcaneCauldronEmiRecipe(ResourceLocation id) {
        this.id = id;
        // The order sets the grid. The four essences fill the first row and three cells of the
        // second, and the shards fill the rest. The core sits alone in the third row.
        this.outputs = List.of(
            EmiStack.of(ModItems.LESSER_PURE_ESSENCE),
            EmiStack.of(ModItems.PURE_ESSENCE),
            EmiStack.of(ModItems.GREATER_PURE_ESSENCE),
            EmiStack.of(ModItems.PERFECT_PURE_ESSENCE),
            EmiStack.of(ModItems.LESSER_ASTRAL_SHARD),
            EmiStack.of(ModItems.ASTRAL_SHARD),
            EmiStack.of(ModItems.GREATER_ASTRAL_SHARD),
            EmiStack.of(ModItems.PERFECT_ASTRAL_SHARD),
            EmiStack.of(ModItems.CELESTIAL_CORE));
    }

    @Override public EmiRecipeCategory getCategory() { return MelviNiaEmiPlugin.CAULDRON_CATEGORY; }
    @Nullable @Override public ResourceLocation getId() { return id; }
    @Override public List<EmiIngredient> getInputs() {
        return List.of(MelviNiaEmiPlugin.CLASS_ITEM_INPUT);
    }
    @Override public List<EmiStack> getOutputs() { return outputs; }
    @Override public int getDisplayWidth() { return 150; }
    @Override public int getDisplayHeight() { return 64; }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        // The input sits at y = 23, about midway down the 64-pixel height, with the arrow 2 pixels
        // lower.
        widgets.addSlot(MelviNiaEmiPlugin.CLASS_ITEM_INPUT, 4, 23);
        widgets.addTexture(EmiTexture.EMPTY_ARROW, 36, 25);
        // Nine drops in a three by three grid.
        for (int i = 0; i < outputs.size(); i++) {
            int col = i % 3;
            int row = i / 3;
            // Index i goes to column i % 3 and row i / 3, with cells 20 pixels apart from (76, 4).
            // For example, i = 4 lands at column 1, row 1, which is (96, 24). The last drop, i =
            // 8, lands at (116, 44), the bottom row inside the 64-pixel height.
            widgets.addSlot(outputs.get(i), 76 + col * 20, 4 + row * 20).recipeContext(this);
        }
    }
}
