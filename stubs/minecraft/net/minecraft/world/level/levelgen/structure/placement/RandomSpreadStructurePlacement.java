// Stand-in for Minecraft 26.x (common side): a grid of cells, one candidate chunk in each.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("spacing").forGetter(p -> p.spacing), Codec.INT.fieldOf("separation").forGetter(p -> p.separation),
            Codec.INT.fieldOf("salt").forGetter(p -> p.salt)).apply(i, RandomSpreadStructurePlacement::new));

    private final int spacing, separation, salt;

    /**
     * No check that separation is below spacing; Minecraft's codec rejects that, while here
     * nextInt throws on a range of zero or less.
     */
    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) { this.spacing = spacing; this.separation = separation; this.salt = salt; }

    public int spacing() { return spacing; }

    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cx = Math.floorDiv(x, spacing), cz = Math.floorDiv(z, spacing);
        java.util.Random r = new java.util.Random(cx * 341873128712L + cz * 132897987541L + seed + salt);
        int range = spacing - separation;
        return new ChunkPos(cx * spacing + r.nextInt(range), cz * spacing + r.nextInt(range));
    }
}
