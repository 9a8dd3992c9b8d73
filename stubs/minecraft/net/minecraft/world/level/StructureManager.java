// Stand-in for Minecraft 26.x (common side): no world generation, so no structure starts exist.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class StructureManager {
    public StructureCheckResult checkStructurePresence(ChunkPos pos, Structure structure, StructurePlacement placement, boolean skipKnown) {
        return StructureCheckResult.START_NOT_PRESENT;
    }
    public StructureStart getStartForStructure(Structure structure, ChunkAccess chunk) { return null; }
}
