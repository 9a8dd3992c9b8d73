// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client;

// Partial ticks between game ticks; the stand-in runs whole ticks, so it stays where it was set.
public class DeltaTracker {
    private float partialTick = 1.0F;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
