package com.melvinia.item;

import com.melvinia.component.ModComponents;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.sigil.SigilAttributes;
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

/**
 * The warp gem. A blank gem shows a riddle; a charged one carries the
 * {@link ModComponents.SigilData} it is keyed to, is named after it and glints.
 */
public class WarpGemItem extends Item {

    public WarpGemItem(Properties properties) {
        super(properties);
    }

    /**
     * The min/max grade window, resolved from the potency of op 3.
     */
    public static double[] sigilWindow() {
        // Both bounds use the same potency, so they move together as it changes.
        double potency = InkPotencyManager.potency(3);
        // Index 0 is the minimum and index 1 the maximum; windowText relies on that order.
        return new double[] {
                TuningTable.SIGIL.get("warp_gem_min_grade", potency),
                TuningTable.SIGIL.get("warp_gem_max_grade", potency)
        };
    }

    /**
     * The given key with a single grade when min and max round to the same value, otherwise the
     * {@code _range} variant of the key with both.
     */
    public static Component windowText(String key) {
        double[] range = sigilWindow();
        // Bounds are rounded before comparing: 2.6 and 3.4 both give 3 and a single grade, while
        // 2.4 and 2.6 give a range of 2 to 3.
        int lo = (int) Math.round(range[0]);
        int hi = (int) Math.round(range[1]);
        return lo == hi
                ? Component.translatable(key, lo)
                : Component.translatable(key + "_range", lo, hi);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The presence of SIGIL_DATA is the one test for charged versus blank, applied the same
        // way in the tooltip and for the glint.
        ModComponents.SigilData data = stack.get(ModComponents.SIGIL_DATA);
        if (data != null) {
            return Component.translatable("item.melvinia.warp_gem.named",
                    super.getName(stack),
                    SigilAttributes.text(data));
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        List<Component> mark = new ArrayList<>();
        tooltipLines(stack, context, display, mark, flag);
        mark.forEach(lines);
    }

    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay display,
                              List<Component> lines, TooltipFlag flag) {
        ModComponents.SigilData data = stack.get(ModComponents.SIGIL_DATA);
        if (data == null) {
            // The blank gem's riddle.
            lines.add(Component.translatable("tooltip.melvinia.warp_gem_blank").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            // windowText returns a plain Component, so it is copied to get one that can be styled.
            lines.add(windowText("tooltip.melvinia.warp_gem_blank1").copy()
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            lines.add(Component.translatable("tooltip.melvinia.warp_gem_blank2").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        } else {
            lines.add(Component.translatable("tooltip.melvinia.warp_gem_charged", SigilAttributes.displayName(data)).withStyle(ChatFormatting.LIGHT_PURPLE));
            lines.add(Component.translatable("tooltip.melvinia.warp_gem_apply").withStyle(ChatFormatting.GRAY));
        }
        // The base item's lines follow the gem's own.
        super.appendHoverText(stack, context, display, lines::add, flag);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Only a charged gem glints.
        return stack.get(ModComponents.SIGIL_DATA) != null;
    }
}
