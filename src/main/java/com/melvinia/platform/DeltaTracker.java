/*
 * Functional interface that yields a partial tick. current reads it from the client on each call,
 * while of captures a fixed value; both ignore the ignoreFrozen flag.
 */
package com.melvinia.platform;

import net.minecraft.client.Minecraft;

/**
 * Supplies a partial tick.
 */
@FunctionalInterface
public interface DeltaTracker {

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);

    static DeltaTracker current() {
        return ignoreFrozen -> Minecraft.m_91087_().getPartialTick();
    }

    static DeltaTracker of(float partialTick) {
        return ignoreFrozen -> partialTick;
    }
}
