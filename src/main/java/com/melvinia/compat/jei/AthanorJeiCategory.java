/*
 * Builds the JEI category for the athanor. Its Recipe carries no data, so every instance shows the
 * same page: any class item in, pure essence and lesser pure essence out. The constructor builds
 * the block icon and a recipe arrow once. setRecipe lays out one input slot and two output slots,
 * and draw adds only the arrow between them.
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

public class AthanorJeiCategory implements IRecipeCategory<AthanorJeiCategory.Recipe> {

    public static final RecipeType<Recipe> TYPE =
            RecipeType.create("melvinia", "athanor", Recipe.class);

    public record Recipe() {}

    private final IDrawable icon;
    private final IDrawableStatic arrow;

    public AthanorJeiCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemStack(new ItemStack(ModBlocks.ATHANOR));
        this.arrow = helper.getRecipeArrow();
    }

    @Override public RecipeType<Recipe> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return ModBlocks.ATHANOR.getName(); }
    @Override public int getWidth() { return 150; }
    @Override public int getHeight() { return 44; }
    @Override public IDrawable getIcon() { return icon; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
        // JEI cycles this single input slot through each stack in the plugin's class item list. At
        // y = 13 it sits between the two output rows at y 4 and 24.
        builder.addInputSlot(15, 13)
                .setStandardSlotBackground()
                .addItemStacks(MelviNiaJeiPlugin.classItems());

        builder.addOutputSlot(106, 4)
                .setStandardSlotBackground()
                .addItemStack(new ItemStack(ModItems.PURE_ESSENCE));
        // This slot is 20 pixels below the first output, so the two outputs stack in one column at
        // x = 106, level with the arrow drawn at x = 55.
        builder.addOutputSlot(106, 24)
                .setStandardSlotBackground()
                .addItemStack(new ItemStack(ModItems.LESSER_PURE_ESSENCE));
    }

    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g, double mouseX, double mouseY) {
        arrow.draw(g, 55, 15);
    }
}
