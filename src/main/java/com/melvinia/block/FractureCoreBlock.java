/*
 * Defines the Fracture core block, which creates a FractureCoreBlockEntity for each placed core
 * and ticks it on the server only.
 */
package com.melvinia.block;

import com.melvinia.block.entity.FractureCoreBlockEntity;
import com.melvinia.block.entity.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The Fracture core: its block entity opens a fracture above it at night. */
public class FractureCoreBlock extends BaseEntityBlock
{
    public FractureCoreBlock(Properties properties)
    {
        super(properties);
    }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        // Each core gets its own block entity, which the server ticker below drives.
        return new FractureCoreBlockEntity(pos, state);
    }

    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
    {
        // No client ticker; on the server createTickerHelper returns
        // FractureCoreBlockEntity.serverTick for the FRACTURE_CORE type and null for any other.
        if (level.isClientSide()) return null;
        return createTickerHelper(type, ModBlockEntities.FRACTURE_CORE, FractureCoreBlockEntity::serverTick);
    }
}
