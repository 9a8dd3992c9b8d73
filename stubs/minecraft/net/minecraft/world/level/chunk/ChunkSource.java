// Stand-in for Minecraft 26.x (common side): every chunk of the level counts as loaded.
package net.minecraft.world.level.chunk;

public class ChunkSource {
    public boolean hasChunk(int x, int z) { return true; }
}
