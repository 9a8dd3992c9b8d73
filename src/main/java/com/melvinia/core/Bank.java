package com.melvinia.core;

import java.util.UUID;

/**
 * The bank shell's few rules.
 */
public final class Bank {

    private Bank() {}

    /**
     * What a held pool evaporates over a turn: a base rate plus a fraction
     * of the hold, per second, never more than is held.
     */
    public static double leak(double remaining, double baseEp, double rate, double turn) {
        // Zero, negative and NaN holds leak nothing.
        if (!(remaining > 0)) return 0;
        // A hold of 100 with base 1, rate 0.01 and a turn of 20 leaks (1 + 1) × 20 / 20 = 2.
        return Math.min(remaining, (baseEp + rate * remaining) * turn / 20.0);
    }

    /**
     * Adjacent flow: the take flows up exactly when the unit owns the pool,
     * is online, and is adjacent — otherwise nothing flows.
     */
    public static double flowUp(double take, boolean owner, boolean active, boolean adjacent) {
        return take > 0 && owner && active && adjacent ? take : 0;
    }

    /**
     * The pool channeling reduces through: an offered pool replaces the
     * current one only when active, different from it, and accepted.
     */
    public static UUID pool(UUID current, UUID offered, boolean active, boolean accepted) {
        // A null offer keeps the current pool. Because equals is called on the offer, the current
        // pool may be null.
        if (active && offered != null && !offered.equals(current) && accepted) return offered;
        return current;
    }
}
