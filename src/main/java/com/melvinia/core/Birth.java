package com.melvinia.core;

/**
 * A cast's declaration, as a decision: the priced path, the awakening
 * path, or the refusal.
 */
public final class Birth {

    private Birth() {}

    /** What the birth reads of the world. */
    public record Sight(boolean awakening, double stampedWorth, double activationMult,
                        double actingPrice, int reagentBill, int reagentStock) {}

    /** The declaration to arm. */
    public record Declared(double price, boolean awakening, boolean spendCharges,
                           int reagentBill) {}

    /** A refusal and its reason. */
    public record Refused(String why) {}

    /**
     * Decide one birth: a {@link Declared} or a {@link Refused}.
     */
    public static Object decide(Sight sight) {
        // The awakening path ignores the acting price and reagents. It never spends charges, and
        // its bill is 0.
        if (sight.awakening()) {
            double price = Price.awakening(sight.stampedWorth(), sight.activationMult());
            return price > 0 ? new Declared(price, true, false, 0)
                    : new Refused("unpriced");
        }
        // The negated test refuses a zero, negative or NaN acting price.
        if (!(sight.actingPrice() > 0)) return new Refused("unpriced");
        // Stock equal to the bill is enough.
        if (sight.reagentStock() < sight.reagentBill()) return new Refused("reagent");
        return new Declared(sight.actingPrice(), false, true, sight.reagentBill());
    }
}
