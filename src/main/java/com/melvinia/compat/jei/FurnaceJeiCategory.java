/*
 * Describes a JEI recipe page for the arcane furnace: one input slot listing the items from
 * MelviNiaJeiPlugin.classItems(), a recipe arrow, and two stacked output slots showing pure
 * essence and lesser pure essence. The drawables are built once in the constructor and reused on
 * every draw.
 */
package com.melvinia.compat.jei;

import com.melvinia.block.ModBlocks;
import com.melvinia.item.ModItems;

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

public class FurnaceJeiCategory implements IRecipeCategory<FurnaceJeiCategory.Recipe> {

    /**
     * setRecipe and draw read nothing from this record, so every recipe of this type shows the
     * same layout.
     */
    public record Recipe() {}

    /**
     * Id melvinia:arcane_furnace. The registered recipes must use this same type.
     */
    public static final RecipeType<Recipe> TYPE = RecipeType.create("melvinia", "arcane_furnace", Recipe.class);

    private final IDrawable icon;
    private final IDrawableStatic arrow;

    public FurnaceJeiCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemStack(new ItemStack(ModBlocks.ARCANE_FURNACE.get()));
        this.arrow = gui.getRecipeArrow();
    }

    @Override
    public RecipeType<Recipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return ModBlocks.ARCANE_FURNACE.get().getName();
    }

    @Override
    public int getWidth() {
        // Width and height set the canvas that the slot and arrow coordinates below must fit
        // inside.
        return 150;
    }

    @Override
    public int getHeight() {
        return 44;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
        // The input at y 13 sits about midway between the outputs at y 4 and y 24, so it lines up
        // with the gap between them.
        builder.addInputSlot(15, 13)
            .setStandardSlotBackground()
            .addItemStacks(MelviNiaJeiPlugin.classItems());
        builder.addOutputSlot(106, 4)
            .setStandardSlotBackground()
            .addItemStack(new ItemStack(ModItems.PURE_ESSENCE.get()));
        builder.addOutputSlot(106, 24)
            .setStandardSlotBackground()
            .addItemStack(new ItemStack(ModItems.LESSER_PURE_ESSENCE.get()));
    }

    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slotsView, GuiGraphicsExtractor ctx, double mouseX, double mouseY) {
        // x 55 puts the arrow between the input column at x 15 and the output column at x 106.
        arrow.draw(ctx, 55, 15);
    }
}
