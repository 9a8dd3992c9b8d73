// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * A level: block states by position (air where nothing was set) kept in chunks, block entities, entities,
 * scheduled ticks and the (shared) time/weather data. Blocks change without light, physics or redstone.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");

    private static final InsideBlockEffectApplier NO_EFFECTS = new InsideBlockEffectApplier() {};

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    protected final LevelData levelData;
    private final boolean clientSide;
    protected final RandomSource random = RandomSource.create();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected final LevelTicks<Block> blockTicks;
    protected final LevelTicks<Fluid> fluidTicks;
    private final ChunkSource chunkSource;
    private final WorldBorder worldBorder = new WorldBorder();
    private final BiomeManager biomeManager = new BiomeManager();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final FuelValues fuelValues = new FuelValues();
    private DamageSources damageSources;
    private long subTickCount;

    protected Level(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registryAccess, LevelData levelData, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.registryAccess = registryAccess;
        this.levelData = levelData;
        this.clientSide = clientSide;
        this.blockTicks = new LevelTicks<>(this::getGameTime);
        this.fluidTicks = new LevelTicks<>(this::getGameTime);
        this.chunkSource = createChunkSource();
    }

    private static ResourceKey<Level> key(String name) { return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name)); }

    protected ChunkSource createChunkSource() { return new ChunkSource(); }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    @Override public LevelData getLevelData() { return levelData; }
    @Override public boolean isClientSide() { return clientSide; }
    @Override public RandomSource getRandom() { return random; }
    /**
     * The stub returns null, while the game's server levels return their running server.
     */
    @Override public MinecraftServer getServer() { return null; }
    @Override public ChunkSource getChunkSource() { return chunkSource; }
    @Override public LevelTickAccess<Block> getBlockTicks() { return blockTicks; }
    @Override public LevelTickAccess<Fluid> getFluidTicks() { return fluidTicks; }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    @Override public BiomeManager getBiomeManager() { return biomeManager; }
    /**
     * Every position gets plains here, while the game asks the dimension's biome source.
     */
    @Override public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) { return BiomeManager.PLAINS; }
    @Override public LevelLightEngine getLightEngine() { return lightEngine; }
    /**
     * This is fixed at 63 here, while the game reads it from the dimension's generator settings.
     */
    @Override public int getSeaLevel() { return 63; }
    @Override public int getMinY() { return dimensionType.minY(); }
    @Override public int getHeight() { return dimensionType.height(); }
    @Override public FeatureFlagSet enabledFeatures() { return FeatureFlags.VANILLA_SET; }
    @Override public long nextSubTickCount() { return subTickCount++; }
    public FuelValues fuelValues() { return fuelValues; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    // --- time and weather ---

    public long getGameTime() { return levelData.getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    public long getDefaultClockTime() { return levelData.getDayTime(); }
    public long getOverworldClockTime() { return levelData.getDayTime(); }
    public boolean isRaining() { return levelData.isRaining(); }
    public boolean isThundering() { return levelData.isRaining() && levelData.isThundering(); }
    /**
     * Only 0 or 1 here, while the game eases the rain level in and out over several ticks and
     * between partial ticks.
     */
    public float getRainLevel(float partialTick) { return isRaining() ? 1f : 0f; }
    public void setSkyFlashTime(int ticks) { }
    public Difficulty getDifficulty() { return levelData.getDifficulty(); }
    /**
     * A default instance for any position here, while the game works local difficulty out of day
     * time, moon phase and the time spent in the chunk.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }
    /** Day from time 23000 to 13000 (daylight), dark at night and under thunder. */
    public boolean isBrightOutside() {
        long t = getDayTime() % 24000;
        return dimensionType.hasSkyLight() && (t < 13000 || t >= 23000) && !isThundering();
    }
    /**
     * Only 0 or 11 here, while the game's value steps through that range with time of day, rain
     * and thunder.
     */
    @Override public int getSkyDarken() { return isBrightOutside() ? 0 : 11; }
    @Override public EnvironmentAttributeReader environmentAttributes() {
        return new EnvironmentAttributeReader() {
            @Override public <T> T getValue(net.minecraft.world.attribute.EnvironmentAttribute<T> attribute, Vec3 pos) { return attribute.valueAt(Level.this, pos); }
        };
    }

    // --- blocks ---

    private static long chunkKey(int x, int z) { return ChunkPos.pack(x, z); }

    /**
     * Any lookup makes an empty chunk here, with no generation or saved data, and fires the load
     * event once for each new chunk.
     */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk c = chunks.get(chunkKey(x, z));
        if (c == null) {
            c = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(chunkKey(x, z), c);
            CommonHooks.onChunkLoad(c);
        }
        return c;
    }
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunk(x, z); }
    /** The chunks made so far (where anything was set or looked up). */
    protected List<LevelChunk> getChunks() { return List.copyOf(chunks.values()); }
    /** Unloads every chunk, each announced by ChunkEvent.Unload (the server's stop; the client leaving the level). */
    public void unloadChunks() {
        for (LevelChunk c : getChunks()) {
            CommonHooks.onChunkUnload(c);
            chunks.remove(chunkKey(c.getPos().x(), c.getPos().z()));
        }
    }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * True at any position within build height here, whether or not its chunk exists, while the
     * game checks that the chunk is loaded.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    @Override public BlockState getBlockState(BlockPos pos) {
        // Reads here without making a chunk, so a position in an untouched chunk is air, while a
        // game server loads or generates the chunk.
        LevelChunk c = chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk c = chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? null : c.getBlockEntity(pos);
    }
    @Override public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> test) { return test.test(getBlockState(pos)); }
    @Override public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> test) { return test.test(getFluidState(pos)); }

    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) if (type.isOpaque(getBlockState(p.set(x, y, z)))) return y + 1;
        return getMinY();
    }

    public void setBlockEntity(BlockEntity be) {
        if (isOutsideBuildHeight(be.getBlockPos())) return;
        be.setLevel(this);
        be.clearRemoved();
        LevelChunk c = getChunkAt(be.getBlockPos());
        BlockEntity old = c.getBlockEntity(be.getBlockPos());
        if (old != null && old != be) old.setRemoved();
        c.setBlockEntity(be);
    }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = getChunkAt(pos).removeBlockEntity(pos);
        if (be != null) be.setRemoved();
    }

    /**
     * Sets the state: the old block entity goes when the block changes, onPlace/affectNeighborsAfterRemoval run on the
     * server, a new EntityBlock gets its block entity, flag 1 tells neighbours, and unless flag 16 neighbours update their shape.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        boolean blockChanged = !old.is(state.getBlock());
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        BlockEntity oldBe = chunk.getBlockEntity(pos);
        if (blockChanged && oldBe != null && !clientSide) oldBe.preRemoveSideEffects(pos, old);
        chunk.setBlockState(pos, state);
        if (oldBe != null && (blockChanged || !state.hasBlockEntity())) removeBlockEntity(pos);
        if (!clientSide && blockChanged) old.affectNeighborsAfterRemoval((ServerLevel) this, pos, moved);
        if (!clientSide) state.onPlace(this, pos, old, moved);
        if (state.hasBlockEntity() && chunk.getBlockState(pos) == state) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else be.setBlockState(state);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction d : Direction.values()) getBlockState(pos.relative(d)).handleNeighborChanged(this, pos.relative(d), state.getBlock(), null, false);
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                BlockState updated = ns.updateShape(this, this, n, d.getOpposite(), pos, state, random);
                if (updated != ns) {
                    if (updated.isAir() && !ns.isAir()) destroyBlock(n, (f & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                    else setBlock(n, updated, f, recursionLeft - 1);
                }
            }
            state.updateIndirectNeighbourShapes(this, pos, f, recursionLeft - 1);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    @Override public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /**
     * Nothing is sent here, while the game's server level passes the change on to clients that
     * watch the chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    /** No redstone wiring: only an adjacent redstone block powers a position. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (getBlockState(pos.relative(d)).is(Blocks.REDSTONE_BLOCK)) return true;
        return false;
    }
    public boolean mayInteract(Entity entity, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }

    // --- entities ---

    public boolean addFreshEntity(Entity entity) {
        // Only the same object is refused here, while the game also refuses an entity whose UUID
        // is already in the level.
        if (entity.isRemoved() || entities.contains(entity)) return false;
        if (!CommonHooks.onEntityJoinLevel(entity, this)) return false;
        entities.add(entity);
        return true;
    }
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }
    /** Every entity still in the level (removed ones leave at the next tick). */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved()) out.add(e);
        return out;
    }
    @Override public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(area) && test.test(e)) out.add(e);
        return out;
    }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB area, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            T t = e.isRemoved() ? null : type.tryCast(e);
            if (t != null && t.getBoundingBox().intersects(area) && test.test(t)) out.add(t);
        }
        return out;
    }
    @Override public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !e.isRemoved()) out.add(p);
        return out;
    }

    /** Ticks every block entity whose block gives a ticker for it. */
    @SuppressWarnings("unchecked")
    protected void tickBlockEntities() {
        for (LevelChunk c : getChunks()) {
            for (BlockEntity be : List.copyOf(c.getBlockEntities().values())) {
                if (be.isRemoved()) continue;
                BlockState state = c.getBlockState(be.getBlockPos());
                BlockEntityTicker<BlockEntity> ticker = state.getTicker(this, (BlockEntityType<BlockEntity>) be.getType());
                if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
    }
    /** Ticks each live entity once (then the blocks it stands in act on it), then lets removed entities leave. */
    protected void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            // Every entity ticks on its own here, passengers included, while the game ticks a
            // passenger through its vehicle.
            if (!e.isRemoved()) e.tick();
            if (!e.isRemoved()) applyInsideBlocks(e);
        }
        entities.removeIf(e -> {
            if (!e.isRemoved()) return false;
            CommonHooks.onEntityLeaveLevel(e, this);
            return true;
        });
    }
    private void applyInsideBlocks(Entity e) {
        AABB box = e.getBoundingBox();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX + 1.0E-7); x <= (int) Math.floor(box.maxX - 1.0E-7); x++)
            for (int y = (int) Math.floor(box.minY + 1.0E-7); y <= (int) Math.floor(box.maxY - 1.0E-7); y++)
                for (int z = (int) Math.floor(box.minZ + 1.0E-7); z <= (int) Math.floor(box.maxZ - 1.0E-7); z++) {
                    BlockState state = getBlockState(p.set(x, y, z));
                    // Each non-air block in the cells the box covers acts here, whatever its
                    // shape, while the game first checks the block's inside shape against the
                    // entity.
                    if (!state.isAir() && !e.isRemoved()) state.entityInside(this, p.immutable(), e, NO_EFFECTS, true);
                }
    }

    /** Removes an entity at once (as a player leaving); the entity itself is not marked removed. */
    public void removeEntityNow(Entity entity) {
        if (entities.remove(entity)) CommonHooks.onEntityLeaveLevel(entity, this);
    }

    // --- sounds, particles, events, explosions: nothing is recorded ---

    @Override public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}
    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, boolean always, double x, double y, double z, double dx, double dy, double dz) {}
    @Override public void levelEvent(Entity except, int type, BlockPos pos, int data) {}
    @Override public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}

    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        explode(source, null, null, x, y, z, radius, fire, interaction);
    }
    /**
     * Hurts living things in range (no knockback, no fire); TNT and block blasts also break blocks, as the game's
     * default rules have it (a block blast's drops decay, TNT's do not). Mob blasts break nothing here.
     */
    public void explode(Entity source, DamageSource damage, ExplosionDamageCalculator calc, double x, double y, double z,
                        float radius, boolean fire, ExplosionInteraction interaction) {
        if (!(this instanceof ServerLevel sl)) return;
        Explosion.BlockInteraction blocks = switch (interaction) {
            case TNT -> Explosion.BlockInteraction.DESTROY;
            case BLOCK -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            default -> Explosion.BlockInteraction.KEEP;
        };
        ServerExplosion explosion = new ServerExplosion(sl, source, damage, calc == null ? new ExplosionDamageCalculator() : calc, new Vec3(x, y, z), radius, blocks);
        explosion.explode();
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
