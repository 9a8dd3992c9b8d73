/*
 * A decorative block with a fixed outline built from four boxes. Its position is kept in step with
 * the level's TakenSites record: a new placement unmarks the position, and a removal marks it.
 * Both updates happen only on the server's main thread.
 */
package com.melvinia.block;

import com.melvinia.reveal.TakenSites;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MeteoriteBlock extends Block {

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // A change between two states of this same block is skipped, so only a real placement
        // unmarks the site.
        if (!oldState.is(this) && level instanceof ServerLevel serverLevel
                && serverLevel.getServer().isSameThread()) {
            TakenSites.get(serverLevel).unmark(pos);
        }
        super.onPlace(state, level, pos, oldState, movedByPiston);
    }

    private static final int[][] BOXES = {
        {0, 0, 2, 16, 7, 15},
        {1, 7, 2, 10, 14, 11},
        {2, 14, 3, 9, 16, 10},
        {10, 7, 5, 16, 13, 13},
    };
    /**
     * ModelShapes.union merges the rows of BOXES into one shape, built once and shared by every
     * meteorite.
     */
    private static final VoxelShape SHAPE = ModelShapes.union(BOXES);

    public MeteoriteBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The collision shape matches the outline, so entities bump into the same four boxes that
        // the selection shows.
        return SHAPE;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // TakenSites is updated only when called on the server thread.
        if (level.getServer().isSameThread()) {
            TakenSites.get(level).mark(pos);
        }
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }
}
