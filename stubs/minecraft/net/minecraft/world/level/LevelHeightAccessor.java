// Stand-in for Minecraft 26.x (common side): the build height range (-64 .. 319).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    default int getMinY() { return -64; }
    default int getHeight() { return 384; }
    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
}
