package com.melvinia.sigil;

import com.melvinia.component.ModComponents;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.value.TuningTable;
import com.melvinia.value.ValueTables;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Potency arithmetic for the ritual grid. Values shown to players are kept
 * as integer tenths.
 */
public final class GlyphPotency {
    /** The ritual grid's cells. */
    public static final int RITUAL_CELLS = 9;

    private GlyphPotency() {}

    /** The potency needed for the given numen, at the item or the mob rate. */
    public static double requiredPotency(String tier, double numen) {
        // The numen is divided by the per-potency rate: 90 numen at 10 numen per potency needs 9
        // potency.
        return numen / ("item".equals(tier)
                ? ValueTables.itemNumenPerPotency() : ValueTables.mobNumenPerPotency());
    }

    /** The graded mean, capped at grade_cap (no cap when that is not positive). */
    public static double grade(List<ItemStack> cells) {
        double cap = TuningTable.SIGIL.get("grade_cap", 80.0);
        double grade = gradedMean(cells);
        return cap > 0 ? Math.min(grade, cap) : grade;
    }

    /** The mean potency of the non-empty cells less an instability penalty on
     *  their spread, but never below grade_floor_share of the way from the
     *  weakest cell to the mean. Cells without a stored potency count as the
     *  base ink's. */
    public static double gradedMean(List<ItemStack> cells) {
        List<Double> values = new ArrayList<>();
        for (ItemStack stack : cells) {
            if (stack.isEmpty()) continue;
            Integer potency = stack.get(ModComponents.GLYPH_POTENCY);
            values.add(Double.valueOf(potency != null ? potency : InkPotencyManager.potency(0)));
        }
        // With no filled cells the grade is 0, so potency() and shownMean() are 0 as well.
        if (values.isEmpty()) return 0;
        double sum = 0;
        for (double value : values) sum += value;
        double mean = sum / values.size();
        double squares = 0;
        for (double value : values) squares += (value - mean) * (value - mean);
        // This is the population variance: it divides by the cell count, not by one less.
        double variance = squares / values.size();
        double penalty = TuningTable.SIGIL.get("grade_instability_penalty", 0.35);
        double floorShare = TuningTable.SIGIL.get("grade_floor_share", 1.0 / 3.0);
        double floor = values.stream().mapToDouble(Double::doubleValue).min().orElse(mean);
        // Worked example with default tuning, cells 2 and 10: the mean is 6 and the deviation is
        // 4, so 6 - 0.35*4 = 4.6. The floor is 2 + 4/3 ≈ 3.33, so the result is 4.6.
        return Math.max(floor + (mean - floor) * floorShare, mean - penalty * Math.sqrt(variance));
    }

    /** The graded mean times the number of filled cells. */
    public static double potency(List<ItemStack> cells) {
        int filled = 0;
        for (ItemStack stack : cells) if (!stack.isEmpty()) filled++;
        // Nine cells graded at 4.6 give 41.4.
        return gradedMean(cells) * filled;
    }

    /** The graded mean in tenths, rounded down. */
    public static int shownMean(List<ItemStack> cells) {
        // The 1e-9 nudge absorbs floating-point error, so a mean meant to be exactly 4.6 shows as
        // 46 tenths rather than 45.
        return (int) Math.floor(gradedMean(cells) * 10 + 1e-9);
    }

    /** The per-cell mean in tenths needed to reach {@link #requiredPotency},
     *  rounded up. */
    public static int requiredMean(String tier, double numen) {
        // A requirement of 45 potency over 9 cells gives 5.0, shown as 50 tenths. The -1e-9 keeps
        // an exact result from rounding up one tenth too many.
        return (int) Math.ceil(requiredPotency(tier, numen) / RITUAL_CELLS * 10 - 1e-9);
    }

    /** The ritual tier's floor mean in tenths, rounded up. */
    public static int tierFloor(int tier) {
        return (int) Math.ceil(ValueTables.ritualTierFloorMean(tier) * 10 - 1e-9);
    }

    /** A total's per-cell mean in tenths, rounded down. */
    public static int meanOfTotal(double total) {
        // Uses all nine cells as the divisor however many are filled: a total of 41.4 gives 46
        // tenths.
        return (int) Math.floor(total / RITUAL_CELLS * 10 + 1e-9);
    }

    /** Formats a count of tenths as a decimal string. */
    public static String tenths(int tenths) {
        // Expects a non-negative count: 46 gives "4.6" and 5 gives "0.5".
        return tenths / 10 + "." + tenths % 10;
    }

    /** True when no cell is empty. */
    public static boolean gridFull(List<ItemStack> cells) {
        for (ItemStack stack : cells) {
            if (stack.isEmpty()) return false;
        }
        return true;
    }
}
