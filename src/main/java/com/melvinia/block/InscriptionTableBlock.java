/*
 * Defines the Inscription Table block, which creates an InscriptionTableBlockEntity for each table
 * and uses it as the menu that a server-side click opens.
 */
package com.melvinia.block;

import com.melvinia.block.entity.InscriptionTableBlockEntity;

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

/** The Inscription Table: its block entity holds the glyph grid and opens the menu. No ticker. */
public class InscriptionTableBlock extends BaseEntityBlock
{
    public InscriptionTableBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new InscriptionTableBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        // On the client the click stops at SUCCESS; opening happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // If pos holds no InscriptionTableBlockEntity, nothing opens, though the click is still
        // consumed.
        if (level.getBlockEntity(pos) instanceof InscriptionTableBlockEntity table)
            player.openMenu(table);
        return InteractionResult.CONSUME;
    }
}
