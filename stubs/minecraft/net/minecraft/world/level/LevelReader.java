// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);
    int getHeight(Heightmap.Types type, int x, int z);
    int getSkyDarken();
    BiomeManager getBiomeManager();
    Holder<Biome> getUncachedNoiseBiome(int x, int y, int z);
    boolean isClientSide();
    int getSeaLevel();
    DimensionType dimensionType();
    EnvironmentAttributeReader environmentAttributes();
    FeatureFlagSet enabledFeatures();
    LevelLightEngine getLightEngine();
    WorldBorder getWorldBorder();
    RegistryAccess registryAccess();

    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }
    default ChunkAccess getChunk(int x, int z, ChunkStatus status) { return getChunk(x, z, status, true); }
    /** Every chunk counts as loaded. */
    default boolean hasChunk(int x, int z) { return true; }
    /**
     * Also true for any position or area, whereas the game reports whether the chunks there are
     * loaded.
     */
    default boolean hasChunkAt(BlockPos pos) { return true; }
    default boolean hasChunksAt(int x0, int z0, int x1, int z1) { return true; }

    /** No opaque block anywhere above pos (and at pos). */
    default boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = Math.max(pos.getY(), getMinY()); y <= getMaxY(); y++)
            if (getBlockState(p.set(pos.getX(), y, pos.getZ())).isSolidRender()) return false;
        return true;
    }
    /** Sky light is 15 under open sky, block light is the block's own emission (no spreading). */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? (canSeeSky(pos) ? 15 : 0) : getBlockState(pos).getLightEmission();
    }
    default int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - getSkyDarken(), getBrightness(LightLayer.BLOCK, pos));
    }

    /** No block collision box intersects the area (entities are not counted). */
    default boolean noCollision(AABB area) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(area.minX); x < Math.ceil(area.maxX); x++)
            for (int y = (int) Math.floor(area.minY); y < Math.ceil(area.maxY); y++)
                for (int z = (int) Math.floor(area.minZ); z < Math.ceil(area.maxZ); z++) {
                    VoxelShape s = getBlockState(p.set(x, y, z)).getCollisionShape(this, p);
                    for (AABB b : s.toAabbs()) if (b.move(x, y, z).intersects(area)) return false;
                }
        return true;
    }
    /**
     * The entity is ignored, whereas the game's version also checks collisions with other entities
     * and with the world border.
     */
    default boolean noCollision(Entity entity, AABB area) { return noCollision(area); }
}
