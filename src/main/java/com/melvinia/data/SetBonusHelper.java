/*
 * Counts how many equipped set-bonus pieces of each class a player wears and turns that count into
 * a bonus. getEquippedClassStacks collects CLASS_DATA stacks from every vanilla equipment slot,
 * and also from the accessory and curio slots when those are loaded. countSetPieces tallies, by
 * class id, the stacks whose setBonus flag is set.
 */
package com.melvinia.data;

import com.melvinia.compat.AccessoriesCompat;
import com.melvinia.compat.CuriosCompat;
import com.melvinia.component.ModComponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class SetBonusHelper {
    private SetBonusHelper() {}

    public static Map<String, Integer> countSetPieces(Player player) {
        Map<String, Integer> counts = new HashMap<>();
        for (ItemStack stack : getEquippedClassStacks(player)) {
            ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
            if (classData != null && classData.setBonus())
                counts.merge(classData.classId(), 1, Integer::sum);
        }
        return counts;
    }

    public static double getMultiplier(int pieceCount) {
        // Each piece past the first adds 0.20: one piece gives 1.0, three give 1.4, and zero
        // clamps to 1.0.
        return 1.0 + Math.max(0, pieceCount - 1) * 0.20;
    }

    public static int getBonusPercent(int pieceCount) {
        // Same scale as a whole percent, so three pieces give 40.
        return Math.max(0, pieceCount - 1) * 20;
    }

    public static List<ItemStack> getEquippedClassStacks(Player player) {
        List<ItemStack> stacks = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = player.getItemBySlot(slot);
            if (!s.isEmpty() && s.has(ModComponents.CLASS_DATA)) stacks.add(s);
        }
        if (AccessoriesCompat.isLoaded()) stacks.addAll(AccessoriesCompat.getEquippedClassStacks(player));
        if (CuriosCompat.isLoaded()) stacks.addAll(CuriosCompat.getEquippedClassStacks(player));
        return stacks;
    }
}
