// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.attribute;

import net.minecraft.world.level.MoonPhase;

public final class EnvironmentAttributes {
    /** Degrees: 0 at noon, 180 at midnight (day time 6000 is noon). */
    public static final EnvironmentAttribute<Float> SUN_ANGLE =
        new EnvironmentAttribute<>((level, pos) -> ((level.getDefaultClockTime() - 6000) % 24000 + 24000) % 24000 / 24000f * 360f);
    public static final EnvironmentAttribute<MoonPhase> MOON_PHASE =
        new EnvironmentAttribute<>((level, pos) -> MoonPhase.values()[(int) (level.getDefaultClockTime() / 24000L % 8)]);

    private EnvironmentAttributes() {}
}
