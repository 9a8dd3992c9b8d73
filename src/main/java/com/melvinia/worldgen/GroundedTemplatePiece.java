/*
 * Places one structure template so that its horizontal middle sits on a given origin, then fills
 * in the ground beneath it. The first constructor derives both the rotation pivot and the
 * placement corner from half the template size, so rotating about that pivot keeps the footprint
 * centred. The tag constructor rebuilds the same settings from the rotation name that
 * addAdditionalSaveData writes under "Rot". postProcess lets the superclass place the template
 * clipped to the chunk, then copies each solid bottom-layer block downward into air or into
 * replaceable, fluid-free blocks below it.
 */
package com.melvinia.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A template structure piece centred horizontally on its origin.
 *
 * <p>After placement, each solid footprint block on the bottom layer is extended downwards into the
 * air or replaceable blocks below it, at most {@link #MAX_FILL} blocks deep, so the piece does not float.
 */
public class GroundedTemplatePiece extends TemplateStructurePiece {
    /**
     * Depth limit of the downward fill; a column can stop earlier at a blocking block or near the
     * world floor.
     */
    private static final int MAX_FILL = 6;

    public GroundedTemplatePiece(StructureTemplateManager templates, Identifier template,
                                 BlockPos origin, Rotation rotation) {
        // Example: a 9x9 template at origin (100, 64, 200) gets pivot (4, 0, 4) and corner (96,
        // 64, 196), so its middle column lands on the origin.
        super(ModStructures.GROUNDED_PIECE, 0, templates, template, template.toString(),
                placement(templates, template, rotation), corner(templates, template, origin));
    }

    public GroundedTemplatePiece(StructureTemplateManager templates, CompoundTag tag) {
        // The lambda receives the template id read from the tag and rebuilds the settings from the
        // rotation name saved by addAdditionalSaveData.
        super(ModStructures.GROUNDED_PIECE, tag, templates,
                id -> placement(templates, id, Rotation.valueOf(tag.getStringOr("Rot", ""))));
    }

    /** Half of the template's horizontal size, used as rotation pivot and centering offset. */
    private static Vec3i half(StructureTemplateManager templates, Identifier id) {
        Vec3i size = templates.getOrCreate(id).getSize();
        // Integer division rounds down, so sizes 8 and 9 both give 4; with an even size the origin
        // falls on the upper of the two middle columns. Y stays 0, so the pivot and the offset are
        // purely horizontal.
        return new Vec3i(size.getX() / 2, 0, size.getZ() / 2);
    }

    private static StructurePlaceSettings placement(StructureTemplateManager templates, Identifier id,
                                                    Rotation rotation) {
        // Each call looks the template up again. The structure-block ignore processor drops
        // structure blocks, and NoFluidProcessor skips positions already holding fluid.
        return new StructurePlaceSettings()
                .setRotation(rotation).setMirror(Mirror.NONE)
                .setRotationPivot(BlockPos.ZERO.offset(half(templates, id)))
                .addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK)
                .addProcessor(NoFluidProcessor.INSTANCE);
    }

    private static BlockPos corner(StructureTemplateManager templates, Identifier id, BlockPos origin) {
        Vec3i h = half(templates, id);
        // Only X and Z are shifted, so the template's bottom layer sits at the origin's Y.
        return origin.offset(-h.getX(), 0, -h.getZ());
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        // Only the rotation is stored; the pivot is recomputed from the template size when the
        // piece is loaded.
        tag.putString("Rot", placeSettings.getRotation().name());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // The template is placed first, so the footprint read below is the freshly placed bottom
        // layer.
        super.postProcess(level, structureManager, chunkGenerator, random, chunkBox, chunkPos, pivot);

        BoundingBox box = getBoundingBox();
        // The lowest layer of the piece's bounding box is treated as the footprint.
        int groundY = box.minY();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        // Clamped to the chunk box, so each call writes only inside the chunk currently being
        // generated.
        for (int x = Math.max(box.minX(), chunkBox.minX()); x <= Math.min(box.maxX(), chunkBox.maxX()); x++) {
            for (int z = Math.max(box.minZ(), chunkBox.minZ()); z <= Math.min(box.maxZ(), chunkBox.maxZ()); z++) {
                BlockState footprint = level.getBlockState(mutable.set(x, groundY, z));
                // Footprint blocks that are not solid-rendering, air among them, leave their
                // column untouched.
                if (!footprint.isSolidRender()) continue;

                // Example: with groundY 64 the loop fills at most y 63 down to 58, and it never
                // reaches the world's minimum Y.
                for (int y = groundY - 1; y >= groundY - MAX_FILL && y > level.getMinY(); y--) {
                    BlockState existing = level.getBlockState(mutable.set(x, y, z));
                    // Air always passes. Any other block passes only if it is replaceable and
                    // holds no fluid, so the fill stops at the first terrain, water or other
                    // blocking block.
                    if (!existing.isAir() && (!existing.canBeReplaced() || !existing.getFluidState().isEmpty())) break;
                    // Copies the footprint state itself. UPDATE_CLIENTS alone sends the change to
                    // clients without neighbour updates.
                    level.setBlock(mutable, footprint, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Data markers in the template are ignored.
     */
    @Override
    protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox chunkBox) {
    }
}
