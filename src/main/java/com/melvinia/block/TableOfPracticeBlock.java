package com.melvinia.block;

import com.melvinia.block.entity.TableOfPracticeBlockEntity;
import com.melvinia.network.OpenPracticePayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.practice.PracticeEngine;
import com.melvinia.practice.PracticeNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The Table of Practice: using it records the table for the practice requests and opens the book. */
public class TableOfPracticeBlock extends BaseEntityBlock
{
    public TableOfPracticeBlock(Properties properties)
    {
        super(properties);
    }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new TableOfPracticeBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result)
    {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer)
        {
            // atTable checks this position for every contribute, open and claim request.
            PracticeEngine.openedAt(serverPlayer, GlobalPos.of(level.dimension(), pos));
            // The nodes go first, so the screen opens on the player's current state.
            PracticeNetworking.sendSync(serverPlayer);
            ServerPlayNetworking.send(serverPlayer, new OpenPracticePayload());
        }
        return InteractionResult.CONSUME;
    }
}
