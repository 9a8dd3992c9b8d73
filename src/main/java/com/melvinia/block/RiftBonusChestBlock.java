package com.melvinia.block;

import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.block.entity.RiftBonusChestBlockEntity;
import com.melvinia.rift.RiftBonusChestManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A rift bonus chest. RiftBonusChestManager places it closed and sets OPEN when the first
 * participant collects it; the hardness of -1 in ModBlocks keeps it from being mined.
 */
public class RiftBonusChestBlock extends BaseEntityBlock
{
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public RiftBonusChestBlock(Properties properties)
    {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(OPEN);
    }

    // The block entity renderer draws the whole chest, lid included.
    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new RiftBonusChestBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result)
    {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The manager ignores non-participants, unknown chests and repeat clicks.
        if (player instanceof ServerPlayer serverPlayer)
            RiftBonusChestManager.onChestInteracted(level, pos, serverPlayer);
        return InteractionResult.CONSUME;
    }

    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
    {
        // Only the client animates the lid; the server side needs no ticker.
        if (!level.isClientSide()) return null;
        return createTickerHelper(type, ModBlockEntities.RIFT_BONUS_CHEST, RiftBonusChestBlockEntity::clientTick);
    }
}
