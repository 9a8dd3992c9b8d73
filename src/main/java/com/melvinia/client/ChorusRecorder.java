/*
 * Stands in for a level so that block-placing code can run outside a world. Each setBlock stores
 * the state in a map keyed by the packed position. getBlockState returns that state, or for a
 * position never written, a fixed terrain of end stone below surfaceY and air from surfaceY up.
 * The surface height is set at construction and the map is public, so a caller builds one, lets
 * code place blocks into it, then reads placed. Only these two methods work, so code run against
 * it must restrict itself to reading and setting block states.
 */
package com.melvinia.client;

import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

// A LevelAccessor that only records placed block states. Unrecorded positions read as end stone
// below surfaceY and air at or above it; every other call is unsupported.
public final class ChorusRecorder implements net.minecraft.world.level.LevelAccessor {
    /**
     * Keyed by BlockPos.asLong, so one position holds at most one state, and a later setBlock at
     * the same position replaces the earlier one. Entries are never removed; setting air stores it
     * like any other state.
     */
    public final HashMap<Long, BlockState> placed = new HashMap<>();
    @Override public BlockState getBlockState(BlockPos p) {
        BlockState s = placed.get(p.asLong());
        // Recorded states win over the default terrain. For example, with surfaceY 50 an unwritten
        // position at y 49 reads end stone and one at y 50 reads air.
        return s != null ? s : (p.getY() < surfaceY ? END_STONE : AIR);
    }
    /**
     * The flags and the recursion limit are ignored and the write always reports success. Nothing
     * else follows the write, so no neighbour updates or block entities are produced.
     */
    @Override public boolean setBlock(BlockPos p, BlockState s, int f, int r) { placed.put(p.asLong(), s); return true; }
    // Everything else the interface demands is unsupported.
    @Override public void addParticle(net.minecraft.core.particles.ParticleOptions a, double b, double c, double d, double e, double f, double g) { throw new UnsupportedOperationException("addParticle"); }
    /**
     * destroyBlock and removeBlock both throw, so code that clears blocks instead of setting them
     * fails here rather than being recorded.
     */
    @Override public boolean destroyBlock(BlockPos a, boolean b, Entity c, int d) { throw new UnsupportedOperationException("destroyBlock"); }
    @Override public net.minecraft.world.level.dimension.DimensionType dimensionType() { throw new UnsupportedOperationException("dimensionType"); }
    @Override public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { throw new UnsupportedOperationException("enabledFeatures"); }
    @Override public net.minecraft.world.attribute.EnvironmentAttributeReader environmentAttributes() { throw new UnsupportedOperationException("environmentAttributes"); }
    @Override public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> a, net.minecraft.world.phys.Vec3 b, net.minecraft.world.level.gameevent.GameEvent.Context c) { throw new UnsupportedOperationException("gameEvent"); }
    @Override public net.minecraft.world.level.biome.BiomeManager getBiomeManager() { throw new UnsupportedOperationException("getBiomeManager"); }
    @Override public BlockEntity getBlockEntity(BlockPos a) { throw new UnsupportedOperationException("getBlockEntity"); }
    @Override public net.minecraft.world.ticks.LevelTickAccess<net.minecraft.world.level.block.Block> getBlockTicks() { throw new UnsupportedOperationException("getBlockTicks"); }
    @Override public net.minecraft.world.level.chunk.ChunkAccess getChunk(int a, int b, net.minecraft.world.level.chunk.status.ChunkStatus c, boolean d) { throw new UnsupportedOperationException("getChunk"); }
    @Override public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { throw new UnsupportedOperationException("getChunkSource"); }
    /**
     * Entity queries throw as well, so placement code that looks for entities in the area cannot
     * run against this recorder.
     */
    @Override public List<Entity> getEntities(Entity a, net.minecraft.world.phys.AABB b, Predicate<? super Entity> c) { throw new UnsupportedOperationException("getEntities"); }
    @Override public <T extends Entity> List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> a, net.minecraft.world.phys.AABB b, Predicate<? super T> c) { throw new UnsupportedOperationException("getEntities"); }
    @Override public net.minecraft.world.level.material.FluidState getFluidState(BlockPos a) { throw new UnsupportedOperationException("getFluidState"); }
    @Override public net.minecraft.world.ticks.LevelTickAccess<net.minecraft.world.level.material.Fluid> getFluidTicks() { throw new UnsupportedOperationException("getFluidTicks"); }
    @Override public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types a, int b, int c) { throw new UnsupportedOperationException("getHeight"); }
    @Override public net.minecraft.world.level.storage.LevelData getLevelData() { throw new UnsupportedOperationException("getLevelData"); }
    @Override public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { throw new UnsupportedOperationException("getLightEngine"); }
    /**
     * getRandom throws too, so any randomness the placing code needs must come from its own source
     * rather than from the level.
     */
    @Override public net.minecraft.util.RandomSource getRandom() { throw new UnsupportedOperationException("getRandom"); }
    @Override public int getSeaLevel() { throw new UnsupportedOperationException("getSeaLevel"); }
    @Override public net.minecraft.server.MinecraftServer getServer() { throw new UnsupportedOperationException("getServer"); }
    @Override public int getSkyDarken() { throw new UnsupportedOperationException("getSkyDarken"); }
    @Override public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getUncachedNoiseBiome(int a, int b, int c) { throw new UnsupportedOperationException("getUncachedNoiseBiome"); }
    @Override public net.minecraft.world.level.border.WorldBorder getWorldBorder() { throw new UnsupportedOperationException("getWorldBorder"); }
    /**
     * Even isClientSide throws, so code that branches on the side of the level cannot be run
     * against this recorder.
     */
    @Override public boolean isClientSide() { throw new UnsupportedOperationException("isClientSide"); }
    @Override public boolean isFluidAtPosition(BlockPos a, Predicate<net.minecraft.world.level.material.FluidState> b) { throw new UnsupportedOperationException("isFluidAtPosition"); }
    @Override public boolean isStateAtPosition(BlockPos a, Predicate<BlockState> b) { throw new UnsupportedOperationException("isStateAtPosition"); }
    @Override public void levelEvent(Entity a, int b, BlockPos c, int d) { throw new UnsupportedOperationException("levelEvent"); }
    @Override public long nextSubTickCount() { throw new UnsupportedOperationException("nextSubTickCount"); }
    @Override public void playSound(Entity a, BlockPos b, net.minecraft.sounds.SoundEvent c, net.minecraft.sounds.SoundSource d, float e, float f) { throw new UnsupportedOperationException("playSound"); }
    @Override public List<? extends net.minecraft.world.entity.player.Player> players() { throw new UnsupportedOperationException("players"); }
    @Override public net.minecraft.core.RegistryAccess registryAccess() { throw new UnsupportedOperationException("registryAccess"); }
    @Override public boolean removeBlock(BlockPos a, boolean b) { throw new UnsupportedOperationException("removeBlock"); }

    /**
     * Height that splits the fallback terrain: a y below it reads end stone, and a y equal to or
     * above it reads air.
     */
    private final int surfaceY;
    public ChorusRecorder(int surfaceY) { this.surfaceY = surfaceY; }

    private static final BlockState END_STONE = Blocks.END_STONE.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
}
