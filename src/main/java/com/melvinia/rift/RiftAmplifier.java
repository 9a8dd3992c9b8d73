package com.melvinia.rift;

public final class RiftAmplifier {

    private RiftAmplifier() {}

    /** HP and damage multipliers in effect for one boss fight (both >= 1). */
    public record Amplification(double hpMultiplier, double dmgMultiplier) {
        /** Pass-through: no boost. */
        public static final Amplification NONE = new Amplification(1.0, 1.0);

        /** True only when at least one multiplier represents a real buff. */
        public boolean isActive() { return hpMultiplier > 1.0 || dmgMultiplier > 1.0; }
    }

    /** Deterministic curve: no RNG, no world/server dependency. */
    public static Amplification calculate(int riftLevel) {
        // Eras without amplification always fight at base strength.
        if (!RiftLevelData.getEra(riftLevel).hasAmplification()) {
            return Amplification.NONE;
        }
        // HP scales with the budget and damage with HP. For example, budget 6 with K 2 gives HP
        // ×3, and divisor 2 gives damage ×1.5. Both are floored at 1, so a small budget never
        // weakens a boss.
        double hpMult = RiftLevelData.getAmpBudget(riftLevel) / RiftConstants.ampK();
        double dmgMult = hpMult / RiftConstants.ampDmgDivisor();
        return new Amplification(
                Math.max(1.0, hpMult),
                Math.max(1.0, dmgMult));
    }
}
