/*
 * A rift altar block with a fixed outline shape and its own block entity. On the server, using it
 * while the main hand holds one of the three rift key items that carries a key level redeems the
 * key. Redeeming claims the reward, grants an advancement and uses up one key. If the key's wave
 * data is complete, it also records the clear and grants milestone advancements. Any other use
 * opens the altar's menu. The ticker chooses the client or server tick of the block entity by
 * side.
 */
package com.melvinia.block;

import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.melvinia.component.MobLootData;
import com.melvinia.component.ModComponents;
import com.melvinia.data.PlayerRiftData;
import com.melvinia.item.ModItems;
import com.melvinia.rift.RiftReward;
import com.melvinia.util.AdvancementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class RiftAltarBlock extends BaseEntityBlock
{
    /**
     * A union of stacked boxes in sixteenths of a block, from a full-width base through a narrower
     * pedestal to a full-width top with four corner prongs. getShape returns this same shape for
     * every state.
     */
    protected static final VoxelShape SHAPE = Shapes.or(
            Block.box(0, 0, 0, 16, 2, 16), // base
            Block.box(1, 2, 1, 15, 3, 15),
            Block.box(2, 3, 2, 14, 4, 14),
            Block.box(3, 4, 3, 13, 8, 13), // pedestal
            Block.box(2, 8, 2, 14, 9, 14),
            Block.box(0, 9, 0, 16, 12, 16), // top
            Block.box(0, 9, 0, 3, 13, 3), // prongs
            Block.box(13, 9, 0, 16, 13, 3),
            Block.box(0, 9, 13, 3, 13, 16),
            Block.box(13, 9, 13, 16, 13, 16));

    public RiftAltarBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new RiftAltarBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result)
    {
        // The client reports success so the hand swings, and all redeeming and menu logic runs
        // only on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ItemStack held = player.getMainHandItem();
        // A key item without a level component, or a non-server player, falls through to opening
        // the menu instead.
        if ((held.is(ModItems.RIFT_KEY) || held.is(ModItems.TWISTED_RIFT_KEY) || held.is(ModItems.CURSED_RIFT_KEY))
                && held.has(ModComponents.RIFT_KEY_LEVEL)
                && player instanceof ServerPlayer serverPlayer)
        {
            // The has check in the condition above makes sure the component is present before this
            // value is unboxed.
            int keyLevel = held.get(ModComponents.RIFT_KEY_LEVEL);
            // The chest and wave data may be null and are handed to claimReward as they are. A
            // null wave counts as not cleared.
            MobLootData chestData = held.get(ModComponents.RIFT_KEY_CHEST_LOOT);
            ModComponents.RiftKeyWaveData waveData = held.get(ModComponents.RIFT_KEY_WAVE);
            // The components are read before consume below, so they describe the key being
            // redeemed even if that call empties the stack.
            boolean cleared = waveData != null && waveData.isComplete();

            RiftReward.claimReward(serverPlayer, keyLevel, chestData, waveData);
            AdvancementHelper.grant(serverPlayer, "book/key_redeemed", "key_redeemed");
            held.consume(1, serverPlayer);

            if (cleared)
            {
                PlayerRiftData.recordClear(serverPlayer, keyLevel);
                grantKeyAdvancements(serverPlayer, keyLevel);
            }

            // With a null player the sound is sent to everyone nearby, including the user.
            level.playSound(null, pos, SoundEvents.VAULT_OPEN_SHUTTER, SoundSource.BLOCKS, 1.0f, 1.0f);
            return InteractionResult.CONSUME;
        }

        // Reached for an empty hand, any other item, or a key without a level. Nothing opens if
        // the block entity is missing.
        if (level.getBlockEntity(pos) instanceof RiftAltarBlockEntity altar)
            player.openMenu(altar);
        return InteractionResult.CONSUME;
    }

    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
    {
        // createTickerHelper returns null when the requested type is not RIFT_ALTAR, so other
        // block entity types get no ticker.
        if (level.isClientSide())
            return createTickerHelper(type, ModBlockEntities.RIFT_ALTAR,
                    (l, p, s, be) -> RiftAltarBlockEntity.clientTick(l, p, s, be));
        return createTickerHelper(type, ModBlockEntities.RIFT_ALTAR,
                (l, p, s, be) -> RiftAltarBlockEntity.serverTick(l, p, s, be));
    }

    /**
     * Must stay in ascending order, because grantKeyAdvancements stops at the first milestone
     * above the key level.
     */
    private static final int[] KEY_MILESTONES = {10, 30, 50, 80, 120, 150, 170, 175, 178};

    /**
     * Grants "rift_key_N" for every milestone up to and including keyLevel. For example, keyLevel
     * 60 grants 10, 30 and 50, then stops at 80. keyLevel 5 grants nothing.
     */
    private static void grantKeyAdvancements(ServerPlayer player, int keyLevel)
    {
        for (int milestone : KEY_MILESTONES)
        {
            if (milestone <= keyLevel)
                AdvancementHelper.grant(player, "rift_key_" + milestone, "rift_key_" + milestone);
            else break;
        }
    }
}
