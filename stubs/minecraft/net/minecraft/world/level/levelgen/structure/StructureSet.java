// Stand-in for Minecraft 26.x (common side): a structure set (data/<ns>/worldgen/structure_set): its structures and their placement.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /** The placement is read as random_spread, the one placement type here (the loader checks its "type"). */
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            StructureSelectionEntry.CODEC.listOf().fieldOf("structures").forGetter(StructureSet::structures),
            RandomSpreadStructurePlacement.CODEC.codec().<StructurePlacement>xmap(p -> p, p -> (RandomSpreadStructurePlacement) p)
                    .fieldOf("placement").forGetter(StructureSet::placement)).apply(i, StructureSet::new));

    /** One structure of the set, named in the structure registry (its weight is not modelled). */
    public record StructureSelectionEntry(Holder<Structure> structure) {
        public static final Codec<StructureSelectionEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ACCESS.lookupOrThrow(Registries.STRUCTURE).holderByNameCodec().fieldOf("structure")
                        .forGetter(StructureSelectionEntry::structure)).apply(i, StructureSelectionEntry::new));
    }
}
