package com.melvinia.util;

import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.random.RandomGenerator;

/** Weighted random selection by linear scan. */
public final class WeightedPick {

    private WeightedPick() {
    }

    /** Walks the list subtracting each entry's weight (negative weights count as zero) from the roll;
     *  the first entry with a positive weight that brings the roll to {@code <= 0} wins, and a roll that
     *  survives the whole list returns the LAST element, however small or zero its weight. With all
     *  weights zero that is always the last candidate. The scan runs under the caller-supplied
     *  {@link RandomGenerator}, drawing exactly one value from it. */
    public static <T> T pick(List<T> list, ToDoubleFunction<T> weights, RandomGenerator random) {
        double total = 0;
        for (T t : list) total += Math.max(0, weights.applyAsDouble(t));
        double r = random.nextDouble() * total;
        for (T t : list) {
            r -= Math.max(0, weights.applyAsDouble(t));
            // The positive-weight check stops a zero-weight entry from winning once the roll
            // reaches zero. A roll of exactly 0 passes over leading zero-weight entries.
            if (r <= 0 && weights.applyAsDouble(t) > 0) return t;
        }
        // Also reached when rounding leaves the roll slightly above zero. An empty list throws
        // here.
        return list.getLast();
    }
}
