/*
 * Describes an EMI recipe display for the arcane furnace. It takes one class-item input, shared
 * from the plugin, and shows an arrow to two fixed essence outputs inside a 150 by 44 area. The
 * output list is built once in the constructor. addWidgets reads that list by index, so its order
 * decides which essence sits in which slot.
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

public class ArcaneFurnaceEmiRecipe implements EmiRecipe {

    private final ResourceLocation id;
    private final List<EmiStack> outputs;

    public ArcaneFurnaceEmiRecipe(ResourceLocation id) {
        this.id = id;
        // Order matters: index 0 goes in the upper output slot and index 1 in the lower one.
        this.outputs = List.of(
                EmiStack.of(ModItems.PURE_ESSENCE),
                EmiStack.of(ModItems.LESSER_PURE_ESSENCE)
        );
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return MelviNiaEmiPlugin.FURNACE_CATEGORY;
    }

    @Override
    @Nullable
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return List.of(MelviNiaEmiPlugin.CLASS_ITEM_INPUT);
    }

    @Override
    public List<EmiStack> getOutputs() {
        return outputs;
    }

    @Override
    public int getDisplayWidth() {
        return 150;
    }

    @Override
    public int getDisplayHeight() {
        // The lower output slot starts at y 24, which leaves 20 pixels of this height below it.
        return 44;
    }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        // Class item input slot
        widgets.addSlot(MelviNiaEmiPlugin.CLASS_ITEM_INPUT, 15, 13);

        // Process arrow
        widgets.addTexture(EmiTexture.EMPTY_ARROW, 55, 15);

        // Output slots
        widgets.addSlot(outputs.get(0), 106, 4).recipeContext(this);
        // Binding recipeContext to both outputs ties each output slot back to this recipe.
        widgets.addSlot(outputs.get(1), 106, 24).recipeContext(this);
    }
}
