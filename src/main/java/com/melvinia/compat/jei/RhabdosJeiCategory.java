/*
 * Lays out JEI pages for Rhabdos transformations: three slots in a row for the source, the Rhabdos
 * itself and the result, with an arrow before the result and the Numen cost above. JEI calls
 * setRecipe to fill the slots and draw to paint the arrow and cost, both from one Recipe record.
 * The records are built elsewhere and added under TYPE.
 */
package com.melvinia.compat.jei;

import com.melvinia.item.ModItems;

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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class RhabdosJeiCategory implements IRecipeCategory<RhabdosJeiCategory.Recipe> {

    /** What the Rhabdos turns into what, and the Numen it takes. */
    public record Recipe(ItemLike from, ItemLike to, double numen) {}

    public static final RecipeType<Recipe> TYPE =
        RecipeType.create("melvinia", "rhabdos_transform", Recipe.class);

    private final IDrawable icon;
    private final IDrawableStatic arrow;

    public RhabdosJeiCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemStack(new ItemStack(ModItems.RHABDOS));
        this.arrow = helper.getRecipeArrow();
    }

    @Override
    public RecipeType<Recipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.melvinia.rhabdos");
    }

    @Override
    public int getWidth() {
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
        // Slots at x 15, 55 and 115 spread the row across the 150 wide panel.
        IRecipeSlotBuilder in = builder.addInputSlot(15, 13)
            .setStandardSlotBackground();
        in.addItemStack(new ItemStack(recipe.from()));

        // The Rhabdos itself.
        IRecipeSlotBuilder tool = builder.addInputSlot(55, 13)
            .setStandardSlotBackground();
        // Registered as an input, so looking up the uses of the Rhabdos lists these pages.
        tool.addItemStack(new ItemStack(ModItems.RHABDOS));

        IRecipeSlotBuilder out = builder.addOutputSlot(115, 13)
            .setStandardSlotBackground();
        out.addItemStack(new ItemStack(recipe.to()));
    }

    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
        // Drawn at x 84, between the Rhabdos slot at 55 and the output at 115.
        arrow.draw(graphics, 84, 15);

        // The cast truncates, so 300.0 reads "300 Numen" and 199.9 would read "199 Numen".
        MutableComponent cost = Component.literal((int) recipe.numen() + " Numen");
        // Centres on x 78 then shifts 6 right: a 50 pixel wide string starts at 78 - 25 + 6 = 59,
        // and y 2 puts it above the slots at y 13.
        graphics.text(Minecraft.getInstance().font, cost,
            78 - Minecraft.getInstance().font.width(cost) / 2 + 6, 2, 0xFF66023C, false
        );
    }
}
