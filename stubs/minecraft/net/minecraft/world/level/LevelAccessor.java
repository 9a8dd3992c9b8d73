// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);
    boolean removeBlock(BlockPos pos, boolean movedByPiston);
    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft);
    boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> test);
    boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> test);
    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);
    void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
    void levelEvent(Entity except, int type, BlockPos pos, int data);
    void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context);
    ChunkSource getChunkSource();
    LevelData getLevelData();
    RandomSource getRandom();
    MinecraftServer getServer();
    long nextSubTickCount();
    List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> test);
    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB area, Predicate<? super T> test);
    List<? extends Player> players();

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    default boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) { return destroyBlock(pos, dropBlock, breaker, 512); }
    default void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) { gameEvent(event, Vec3.atCenterOf(pos), new GameEvent.Context(entity, null)); }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> test) {
        return getEntities(EntityTypeTest.forClass(type), area, test);
    }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) { return getEntitiesOfClass(type, area, e -> true); }

    /** The block at pos updates its shape for a changed neighbour. */
    default void neighborShapeChanged(Direction dir, BlockPos pos, BlockPos neighborPos, BlockState neighbor, int flags, int recursionLeft) {
        BlockState state = getBlockState(pos);
        BlockState updated = state.updateShape(this, this, pos, dir, neighborPos, neighbor, getRandom());
        // A state that turns to air is set directly here, with no drops or break effects, and
        // recursionLeft is passed on unchanged, while the game destroys such a block through
        // Block.updateOrDestroy and counts the step down by one.
        if (updated != state) setBlock(pos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
    }

    default Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> test) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            if ((test == null || test.test(p)) && (maxDistance < 0 || d < maxDistance * maxDistance) && d < bestSq) { best = p; bestSq = d; }
        }
        return best;
    }
    default Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeCounts) {
        return getNearestPlayer(x, y, z, maxDistance, e -> !e.isSpectator() && (creativeCounts || !((Player) e).isCreative()));
    }
    default Player getNearestPlayer(Entity from, double maxDistance) {
        return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDistance, false);
    }
    default Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (id.equals(p.getUUID())) return p;
        return null;
    }
}
