package com.melvinia.reveal;

import com.melvinia.cauldron.CauldronDropTable;
import com.melvinia.cauldron.CauldronSystem;
import com.melvinia.item.ModItems;
import com.melvinia.util.PlayerGive;
import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Pays discoveries in essence (server-side).
 *
 * <p>A worth becomes a jittered (±15%) budget, capped by {@link CauldronSystem#budgetCap()},
 * which is spent on randomly picked essence drops from {@link CauldronDropTable} that fit it.</p>
 */
public final class DiscoveryPay {
    // Indexes into {lesser, pure, greater}.
    public static final int LESSER = 0;
    public static final int PURE = 1;
    public static final int GREATER = 2;

    private static final Item[] ESSENCE = {ModItems.LESSER_PURE_ESSENCE, ModItems.PURE_ESSENCE, ModItems.GREATER_PURE_ESSENCE};

    private static final String[] ESSENCE_ID = {
            "melvinia:lesser_pure_essence", "melvinia:pure_essence", "melvinia:greater_pure_essence"};

    /** Maps an essence item id (from {@link CauldronDropTable#drops()}) to its tier index, or -1. */
    private static int indexOf(String itemId) {
        for (int i = 0; i < ESSENCE_ID.length; i++) if (ESSENCE_ID[i].equals(itemId)) return i;
        return -1;
    }

    private DiscoveryPay() {
    }

    /**
     * Pays one worth out in essence, clipped by a randomized budget.
     *
     * @param itemWorth the worth to pay for
     * @return per-tier essence counts {@code {lesser, pure, greater}}
     */
    public static int[] roll(double itemWorth) {
        int[] out = {0, 0, 0};
        // The negated test also catches NaN, so NaN, zero and negative worths all pay nothing.
        if (!(itemWorth > 0)) return out;
        int minCost = CauldronSystem.minDropCost();
        // Randomize the budget ±15% around the worth, then cap it.
        double budget = Math.min(itemWorth * (0.85 + ThreadLocalRandom.current().nextDouble() * 0.30),
                CauldronSystem.budgetCap());
        // With the cap applied, a worth below the cheapest drop still pays one lesser essence.
        if (budget < minCost) { // worth less than the cheapest drop: still pay one lesser
            out[LESSER] = 1;
            return out;
        }
        // Steps are the cauldron's essence drops with a positive cost that fits the budget.
        record Step(int cost, int tier) {}
        List<Step> steps = new ArrayList<>();
        for (CauldronDropTable.Drop d : CauldronDropTable.drops()) {
            int tier = indexOf(d.itemId());
            // Only the three essence tiers count; any other drop maps to -1 and is skipped. A
            // positive cost is what lets the loop below end.
            if (tier >= 0 && d.cost() > 0 && d.cost() <= budget) steps.add(new Step(d.cost(), tier));
        }
        if (steps.isEmpty()) { // no step fits: still pay one lesser
            out[LESSER] = 1;
            return out;
        }
        // Every step costs more than zero, so the budget strictly falls and the loop ends. The
        // last pick may cost more than what remains, so spending can overshoot the budget.
        while (budget >= minCost) {
            Step pick = steps.get(ThreadLocalRandom.current().nextInt(steps.size()));
            out[pick.tier()]++;
            budget -= pick.cost();
        }
        if (out[0] + out[1] + out[2] == 0) out[LESSER] = 1;
        return out;
    }

    /**
     * Caps a single item's worth at the cost of the pure essence drop.
     */
    public static double capItemWorth(double itemWorth) {
        // If several costed pure essence drops are listed, the last one sets the cap.
        int cap = 200; // fallback when the table has no costed pure essence drop
        for (CauldronDropTable.Drop d : CauldronDropTable.drops()) {
            if (ESSENCE_ID[PURE].equals(d.itemId()) && d.cost() > 0) cap = d.cost();
        }
        return Math.min(itemWorth, cap);
    }

    public static int[] add(int[] a, int[] b) {
        return new int[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    /**
     * Folds essence upward: every 9 lesser become 1 pure, every 9 pure become 1 greater.
     */
    public static int[] fold(int[] essence) {
        int lesser = essence[LESSER];
        int pure = essence[PURE];
        int greater = essence[GREATER];
        // Lesser is carried into pure before pure is carried into greater, so one call cascades.
        // For example, {20, 8, 0} becomes pure 10 and lesser 2, then greater 1 and pure 1, giving
        // {2, 1, 1}.
        pure += lesser / 9;
        lesser %= 9;
        greater += pure / 9;
        pure %= 9;
        return new int[]{lesser, pure, greater};
    }

    /**
     * Maps a worth onto the budget the ladder rolls against through an inverse hyperbolic sine:
     * roughly linear below the {@code scan_pay_scale} tuning value, logarithmic above it.
     */
    public static double scanWorth(double itemWorth) {
        double cap = TuningTable.NUMEN.get("scan_pay_scale", 500.0);
        // A non-positive or NaN scale returns the worth unchanged.
        if (!(itemWorth > 0) || !(cap > 0)) return itemWorth;
        double x = itemWorth / cap;
        // This is asinh(x) scaled by the scale. With a scale of 500, a worth of 500 maps to about
        // 441, and a worth of 5000 maps to about 1499.
        return cap * Math.log(x + Math.sqrt(x * x + 1));
    }

    /** Experience for a discovery: one point per 100 worth, floored. */
    public static int xpFor(double itemWorth) {
        // For example, 250 worth gives 2 experience, and 99 gives 0.
        return itemWorth > 0 ? (int) Math.floor(itemWorth / 100) : 0;
    }

    /** Grants the rolled essence in stacks, dropping them if the inventory is full. */
    public static void give(ServerPlayer player, int[] essence) {
        for (int i = 0; i < 3; i++) {
            int n = essence[i];
            while (n > 0) {
                // Counts above the default stack size are split, so 150 becomes 64, 64 and 22.
                int stack = Math.min(n, ESSENCE[i].getDefaultMaxStackSize());
                PlayerGive.giveOrDrop(player, new ItemStack(ESSENCE[i], stack));
                n -= stack;
            }
        }
    }
}
