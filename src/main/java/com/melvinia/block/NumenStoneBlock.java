package com.melvinia.block;

import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.transport.NumenLedger;
import com.melvinia.transport.StoneTier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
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
