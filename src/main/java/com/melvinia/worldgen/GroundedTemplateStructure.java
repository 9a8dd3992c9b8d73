/*
 * Chooses a site at the middle of each candidate chunk and decides whether to build there. ground
 * reads the generator's base column to find the top solid block, skipping vegetation and
 * replaceable blocks and failing on fluid. findGenerationPoint samples it at the centre, on an
 * eight-point ring and at four points of a wider diagonal ring. If every sample succeeds and the
 * ring's height spread fits within flatness, a rotation and then a template are drawn from the
 * context random, and one GroundedTemplatePiece is built at the centre's ground minus sink.
 */
package com.melvinia.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * A structure placing one randomly chosen, randomly rotated template at the chunk centre, on the
 * terrain surface lowered by {@code sink} blocks. Sites that are too uneven or next to fluids are rejected.
 */
public class GroundedTemplateStructure extends Structure {
    /**
     * sink and flatness are each limited to 0..32. An empty template list passes the codec and is
     * handled in findGenerationPoint.
     */
    public static final MapCodec<GroundedTemplateStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            Identifier.CODEC.listOf().fieldOf("templates").forGetter(s -> s.templates),
            Codec.intRange(0, 32).fieldOf("sink").forGetter(s -> s.sink),
            Codec.intRange(0, 32).fieldOf("flatness").forGetter(s -> s.flatness)
    ).apply(instance, GroundedTemplateStructure::new));

    /**
     * Serves as both the ring's sample count and its radius in blocks.
     */
    private static final int RIM = 8;
    private static final int RAYS = 12;

    private final List<Identifier> templates;
    private final int sink;
    private final int flatness;

    public GroundedTemplateStructure(StructureSettings settings, List<Identifier> templates, int sink, int flatness) {
        super(settings);
        this.templates = templates;
        this.sink = sink;
        this.flatness = flatness;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Returning early here avoids nextInt(0), which would throw.
        if (this.templates.isEmpty()) return Optional.empty();

        ChunkPos chunkPos = context.chunkPos();
        int centerX = chunkPos.getMiddleBlockX();
        int centerZ = chunkPos.getMiddleBlockZ();

        int centerGround = ground(context, centerX, centerZ);
        if (centerGround == Integer.MIN_VALUE) return Optional.empty();

        int min = centerGround;
        int max = centerGround;
        for (int i = 0; i < RIM; i++) {
            // The angle step is 2π/8, i.e. 45°. Example: i = 1 gives cos·8 ≈ 5.66, which rounds to
            // 6, so the sample is at (centerX+6, centerZ+6).
            double angle = i * Math.PI / (RIM / 2.0);
            int sampleX = centerX + (int) Math.round(Math.cos(angle) * RIM);
            int sampleZ = centerZ + (int) Math.round(Math.sin(angle) * RIM);
            int ground = ground(context, sampleX, sampleZ);
            if (ground == Integer.MIN_VALUE) return Optional.empty();
            min = Math.min(min, ground);
            max = Math.max(max, ground);
        }
        // Example: a centre at 70 and ring heights from 68 to 71 give a spread of 3, which passes
        // with flatness 3 and fails with 2.
        if (max - min > this.flatness) return Optional.empty();

        // Diagonal samples on a wider ring reject sites next to fluids.
        for (int i = 0; i < 4; i++) {
            // Angles 45°, 135°, 225° and 315° at radius 12 give offsets of ±8 (12·0.707 ≈ 8.49).
            // Only a failed sample matters here; these heights do not enter the flatness check.
            double angle = i * Math.PI / 2.0 + Math.PI / 4;
            int sampleX = centerX + (int) Math.round(Math.cos(angle) * (RIM + 4));
            int sampleZ = centerZ + (int) Math.round(Math.sin(angle) * (RIM + 4));
            if (ground(context, sampleX, sampleZ) == Integer.MIN_VALUE) return Optional.empty();
        }

        // The rotation is drawn before the template index, so swapping these lines changes which
        // template and rotation a given seed produces.
        Rotation rotation = Rotation.getRandom(context.random());
        Identifier template = this.templates.get(context.random().nextInt(this.templates.size()));
        // The origin uses the centre's height, not the ring minimum, and sink lowers the piece's
        // bottom layer into the terrain by that many blocks.
        BlockPos origin = new BlockPos(centerX, centerGround - this.sink, centerZ);
        return Optional.of(new GenerationStub(origin, builder ->
                builder.addPiece(new GroundedTemplatePiece(context.structureTemplateManager(), template, origin, rotation))));
    }

    /**
     * Top solid terrain block, skipping air, leaves, logs and replaceable blocks, or MIN_VALUE if a
     * fluid is reached first or no such block exists.
     */
    private static int ground(GenerationContext context, int x, int z) {
        ChunkGenerator generator = context.chunkGenerator();
        int height = generator.getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        NoiseColumn column = generator.getBaseColumn(x, z, context.heightAccessor(), context.randomState());
        int minY = context.heightAccessor().getMinY();
        // y > minY means the lowest Y of the world is never returned.
        for (int y = height; y > minY; y--) {
            BlockState block = column.getBlock(y);
            if (block.isAir() || block.is(BlockTags.LEAVES)
                    || block.is(BlockTags.LOGS) || block.canBeReplaced()) {
                // Replaceable blocks can carry fluid, for example water itself, so fluid is
                // checked before the block is skipped.
                if (!block.getFluidState().isEmpty()) return Integer.MIN_VALUE;
                continue;
            }
            // A solid block holding fluid, such as a waterlogged one, also rejects the site.
            if (!block.getFluidState().isEmpty()) return Integer.MIN_VALUE;
            return y;
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.GROUNDED;
    }
}
