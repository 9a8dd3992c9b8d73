package com.melvinia.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Splits using a block into a use with the held item and a use without an item.
 */
public final class BlockUse {

    private BlockUse() {
    }

    /**
     * A held-item use that always passes on to the use without an item.
     */
    public static final WithItem PASS = (stack, state, level, pos, player, hand,
                                         hit) -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

    /**
     * A use without an item that does nothing.
     */
    public static final WithoutItem NONE = (state, level, pos, player, hit) -> InteractionResult.PASS;

    /**
     * Runs the held-item use first. If it doesn't consume the action and asks for the
     * default interaction with the main hand, the use without an item runs instead.
     */
    public static InteractionResult use(WithItem withItem, WithoutItem withoutItem, BlockState state, Level level,
                                        BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The stack comes from the hand in use, so an off-hand use sees the off-hand item.
        ItemInteractionResult result = withItem.use(player.m_21120_(hand), state, level, pos, player, hand, hit);
        // A consuming result is final, and its InteractionResult is returned as is.
        if (result.consumesAction()) {
            return result.result();
        }
        // The use without an item runs only for the main hand, so it runs once, not once per hand.
        if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
            return withoutItem.use(state, level, pos, player, hit);
        }
        // Any other non-consuming result, or an off-hand pass, ends as PASS.
        return InteractionResult.PASS;
    }

    @FunctionalInterface
    public interface WithItem {
        ItemInteractionResult use(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                  InteractionHand hand, BlockHitResult hit);
    }

    @FunctionalInterface
    public interface WithoutItem {
        InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit);
    }

}
