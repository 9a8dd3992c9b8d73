// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.biome;

public class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }
}
