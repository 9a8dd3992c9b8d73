/*
 * A scribe's desk built from four block states, main or shelf crossed with lower or upper, that
 * act as one 2×2 structure. Placement checks the three extra cells, and setPlacedBy fills them in
 * around the clicked main lower part. updateShape turns any part to air once its side or vertical
 * partner stops matching, so losing one part takes the rest down. Only the main lower part holds a
 * block entity. mainPos maps every part back to that anchor, and menus, hopper access and creative
 * breaking all use it. When the desk breaks while holding ink, the ink is kept on the dropped
 * item.
 */
package com.melvinia.block;

import com.melvinia.block.entity.ScribesDeskBlockEntity;
import com.melvinia.occult.Initiation;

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

public class ScribesDeskBlock extends BaseEntityBlock implements WorldlyContainerHolder
{
    /** The direction the desk faces; the shelf part sits counter-clockwise of the main part. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** true = this part is the shelf, false = the main part. */
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public ScribesDeskBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        // The default state is the main lower part. Placement then replaces FACING, and
        // setPlacedBy derives the other three parts from it.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(RIGHT, false)
            .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, RIGHT, HALF);
    }

    // --- placement: anchored on the main lower part, the shelf beside it ---

    /** The shelf part stands counter-clockwise of the main part. */
    private static BlockPos shelfPos(BlockPos pos, BlockState state)
    {
        // For example, a desk facing north has its shelf one block west of the main part.
        return pos.relative(state.getValue(FACING).getCounterClockWise());
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx)
    {
        // The desk faces back toward the placer: a player looking north places a desk facing
        // south.
        BlockState state = defaultBlockState()
            .setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        BlockPos pos = ctx.getClickedPos();
        BlockPos shelf = shelfPos(pos, state);
        // Placement is refused (null) unless the clicked cell is below the build limit, so the
        // upper half still fits. The shelf cell and both cells above must also be replaceable.
        return pos.getY() < ctx.getLevel().getMaxY()
            && ctx.getLevel().getBlockState(shelf).canBeReplaced(ctx)
            && ctx.getLevel().getBlockState(pos.above()).canBeReplaced(ctx)
            && ctx.getLevel().getBlockState(shelf.above()).canBeReplaced(ctx) ? state : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack)
    {
        super.setPlacedBy(level, pos, state, placer, stack);
        DoubleBlockHalf upper = DoubleBlockHalf.UPPER;
        // The other three parts copy the main state and change only RIGHT and/or HALF, so all four
        // share one FACING. Flag 3 notifies neighbours and sends each change to clients.
        level.setBlock(shelfPos(pos, state), state.setValue(RIGHT, true), 3);
        level.setBlock(pos.above(), state.setValue(HALF, upper), 3);
        level.setBlock(shelfPos(pos, state).above(), state.setValue(RIGHT, true).setValue(HALF, upper), 3);
    }

    // --- whole-structure life: any part losing its partner breaks ---

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
        ScheduledTickAccess ticks, BlockPos pos, Direction direction,
        BlockPos neighborPos, BlockState neighbor, RandomSource random)
    {
        // Each part checks only two partners. Sideways, the main part looks counter-clockwise and
        // the shelf looks clockwise; for a desk facing north, these are west and east. Vertically,
        // the lower part looks up and the upper part looks down.
        DoubleBlockHalf half = state.getValue(HALF);
        boolean right = state.getValue(RIGHT);
        boolean sideward = direction == (right
            ? state.getValue(FACING).getClockWise() : state.getValue(FACING).getCounterClockWise());
        // The side partner must be a desk part with the opposite RIGHT and the same HALF.
        // Otherwise this part becomes air.
        if (sideward && !(neighbor.getBlock() instanceof ScribesDeskBlock
            && neighbor.getValue(RIGHT) != right && neighbor.getValue(HALF) == half))
            return Blocks.AIR.defaultBlockState();
        boolean vertical = direction == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN);
        // The vertical partner must be a desk part with the same RIGHT and the opposite HALF.
        // Otherwise this part becomes air.
        if (vertical && !(neighbor.getBlock() instanceof ScribesDeskBlock
            && neighbor.getValue(HALF) != half && neighbor.getValue(RIGHT) == right))
            return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player)
    {
        // In creative, breaking a part other than the anchor removes the anchor directly without a
        // drop. The remaining parts then collapse through updateShape.
        TallBlocks.breakAnchor(level, pos, player, mainPos(level, pos), ScribesDeskBlock.class);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation)
    {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror)
    {
        // Mirroring is turned into a rotation of FACING, and RIGHT and HALF are left as they are.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // --- geometry ---

    private static VoxelShape shapeOf(BlockState state)
    {
        // Both lower parts are full blocks. The upper parts use shapes looked up by facing, with
        // different shapes for the main part and the shelf.
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER)
            return ScribesDeskShapes.LOWER;
        Direction facing = state.getValue(FACING);
        return state.getValue(RIGHT) ? ScribesDeskShapes.shelfUpper(facing)
            : ScribesDeskShapes.mainUpper(facing);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter get, BlockPos pos, CollisionContext ctx)
    { return shapeOf(state); }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter get, BlockPos pos, CollisionContext ctx)
    { return shapeOf(state); }

    @Override
    public WorldlyContainer getContainer(BlockState state, LevelAccessor level, BlockPos pos)
    {
        // Every part resolves to the single block entity at the anchor. If that entity is missing,
        // no container is exposed.
        if (!(level.getBlockEntity(mainPos(level, pos)) instanceof ScribesDeskBlockEntity be)) return null;
        // A shelf part exposes the same entity through a Face that offers only the shelf slots, on
        // every side and with the entity's own slot numbers. The main parts expose the whole
        // entity.
        return state.getValue(RIGHT) ? new TallBlocks.Face(be, side -> ScribesDeskBlockEntity.shelfSlots()) : be;
    }

    /** One block entity, on the main part's lower half; the other parts reach it through mainPos. */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        // The shelf and upper parts get no block entity. They reach the anchor's entity through
        // mainPos.
        if (state.getValue(RIGHT) || state.getValue(HALF) == DoubleBlockHalf.UPPER) return null;
        return new ScribesDeskBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state)
    {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // When Initiation.gate refuses the player, the interaction still counts as handled and no
        // menu opens.
        if (!Initiation.gate(player)) return InteractionResult.CONSUME;
        if (level.getBlockEntity(mainPos(level, pos)) instanceof ScribesDeskBlockEntity be)
        {
            // The shelf opens a separate menu from the shelf factory. The main part opens the
            // entity's own menu.
            if (state.getValue(RIGHT)) player.openMenu(be.shelfFactory());
            else player.openMenu(be);
        }
        return InteractionResult.CONSUME;
    }

    /** The main anchor behind any part of the structure. */
    public static BlockPos mainPos(LevelReader level, BlockPos pos)
    {
        BlockState state = level.getBlockState(pos);
        // A position that is not a desk part is returned unchanged, so callers can pass any
        // position.
        if (!(state.getBlock() instanceof ScribesDeskBlock)) return pos;
        BlockPos main = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        // The step goes down for an upper part, then clockwise for a shelf part. For example, a
        // shelf upper part of a desk facing north at (x, y, z) maps to (x+1, y−1, z).
        return state.getValue(RIGHT) ? main.relative(state.getValue(FACING).getClockWise()) : main;
    }

    /** A broken desk that held ink keeps it: the wells are written onto the dropped desk item. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params)
    {
        List<ItemStack> drops = super.getDrops(state, params);
        // Only a drop built with the anchor's block entity can carry ink, because the other parts
        // have no entity. Without ink, the drops are returned unchanged.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY)
            instanceof ScribesDeskBlockEntity be && be.holdsInk())
            for (ItemStack stack : drops)
                if (stack.is(asItem()))
                {
                    // The wells are written onto the first stack of this block's item only, and
                    // any later matching stacks are left as they are.
                    be.writeWellsToItem(stack);
                    return drops;
                }
        return drops;
    }
}
