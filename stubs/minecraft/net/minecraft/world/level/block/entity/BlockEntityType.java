// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE =
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "furnace", new BlockEntityType<>(FurnaceBlockEntity::new, Blocks.FURNACE));

    // Block entities are made by their blocks (EntityBlock.newBlockEntity), so the factory is not kept.
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {}
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {}

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
