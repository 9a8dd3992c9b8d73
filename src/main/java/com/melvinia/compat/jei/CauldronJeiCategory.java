/*
 * Builds the JEI category for the arcane cauldron: any class item goes in, and a fixed set of nine
 * essences, shards and a core is shown as possible outputs. The Recipe record holds no data, so
 * the layout comes only from the plugin's class items and the static DROPS list. setRecipe places
 * the input on the left and arranges DROPS in a grid, and draw adds the arrow between them.
 */
package com.melvinia.compat.jei;

import com.melvinia.block.ModBlocks;
import com.melvinia.item.ModItems;

import java.util.List;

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

public class CauldronJeiCategory implements IRecipeCategory<CauldronJeiCategory.Recipe> {

    public static final RecipeType<Recipe> TYPE =
            RecipeType.create("melvinia", "arcane_cauldron", Recipe.class);

    public record Recipe() {}

    /**
     * List order sets each item's grid position: index 0 is top left, and each row of three fills
     * left to right.
     */
    private static final List<ItemStack> DROPS = List.of(
            new ItemStack(ModItems.LESSER_PURE_ESSENCE),
            new ItemStack(ModItems.PURE_ESSENCE),
            new ItemStack(ModItems.GREATER_PURE_ESSENCE),
            new ItemStack(ModItems.PERFECT_PURE_ESSENCE),
            new ItemStack(ModItems.LESSER_ASTRAL_SHARD),
            new ItemStack(ModItems.ASTRAL_SHARD),
            new ItemStack(ModItems.GREATER_ASTRAL_SHARD),
            new ItemStack(ModItems.PERFECT_ASTRAL_SHARD),
            new ItemStack(ModItems.CELESTIAL_CORE)
    );

    private final IDrawable icon;
    private final IDrawableStatic arrow;

    public CauldronJeiCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemStack(new ItemStack(ModBlocks.ARCANE_CAULDRON));
        this.arrow = helper.getRecipeArrow();
    }

    @Override public RecipeType<Recipe> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return ModBlocks.ARCANE_CAULDRON.getName(); }
    @Override public int getWidth() { return 150; }
    @Override public int getHeight() { return 64; }
    @Override public IDrawable getIcon() { return icon; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
        // At y = 23 the input sits roughly level with the middle grid row at y = 24.
        builder.addInputSlot(4, 23)
                .setStandardSlotBackground()
                .addItemStacks(MelviNiaJeiPlugin.classItems());

        // i % 3 picks the column and i / 3 the row, with cells 20 pixels apart. For example, i = 5
        // gives x = 76 + 2*20 = 116 and y = 4 + 1*20 = 24. The nine entries fill a 3x3 grid with
        // rows at y 4, 24 and 44, and a tenth entry would start a new row at y = 64.
        for (int i = 0; i < DROPS.size(); i++) {
            int x = 76 + ((i % 3) * 20);
            int y = 4 + ((i / 3) * 20);
            builder.addOutputSlot(x, y)
                    .setStandardSlotBackground()
                    .addItemStack(DROPS.get(i));
        }
    }

    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g, double mouseX, double mouseY) {
        arrow.draw(g, 36, 25);
    }
}
