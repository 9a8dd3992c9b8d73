// Stand-in for Minecraft 26.x (common side): a 16-high view on its chunk's states.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int sectionY;

    LevelChunkSection(LevelChunk chunk, int sectionY) { this.chunk = chunk; this.sectionY = sectionY; }

    private boolean inside(long packed) { return BlockPos.getY(packed) >> 4 == sectionY; }

    public boolean hasOnlyAir() {
        for (long p : chunk.states.keySet()) if (inside(p)) return false;
        return true;
    }
    /**
     * Exact here; Minecraft checks the section's palette, so it can answer true for a state no
     * longer present.
     */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (var e : chunk.states.entrySet()) if (inside(e.getKey()) && test.test(e.getValue())) return true;
        return false;
    }
    /** Local coordinates 0..15 within this section. */
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, (sectionY << 4) + y, chunk.getPos().getMinBlockZ() + z));
    }
}
