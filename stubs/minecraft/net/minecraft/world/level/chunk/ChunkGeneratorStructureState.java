// Stand-in for Minecraft 26.x (common side): the placements of the structure sets (worldgen/structure_set); nothing is generated.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final long seed;
    private final Registry<StructureSet> structureSets;

    public ChunkGeneratorStructureState(long seed, Registry<StructureSet> structureSets) {
        this.seed = seed;
        this.structureSets = structureSets;
    }

    /** The placement of each structure set that lists the structure. */
    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        return structureSets.stream().filter(set -> set.structures().stream().anyMatch(e -> e.structure().value() == structure.value()))
                .map(StructureSet::placement).toList();
    }
    public long getLevelSeed() { return seed; }
}
