/*
 * Keeps a luck floor on each gem stack as a fraction stored in the LUCKY_FLOOR component. floor
 * reads it clamped to 0–1, isEmpowered is true once it is above zero, and empower raises it to the
 * configured anvil value without ever lowering it. The tooltip adds the floor as a gold percentage
 * after the lore lines inherited from LoreItem.
 */
package com.melvinia.item;

import com.melvinia.component.ModComponents;
import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class LuckyGemItem extends LoreItem {
    public LuckyGemItem(Properties properties, String loreText, String flavorText, boolean glint) {
        super(properties, loreText, flavorText, glint);
    }

    public static double floor(ItemStack stack) {
        Double floor = stack.get(ModComponents.LUCKY_FLOOR);
        // A missing component reads as 0.0. Stored values outside the range are clamped, so 1.4
        // reads as 1.0 and -0.2 reads as 0.0.
        return floor == null ? 0.0 : Math.max(0.0, Math.min(1.0, floor));
    }

    public static boolean isEmpowered(ItemStack stack) {
        return floor(stack) > 0.0;
    }

    public static void empower(ItemStack stack) {
        double configured = TuningTable.ANVIL.get("lucky_gem_empowered_floor", 0.30D);
        // The configured value is clamped to 0–1 before use, so a bad setting cannot store an
        // out-of-range floor.
        double target = Math.max(0.0, Math.min(1.0, configured));
        // Taking the max keeps a higher existing floor. A stored 0.5 with target 0.3 stays 0.5,
        // and a fresh stack gets 0.3.
        stack.set(ModComponents.LUCKY_FLOOR, Math.max(floor(stack), target));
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
        super.appendHoverText(stack, context, display, lines::add, tooltipType);
        if (isEmpowered(stack)) {
            // A floor of 0.3 becomes the integer argument 30 in the translated line.
            lines.add(Component.translatable("tooltip.melvinia.lucky_gem.floor",
                    (int) Math.round(floor(stack) * 100)).withStyle(ChatFormatting.GOLD));
        }
    }
}
