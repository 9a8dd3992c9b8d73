/*
 * Defines the two-block Ochema, whose lower half owns the OchemaBlockEntity while the upper half
 * only resolves to it. Placement and setPlacedBy build the pair, updateShape turns a half into air
 * once its partner is gone, and breaking either half hands the lower position to
 * TallBlocks.breakAnchor. Removing the lower half severs the NumenLedger links at its position. A
 * server-side click opens the entity's menu and then a passive panel session for the same lower
 * position, and a server-only ticker runs the entity.
 */
package com.melvinia.block;

import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.block.entity.OchemaBlockEntity;
import com.melvinia.panel.PanelServer;
import com.melvinia.panel.PanelSnapshot;
import com.melvinia.transport.NumenLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Ochema stands two blocks tall, a stem and a basin. Only the lower half holds the block
 * entity; every click, link and bubble resolves to it through {@link #lowerHalf}.
 */
public class OchemaBlock extends BaseEntityBlock
{
    /**
     * LOWER marks the half with the block entity and the ledger links; UPPER the basin half that
     * forwards to it.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public OchemaBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(HALF);
    }

    /** The lower half's position if pos holds the Ochema's upper half, else pos. */
    public static BlockPos lowerHalf(LevelReader level, BlockPos pos)
    {
        return TallBlocks.lowerHalf(level, pos, OchemaBlock.class);
    }

    /**
     * Where bubbles leave and land, given the lower half's position: the middle of the basin on
     * the upper half, at the surface of a full basin (basin floor 21/16 plus its 3 layers).
     */
    public static Vec3 mouthOf(BlockPos pos)
    {
        // The 21/16 floor plus 3/16 of layers is 24/16, i.e. 1.5 blocks; a lower half at (10, 64,
        // -3) gives (10.5, 65.5, -2.5).
        return new Vec3(pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5);
    }

    // --- placement: the lower half where clicked, the upper half above it ---

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx)
    {
        // Returns null, refusing placement, when TallBlocks.fits rejects the context; otherwise a
        // default lower half.
        return TallBlocks.fits(ctx) ? defaultBlockState() : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack)
    {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Adds the upper half above; flag 3 notifies neighbours and sends the block to clients.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
        ScheduledTickAccess ticks, BlockPos pos, Direction direction,
        BlockPos neighborPos, BlockState neighbor, RandomSource random)
    {
        // When TallBlocks.lostOtherHalf reports the partner gone, this half becomes air.
        if (TallBlocks.lostOtherHalf(state, direction, neighbor, OchemaBlock.class))
            return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player)
    {
        // Whichever half is broken, breakAnchor receives the lower half's position.
        TallBlocks.breakAnchor(level, pos, player, lowerHalf(level, pos), OchemaBlock.class);
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Like a numen stone, a broken Ochema severs every link at its position. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean isMoving)
    {
        // Only the lower half severs links, since its position is the one the links resolve to;
        // removing the upper half leaves them to the lower half's own removal.
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) NumenLedger.of(level).severAllAt(pos);
        super.affectNeighborsAfterRemoval(state, level, pos, isMoving);
    }

    // --- geometry ---

    private static VoxelShape shapeOf(BlockState state)
    {
        // The upper flag picks the basin shape over the stem; outline and collision share it.
        return ModelShapes.ochema(state.getValue(HALF) == DoubleBlockHalf.UPPER);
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

    // --- block entity and menu ---

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        // The upper half gets no entity; lookups reach the lower one through lowerHalf.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new OchemaBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
    {
        // No client ticker, so the Ochema's tick logic runs on the server only.
        if (level.isClientSide()) return null;
        // The cast to ServerLevel holds because this ticker is only built after the client check
        // above.
        return createTickerHelper(type, ModBlockEntities.OCHEMA,
            (tickLevel, pos, tickState, ochema) ->
                OchemaBlockEntity.serverTick((ServerLevel) tickLevel, pos, tickState, ochema));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Clicks on either half resolve to the lower half, whose position also keys the panel
        // session.
        BlockPos lower = lowerHalf(level, pos);
        // Both checks must pass: the entity supplies the menu, and PanelServer needs a
        // ServerPlayer.
        if (level.getBlockEntity(lower) instanceof OchemaBlockEntity be && player instanceof ServerPlayer sp)
        {
            // The menu opens first; the passive panel session then feeds its screen the readings.
            // Closing the menu forgets the session (OchemaScreenHandler.removed).
            sp.openMenu(be.screenFactory());
            PanelServer.openPassive((ServerLevel) level, sp, PanelSnapshot.KIND_OCHEMA, lower);
        }
        // The click is consumed even when no entity or server player was found.
        return InteractionResult.CONSUME;
    }
}
