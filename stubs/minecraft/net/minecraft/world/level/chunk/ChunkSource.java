// Stand-in for Minecraft 26.x (common side): every chunk of the level counts as loaded.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public boolean hasChunk(int x, int z) { return true; }
}
