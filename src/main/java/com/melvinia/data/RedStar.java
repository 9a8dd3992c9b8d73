/*
 * Settles a pending red star on an infused item. Only an infusion whose redStar is -2 is changed:
 * it gets the index of its highest star count, or -1 below level 4. The class modifier at that
 * index is then rescaled.
 */
package com.melvinia.data;

import com.melvinia.component.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class RedStar {
    private RedStar() {}

    public static void settle(ItemStack stack) {
        ModComponents.ItemInfusionData data = stack.get(ModComponents.ITEM_INFUSION);
        // -2 marks an unsettled star. Once it is rewritten to -1 or an index, later calls return
        // here, so the boost is applied once.
        if (data == null || data.redStar() != -2) return;
        int redStar = -1;
        if (data.level() >= 4) {
            int best = 0;
            for (int i = 0; i < data.starCounts().size(); i++) {
                // Strict > keeps the earliest index on ties, and all-zero counts leave redStar at
                // -1.
                if (data.getStars(i) > best) { best = data.getStars(i); redStar = i; }
            }
        }
        stack.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(
                data.level(), data.starCounts(), data.level4Unlocked(), redStar));
        if (redStar < 0) return;
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        // Without class data, or with an index past the modifier list, the star is stored but no
        // modifier changes.
        if (classData == null || redStar >= classData.modifiers().size()) return;
        List<ModComponents.AttributeModifierData> modifiers = new ArrayList<>(classData.modifiers());
        ModComponents.AttributeModifierData mod = modifiers.get(redStar);
        // Example: 1.15 becomes 1.15 / 1.15 × 1.3636… ≈ 1.364, about 18.6% more.
        modifiers.set(redStar, mod.withValue(mod.value() / 1.15 * 1.3636363636363635));
        stack.set(ModComponents.CLASS_DATA, classData.withModifiers(modifiers));
    }
}
