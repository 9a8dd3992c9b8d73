package com.melvinia.transport;

import com.melvinia.block.AthanorBlock;
import com.melvinia.block.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Turns a furnace into an athanor.
 *
 * The athanor is a two-block structure (bottom and top halves, same
 * as a tall plant), so the block above the furnace has to be free
 * before the transform can happen.
 */
public final class AthanorTransform implements NumenPort.Transform {

    public static final AthanorTransform INSTANCE = new AthanorTransform();

    public static final double COST = 300.0;

    private AthanorTransform() {
    }

    @Override
    public double cost() {
        return COST;
    }

    /**
     * The block has to be a furnace, below the build limit, and the
     * block directly above it has to be replaceable.
     */
    @Override
    public boolean canApply(ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos).is(Blocks.FURNACE)) {
            return false;
        }
        // The top half goes at y + 1, so the furnace must sit below the highest buildable y or the
        // top has no room.
        if (pos.getY() >= level.getMaxY()) {
            return false;
        }
        BlockState above = level.getBlockState(pos.above());
        return above.canBeReplaced();
    }

    /**
     * The furnace becomes the bottom of an athanor, keeping its facing.
     * The block above it becomes the top.
     */
    @Override
    public void apply(ServerLevel level, BlockPos pos) {
        // Assumes canApply was checked first: reading FACING from a state that is no longer a
        // furnace throws.
        BlockState furnaceState = level.getBlockState(pos);
        Direction facing = furnaceState.getValue(FurnaceBlock.FACING);

        BlockState bottom = ModBlocks.ATHANOR.defaultBlockState()
                .setValue(AthanorBlock.FACING, facing);
        // The top is derived from the bottom, so both halves share the same facing and differ only
        // in HALF.
        BlockState top = bottom.setValue(AthanorBlock.HALF, DoubleBlockHalf.UPPER);

        // The bottom half replaces the furnace in place; the block above was required to be
        // replaceable and is overwritten.
        level.setBlockAndUpdate(pos, bottom);
        level.setBlockAndUpdate(pos.above(), top);

        // A brief burst of soul fire marks the transform.
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                24, 0.35, 0.35, 0.35, 0.02);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN,
                SoundSource.BLOCKS, 1.0F, 0.7F);
    }
}
