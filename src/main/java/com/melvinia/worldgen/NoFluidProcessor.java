/*
 * Structure processor that drops each template block whose destination already contains fluid, so
 * existing water or lava stays in place. It holds no state, so a single shared instance acts as
 * both the processor and its codec's only value.
 */
package com.melvinia.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Skips template blocks whose target position already holds a fluid. */
public final class NoFluidProcessor implements StructureProcessor {
    public static final NoFluidProcessor INSTANCE = new NoFluidProcessor();
    /**
     * The codec has no fields, and decoding yields INSTANCE.
     */
    public static final MapCodec<NoFluidProcessor> CODEC = MapCodec.unit(INSTANCE);

    private NoFluidProcessor() {}

    @Override
    public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos pivot, BlockPos offset, StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings, StructureTemplate template) {
        // Returning null removes the block from placement. The check uses current's position,
        // which is the transformed world position, rather than the template-local one.
        return level.getFluidState(current.pos()).isEmpty() ? current : null;
    }

    @Override
    public MapCodec<NoFluidProcessor> codec() {
        return CODEC;
    }
}
