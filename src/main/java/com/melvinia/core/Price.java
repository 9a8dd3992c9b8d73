package com.melvinia.core;

public final class Price {
    private Price() {}

    /**
     * The acting price: the declared cost, rescaled by {@code toll / typical} when the actual value
     * differs from the typical one, times the rate.
     *
     * @param declared the declared cost
     * @param typical  the typical value
     * @param actual   the actual value
     * @param toll     the value the cost is rescaled to
     * @param rate     the rate applied at the end
     */
    public static double acting(double declared, double typical, double actual,
            double toll, double rate) {
        double powered = declared;
        // A non-positive typical skips the rescale instead of dividing by it, and actual only
        // decides whether to rescale. Example: declared 10, typical 4, actual 5, toll 6 and rate
        // 1.5 give 22.5.
        if (typical > 0 && Math.abs(actual - typical) > 1e-6) powered *= toll / typical;
        return powered * rate;
    }

    /** The declared value after repricing, and the surplus paid above it that goes to the bank. */
    public record Repriced(double declared, double surplusToBank) {}

    public static Repriced reprice(double declared, double finalTq, double paid) {
        // A non-positive or NaN finalTq, or one within 1e-6 of declared, keeps declared with no
        // surplus. Example: declared 10, finalTq 12 and paid 15 give (12, 3).
        if (!(finalTq > 0) || Math.abs(finalTq - declared) <= 1e-6) return new Repriced(declared, 0);
        return new Repriced(finalTq, paid > finalTq ? paid - finalTq : 0);
    }

    /**
     * The awakening gain.
     *
     * @param base      the gain before the factor
     * @param cDeclared the declared cost factor
     */
    public static double awakening(double base, double cDeclared) {
        return base * cDeclared;
    }
}
