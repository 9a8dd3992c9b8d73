// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
    public static final float[] MOON_BRIGHTNESS_PER_PHASE = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384);
}
