/*
 * Shows the Athanor in EMI as one recipe: the shared gear ingredient in, two essences out, with
 * the outputs stacked in one column. The list order decides which essence is drawn on top.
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
 * The Athanor's essences, shown as one recipe with two outputs.
 */
public class AthanorEmiRecipe implements EmiRecipe {
    private final ResourceLocation id;
    private final List<EmiStack> outputs;

    public AthanorEmiRecipe(ResourceLocation id) {
        this.id = id;
        this.outputs = List.of(
            EmiStack.of(ModItems.PURE_ESSENCE),
            EmiStack.of(ModItems.LESSER_PURE_ESSENCE));
    }

    @Override public EmiRecipeCategory getCategory() { return MelviNiaEmiPlugin.ATHANOR_CATEGORY; }
    @Nullable @Override public ResourceLocation getId() { return id; }
    @Override public List<EmiIngredient> getInputs() {
        return List.of(MelviNiaEmiPlugin.CLASS_ITEM_INPUT);
    }
    @Override public List<EmiStack> getOutputs() { return outputs; }
    @Override public int getDisplayWidth() { return 150; }
    @Override public int getDisplayHeight() { return 44; }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        widgets.addSlot(MelviNiaEmiPlugin.CLASS_ITEM_INPUT, 15, 13);
        widgets.addTexture(EmiTexture.EMPTY_ARROW, 55, 15);
        // Index 0 is drawn at y = 4 and index 1 is drawn 20 pixels below. The input at y = 13 and
        // the arrow at y = 15 sit between the two rows, within the 44-pixel height.
        widgets.addSlot(outputs.get(0), 106, 4).recipeContext(this);
        widgets.addSlot(outputs.get(1), 106, 24).recipeContext(this);
    }
}
