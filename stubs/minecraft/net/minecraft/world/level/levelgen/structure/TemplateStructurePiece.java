// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A piece made of one structure template; data markers (structure blocks in data mode) are not read. */
public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected final StructureTemplate template;
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager templates, Identifier id,
                                  String name, StructurePlaceSettings settings, BlockPos pos) {
        // genDepth is ignored here, while Minecraft stores it on the piece.
        super(type, templates.getOrCreate(id).getBoundingBox(settings, pos));
        this.template = templates.getOrCreate(id);
        this.templateName = name;
        this.placeSettings = settings;
        this.templatePosition = pos;
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager templates,
                                  Function<Identifier, StructurePlaceSettings> settings) {
        this(type, 0, templates, Identifier.parse(tag.getStringOr("Template", "minecraft:empty")), tag.getStringOr("Template", ""),
            settings.apply(Identifier.parse(tag.getStringOr("Template", "minecraft:empty"))),
            new BlockPos(tag.getIntOr("TPX", 0), tag.getIntOr("TPY", 0), tag.getIntOr("TPZ", 0)));
    }

    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TPX", templatePosition.getX());
        tag.putInt("TPY", templatePosition.getY());
        tag.putInt("TPZ", templatePosition.getZ());
        tag.putString("Template", templateName);
    }

    /** The template's blocks that fall in this chunk's box. */
    @Override public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                                      BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // The random is not passed and the bounding box is not recomputed; Minecraft's sets the
        // chunk box on the settings, refreshes the piece's box from them and hands the random to
        // placement.
        template.placeInWorld(level, templatePosition, pivot, placeSettings, chunkBox, Block.UPDATE_CLIENTS);
    }

    protected abstract void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox chunkBox);
}
