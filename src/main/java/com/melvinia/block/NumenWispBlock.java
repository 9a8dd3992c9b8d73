/*
 * Defines a small block that carries a block entity, draws its baked model, and has a centred
 * selection box but no collision box, so entities pass through it.
 */
package com.melvinia.block;

import com.melvinia.block.entity.NumenWispBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 灵智残段：带方块实体的小方块，按 JSON 模型渲染，无碰撞。
 */
public class NumenWispBlock extends BaseEntityBlock {

    // 居中的一小段，窄于整格。
    private static final VoxelShape SHAPE = Shapes.create(
            new AABB(0.3125, 0.25, 0.3125, 0.6875, 0.75, 0.6875));

    public NumenWispBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The box spans pixels 5 to 11 on both horizontal axes and 4 to 12 vertically (0.3125 × 16
        // = 5, 0.75 × 16 = 12). It serves as the outline only, because collision is overridden
        // separately below.
        return SHAPE;
    }

    // 可以穿过。
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every placed instance gets its own NumenWispBlockEntity. No ticker is supplied here.
        return new NumenWispBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // MODEL makes the block render its JSON block model rather than relying on a block entity
        // renderer.
        return RenderShape.MODEL;
    }
}
