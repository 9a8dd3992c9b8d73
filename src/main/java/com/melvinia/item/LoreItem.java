/*
 * Adds word-wrapped lore (dark purple italic) and flavor (gray italic) lines to a plain item's
 * tooltip, followed by the base item's lines. An optional flag forces the enchanted glint. The
 * constructors chain to the four-argument one, and the tooltip is built into a list by the private
 * helper before it is forwarded to the consumer.
 */
package com.melvinia.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class LoreItem extends Item {

    private final String loreText;
    private final String flavorText;
    private final boolean glint;

    public LoreItem(Properties properties, String loreText) {
        // A null flavor yields no flavor lines, because LoreLines.wrap returns an empty list for
        // null.
        this(properties, loreText, null, false);
    }

    public LoreItem(Properties properties, String loreText, boolean glint) {
        this(properties, loreText, null, glint);
    }

    public LoreItem(Properties properties, String loreText, String flavorText, boolean glint) {
        super(properties);
        this.loreText = loreText;
        this.flavorText = flavorText;
        this.glint = glint;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> consumer,
                                TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // Subclasses such as LuckyGemItem call this through super, so their extra lines land after
        // everything gathered here.
        tooltipLines(stack, context, display, lines, flag);
        lines.forEach(consumer);
    }

    private void tooltipLines(ItemStack stack, Item.TooltipContext context,
                              TooltipDisplay display, List<Component> lines,
                              TooltipFlag tooltipType) {
        for (String line : LoreLines.wrap(this.loreText)) {
            lines.add(Component.literal(line).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
        for (String line : LoreLines.wrap(this.flavorText)) {
            lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        // The base item's lines follow the lore and flavor lines.
        super.appendHoverText(stack, context, display, lines::add, tooltipType);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // A true glint flag always shimmers. Otherwise the base rule decides.
        return glint || super.isFoil(stack);
    }
}
