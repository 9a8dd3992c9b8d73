/*
 * Gives an item a dark-red translated name and a tooltip made of the base item's lines followed by
 * one gray lore line from the constructor. The tooltip is gathered into a local list by a private
 * helper and then passed to the consumer in that order.
 */
package com.melvinia.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * An item rendered in "Hellish" style: dark-red name, gray lore line.
 *
 * Always applies the hellish name color and gray lore — no flag.
 */
public class HellishItem extends Item {

    private final String loreText;

    public HellishItem(Properties properties, String loreText) {
        super(properties);
        this.loreText = loreText;
    }

    @Override
    public Component getName(ItemStack stack) {
        // The style is built from Style.EMPTY, so the name carries only the dark-red color over
        // the unchanged translation key.
        return Component.translatable(this.getDescriptionId())
                .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_RED));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> consumer,
                                TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, context, display, lines, flag);
        lines.forEach(consumer);
    }

    private void tooltipLines(ItemStack stack, Item.TooltipContext context,
                              TooltipDisplay display, List<Component> lines,
                              TooltipFlag tooltipType) {
        // Base lines go first, so the lore line is always the last entry.
        super.appendHoverText(stack, context, display, lines::add, tooltipType);
        // A null or empty lore string adds no line. The text is not passed through LoreLines, so
        // long lore stays a single line.
        if (loreText != null && !loreText.isEmpty()) {
            lines.add(Component.literal(loreText).withStyle(ChatFormatting.GRAY));
        }
    }
}
