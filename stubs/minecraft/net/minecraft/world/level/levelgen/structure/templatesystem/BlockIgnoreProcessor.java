// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Drops the template blocks of the listed kinds. */
public class BlockIgnoreProcessor implements StructureProcessor {
    public static final BlockIgnoreProcessor STRUCTURE_BLOCK = new BlockIgnoreProcessor(List.of(Blocks.STRUCTURE_BLOCK));

    private final List<Block> toIgnore;

    public BlockIgnoreProcessor(List<Block> toIgnore) { this.toIgnore = toIgnore; }

    @Override public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos pivot, BlockPos offset, StructureTemplate.StructureBlockInfo original,
                                                                  StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings, StructureTemplate template) {
        return toIgnore.contains(current.state().getBlock()) ? null : current;
    }

    /**
     * Encodes no fields and decodes to this same instance; Minecraft's codec reads and writes the
     * block list.
     */
    @Override public MapCodec<BlockIgnoreProcessor> codec() { return MapCodec.unit(this); }
}
