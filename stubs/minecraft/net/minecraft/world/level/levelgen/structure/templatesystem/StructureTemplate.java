// Stand-in for Minecraft 26.x (common side): a template read from structure NBT (its size).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() { return size; }

    public void load(HolderGetter<Block> blocks, CompoundTag tag) {
        ListTag s = tag.getListOrEmpty("size");
        size = new Vec3i(s.getIntOr(0, 0), s.getIntOr(1, 0), s.getIntOr(2, 0));
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
}
