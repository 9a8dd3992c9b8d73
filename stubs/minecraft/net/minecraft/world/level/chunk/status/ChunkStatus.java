// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus(), FULL = new ChunkStatus();

    private ChunkStatus() {}
}
