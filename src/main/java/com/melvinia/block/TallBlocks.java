package com.melvinia.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Shared double-block helpers. */
final class TallBlocks
{
    private TallBlocks() {}

    /** The lower half's position if pos holds the upper half of a block of the given class, else pos. */
    static BlockPos lowerHalf(LevelReader level, BlockPos pos,
        Class<? extends Block> blockClass)
    {
        BlockState state = level.getBlockState(pos);
        // The class check comes first, so DOUBLE_BLOCK_HALF is read only from a block of the given
        // class. A lower half or any other block returns pos unchanged.
        return blockClass.isInstance(state.getBlock())
            && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }
}
