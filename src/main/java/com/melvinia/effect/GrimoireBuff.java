package com.melvinia.effect;

/**
 * One stat buff the grimoire granted a player: a single attribute modifier that
 * lasts for a number of ticks.
 */
public class GrimoireBuff {

    /** Attribute id, e.g. {@code "attack_damage"}. */
    public final String attributeId;

    /** Magnitude of the modifier (applied with the attribute's default operation). */
    public final double magnitude;

    /** Ticks remaining; counts down to zero, then the buff lapses. */
    public int ticksRemaining;

    /**
     * ticksRemaining is the only mutable field; GrimoireBuffTracker decrements it in place each
     * tick instead of replacing the buff.
     */
    public GrimoireBuff(String attributeId, double magnitude, int ticksRemaining) {
        this.attributeId = attributeId;
        this.magnitude = magnitude;
        this.ticksRemaining = ticksRemaining;
    }
}
