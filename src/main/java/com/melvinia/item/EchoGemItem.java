/*
 * Defines a gem that shows a stored attribute when its ECHO_GEM_DATA component is present. The
 * tooltip and getName both read that component: without it, the stack shows a usage hint and its
 * plain name; with it, it shows the stored attribute's name, roll and category color.
 */
package com.melvinia.item;

import com.melvinia.component.ModComponents;
import com.melvinia.util.AttributeCategory;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.AttributeNames;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class EchoGemItem extends Item {

    public EchoGemItem(Properties properties) {
        super(properties);
    }



    // ---- Tooltip ----
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipLines, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();

        tooltipLines(stack, context, tooltipDisplay, lines, flag);

        lines.forEach(tooltipLines);
    }

    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, List<Component> lines, TooltipFlag flag) {
        var eg = stack.get(ModComponents.ECHO_GEM_DATA);
        // With no component, nothing is stored, so a usage hint replaces the stored line.
        if (eg == null) {
            lines.add(Component.literal("Extract or apply an attribute")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        } else {
            var stored = eg.storedAffix();
            String name = AttributeFormat.getDisplayName(stored.attributeId());
            // rollPercent is scaled by 100 and rounded; e.g. 0.735 gives 73.5, which rounds to 74
            // and shows as "(74%)".
            int percent = (int) Math.round(stored.rollPercent() * 100);
            // The color comes from the attribute's category, so all attributes in one category
            // share a line color.
            int color = AttributeCategory.fromAttributeId(stored.attributeId()).getArgbColor();
            lines.add(Component.literal("Stored: " + name + " (" + percent + "%)")
                    .withColor(color));
        }
        super.appendHoverText(stack, context, tooltipDisplay, lines::add, flag);
    }

    // ---- Dynamic display name ----
    @Override
    public Component getName(ItemStack stack) {
        var eg = stack.get(ModComponents.ECHO_GEM_DATA);
        if (eg != null) {
            var stored = eg.storedAffix();
            // copy() gives a mutable copy of the base name, so appending leaves super's component
            // unchanged. The result reads as the base name, then " of ", then the attribute text.
            return super.getName(stack).copy()
                    .append(Component.literal(" of "))
                    .append(AttributeNames.text(stored.attributeId()));
        }
        return super.getName(stack);
    }


    @Override
    public boolean isFoil(ItemStack stack) {
        // Always glints, whether or not anything is stored.
        return true;
    }
}
