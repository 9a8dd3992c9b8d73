package com.melvinia.cauldron;

import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.numen.Numen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CauldronSystem {

    // --- Cauldron drop pool (inside cauldrons) ---
    // The budget is a random 85-115% of the item's numen score, capped at budgetCap().

    public static int minDropCost() { return CauldronDropTable.minDropCost(); }
    public static int budgetCap() { return CauldronDropTable.budgetCap(); }

    // Item IDs that cannot be processed in the cauldron
    private static final Set<String> BLACKLISTED_ITEMS = Set.of();

    public record DropInfo(Item item, int cost) {}

    public static List<DropInfo> getDropTableInfo() {
        List<DropInfo> out = new ArrayList<>();
        for (CauldronDropTable.Drop drop : CauldronDropTable.drops()) {
            out.add(new DropInfo(CauldronDropTable.itemOf(drop), drop.cost()));
        }
        return out;
    }

    public static boolean canProcess(ItemStack stack) {
        if (isBlacklisted(stack)) return false;
        if (stack.get(ModComponents.CLASS_DATA) == null) return false;
        // This uses the base score, while processItem rolls on the full score.
        return numenOf(stack) > 0;
    }

    private static double numenOf(ItemStack stack) {
        return Numen.base(stack).orElse(0.0);
    }

    /**
     * The item's full numen score, or 0 when it has no class data.
     */
    public static double calculateFinalScore(ItemStack stack) {
        if (stack.get(ModComponents.CLASS_DATA) == null) return 0.0;
        return Numen.ofStack(stack).orElse(0.0);
    }

    /**
     * Random budget: 85-115% of item's numen score, capped at budgetCap().
     */
    public static double calculateBudget(ItemStack stack) {
        double score = calculateFinalScore(stack);
        // A zero score skips the roll. A budget of 0 then falls below minDropCost() and yields the
        // lesser essence.
        if (score == 0) return 0;
        // The multiplier lies in [0.85, 1.15), so a score of 200 gives a budget from 170 up to,
        // but not including, 230.
        double randomMult = 0.85 + ThreadLocalRandom.current().nextDouble() * 0.30;
        return Math.min(score * randomMult, budgetCap());
    }

    /**
     * Process an item in the cauldron. Budget rolls once per item, then is spent
     * against the drop table.
     *
     * Below minDropCost(), the item gives 1 lesser pure essence.
     *
     * @return list of drops, or null if the item cannot be processed as gear at all
     */
    public static List<ItemStack> processItem(ItemStack stack) {
        if (isBlacklisted(stack)) return null;
        if (stack.get(ModComponents.CLASS_DATA) == null) return null;

        double budget = calculateBudget(stack);
        if (budget < minDropCost()) {
            List<ItemStack> drops = new ArrayList<>();
            drops.add(new ItemStack(ModItems.LESSER_PURE_ESSENCE, 1));
            return drops;
        }
        return rollDrops(budget);
    }

    private static boolean isBlacklisted(ItemStack stack) {
        // Direct holders have no key and are never blacklisted. Ids compare as full
        // "namespace:path" strings.
        Identifier itemId = stack.typeHolder().unwrapKey()
            .map(k -> k.identifier()).orElse(null);
        if (itemId == null) return false;
        String id = itemId.toString();
        return BLACKLISTED_ITEMS.contains(id);
    }

    /** Count positive (non-negative) modifiers on an item. */
    public static int getPositiveAffixCount(ItemStack stack) {
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return 0;
        int count = 0;
        for (ModComponents.AttributeModifierData mod : classData.modifiers()) {
            if (!mod.isNegative()) count++;
        }
        return count;
    }

    /** The item's base numen score. */
    public static double getItemBaseScore(ItemStack stack) {
        return numenOf(stack);
    }

    /** Roll drops from the pool, spending the budget. */
    private static List<ItemStack> rollDrops(double budget) {
        List<ItemStack> drops = new ArrayList<>();
        // Each item gets one stack with the summed count. Because this is a HashMap, drop order is
        // not stable between calls.
        Map<Item, Integer> aggregated = new HashMap<>();

        // This repeats processItem's check so rollDrops holds on its own.
        if (budget < minDropCost()) {
            drops.add(new ItemStack(ModItems.LESSER_PURE_ESSENCE, 1));
            return drops;
        }

        List<DropInfo> pool = new ArrayList<>();
        for (DropInfo info : getDropTableInfo()) {
            // The pool is fixed against the starting budget and not narrowed as it is spent, so
            // the last pick can cost more than what remains.
            if (info.cost() <= budget) {
                pool.add(info);
            }
        }
        if (pool.isEmpty()) {
            drops.add(new ItemStack(ModItems.LESSER_PURE_ESSENCE, 1));
            return drops;
        }

        // Pick random drops from the affordable pool until the budget is exhausted
        while (budget >= minDropCost()) {
            DropInfo picked = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
            budget -= picked.cost();
            aggregated.merge(picked.item(), 1, Integer::sum);
        }

        for (var entry : aggregated.entrySet()) {
            drops.add(new ItemStack(entry.getKey(), entry.getValue()));
        }
        if (drops.isEmpty()) {
            drops.add(new ItemStack(ModItems.LESSER_PURE_ESSENCE, 1));
        }
        return drops;
    }
}
