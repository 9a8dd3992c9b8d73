/*
 * Implements a plain block that changes colour when right-clicked with chalk. useItemOn derives
 * the next state from the chalk's colour and acts only when that state differs, setting the block
 * and consuming one chalk on the server while both sides play the sound. Turning into or out of
 * this block notifies ChalkWeb at that position.
 */
package com.melvinia.block;

import com.melvinia.chalk.ChalkWeb;
import com.melvinia.item.ModItems;
import com.melvinia.util.ChalkColor;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 纯方解石——可用粉笔染色的方块。
 *
 * 染上色则 DYED=true 且 COLOR=与粉笔颜色最近的染料色；无色粉笔则 DYED=false。
 */
public class PureCalciteBlock extends Block {

    public static final BooleanProperty DYED = BooleanProperty.create("dyed");
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

    public PureCalciteBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks are undyed. COLOR still needs a value, so it holds WHITE until the block is
        // first dyed.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(DYED, false)
                .setValue(COLOR, DyeColor.WHITE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DYED, COLOR);
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything other than chalk passes through to empty-hand handling, so other items keep
        // their normal use.
        if (!stack.is(ModItems.CHALK)) return InteractionResult.TRY_WITH_EMPTY_HAND;

        OptionalInt chalk = ChalkColor.of(stack);
        BlockState next = chalk.isEmpty()
                ? state.setValue(DYED, false) // 无色粉笔：褪回未染色
                : state.setValue(DYED, true).setValue(COLOR, ChalkDustBlock.nearest(chalk.getAsInt()));
        // Identity comparison works because setValue returns the same interned state when nothing
        // changes. For example, colourless chalk on an undyed block yields the same state, so
        // nothing happens and no chalk is consumed. Undyeing keeps the old COLOR value.
        if (next == state) return InteractionResult.TRY_WITH_EMPTY_HAND; // 状态不变：不处理
        // Only the server changes the block and takes one chalk from the stack. The client returns
        // SUCCESS without changing anything itself.
        if (!level.isClientSide()) {
            level.setBlock(pos, next, Block.UPDATE_ALL);
            stack.consume(1, player);
        }
        // Passing the player plays the sound locally on that player's client. On the server, that
        // same player is left out of the broadcast, so nobody hears it twice.
        level.playSound(player, pos, SoundEvents.CALCITE_PLACE, SoundSource.BLOCKS, 0.8f, 1.4f);
        return InteractionResult.SUCCESS;
    }

    // 由别的方块变成本方块时通知粉笔网络；仅改染色不通知。
    @Override
    protected void onPlace(BlockState newState, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Changes between dyed and undyed states keep the old state as this block, so recolouring
        // never notifies the chalk network.
        if (!oldState.is(this)) ChalkWeb.bump(level, pos);
        super.onPlace(newState, level, pos, oldState, movedByPiston);
    }

    // 移除后通知粉笔网络。
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Runs for every removal, including piston moves, before the inherited neighbour handling.
        ChalkWeb.bump(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }
}
