// Stand-in for Minecraft 26.x (common side): generates nothing; heights are read from what the level holds.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // An accessor that is not a LevelReader gives its min Y here, and its base column is all
        // air.
        return level instanceof LevelReader r ? r.getHeight(type, x, z) : level.getMinY();
    }
    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random);
    }
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        return new NoiseColumn(y -> level instanceof LevelReader r ? r.getBlockState(new net.minecraft.core.BlockPos(x, y, z)) : Blocks.AIR.defaultBlockState());
    }
}
