package com.melvinia.client.render;

import net.minecraft.world.level.Level;

/**
 * a render-relative clock: game ticks since the first call for the current level, plus the
 * partial tick
 * <p>rebased whenever it sees a new level or the game time going backwards</p>
 */
public final class RenderClock {

    private RenderClock() {}

    private static long base = Long.MIN_VALUE;
    private static Level lastWorld;

    public static void reset() {
        base = Long.MIN_VALUE;
        lastWorld = null;
    }

    /** ticks since the first call for this level, partial tick included */
    public static float now(Level level, float partialTick) {
        long t = level.getGameTime();
        // rebasing on a new level, the first call or time running backwards keeps t minus base
        // small, so the float result keeps its precision
        if (level != lastWorld || base == Long.MIN_VALUE || t < base) {
            base = t;
            lastWorld = level;
        }
        return (t - base) + partialTick;
    }
}
