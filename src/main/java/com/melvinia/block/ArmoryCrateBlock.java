/*
 * Defines the Armory Crate block, which creates an ArmoryCrateBlockEntity for each placed crate
 * and uses it as the menu it opens. It has no ticker, so the crate acts only when a player clicks
 * it on the server.
 */
package com.melvinia.block;

import com.melvinia.block.entity.ArmoryCrateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The Armory Crate: a crate that stores class items. */
public class ArmoryCrateBlock extends BaseEntityBlock
{
    public ArmoryCrateBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new ArmoryCrateBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        // The client just reports SUCCESS; the server alone opens the menu.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // A missing or different block entity at pos opens nothing, but the click is still
        // consumed.
        if (level.getBlockEntity(pos) instanceof ArmoryCrateBlockEntity crate)
            player.openMenu(crate);
        return InteractionResult.CONSUME;
    }
}
