// Stand-in for Minecraft 26.x (common side): no structure placements exist.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final long seed;

    public ChunkGeneratorStructureState(long seed) { this.seed = seed; }

    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) { return List.of(); }
    public long getLevelSeed() { return seed; }
}
