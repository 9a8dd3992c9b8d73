/*
 * Gives a block item a tooltip of wrapped lore lines (dark purple italic) and flavor lines (gray
 * italic), then gold or green readouts pulled from the stack's data components, and finally the
 * base block item's lines. The readouts cover held Numen, Athanor heat and Scribe's Desk ink,
 * which are checked by item, and stored table power, which is checked on any stack. Every line is
 * collected into a list by the private helper before it reaches the consumer. The glint flag
 * forces the enchanted shimmer.
 */
package com.melvinia.item;

import com.melvinia.block.ModBlocks;
import com.melvinia.component.ModComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.Block;

public class LoreBlockItem extends BlockItem {

    private final String loreText;
    private final String flavorText;
    private final boolean glint;

    public LoreBlockItem(Block block, Properties properties, String loreText) {
        // The shorter constructors pass null flavor, and LoreLines.wrap returns an empty list for
        // null, so no flavor lines appear.
        this(block, properties, loreText, null, false);
    }

    public LoreBlockItem(Block block, Properties properties, String loreText, boolean glint) {
        this(block, properties, loreText, null, glint);
    }

    public LoreBlockItem(Block block, Properties properties, String loreText, String flavorText, boolean glint) {
        super(block, properties);
        this.loreText = loreText;
        this.flavorText = flavorText;
        this.glint = glint;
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
        // LoreLines.wrap breaks at each newline and before a word that would push a line past 34
        // characters. Each resulting string becomes its own tooltip line.
        for (String line : LoreLines.wrap(this.loreText)) {
            lines.add(Component.literal(line).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
        for (String line : LoreLines.wrap(this.flavorText)) {
            lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        Double numen = stack.get(ModComponents.NUMEN_HELD);
        // A missing, zero or negative value adds no line. Math.round shows 12.5 as 13.
        if (numen != null && numen > 0) {
            lines.add(Component.literal("Holds " + Math.round(numen) + " Numen")
                    .withStyle(ChatFormatting.GOLD));
        }
        // Athanor: show the stored "Heat" from the block entity data as a percentage.
        if (stack.is(ModBlocks.ATHANOR.asItem())) {
            TypedEntityData beData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (beData != null) {
                CompoundTag tag = beData.copyTagWithoutId();
                // A missing "Heat" key reads as 0 and adds no line.
                int heat = tag.getIntOr("Heat", 0);
                if (heat > 0) {
                    int max = 200_000;
                    // Float math avoids integer truncation. For example, heat 50,000 gives 100 ×
                    // 50,000 / 200,000 = 25, shown as "Heat 25%".
                    int pct = Math.round(100f * heat / max);
                    lines.add(Component.literal("Heat " + pct + "%").withStyle(ChatFormatting.GOLD));
                }
            }
        }
        if (stack.is(ModBlocks.SCRIBES_DESK.asItem())) {
            TypedEntityData beData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (beData != null) {
                int total = 0;
                // A missing "wells" array falls back to an empty array, so the total stays 0.
                // Negative entries count as 0, so {5, -3, 10} totals 15.
                for (int v : beData.copyTagWithoutId().getIntArray("wells").orElse(new int[0])) {
                    total += Math.max(0, v);
                }
                if (total > 0) lines.add(Component.literal("Ink kept: " + total).withStyle(ChatFormatting.GOLD));
            }
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.copyTag().contains("TablePower")) {
            int power = data.copyTag().getIntOr("TablePower", 0);
            // "%,d" groups digits with the default locale's separator, so in English 1234567 shows
            // as "1,234,567".
            if (power > 0) lines.add(Component.literal("Stored Power: " + String.format("%,d", power)).withStyle(ChatFormatting.GREEN));
        }
        // Base lines are appended after every custom line.
        super.appendHoverText(stack, context, display, lines::add, tooltipType);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // A true glint flag forces the shimmer. Otherwise the base rule applies.
        return glint || super.isFoil(stack);
    }
}
