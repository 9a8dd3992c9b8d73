// Stand-in for Minecraft 26.x (common side): a grid of cells, one candidate chunk in each.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing, separation, salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) { this.spacing = spacing; this.separation = separation; this.salt = salt; }

    public int spacing() { return spacing; }

    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cx = Math.floorDiv(x, spacing), cz = Math.floorDiv(z, spacing);
        java.util.Random r = new java.util.Random(cx * 341873128712L + cz * 132897987541L + seed + salt);
        int range = spacing - separation;
        return new ChunkPos(cx * spacing + r.nextInt(range), cz * spacing + r.nextInt(range));
    }
}
