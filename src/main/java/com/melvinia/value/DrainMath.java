package com.melvinia.value;

/**
 * The formulas of the drain and item-value path, with their tunables read from {@link ValueTables}.
 */
public final class DrainMath {

    private DrainMath() {
    }

    /**
     * A rate that starts at {@code high} when {@code x} is zero and falls toward {@code low} as
     * {@code x^2} climbs, reaching the midpoint when {@code steepness * x^2} equals one.
     */
    public static double rate(double x, double low, double high, double steepness) {
        // The sign of x does not matter because it is squared. With low 0.1, high 0.9, steepness 4
        // and x 0.5, the rate is 0.1 + 0.8 / 2 = 0.5.
        return low + (high - low) / (1.0 + steepness * x * x);
    }

    /**
     * The energy drained per second: the amount split by the tunable
     * {@link ValueTables#drainTrickleDivisor}.
     */
    public static double tricklePerSecond(double amount) {
        return amount / ValueTables.drainTrickleDivisor();
    }

    /**
     * The efficiency curve: 1.0 up to the reference, then falling as a power of {@code value / ref}
     * past it.
     *
     * <p>A zero or negative reference yields zero efficiency.</p>
     */
    public static double mobEfficiency(double value, double ref) {
        if (ref <= 0) {
            return 0;
        }
        double x = value / ref;
        // With an exponent of 2, a value twice the reference gives 0.25.
        return x <= 1.0 ? 1.0 : Math.pow(x, -ValueTables.drainEffExponent());
    }

    /**
     * The value an item keeps: the smaller of {@code worth} and {@code cost}, less a charge on it whose
     * rate runs along {@link #rate} over {@code worth / cost}. Never negative; zero for a non-positive
     * cost.
     */
    public static double itemNet(double worth, double cost) {
        if (cost <= 0) {
            return 0;
        }
        // Worth above cost is capped at cost. The ratio passed to rate still grows with worth.
        double use = Math.min(worth, cost);
        double charge = use * rate(worth / cost, ValueTables.itemCostFloor(), ValueTables.itemCostJunk(), ValueTables.itemCostSteepness());
        // Clamps to zero when the rate exceeds 1.
        return Math.max(0, use - charge);
    }
}
