/*
 * Gives the Lapillus-tier numen stone one fixed shape, made from four pixel boxes, used both for
 * its outline and for collision.
 */
package com.melvinia.block;

import com.melvinia.transport.StoneTier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The Lapillus-tier numen stone, with its own model shape. */
public class LapillusBlock extends NumenStoneBlock {
    /** The model's boxes, in pixels. */
    private static final int[][] BOXES = {
            {2, 0, 2, 12, 16, 11},
            {1, 0, 11, 7, 11, 15},
            {8, 0, 11, 14, 6, 15},
            {12, 0, 3, 15, 11, 11},
    };
    /**
     * Built once when the class loads and shared by every state, so the shape never varies with
     * block state.
     */
    private static final VoxelShape SHAPE = ModelShapes.union(BOXES);

    public LapillusBlock(Properties properties) {
        // The tier is fixed here, so callers pass only the block properties.
        super(properties, StoneTier.LAPILLUS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returning the same shape as getShape makes entities collide with exactly the boxes the
        // outline shows.
        return SHAPE;
    }
}
