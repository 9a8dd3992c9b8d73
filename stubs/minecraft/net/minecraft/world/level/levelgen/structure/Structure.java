// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** Its start in the chunk: the pieces of the point findGenerationPoint picks (random from the seed and chunk), none where it picks none. */
    public StructureStart generate(ChunkGenerator generator, RandomState randomState, StructureTemplateManager templates, long seed,
                                   ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        // Minecraft seeds a large-feature worldgen random from the seed and chunk coordinates
        // instead, so the points picked here won't match the game's.
        RandomSource random = new LegacyRandomSource(seed ^ ChunkPos.pack(chunkPos.x(), chunkPos.z()));
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        // No biome test on the point here; Minecraft drops a stub whose biome the structure does
        // not allow.
        findGenerationPoint(new GenerationContext(generator, randomState, templates, random, chunkPos, heightAccessor))
                .ifPresent(stub -> stub.generator().accept(builder));
        return new StructureStart(this, chunkPos, builder.build());
    }
    public abstract StructureType<?> type();

    /** Biomes, steps and spawn overrides are not modelled. */
    public record StructureSettings() {
        public static final MapCodec<StructureSettings> CODEC = MapCodec.unit(new StructureSettings());
    }

    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState, StructureTemplateManager structureTemplateManager,
                                    RandomSource random, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {}

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {}
}
