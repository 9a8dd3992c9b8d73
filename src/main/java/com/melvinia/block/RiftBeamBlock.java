package com.melvinia.block;

import com.melvinia.block.entity.RiftBeamBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A rift beam: RiftBeamManager places it and stores the beam type on its block entity. */
public class RiftBeamBlock extends BaseEntityBlock
{
    public RiftBeamBlock(Properties properties)
    {
        super(properties);
    }

    // The block entity renderer draws the beam.
    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new RiftBeamBlockEntity(pos, state);
    }
}
