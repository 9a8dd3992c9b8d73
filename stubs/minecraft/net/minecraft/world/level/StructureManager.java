// Stand-in for Minecraft 26.x (common side): the structure starts the level keeps (those /place structure placed; there is no
// world generation).
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class StructureManager {
    private final List<StructureStart> starts;

    public StructureManager(List<StructureStart> starts) { this.starts = starts; }

    /** Every start is known, so none needs a chunk loaded: present when the level keeps a start of the structure in the chunk. */
    public StructureCheckResult checkStructurePresence(ChunkPos pos, Structure structure, StructurePlacement placement, boolean skipKnown) {
        return startAt(structure, pos) != null ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }
    public StructureStart getStartForStructure(Structure structure, ChunkAccess chunk) { return startAt(structure, chunk.getPos()); }

    private StructureStart startAt(Structure structure, ChunkPos pos) {
        for (StructureStart start : starts) if (start.getStructure() == structure && start.getChunkPos().equals(pos)) return start;
        return null;
    }
}
