/*
 * Implements a three-block-tall column in which one block class serves all three positions, told
 * apart by the SEGMENT state. Outline and occlusion shapes are built once per segment from pixel
 * box tables. Placement sets only the base; setPlacedBy then writes the two upper segments above
 * it. Afterwards updateShape and canSurvive keep each segment tied to the one below, and only the
 * base segment owns a block entity and ticker.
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
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 三格高的晶柱；只有底段（SEGMENT=0）带方块实体并计时。
 */
public class PerfectBaetylBlock extends NumenStoneBlock {

    /**
     * SEGMENTS must equal the number of SEGMENT values (0..2) and the outer length of BOXES and
     * OCCLUSION. Otherwise the shape builders or the SHAPES/CULLING lookups index out of bounds.
     */
    public static final int SEGMENTS = 3;
    public static final IntegerProperty SEGMENT = IntegerProperty.create("segment", 0, 2);

    // 每段的盒子 {x1, y1, z1, x2, y2, z2}（像素）：底座、中段、顶冠。
    private static final int[][][] BOXES = {
            {{0, 0, 0, 16, 3, 16}, {2, 3, 2, 14, 7, 14}, {3, 7, 3, 14, 11, 14}, {3, 11, 3, 13, 16, 13}},
            {{3, 0, 4, 12, 3, 12}, {4, 3, 4, 12, 8, 12}, {4, 8, 4, 12, 12, 12}, {5, 12, 5, 11, 16, 11}},
            {{6, 0, 6, 10, 3, 10}, {7, 3, 7, 9, 4, 9}},
    };

    // 每段用于遮挡剔除的形状；底座的边缘按高低不齐的小块拆开。
    private static final int[][][] OCCLUSION = {
            {{1, 0, 1, 15, 3, 15}, {0, 0, 4, 1, 2, 7}, {0, 0, 2, 1, 1, 4}, {0, 0, 8, 1, 1, 11}, {0, 0, 12, 1, 2, 14},
                    {2, 0, 0, 5, 2, 1}, {6, 0, 0, 8, 1, 1}, {9, 0, 0, 11, 2, 1}, {11, 0, 0, 14, 1, 1},
                    {2, 0, 15, 4, 1, 16}, {5, 0, 15, 8, 2, 16}, {8, 0, 15, 10, 1, 16}, {11, 0, 15, 14, 2, 16},
                    {15, 0, 2, 16, 2, 5}, {15, 0, 5, 16, 1, 8}, {15, 0, 9, 16, 2, 11}, {15, 0, 12, 16, 1, 14},
                    {2, 3, 2, 14, 7, 14}, {3, 7, 3, 14, 11, 14}, {3, 11, 3, 13, 16, 13}},
            {{3, 0, 4, 12, 3, 12}, {4, 3, 4, 12, 8, 12}, {4, 8, 4, 12, 12, 12}, {5, 12, 5, 11, 16, 11}},
            {{6, 0, 6, 10, 3, 10}, {7, 3, 7, 9, 4, 9}},
    };

    /**
     * Unions every box of a segment into one shape. Block.box divides pixel values by 16, so {0,
     * 0, 0, 16, 3, 16} becomes a full-width slab 0.1875 high. Intermediate joins skip optimisation
     * and the result is optimised once per segment.
     */
    private static VoxelShape[] buildCulling() {
        VoxelShape[] shapes = new VoxelShape[SEGMENTS];
        for (int i = 0; i < SEGMENTS; i++) {
            VoxelShape s = Shapes.empty();
            for (int[] b : OCCLUSION[i])
                s = Shapes.joinUnoptimized(s, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]), BooleanOp.OR);
            shapes[i] = s.optimize();
        }
        return shapes;
    }

    /**
     * Static fields initialise in textual order, so this call must stay below OCCLUSION. Moving it
     * above would make buildCulling read a null table.
     */
    private static final VoxelShape[] CULLING = buildCulling();

    private static VoxelShape[] buildShapes() {
        VoxelShape[] shapes = new VoxelShape[SEGMENTS];
        for (int i = 0; i < SEGMENTS; i++) {
            VoxelShape s = Shapes.empty();
            for (int[] b : BOXES[i])
                s = Shapes.joinUnoptimized(s, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]), BooleanOp.OR);
            shapes[i] = s.optimize();
        }
        return shapes;
    }

    /**
     * Same ordering rule as CULLING: BOXES must already be initialised when buildShapes runs.
     */
    private static final VoxelShape[] SHAPES = buildShapes();

    public PerfectBaetylBlock(BlockBehaviour.Properties properties) {
        super(properties, StoneTier.PERFECT_BAETYL);
        // Every freshly placed block starts as the base (segment 0). The upper segments are
        // derived from this state in setPlacedBy.
        registerDefaultState(defaultBlockState().setValue(SEGMENT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SEGMENT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Picks the precomputed shape by segment index, so a segment value outside 0..2 would
        // throw.
        return SHAPES[state.getValue(SEGMENT)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Collision uses the same box union as the outline, so entities stand on the stepped
        // profile of each segment.
        return SHAPES[state.getValue(SEGMENT)];
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // For the base, the occlusion shape differs from the outline: the rim is split into uneven
        // low pieces instead of a full 16×16 slab. This affects which neighbouring faces get
        // culled.
        return CULLING[state.getValue(SEGMENT)];
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Hands the base state and the column height of 3 to the shared columnBase helper, which
        // decides what placement yields. The upper segments are not created here.
        return columnBase(context, defaultBlockState().setValue(SEGMENT, 0), SEGMENTS);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Writes segments 1 and 2 bottom-up; a base at y=64 gets segment 1 at y=65 and segment 2
        // at y=66. Going upward means each segment's required lower neighbour already exists when
        // it is set.
        for (int i = 1; i < SEGMENTS; i++) {
            level.setBlock(pos.above(i), state.setValue(SEGMENT, i), Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // If the shared columnBroken check reports that this segment lost its partner in the
        // changed direction, the segment turns into air. That change is itself a neighbour update
        // for the adjacent segments, which then run the same check.
        if (columnBroken(state, direction, neighborState, PerfectBaetylBlock.class, SEGMENT, SEGMENTS)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, scheduledTickAccess, pos, direction, neighborPos, neighborState, random);
    }

    /** 创造模式下拆掉上段时，把下方各段一并清除且不掉落。 */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs the shared lower-segment clearing before the inherited destroy handling for this
        // position.
        clearBelow(level, pos, state, player, PerfectBaetylBlock.class, SEGMENT);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the base owns a NumenStoneBlockEntity; segments 1 and 2 have none, so all column
        // state lives at the bottom block.
        return state.getValue(SEGMENT) == 0 ? new NumenStoneBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Upper segments return no ticker, which matches their lack of a block entity. The base
        // uses the ticker from NumenStoneBlock.
        return state.getValue(SEGMENT) == 0 ? super.getTicker(level, state, type) : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A segment k above 0 survives only while the block directly below is this block with
        // segment k−1; segment 2 needs segment 1 under it. The base falls back to the parent's
        // survival rule.
        int segment = state.getValue(SEGMENT);
        if (segment > 0) {
            return isSegment(level.getBlockState(pos.below()), PerfectBaetylBlock.class, SEGMENT, segment - 1);
        }
        return super.canSurvive(state, level, pos);
    }
}
