package com.melvinia.numen.core;

import java.util.Arrays;
import java.util.Map;

/**
 * The per-item inputs of the resolver: written prices, materials, gear
 * groups, bonuses and signals, plus the tuning dials.
 */
public final class Sources {

    /**
     * A material.
     *
     * @param name the material's name.
     * @param tier its tier weight.
     * @param additive its additive contribution.
     */
    public record Material(String name, double tier, double additive) {}

    /** A named signal and its value. */
    public record Signal(String name, double value) {}

    /**
     * The tuning knobs.
     *
     * @param materialUnitScale the scale the tier-weighted material amount is
     *                          multiplied by.
     * @param materialMaxAdditives the most additives a material mix counts.
     * @param deadEndTax the factor on recipes that are dead ends.
     * @param fallbackTax the factor on prices quoted from similar gear.
     * @param peerExtExp the exponent on the signal ratio when scaling a peer's
     *                   price.
     * @param normalization the normalization factor.
     */
    public record Dials(double materialUnitScale, int materialMaxAdditives, double deadEndTax,
                        double fallbackTax, double peerExtExp, double normalization) {
        /** The knobs at their defaults. */
        public static Dials defaults() {
            // Order follows the record: unit scale 20, at most 3 additives, dead-end tax 0.5,
            // fallback tax 0.8, exponent 1 so peer scaling is linear, and normalization 1.
            return new Dials(20.0, 3, 0.5, 0.8, 1.0, 1.0);
        }
    }

    /**
     * Every array is indexed by item id and sized to graph.items() by the Builder.
     */
    private final double[] written;
    private final Material[] material;

    private final boolean[] classItem;
    private final double[] bonus;
    private final String[] group;
    private final Signal[][] signals;
    private final Dials dials;

    /**
     * Only Builder.build calls this, and only with arrays it has just copied.
     */
    private Sources(double[] written, Material[] material, boolean[] classItem,
                    double[] bonus, String[] group, Signal[][] signals, Dials dials) {
        this.written = written;
        this.material = material;
        this.classItem = classItem;
        this.bonus = bonus;
        this.group = group;
        this.signals = signals;
        this.dials = dials;
    }

    /** The price written by hand, or NaN when there is none. */
    public double written(int item) {
        return written[item];
    }

    /** The item's material, or null. */
    public Material material(int item) {
        return material[item];
    }

    /** Whether the item was registered as class gear. */
    public boolean classItem(int item) {
        return classItem[item];
    }

    /** The item's bonus factor, 1 unless set. */
    public double bonus(int item) {
        return bonus[item];
    }

    /** The item's gear group, or null. */
    public String group(int item) {
        return group[item];
    }

    /** The item's signals, empty unless set. */
    public Signal[] signals(int item) {
        return signals[item];
    }

    /** The knobs you set. */
    public Dials dials() {
        return dials;
    }

    /** Builds a {@link Sources} sized to a graph's items; negative item ids are ignored. */
    public static final class Builder {

        private final double[] written;
        private final Material[] material;
        private final boolean[] classItem;
        private final double[] bonus;
        private final String[] group;
        private final Signal[][] signals;
        private Dials dials = Dials.defaults();

        public Builder(Graph graph) {
            int items = graph.items();
            this.written = new double[items];
            // NaN marks no written price. Callers must test it with isNaN, since NaN never equals
            // itself.
            Arrays.fill(written, Double.NaN);
            this.material = new Material[items];
            this.classItem = new boolean[items];
            this.bonus = new double[items];
            // 1 is the neutral factor: multiplying or dividing by it leaves a price unchanged.
            Arrays.fill(bonus, 1.0);
            this.group = new String[items];
            this.signals = new Signal[items][];
            // Each item starts with its own empty array, so signals never returns null.
            for (int i = 0; i < items; i++) signals[i] = new Signal[0];
        }

        public Builder written(int item, double price) {
            if (item >= 0) written[item] = price;
            return this;
        }

        public Builder material(int item, Material material) {
            if (item >= 0) this.material[item] = material;
            return this;
        }

        /**
         * Class gear always gets its bonus and group together, and a later call for the same item
         * overwrites both.
         */
        public Builder classItem(int item, double bonus, String group) {
            if (item < 0) return this;
            classItem[item] = true;
            this.bonus[item] = bonus;
            this.group[item] = group;
            return this;
        }

        public Builder signals(int item, Signal... signals) {
            // The varargs array is copied, so later changes by the caller have no effect.
            if (item >= 0) this.signals[item] = signals.clone();
            return this;
        }

        public Builder dials(Dials dials) {
            this.dials = dials;
            return this;
        }

        public Sources build() {
            // clone copies only the top-level arrays. The builder replaces a signal array and
            // never writes into one, so later builder calls leave a built Sources unchanged.
            return new Sources(written.clone(), material.clone(), classItem.clone(), bonus.clone(),
                    group.clone(), signals.clone(), dials);
        }
    }

    /** The item's inputs as a map, for explanations. */
    public Map<String, Object> describe(int item) {
        // Map.of throws on null values, hence String.valueOf for material and group, which may be
        // null.
        return Map.of("written", written[item], "material", String.valueOf(material[item]),
                "classItem", classItem[item], "bonus", bonus[item], "group", String.valueOf(group[item]),
                "signals", Arrays.toString(signals[item]));
    }
}
