/*
 * Builds the JEI category page for arcane anvil operations. Each Recipe pairs a material with
 * description text, a description colour and an XP cost string. setRecipe places two slots: one
 * cycles through the plugin's class items and the other holds the material. draw puts a plus sign
 * between those slots and an arrow after them, then writes the wrapped description and cost text
 * in the right-hand 80 pixels.
 */
package com.melvinia.compat.jei;

import com.melvinia.block.ModBlocks;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class AnvilJeiCategory implements IRecipeCategory<AnvilJeiCategory.Recipe> {

    public static final RecipeType<Recipe> TYPE =
            RecipeType.create("melvinia", "arcane_anvil_ops", Recipe.class);

    /**
     * descColor is taken as plain RGB, because draw forces full alpha over its top byte. xpCost is
     * displayed exactly as given, with no formatting applied.
     */
    public record Recipe(ItemStack material, String description, int descColor, String xpCost) {}

    private final IDrawable icon;
    private final IDrawableStatic arrow;

    /**
     * The icon and arrow are built once from the helper and reused on every draw call.
     */
    public AnvilJeiCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemStack(new ItemStack(ModBlocks.ARCANE_ANVIL));
        this.arrow = helper.getRecipeArrow();
    }

    @Override public RecipeType<Recipe> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return ModBlocks.ARCANE_ANVIL.getName(); }
    @Override public int getWidth() { return 160; }
    @Override public int getHeight() { return 50; }
    @Override public IDrawable getIcon() { return icon; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
        // Class item slot
        builder.addInputSlot(0, 10)
                .setStandardSlotBackground()
                .addItemStacks(MelviNiaJeiPlugin.classItems());
        // Material slot
        builder.addInputSlot(30, 10)
                .setStandardSlotBackground()
                .addItemStack(recipe.material());
    }

    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        // "+" sign
        g.text(font, "+", 22, 15, 0xFFAAAAAA, false);
        arrow.draw(g, 54, 12);

        // Text wraps at getWidth() - 80 = 80 pixels and starts at x = 80, so it fills exactly the
        // right half of the 160-pixel panel.
        List<FormattedCharSequence> desc = font.split(
                Component.literal(recipe.description()), getWidth() - 80);
        int y = 4;
        for (FormattedCharSequence line : desc) {
            // ORing in 0xFF000000 sets full alpha, so 0x55FFFF becomes 0xFF55FFFF. Without it, a
            // plain RGB colour would carry zero alpha.
            g.text(font, line, 80, y, 0xFF000000 | recipe.descColor(), false);
            y += 10;
        }
        // The cost text continues from the y the description loop left behind, plus 2 extra
        // pixels. For example, description lines at y 4 and 14 leave y at 24, so the first cost
        // line sits at 26.
        for (FormattedCharSequence line : font.split(
                Component.literal(recipe.xpCost()), getWidth() - 80)) {
            g.text(font, line, 80, y + 2, 0xFF55FF55, false);
            y += 10;
        }
    }
}
