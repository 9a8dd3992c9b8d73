// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public interface StructureProcessor {
    /** The block to place instead of current, or null to place nothing. */
    StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos pivot, BlockPos offset, StructureTemplate.StructureBlockInfo original,
                                                 StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings, StructureTemplate template);

    MapCodec<? extends StructureProcessor> codec();
}
