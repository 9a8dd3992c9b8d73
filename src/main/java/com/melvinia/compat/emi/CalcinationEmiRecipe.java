/*
 * Shows one calcination conversion in EMI as one input slot, an arrow and one output slot. The
 * plugin creates one of these for each item that a calcination ingredient matches, so each
 * instance holds a single concrete input stack and never a multi-item ingredient. The output is
 * kept in a one-element list so getOutputs and addWidgets share it.
 */
package com.melvinia.compat.emi;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One calcination recipe at the Athanor: one input stack, one output stack.
 */
public class CalcinationEmiRecipe implements EmiRecipe {
    private final ResourceLocation id;
    private final EmiIngredient input;
    private final List<EmiStack> outputs;

    public CalcinationEmiRecipe(ResourceLocation id, ItemStack input, ItemStack output) {
        this.id = id;
        // The input is stored as a single stack, which is why a recipe whose ingredient matches
        // many items becomes many entries.
        this.input = EmiStack.of(input);
        this.outputs = List.of(EmiStack.of(output));
    }

    @Override public EmiRecipeCategory getCategory() { return MelviNiaEmiPlugin.CALCINATION_CATEGORY; }
    @Nullable @Override public ResourceLocation getId() { return id; }
    @Override public List<EmiIngredient> getInputs() { return List.of(input); }
    @Override public List<EmiStack> getOutputs() { return outputs; }
    @Override public int getDisplayWidth() { return 150; }
    @Override public int getDisplayHeight() { return 30; }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        widgets.addSlot(input, 15, 6);
        widgets.addTexture(EmiTexture.EMPTY_ARROW, 55, 8);
        // The output slot is tied to this recipe, and the arrow sits 2 pixels below the slots, as
        // in the Athanor layout.
        widgets.addSlot(outputs.get(0), 106, 6).recipeContext(this);
    }
}
