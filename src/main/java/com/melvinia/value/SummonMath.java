/*
 * Arithmetic helpers for summon pools and regeneration; multiplier and statsMultiplier floor their
 * result at 0.01.
 */
package com.melvinia.value;

public final class SummonMath {

    private SummonMath() {}

    public static double multiplier(double dial) {
        return Math.max(0.01D, dial);
    }

    /**
     * Adds each input's offset from 1: inputs 1.5 and 0.8 give 1 + 0.5 - 0.2 = 1.3.
     */
    public static double statsMultiplier(double oakPice, double sandPiece) {
        return Math.max(0.01D, 1.0D + (oakPice - 1.0D) + (sandPiece - 1.0D));
    }

    public static double regenDial(double base, double mult) {
        return base + (mult - 1.0D);
    }

    public static double pool(double base, double dial) {
        return base * multiplier(dial);
    }

    public static double regenRate(double base, double reducMult, double dial) {
        return base * reducMult * multiplier(dial);
    }
}
