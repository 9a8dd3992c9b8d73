/*
 * Defines a shard item whose tooltip shows its speed multiplier and whose glint is fixed per
 * instance; both values come from the constructor, so each registered shard carries its own pair.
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

public class AstralShardItem extends Item {

    /**
     * Used only as the single translation argument of the fuel tooltip line.
     */
    private final int speedMultiplier;
    private final boolean glint;

    public AstralShardItem(Properties properties, int speedMultiplier, boolean glint) {
        super(properties);
        this.speedMultiplier = speedMultiplier;
        this.glint = glint;
    }



    // ---- Tooltip ----
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipLines, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();

        tooltipLines(stack, context, tooltipDisplay, lines, flag);

        lines.forEach(tooltipLines);
    }

    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.melvinia.shard_fuel", speedMultiplier)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // Base item lines go into the same list after the fuel line, so they appear below it.
        super.appendHoverText(stack, context, tooltipDisplay, lines::add, flag);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // A true flag forces the glint regardless of the stack; with false, the base Item's check
        // for that stack decides.
        return glint || super.isFoil(stack);
    }
}
