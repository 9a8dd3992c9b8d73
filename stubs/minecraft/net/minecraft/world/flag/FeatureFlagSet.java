// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.flag;

/** Enabled experimental features; the stand-in has none beyond vanilla. */
public final class FeatureFlagSet {
    static final FeatureFlagSet VANILLA = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
