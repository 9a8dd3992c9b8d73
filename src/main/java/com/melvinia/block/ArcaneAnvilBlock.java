/*
 * Defines the Arcane Anvil block, which gives each placed anvil an ArcaneAnvilBlockEntity that
 * also serves as its menu provider. A click on the server finds that entity at the clicked
 * position and opens its menu. The server ticker forwards each tick to
 * ArcaneAnvilBlockEntity.serverTick.
 */
package com.melvinia.block;

import com.melvinia.block.entity.ArcaneAnvilBlockEntity;
import com.melvinia.block.entity.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The Arcane Anvil. Only the server ticks, to end the Lucky Gem lock. */
public class ArcaneAnvilBlock extends BaseEntityBlock
{
    public ArcaneAnvilBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    /**
     * MODEL draws the block from its ordinary block model.
     */
    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new ArcaneAnvilBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        // On the client the click reports SUCCESS and stops there; only the server opens the menu,
        // which then reaches the player's screen.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // If the position holds no ArcaneAnvilBlockEntity, no menu opens, yet the click is still
        // consumed below.
        if (level.getBlockEntity(pos) instanceof ArcaneAnvilBlockEntity anvil)
            player.openMenu(anvil);
        return InteractionResult.CONSUME;
    }

    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
    {
        // No ticker on the client, so the anvil's tick logic runs only on the server;
        // createTickerHelper also yields null for any type other than ARCANE_ANVIL.
        if (level.isClientSide()) return null;
        return createTickerHelper(type, ModBlockEntities.ARCANE_ANVIL, ArcaneAnvilBlockEntity::serverTick);
    }
}
