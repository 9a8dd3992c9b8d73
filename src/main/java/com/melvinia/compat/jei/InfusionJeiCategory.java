/*
 * Describes to JEI how one infusion page looks: a 140 by 50 panel with the input slot on the left,
 * the output slot on the right, a recipe arrow between them and the Power cost centred underneath.
 * JEI calls setRecipe to place the two item slots and draw to paint the arrow and cost text, both
 * reading the same Recipe record. The records are built elsewhere and added under TYPE, which is
 * what binds them to this category.
 */
package com.melvinia.compat.jei;

import com.melvinia.block.ModBlocks;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class InfusionJeiCategory implements IRecipeCategory<InfusionJeiCategory.Recipe> {

    /**
     * Records added under this type are the ones JEI hands to setRecipe and draw; "melvinia" and
     * "infusion" make up the category's id.
     */
    public static final RecipeType<Recipe> TYPE =
        RecipeType.create("melvinia", "infusion", Recipe.class);

    private final IDrawable icon;
    private final IDrawableStatic arrow;

    /** One infusion: what goes in, what comes out, and its costs. */
    public record Recipe(ItemStack input, ItemStack output, int powerCost, int purityCost) {}

    public InfusionJeiCategory(IGuiHelper helper) {
        // Built once per category instance from the GUI helper, so every page reuses the same icon
        // and arrow drawables.
        this.icon = helper.createDrawableItemStack(new ItemStack(ModBlocks.INFUSION_TABLE));
        this.arrow = helper.getRecipeArrow();
    }

    @Override
    public RecipeType<Recipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return ModBlocks.INFUSION_TABLE.getName();
    }

    @Override
    public int getWidth() {
        return 140;
    }

    @Override
    public int getHeight() {
        return 50;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
        // Input at x 10 and output at x 110 leave the gap in which draw places the arrow at x 55.
        IRecipeSlotBuilder in = builder.addInputSlot(10, 15)
            .setStandardSlotBackground();
        in.addItemStack(recipe.input());

        IRecipeSlotBuilder out = builder.addOutputSlot(110, 15)
            .setStandardSlotBackground();
        out.addItemStack(recipe.output());
    }

    /**
     * The arrow and the Power to pay.
     */
    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
        // Same y band as the slots at y 15, so the arrow sits level with the items it joins.
        arrow.draw(graphics, 55, 17);

        // Taken from the client singleton on every draw call, so this method can only run on the
        // client.
        var font = Minecraft.getInstance().font;

        String cost = formatPower(recipe.powerCost()) + " Power";
        // Centres the text on x 70, half of the 140 width: a 40 pixel wide string starts at 70 -
        // 20 = 50, at y 40 below the slots.
        graphics.text(font, cost, 70 - font.width(cost) / 2, 40, 0xFF8844FF, false);

        if (recipe.purityCost() > 0) {
        }
    }

    /**
     * Values under 1000, negatives included, print as plain integers, e.g. 750 gives "750"; from
     * 1000 up they are shown in thousands.
     */
    private static String formatPower(int power) {
        if (power >= 1000) {
            // Whole thousands read as "20K"; anything else keeps one place: "1.5K".
            double thousands = power / 1000.0;
            // The division is exact only for multiples of 1000, e.g. 20000 gives 20.0 and "20K",
            // while 1999 gives 1.999, which is not whole and so formats as "2.0K", not "2K".
            if (thousands == Math.floor(thousands)) {
                return (int) thousands + "K";
            }
            // String.format uses the default locale, so the decimal mark may print as a comma.
            return String.format("%.1fK", thousands);
        }

        return String.valueOf(power);
    }
}
