// Stand-in for Minecraft 26.x (common side): light is read from the level (see LevelReader.getBrightness).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
