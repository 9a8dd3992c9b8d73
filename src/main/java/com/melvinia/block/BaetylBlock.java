/*
 * Defines a two-block stone column built on NumenStoneBlock with the BAETYL tier. Placement makes
 * the base (segment 0) and setPlacedBy stacks the upper segment on it; updateShape,
 * playerWillDestroy and canSurvive keep the column together through the column helpers. Each
 * segment has its own shape, built once from BOXES.
 */
package com.melvinia.block;

import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.transport.StoneTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A two-block stone column; only the base (SEGMENT=0) holds the block entity and ticks.
 */
public class BaetylBlock extends NumenStoneBlock {

    /**
     * Number of segments in the column; it sizes SHAPES and bounds the stacking loop in
     * setPlacedBy.
     */
    public static final int SEGMENTS = 2;
    /** The range 0 to 1 must match SEGMENTS, because SHAPES is indexed by this value. */
    public static final IntegerProperty SEGMENT = IntegerProperty.create("segment", 0, 1);

    /**
     * Each segment's boxes {x1, y1, z1, x2, y2, z2} in pixels: the widening base and the shaft.
     * They follow the walls the baetyl's glowing cracks are drawn on (BAETYL_VEINS in
     * PerfectBaetylBlockEntityRenderer), which reach 25 pixels above the base.
     */
    private static final int[][][] BOXES = {
            {{1, 0, 1, 15, 4, 15}, {2, 4, 2, 14, 7, 14}, {3, 7, 3, 14, 16, 13}},
            {{3, 0, 3, 14, 1, 13}, {3, 1, 3, 12, 9, 13}},
    };

    /**
     * Merges each segment's box list into one VoxelShape through ModelShapes.union, so SHAPES[i]
     * holds segment i's whole outline.
     */
    private static VoxelShape[] buildShapes() {
        VoxelShape[] shapes = new VoxelShape[SEGMENTS];
        for (int i = 0; i < SEGMENTS; i++) {
            shapes[i] = ModelShapes.union(BOXES[i]);
        }
        return shapes;
    }

    /**
     * Static fields initialise in source order, so this must stay below BOXES: placed earlier,
     * buildShapes would read a null BOXES.
     */
    private static final VoxelShape[] SHAPES = buildShapes();

    public BaetylBlock(BlockBehaviour.Properties properties) {
        super(properties, StoneTier.BAETYL);
        // Starts from the inherited default state and sets SEGMENT to 0, so a fresh block is the
        // base.
        registerDefaultState(defaultBlockState().setValue(SEGMENT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SEGMENT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // SEGMENT indexes SHAPES directly: 0 is the widening base, 1 the shaft that reaches 9
        // pixels into the second block.
        return SHAPES[state.getValue(SEGMENT)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES[state.getValue(SEGMENT)];
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Placement always yields the base; columnBase also receives the segment count and returns
        // the state to place, or null.
        return columnBase(context, defaultBlockState().setValue(SEGMENT, 0), SEGMENTS);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Places segments 1 to SEGMENTS-1 above the base, each a copy of the base state with its
        // own SEGMENT; with two segments that is one block at pos.above(1).
        for (int i = 1; i < SEGMENTS; i++) {
            level.setBlock(pos.above(i), state.setValue(SEGMENT, i), Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // columnBroken judges from the neighbour's state whether this segment has lost its
        // partner; if so the segment becomes air.
        if (columnBroken(state, direction, neighborState, BaetylBlock.class, SEGMENT, SEGMENTS)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, scheduledTickAccess, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // clearBelow learns which segment is breaking from state and SEGMENT, and runs before the
        // default break logic.
        clearBelow(level, pos, state, player, BaetylBlock.class, SEGMENT);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(SEGMENT) == 0 ? new NumenStoneBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The upper segment has no block entity, so it gets no ticker; the base keeps whatever
        // NumenStoneBlock provides.
        return state.getValue(SEGMENT) == 0 ? super.getTicker(level, state, type) : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The upper segment survives only on the base directly below it.
        int segment = state.getValue(SEGMENT);
        if (segment > 0) {
            return isSegment(level.getBlockState(pos.below()), BaetylBlock.class, SEGMENT, segment - 1);
        }
        // The base follows NumenStoneBlock's survival rule; the check against segment - 1 above
        // would also chain a taller column, each segment resting on the one below.
        return super.canSurvive(state, level, pos);
    }
}
