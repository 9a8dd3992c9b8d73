/*
 * Describes one infusion recipe for the EMI viewer, where an input stack becomes an output stack
 * under the plugin's infusion category. EMI reads the category, id, inputs and outputs to index
 * the recipe. addWidgets then lays out the input slot, an arrow and the output slot in one row,
 * with a power label below them.
 */
package com.melvinia.compat.emi;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.TextWidget;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class InfusionEmiRecipe implements EmiRecipe {
    private final ResourceLocation id;
    private final EmiStack input;
    private final EmiStack output;
    private final int powerCost;
    private final int purityCost;

    public InfusionEmiRecipe(ResourceLocation id, EmiStack input, EmiStack output, int powerCost, int purityCost) {
        this.id = id;
        this.input = input;
        this.output = output;
        this.powerCost = powerCost;
        this.purityCost = purityCost;
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return MelviNiaEmiPlugin.INFUSION_CATEGORY;
    }

    @Override
    public @Nullable ResourceLocation getId() {
        return id;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return List.of(input);
    }

    @Override
    public List<EmiStack> getOutputs() {
        return List.of(output);
    }

    @Override
    public int getDisplayWidth() {
        return 140;
    }

    @Override
    public int getDisplayHeight() {
        return purityCost > 0 ? 50 : 50;
    }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        widgets.addSlot(input, 10, 15);
        widgets.addTexture(EmiTexture.EMPTY_ARROW, 55, 17);
        // recipeContext binds the output slot to this recipe, so EMI can act on the recipe from
        // that slot.
        widgets.addSlot(output, 110, 15).recipeContext(this);

        // The label is centred on x = 70, half of the 140-wide display, so it sits under the
        // arrow; 0x8844FF is its RGB colour and true adds a shadow.
        widgets.addText(Component.literal(formatPower(powerCost) + " Power"),
                70, 40, 0x8844FF, true)
                .horizontalAlign(TextWidget.Alignment.CENTER);

        if (purityCost > 0) {
        }
    }

    /**
     * Values of 1000 and up are shortened to thousands: 2000 gives "2K" because 2.0 equals its
     * floor, and 1234 gives "1.2K" through %.1f with the default locale's decimal mark. Anything
     * under 1000, negatives included, is printed as is.
     */
    private String formatPower(int power) {
        if (power >= 1000) {
            double k = power / 1000.0;
            if (k == Math.floor(k)) {
                return ((int) k) + "K";
            }
            return String.format("%.1fK", k);
        }
        return String.valueOf(power);
    }
}
