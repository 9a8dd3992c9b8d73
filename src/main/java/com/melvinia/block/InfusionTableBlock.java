/*
 * Defines the Infusion Table block, with a LIT state that its block entity switches and a light
 * level read from that state. A server-side click opens the entity's menu, and the client and
 * server each get their own tick method on the same entity.
 */
package com.melvinia.block;

import com.melvinia.block.entity.InfusionTableBlockEntity;
import com.melvinia.block.entity.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Infusion Table. Its block entity sets LIT while an infusion runs, and the light follows it.
 */
public class InfusionTableBlock extends BaseEntityBlock
{
    public InfusionTableBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        // Tables start unlit, so the light level begins at 7 until the entity sets LIT.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(BlockStateProperties.LIT);
    }

    /** The table glows like an enchanting table at rest and at full light while infusing. */
    public static int getLuminance(BlockState state)
    {
        // Reads only LIT: true gives 15, the maximum light level, and false gives 7; nothing else
        // in the state affects the light.
        return state.getValue(BlockStateProperties.LIT) ? 15 : 7;
    }

    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new InfusionTableBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        // The client reports SUCCESS; the server opens the table entity's menu, and a missing
        // entity opens nothing while the click is still consumed.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof InfusionTableBlockEntity table)
            player.openMenu(table);
        return InteractionResult.CONSUME;
    }

    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
    {
        // The client tick animates the floating item; the server tick runs the infusion timer.
        if (level.isClientSide())
            return createTickerHelper(type, ModBlockEntities.INFUSION_TABLE, InfusionTableBlockEntity::clientTick);
        // On either side createTickerHelper returns null unless the type is INFUSION_TABLE.
        return createTickerHelper(type, ModBlockEntities.INFUSION_TABLE, InfusionTableBlockEntity::serverTick);
    }
}
