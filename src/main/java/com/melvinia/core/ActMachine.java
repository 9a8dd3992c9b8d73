package com.melvinia.core;

/**
 * The act, as pure decisions: the cast's own machine and the act's work
 * accounting. The tick loop applies a decided turn to the bar, the ledger
 * and the world; everything here is arithmetic.
 */
public final class ActMachine {

    private ActMachine() {}

    //=====================================================================
    // Channeling
    //=====================================================================

    /**
     * Why channeled power is being denied right now, or empty if it is
     * allowed.
     *
     * @param climbing     the installed refinement climbs with the charges lifted
     * @param clairvoyance the chanter's Sight of the subject
     * @param lawful       the chanter's agreement with the bank's usage
     * @param inRegion     the act point is inside the bank's region
     */
    public static String channelGate(boolean climbing, boolean clairvoyance,
                                     boolean lawful, boolean inRegion) {
        // The checks run in this fixed order, so when several fail only the first reason is
        // returned.
        if (climbing) return "obstructed";
        if (!clairvoyance) return "pale";
        if (!lawful) return "unlawful";
        if (!inRegion) return "bank";
        return "";
    }

    /**
     * What one tick open asks of the declared input: the per-second rate,
     * split across twenty ticks, capped by what remains of the input.
     */
    public static double channelAsk(double rate, double perSecond, double left) {
        // The per-second amount is split over twenty ticks. For example, rate 2 at 10 per second
        // asks 1 a tick; with 0.4 left it asks 0.4, and with a negative remainder it asks 0.
        return Math.min(rate * perSecond / 20.0, Math.max(0.0, left));
    }

    /** One tick open's take: the part drawn from the prey, and the part created. */
    public record Pull(double fromPrey, double created) {}

    /**
     * What one open takes and creates: the per-tick ask scaled by the
     * toll, held against the remaining input (divided by the share when
     * one is given); the minted fraction of the take is created rather
     * than drawn from the prey.
     */
    public static Pull pull(double rate, double perSecond, double left,
                            double toll, double minted, double share) {
        double prey = Math.max(0.0, left);
        // Only a positive share divides the remainder. A zero or negative share leaves the whole
        // remainder available; 9 left with share 3 allows 3.
        if (share > 0.0) prey /= share;
        double take = Math.min(rate * perSecond * toll / 20.0, prey);
        // The minted fraction of the take is created rather than drawn. A take of 2 with minted
        // 0.25 creates 0.5 and draws 1.5 from the prey.
        double created = take * minted;
        return new Pull(take - created, created);
    }

    /**
     * Credit an open's take to the room: the created part added as is when
     * nothing came from the prey, otherwise scaled by the room's ratio to
     * the prey's part.
     */
    public static double credit(Pull yielded, double room) {
        // The negated test catches zero, negative and NaN, so the division below never divides by
        // zero.
        if (!(yielded.fromPrey() > 0.0)) {
            return room + yielded.created();
        }
        // With room 10, 2 from the prey and 1 created, the room becomes 10 + 1 × 5 = 15.
        return room + yielded.created() * (room / yielded.fromPrey());
    }

    //=====================================================================
    // Work: the bar against declared work
    //=====================================================================

    /**
     * Advance the work progress by one tick. Commits the act when the
     * progress reaches the work line, carrying the remainder; holds
     * otherwise.
     *
     * @param progress  work done so far
     * @param worked    the work line
     * @param rate      work per second
     */
    public static Work work(double progress, double worked, double rate) {
        double at = progress + rate / 20.0;
        // Reaching the line exactly commits. Progress 0.9, line 1 and rate 4 give 1.1, which
        // commits and carries 0.1. Only one commit happens per tick, even if the carry is itself
        // past the line.
        return at < worked ? new Work(at, false) : new Work(at - worked, true);
    }

    /** The work's advance and whether it committed. */
    public record Work(double progress, boolean commit) {}

    //=====================================================================
    // The cast's turn: gather first, pulse after.
    //=====================================================================

    /**
     * One turn of the cast's machine, decided from what the world shows.
     *
     * @param sip  the units taken off the ledger this turn
     * @param fire whether this turn fires the working
     * @param hold the reason to hold, or empty
     */
    public record Turn(double sip, boolean fire, String hold) {}

    /**
     * What the machine needs from the world this turn.
     *
     * @param pale       the chanter cannot see the act point
     * @param awakeDrain an awakening drain is in progress
     * @param awakening  the declared act is awakening
     * @param lawful     the stand may act; only read when not awakening
     * @param declared   the act's declared price (zero = unpriced)
     * @param bar        the gathered bar
     * @param bankStored what the bank holds
     * @param castTicks  ticks the cast gathers over
     * @param pulseDue   the pulse horizon is due
     */
    public record Sight(boolean pale, boolean awakeDrain, boolean awakening, boolean lawful, double declared,
                        double bar, double bankStored, int castTicks, boolean pulseDue) {}

    /**
     * Decide this turn. The step is taken off the declared price, the bar,
     * and the bank's stored amount.
     */
    public static Turn decide(Sight s) {
        // The holds are checked in priority order. Lawful is ignored while awakening.
        if (s.pale()) return new Turn(0, false, "pale");
        if (s.awakeDrain()) return new Turn(0, false, "drain");
        if (!s.awakening() && !s.lawful()) return new Turn(0, false, "unlawful");
        // The negated test sends a zero, negative or NaN price to "unborn".
        if (!(s.declared() > 0)) return new Turn(0, false, "unborn");
        double take = 0;
        if (s.bar() < s.declared()) {
            // The max guards a zero or negative castTicks. Price 100 over 20 ticks steps 5; with
            // the bar at 98 the step is 2, and with the bank holding 1 it is 1.
            take = Math.min(s.declared() / Math.max(1, s.castTicks()),
                    Math.min(s.declared() - s.bar(), Math.max(0.0, s.bankStored())));
            if (take < 0) take = 0;
        }
        // A real draw that brings the bar to the line fires at once; a bar
        // already at the line waits for the pulse horizon.
        boolean declaring = take > 0 && s.bar() + take + 1e-9 >= s.declared();
        // The 1e-9 slack lets a bar that falls a rounding hair short of the line still count as
        // reached.
        boolean pulsing = s.bar() + take + 1e-9 >= s.declared();
        if (pulsing && (declaring || s.pulseDue())) {
            return new Turn(take, true, "");
        }
        if (pulsing) {
            // The take is zero here, because a positive take that reached the line fired above.
            return new Turn(take, false, "pulse");
        }
        // The bar is below the line and nothing could be drawn, so the bank is empty.
        if (take <= 0) return new Turn(0, false, "bank");
        return new Turn(take, false, "");
    }
}
