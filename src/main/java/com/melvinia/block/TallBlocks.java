package com.melvinia.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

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

    /** Whether the upper half fits above the clicked cell: under the build height and into a replaceable cell. */
    static boolean fits(BlockPlaceContext ctx)
    {
        BlockPos pos = ctx.getClickedPos();
        return pos.getY() < ctx.getLevel().getMaxY() && ctx.getLevel().getBlockState(pos.above()).canBeReplaced(ctx);
    }

    /**
     * Whether updateShape turns this half to air: the lower half looks up and the upper half looks
     * down for the other half of a block of the given class, so the block falls together.
     */
    static boolean lostOtherHalf(BlockState state, Direction direction, BlockState neighbor,
        Class<? extends Block> blockClass)
    {
        DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
        return direction == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)
            && !(blockClass.isInstance(neighbor.getBlock())
                && neighbor.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != half);
    }

    /**
     * In creative, breaking any part removes the anchor directly. Flag 32 keeps the anchor from
     * dropping the block, and flags 1 and 2 notify neighbours and clients so the other parts
     * collapse through updateShape.
     */
    static void breakAnchor(Level level, BlockPos pos, Player player, BlockPos anchor,
        Class<? extends Block> blockClass)
    {
        if (!level.isClientSide() && player.isCreative() && !anchor.equals(pos)
            && blockClass.isInstance(level.getBlockState(anchor).getBlock()))
            level.setBlock(anchor, Blocks.AIR.defaultBlockState(), 1 | 2 | 32);
    }

    /**
     * A part of a block as a container of its own: its own slot list per side. Everything else is
     * forwarded, so slot numbers are the block entity's own indices.
     */
    record Face(WorldlyContainer inner, Function<Direction, int[]> slots) implements WorldlyContainer
    {
        @Override public int[] getSlotsForFace(Direction side) { return slots.apply(side); }
        @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side)
        { return inner.canPlaceItemThroughFace(slot, stack, side); }
        @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side)
        { return inner.canTakeItemThroughFace(slot, stack, side); }
        @Override public int getContainerSize() { return inner.getContainerSize(); }
        @Override public boolean isEmpty() { return inner.isEmpty(); }
        @Override public ItemStack getItem(int slot) { return inner.getItem(slot); }
        @Override public ItemStack removeItem(int slot, int count) { return inner.removeItem(slot, count); }
        @Override public ItemStack removeItemNoUpdate(int slot) { return inner.removeItemNoUpdate(slot); }
        @Override public void setItem(int slot, ItemStack stack) { inner.setItem(slot, stack); }
        @Override public boolean canPlaceItem(int slot, ItemStack stack) { return inner.canPlaceItem(slot, stack); }
        @Override public int getMaxStackSize() { return inner.getMaxStackSize(); }
        @Override public void setChanged() { inner.setChanged(); }
        @Override public boolean stillValid(Player player) { return inner.stillValid(player); }
        @Override public void clearContent() { inner.clearContent(); }
    }
}
