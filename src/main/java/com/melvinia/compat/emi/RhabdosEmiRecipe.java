/*
 * Builds the recipe from two items and a cost: the constructor wraps each item in a single
 * ItemStack, adds the RHABDOS item as a second input and fixes the cost as a whole number. Because
 * of that second input, EMI can find the recipe from the input item, the staff or the output.
 * addWidgets draws the row within the 150 by 44 area given by the size methods.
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

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * Displays a Rhabdos infusion recipe in EMI's recipe viewer.
 * Shows: input + Rhabdos staff (catalyst) → output
 * Cost is shown as Numen.
 */
public class RhabdosEmiRecipe implements EmiRecipe {
    private final ResourceLocation id;
    private final EmiIngredient from;
    private final EmiIngredient staff;
    private final List<EmiStack> outputs;
    private final int numen;

    public RhabdosEmiRecipe(ResourceLocation id, ItemLike fromItem, ItemLike toItem, double numenCost) {
        this.id = id;
        this.from = EmiStack.of(new ItemStack(fromItem));
        this.staff = EmiStack.of(ModItems.RHABDOS);
        this.outputs = List.of(EmiStack.of(new ItemStack(toItem)));
        // The cast drops the fraction toward zero, so a cost of 2.9 shows as "2 Numen".
        this.numen = (int) numenCost;
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return MelviNiaEmiPlugin.RHABDOS_CATEGORY;
    }

    @Override
    public @Nullable ResourceLocation getId() {
        return id;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return List.of(from, staff);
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
        return 44;
    }

    /**
     * Slots sit at y = 13 in the 44-high area, at x = 15, 55 and 115 from left to right. The staff
     * slot is flagged as a catalyst, and the label sits at the top (y = 2) in an ARGB colour. Only
     * the first output is drawn, with recipeContext linking it back to this recipe.
     */
    @Override
    public void addWidgets(WidgetHolder widgets) {
        // Input item
        widgets.addSlot(from, 15, 13);

        // Rhabdos catalyst
        widgets.addSlot(staff, 55, 13)
                .catalyst(true);

        // Arrow
        widgets.addTexture(EmiTexture.EMPTY_ARROW, 84, 15);

        // Numen cost label
        widgets.addText(Component.literal(numen + " Numen"),
                75, 2, 0xFF66023C, false);

        // Output
        widgets.addSlot(outputs.get(0), 115, 13)
               .recipeContext(this);
    }
}
