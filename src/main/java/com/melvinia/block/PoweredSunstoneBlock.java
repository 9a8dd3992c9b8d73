/*
 * Defines a thin floor plate that carries a block entity and is oriented along one horizontal
 * axis. Its outline is built once for each axis from a table of one-pixel rows. The axis is chosen
 * at placement from the player's facing and swapped by quarter-turn rotations. Ticking happens
 * only on the server, through PoweredSunstoneBlockEntity.serverTick.
 */
package com.melvinia.block;

import com.melvinia.block.entity.ModBlockEntities;
import com.melvinia.block.entity.PoweredSunstoneBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 贴地的晶板，带方块实体，仅在服务端计时。
 * 方向状态沿水平轴：放置时取玩家朝向顺时针一侧的轴。
 */
public class PoweredSunstoneBlock extends BaseEntityBlock {

    public PoweredSunstoneBlock(BlockBehaviour.Properties props) {
        super(props);
        // Along with the constructor, AXIS is the only state property, and X is the default
        // orientation.
        this.registerDefaultState(this.stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PoweredSunstoneBlockEntity(pos, state);
    }

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * Two pixels, so every row box is 0.125 of a block tall and starts at the floor.
     */
    private static final double THICK = 2.0; // 晶板厚度（像素）

    // 逐行拼出晶板轮廓：每行 {x1, z1, x2, z2}；另一轴向时换算为转置的坐标。
    private static VoxelShape plate(boolean z) {
        // Each row covers one pixel of depth (z2 − z1 = 1) and spans x1 to x2. Stacked from z=3 to
        // z=12, the rows form the irregular plate outline.
        double[][] rows = {{3.0, 3.0, 15.0, 4.0}, {2.0, 4.0, 15.0, 5.0}, {2.0, 5.0, 15.0, 6.0}, {2.0, 6.0, 15.0, 7.0},
                {1.0, 7.0, 15.0, 8.0}, {1.0, 8.0, 15.0, 9.0}, {2.0, 9.0, 14.0, 10.0}, {2.0, 10.0, 14.0, 11.0},
                {3.0, 11.0, 14.0, 12.0}};
        VoxelShape shape = Shapes.empty();
        for (double[] row : rows) {
            // The transposed branch maps a row to x from 16−z2 to 16−z1 and z from x1 to x2. For
            // example, row {3, 3, 15, 4} becomes x 12..13, z 3..15, which is the same outline
            // turned a quarter turn.
            shape = Shapes.or(shape,
                    z ? Block.box(row[0], 0.0, row[1], row[2], THICK, row[3])
                    : Block.box(16.0 - row[3], 0.0, row[0], 16.0 - row[1], THICK, row[2]));
        }
        return shape;
    }

    private static final VoxelShape PLATE_X = plate(true);
    private static final VoxelShape PLATE_Z = plate(false);

    private static VoxelShape shapeOf(BlockState state) {
        // The X axis uses the rows as written (built with plate(true)), and Z uses the transposed
        // copy.
        return state.getValue(AXIS) == Direction.Axis.X ? PLATE_X : PLATE_Z;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shapeOf(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shapeOf(state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Uses the axis of the direction clockwise from the player's facing. A player facing north
        // gets east, so AXIS=X; a player facing east gets south, so AXIS=Z.
        return defaultBlockState().setValue(AXIS, ctx.getHorizontalDirection().getClockWise().getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return switch (rot) {
            // A quarter turn swaps X and Z. A half turn or no rotation leaves an axis unchanged,
            // so the state is returned as is.
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 ->
                    state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z);
            default -> state;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker at all, so serverTick never runs client-side.
        if (level.isClientSide()) return null;
        // The type check guards the cast: the lambda is only returned for the POWERED_SUNSTONE
        // entity type.
        return type == ModBlockEntities.POWERED_SUNSTONE
                ? (lvl, pos, s, be) -> PoweredSunstoneBlockEntity.serverTick(lvl, pos, s, (PoweredSunstoneBlockEntity) be)
                : null;
    }
}
