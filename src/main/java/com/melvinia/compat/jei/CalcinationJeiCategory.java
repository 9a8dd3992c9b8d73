/*
 * Builds a JEI category for calcination, a one-to-one conversion from the input stack to the
 * output stack that each Recipe carries. It borrows the athanor block as its icon and takes its
 * title from a translation key rather than a block name. It lays out one input slot, one output
 * slot and an arrow on a single 30-pixel-high row.
 */
package com.melvinia.compat.jei;

import com.melvinia.block.ModBlocks;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class CalcinationJeiCategory implements IRecipeCategory<CalcinationJeiCategory.Recipe> {

    public static final RecipeType<Recipe> TYPE =
            RecipeType.create("melvinia", "calcination", Recipe.class);

    public record Recipe(ItemStack input, ItemStack output) {}

    private final IDrawable icon;
    private final IDrawableStatic arrow;

    public CalcinationJeiCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemStack(new ItemStack(ModBlocks.ATHANOR));
        this.arrow = helper.getRecipeArrow();
    }

    @Override public RecipeType<Recipe> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return Component.translatable("jei.melvinia.calcination"); }
    @Override public int getWidth() { return 150; }
    @Override public int getHeight() { return 30; }
    @Override public IDrawable getIcon() { return icon; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
        // Both slots share y = 6 and use the same x positions as the athanor layout, 15 and 106.
        // The arrow drawn at x = 55 sits between them.
        builder.addInputSlot(15, 6).setStandardSlotBackground().addItemStack(recipe.input());
        builder.addOutputSlot(106, 6).setStandardSlotBackground().addItemStack(recipe.output());
    }

    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g, double mouseX, double mouseY) {
        arrow.draw(g, 55, 8);
    }
}
