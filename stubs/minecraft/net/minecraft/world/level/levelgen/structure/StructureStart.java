// Stand-in for Minecraft 26.x (common side): a structure's pieces around one chunk; no pieces is an invalid start.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private final BoundingBox box;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = pieces;
        this.box = pieces.stream().map(StructurePiece::getBoundingBox).reduce(BoundingBox::encapsulate).orElse(null);
    }

    public Structure getStructure() { return structure; }
    public ChunkPos getChunkPos() { return chunkPos; }
    /** The box around every piece. */
    public BoundingBox getBoundingBox() { return box; }
    public boolean isValid() { return box != null; }

    /** Each piece reaching into the chunk's box places its part there; the pivot is the first piece's bottom centre. */
    public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                             BoundingBox chunkBox, ChunkPos chunk) {
        BoundingBox first = pieces.getFirst().getBoundingBox();
        BlockPos pivot = new BlockPos(first.getCenter().getX(), first.minY(), first.getCenter().getZ());
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) piece.postProcess(level, structures, generator, random, chunkBox, chunk, pivot);
        }
    }
}
