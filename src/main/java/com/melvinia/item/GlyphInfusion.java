/*
 * Sets the rules for doubling a glyph's ink potency. infusable decides whether a stack qualifies.
 * steps and cost price the next doubling by how many times the potency already doubles the top ink
 * tier's potency. infuse writes the doubled value through GlyphItem.stampInk, which also refreshes
 * the tier visuals.
 */
package com.melvinia.item;

import com.melvinia.component.ModComponents;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.value.TuningTable;

import net.minecraft.world.item.ItemStack;

public final class GlyphInfusion {

    private GlyphInfusion() {
    }

    public static int baseCost() {
        return TuningTable.SIGIL.getInt("glyph_infusion_base_cost", 10_000);
    }

    public static int maxPotency() {
        return TuningTable.SIGIL.getInt("glyph_infusion_max_potency", 1280);
    }

    private static int top() {
        return InkPotencyManager.potency(3);
    }

    public static boolean infusable(ItemStack stack) {
        if (!(stack.getItem() instanceof GlyphItem)) return false;
        Integer potency = stack.get(ModComponents.GLYPH_POTENCY);
        if (potency == null || potency < top()) return false;
        int cap = maxPotency();
        // A cap of zero or less removes the limit. With the default cap of 1280, potency 640 may
        // double but 641 may not.
        return cap <= 0 || (long) potency * 2 <= cap;
    }

    public static int steps(ItemStack stack) {
        Integer potency = stack.get(ModComponents.GLYPH_POTENCY);
        if (potency == null) return 0;
        int n = 0;
        int level = top();
        // Counts how many doublings of the top-tier potency still fit. A potency of four times top
        // gives n = 2, and the loop stops at 30.
        while (level * 2 <= potency && n < 30) {
            level *= 2;
            n++;
        }
        return n;
    }

    public static int cost(ItemStack stack) {
        int n = steps(stack);
        // With the default base cost of 10,000, n = 2 costs 40,000. From n = 18 on, the shifted
        // value exceeds int range (18 gives 2,621,440,000), so the result is clamped to
        // Integer.MAX_VALUE.
        return (int) Math.min((long) baseCost() << Math.min(n, 20), Integer.MAX_VALUE);
    }

    public static void infuse(ItemStack stack) {
        Integer potency = stack.get(ModComponents.GLYPH_POTENCY);
        if (potency == null) return;
        // infuse makes no infusable check of its own. A null potency leaves the stack untouched,
        // and the doubled value is held to Integer.MAX_VALUE / 2.
        GlyphItem.stampInk(stack, (int) Math.min((long) potency * 2, Integer.MAX_VALUE / 2));
    }
}
