// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.CommonHooks;

/** A server level: ticks scheduled blocks, block entities and entities, posts the level tick hook, then sends the players' clients the entities they track. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<StructureStart> placedStarts = new ArrayList<>();
    private final StructureManager structureManager = new StructureManager(placedStarts);
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, server.registryAccess(), server.getWeatherData(), false);
        this.server = server;
        // The overworld's folder is the world folder; another dimension's is dimensions/<namespace>/<path> in it.
        Path folder = dimension == OVERWORLD ? server.getWorldFolder()
                : server.getWorldFolder().resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override protected ChunkSource createChunkSource() { return new ServerChunkCache(this); }
    @Override public ServerChunkCache getChunkSource() { return (ServerChunkCache) super.getChunkSource(); }
    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return 0L; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public StructureManager structureManager() { return structureManager; }
    public GameRules getGameRules() { return server.getGameRules(); }
    public RecipeManager recipeAccess() { return server.getRecipeManager(); }

    public void tick(BooleanSupplier hasTimeLeft) {
        blockTicks.tick((pos, block) -> {
            BlockState s = getBlockState(pos);
            if (s.is(block)) s.tick(this, pos, random);
        });
        fluidTicks.tick((pos, fluid) -> {});
        tickBlockEntities();
        tickEntities();
        CommonHooks.onLevelTick(this);
        getChunkSource().trackEntities();
    }

    @Override @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> test) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (test.test(p)) out.add(p);
        return out;
    }
    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> type, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = type.tryCast(e);
            if (t != null && test.test(t)) out.add(t);
        }
        return out;
    }
    /** Every player of the level gets the block's state, then its block entity's update packet when it has one. */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (ServerPlayer p : players()) if (p.connection != null) sendBlock(p, pos);
    }
    private void sendBlock(ServerPlayer player, BlockPos pos) {
        player.connection.send(new ClientboundBlockUpdatePacket(pos, getBlockState(pos)));
        BlockEntity be = getBlockEntity(pos);
        Packet<?> packet = be == null ? null : be.getUpdatePacket();
        if (packet != null) player.connection.send(packet);
    }
    public void addFreshEntityWithPassengers(Entity entity) { addFreshEntity(entity); }
    /** Adds a logged-in player to this level; its client is sent every non-air block (the game sends the chunks). */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        if (player.connection != null) for (LevelChunk c : getChunks()) c.findBlocks(s -> true, (pos, s) -> sendBlock(player, pos));
    }
    public boolean isPositionEntityTicking(BlockPos pos) { return isLoaded(pos); }
    public boolean setChunkForced(int x, int z, boolean forced) {
        return forced ? forcedChunks.add(ChunkPos.pack(x, z)) : forcedChunks.remove(ChunkPos.pack(x, z));
    }
    /** Keeps a start that /place structure placed (there is no world generation to make starts). */
    public void addPlacedStructure(StructureStart start) { placedStarts.add(start); }

    /**
     * The centre of the placed start nearest to from whose structure is in the tag, at most radius chunks away on either axis
     * (not in the placements' cells), or null. No start is ever known, so skipKnown changes nothing.
     */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) {
        List<Structure> tagged = new ArrayList<>();
        registryAccess().lookupOrThrow(Registries.STRUCTURE).getTagOrEmpty(tag).forEach(h -> tagged.add(h.value()));
        ChunkPos origin = ChunkPos.containing(from);
        BlockPos nearest = null;
        for (StructureStart start : placedStarts) {
            ChunkPos at = start.getChunkPos();
            if (!tagged.contains(start.getStructure()) || Math.max(Math.abs(at.x() - origin.x()), Math.abs(at.z() - origin.z())) > radius) continue;
            BlockPos centre = start.getBoundingBox().getCenter();
            if (nearest == null || centre.distSqr(from) < nearest.distSqr(from)) nearest = centre;
        }
        return nearest;
    }

    /** Particles are shown to nobody; the count is what a client would have been sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return players().size();
    }
}
