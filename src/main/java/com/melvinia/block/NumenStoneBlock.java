package com.melvinia.block;

import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.transport.NumenLedger;
import com.melvinia.transport.StoneTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

/**
 * A numen-transport stone of a given {@link StoneTier}, ticking through the shared
 * {@link NumenStoneBlockEntity} on the server.
 */
public class NumenStoneBlock extends BaseEntityBlock {

    private final StoneTier tier;

    public NumenStoneBlock(BlockBehaviour.Properties settings, StoneTier tier) {
        super(settings);
        this.tier = tier;
    }

    public StoneTier tier() {
        return tier;
    }

    /*
     * The Baetyl and the Perfect Baetyl are built from stacked segments; this resolves any segment
     * of either to the position of its base. Any other block resolves to itself.
     */
    public static BlockPos lowerHalf(LevelReader level, BlockPos pos) {
        // SEGMENT counts how far a segment sits above its base. For example, segment 2 resolves to
        // pos.below(2). PerfectBaetylBlock is checked first, so a block matching both checks uses
        // its SEGMENT.
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof PerfectBaetylBlock) {
            return pos.below(state.getValue(PerfectBaetylBlock.SEGMENT));
        }
        if (state.getBlock() instanceof BaetylBlock) {
            return pos.below(state.getValue(BaetylBlock.SEGMENT));
        }
        return pos;
    }

    /** Whether {@code state} is the named segment of the named segmented stone. */
    static boolean isSegment(BlockState state, Class<? extends NumenStoneBlock> block,
            IntegerProperty segment, int which) {
        // The instance check runs first, so getValue is never called on a state that lacks the
        // segment property.
        return block.isInstance(state.getBlock()) && state.getValue(segment) == which;
    }

    /** The base state of a column of {@code segments} placed at the clicked cell, or null if it does not fit. */
    @Nullable
    static BlockState columnBase(BlockPlaceContext context, BlockState base, int segments) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // Placement is refused when the top segment would pass getMaxY(). With getMaxY() at 319, a
        // base at 318 is refused and 317 is the highest allowed, putting the top at 319.
        if (pos.getY() >= level.getMaxY() + 1 - (segments - 1)) {
            return null;
        }
        // Every cell the upper segments will take must be replaceable, or nothing is placed.
        for (int i = 1; i < segments; i++) {
            if (!level.getBlockState(pos.above(i)).canBeReplaced(context)) {
                return null;
            }
        }
        return base;
    }

    /** Whether updateShape turns this segment to air: the adjacent segment above or below is gone. */
    static boolean columnBroken(BlockState state, Direction direction, BlockState neighborState,
            Class<? extends NumenStoneBlock> block, IntegerProperty segment, int segments) {
        // The top skips the upward check and the base skips the downward one, so removing any
        // segment clears the whole column.
        int which = state.getValue(segment);
        return direction == Direction.UP && which < segments - 1
                && !isSegment(neighborState, block, segment, which + 1)
            || direction == Direction.DOWN && which > 0
                && !isSegment(neighborState, block, segment, which - 1);
    }

    /** In creative, breaking an upper segment clears the segments below it without drops. */
    static void clearBelow(Level level, BlockPos pos, BlockState state, Player player,
            Class<? extends NumenStoneBlock> block, IntegerProperty segment) {
        // The lower segments are cleared from the base up with drops suppressed, so the updateShape
        // cascade does not remove the base with drops.
        if (!level.isClientSide() && player.isCreative()) {
            int which = state.getValue(segment);
            for (int i = which; i >= 1; i--) {
                BlockPos below = pos.below(i);
                // Only the expected segment is cleared, and any other block in that cell stays.
                if (isSegment(level.getBlockState(below), block, segment, which - i)) {
                    level.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
                }
            }
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every tier shares one block entity type.
        return new NumenStoneBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> blockEntityType) {
        // The client gets no ticker, so the stone ticks only on the server.
        if (level.isClientSide()) {
            return null;
        }
        // createTickerHelper gives null unless the type is NUMEN_STONE. The cast to ServerLevel
        // holds because client levels were already turned away above.
        return createTickerHelper(blockEntityType, ModBlockEntities.NUMEN_STONE,
            (tickLevel, pos, tickState, stone) ->
                NumenStoneBlockEntity.serverTick((ServerLevel) tickLevel, pos, tickState, stone));
    }

    /*
     * Breaking a stone severs every link at its position. For a segmented stone the links are
     * also severed at its base, so breaking an upper segment cuts the base's links too.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
            boolean isMoving) {
        // The links at the broken position are severed first.
        NumenLedger ledger = NumenLedger.of(level);
        ledger.severAllAt(pos);
        // getOptionalValue gives 0 for a stone without a SEGMENT property, and the Perfect
        // Baetyl's property wins if present. A segment of 0 is the base itself, which was already
        // severed above.
        int segment = state.getOptionalValue(PerfectBaetylBlock.SEGMENT)
            .orElseGet(() -> state.getOptionalValue(BaetylBlock.SEGMENT).orElse(0));
        if (segment > 0) {
            ledger.severAllAt(pos.below(segment));
        }
        // The superclass removal handling runs only after the links are severed.
        super.affectNeighborsAfterRemoval(state, level, pos, isMoving);
    }

}
