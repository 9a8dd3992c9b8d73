// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
