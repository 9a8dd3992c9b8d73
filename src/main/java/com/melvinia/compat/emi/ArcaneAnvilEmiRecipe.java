/*
 * Describes one Arcane Anvil gear operation for EMI. The inputs are the shared gear ingredient and
 * one material, and there are no outputs. The operation's description and cost are drawn as
 * wrapped text to the right of the slots. getDisplayHeight and addWidgets both wrap the two
 * strings at the same 80-pixel width and count 10 pixels per line, so the height they compute fits
 * the text that is drawn. The category and the gear ingredient are read from the plugin's static
 * fields.
 */
package com.melvinia.compat.emi;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * One Arcane Anvil operation: gear plus a material, with the description
 * and the cost written beside them.
 */
public class ArcaneAnvilEmiRecipe implements EmiRecipe {
    private final ResourceLocation id;
    private final EmiStack material;
    private final String does;
    private final int color;
    private final String cost;

    public ArcaneAnvilEmiRecipe(ResourceLocation id, Item material,
                                String does, int color, String cost) {
        this.id = id;
        // The material item is wrapped once here and reused by both getInputs and addWidgets.
        this.material = EmiStack.of(material);
        this.does = does;
        this.color = color;
        this.cost = cost;
    }

    @Override public EmiRecipeCategory getCategory() { return MelviNiaEmiPlugin.ANVIL_CATEGORY; }
    @Nullable @Override public ResourceLocation getId() { return id; }
    @Override public List<EmiIngredient> getInputs() {
        return List.of(MelviNiaEmiPlugin.CLASS_ITEM_INPUT, material);
    }
    /**
     * The operation is explained only by its text, so EMI gets no result stack.
     */
    @Override public List<EmiStack> getOutputs() { return List.of(); }
    @Override public int getDisplayWidth() { return 160; }
    @Override public int getDisplayHeight() {
        Font font = Minecraft.getInstance().font;
        // Both strings are wrapped at 160 - 80 = 80 pixels, the width addWidgets uses from x = 80.
        // The line counts must match what addWidgets draws, or text would spill past the bottom
        // edge.
        int lines = font.split(Component.literal(does), getDisplayWidth() - 80).size()
                + font.split(Component.literal(cost), getDisplayWidth() - 80).size();
        // The 4 is the top offset of the first line, and the 2 is the gap before the cost. Two
        // description lines and one cost line give 4 + 2 + 30 = 36, so the minimum of 50 applies.
        // Six lines in total give 66.
        return Math.max(50, 4 + 2 + lines * 10);
    }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        widgets.addSlot(MelviNiaEmiPlugin.CLASS_ITEM_INPUT, 0, 10);
        widgets.addText(Component.literal("+"), 22, 15, 0xAAAAAA, true);
        widgets.addSlot(material, 30, 10);
        widgets.addTexture(EmiTexture.EMPTY_ARROW, 54, 12);
        Font font = Minecraft.getInstance().font;
        // Starts at the same 4-pixel offset that getDisplayHeight counts.
        int y = 4;
        for (FormattedCharSequence line : font.split(Component.literal(does), getDisplayWidth() - 80)) {
            widgets.addText(line, 80, y, color, true);
            y += 10;
        }
        // The cost continues from where the description stopped, 2 pixels lower and in green.
        // After two description lines it starts at 4 + 20 + 2 = 26. The height is 50, or taller
        // when the lines need more.
        for (FormattedCharSequence line : font.split(Component.literal(cost), getDisplayWidth() - 80)) {
            widgets.addText(line, 80, y + 2, 0x55FF55, true);
            y += 10;
        }
    }
}
