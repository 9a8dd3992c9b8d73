/*
 * Defines a two-block furnace whose lower half owns the AthanorBlockEntity and whose upper half
 * only forwards to it. Placement puts the lower half at the clicked spot and setPlacedBy adds the
 * upper half; updateShape turns a half into air once its partner is gone. Each click, hopper query
 * and tick reaches the lower half's entity through TallBlocks.lowerHalf, and the half that was
 * used picks which menu or slot set is offered. Breaking a heated Athanor copies its tank onto the
 * dropped item.
 */
package com.melvinia.block;

import com.melvinia.block.entity.AthanorBlockEntity;
import com.melvinia.block.entity.ModBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Athanor stands two blocks tall. Only the lower half holds the block entity; the upper half
 * is the reserve: its menu shows the nine reserve fuel slots, and hoppers reach the input from
 * above and the reserves from its sides.
 */
public class AthanorBlock extends BaseEntityBlock implements WorldlyContainerHolder
{
    /** The same property as the furnace's, so a poured furnace keeps its facing. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * LOWER marks the half that holds the block entity; UPPER marks the half that forwards menus
     * and hoppers to it.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /** Both halves carry it; the block entity sets them together. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public AthanorBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        // The default state is an unlit, north-facing lower half; placement replaces FACING.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(HALF, DoubleBlockHalf.LOWER)
            .setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, HALF, LIT);
    }

    // --- placement: the lower half where clicked, the upper half above it ---

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx)
    {
        // The Athanor faces the placing player.
        return TallBlocks.fits(ctx)
            ? defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite()) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack)
    {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The upper half copies FACING and LIT from the placed lower state and differs only in
        // HALF; flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
        ScheduledTickAccess ticks, BlockPos pos, Direction direction,
        BlockPos neighborPos, BlockState neighbor, RandomSource random)
    {
        // When TallBlocks.lostOtherHalf reports that the partner half is gone, this half becomes
        // air.
        if (TallBlocks.lostOtherHalf(state, direction, neighbor, AthanorBlock.class))
            return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player)
    {
        // breakAnchor is given the lower half's position whichever half the player breaks, so both
        // halves pass it the same anchor.
        TallBlocks.breakAnchor(level, pos, player, TallBlocks.lowerHalf(level, pos, AthanorBlock.class),
            AthanorBlock.class);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation)
    {
        // Only FACING turns; HALF and LIT pass through unchanged, e.g. CLOCKWISE_90 turns NORTH
        // into EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror)
    {
        // Mirroring becomes a rotation of the facing: LEFT_RIGHT on NORTH gives CLOCKWISE_180 and
        // so SOUTH, while an EAST facing stays as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // --- geometry ---

    private static VoxelShape shapeOf(BlockState state)
    {
        // Each half has its own shape, chosen by facing and by whether it is the upper half; the
        // same shape serves for outline and collision.
        return ModelShapes.athanor(state.getValue(FACING), state.getValue(HALF) == DoubleBlockHalf.UPPER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter get, BlockPos pos, CollisionContext ctx)
    { return shapeOf(state); }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter get, BlockPos pos, CollisionContext ctx)
    { return shapeOf(state); }

    @Override
    public RenderShape getRenderShape(BlockState state)
    {
        return RenderShape.MODEL;
    }

    // --- block entity, menus and hoppers ---

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        // The upper half gets no block entity, which is why each lookup first resolves to the
        // lower half's position.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new AthanorBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
    {
        // Ticking happens on the server only; createTickerHelper yields null for any type other
        // than ATHANOR.
        if (level.isClientSide()) return null;
        return createTickerHelper(type, ModBlockEntities.ATHANOR, AthanorBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        // The client reports SUCCESS without opening anything; menus open from the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The lower half opens the furnace menu, the upper half the reserve menu.
        if (level.getBlockEntity(TallBlocks.lowerHalf(level, pos, AthanorBlock.class)) instanceof AthanorBlockEntity be)
        {
            // Both menus come from the one lower-half entity; the half clicked only picks which
            // factory is used.
            if (state.getValue(HALF) == DoubleBlockHalf.UPPER) player.openMenu(be.reserveScreenFactory());
            else player.openMenu(be);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Hoppers reach the Athanor through this WorldlyContainerHolder hook; either half hands back a
     * view of the same lower-half entity, so items pushed into the upper half land in that
     * entity's slots, while a lower-half query uses the entity's own side rules.
     */
    @Override
    public WorldlyContainer getContainer(BlockState state, LevelAccessor level, BlockPos pos)
    {
        // null when the lower half has no block entity, so no container is offered.
        if (!(level.getBlockEntity(TallBlocks.lowerHalf(level, pos, AthanorBlock.class)) instanceof AthanorBlockEntity be))
            return null;
        // The upper half offers the input from above and the reserves from the sides.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? new TallBlocks.Face(be,
            side -> side == Direction.UP ? AthanorBlockEntity.inputOnly() : AthanorBlockEntity.reserveSlots()) : be;
    }

    /** A broken Athanor that holds heat keeps it: the tank is written onto the dropped item. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params)
    {
        List<ItemStack> drops = super.getDrops(state, params);
        // The block entity arrives through the optional BLOCK_ENTITY loot parameter, so drops
        // without it, or from an Athanor that holds no heat, stay unchanged.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY)
            instanceof AthanorBlockEntity be && be.holdsHeat())
            for (ItemStack stack : drops)
                if (stack.is(asItem()))
                {
                    // Only the first stack of the Athanor's own item gets the tank; returning at
                    // once keeps a second matching stack from receiving a copy.
                    be.writeTankToItem(stack);
                    return drops;
                }
        return drops;
    }
}
