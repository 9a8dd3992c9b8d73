// Stand-in for Minecraft 26.x (common side): holds the block states (non-air only) and block entities of one chunk column.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    final Map<Long, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }

    public Level getLevel() { return level; }

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState s = states.get(pos.asLong());
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    /** Stores the state and returns the one it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        // Gives the old state even when the new one is the same, and air where nothing was stored;
        // Minecraft's gives null for an unchanged state and also updates heightmaps, lighting and
        // block entities, which this stub leaves alone.
        BlockState old = state.isAir() ? states.remove(pos.asLong()) : states.put(pos.asLong(), state);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    /** Each stored (non-air) block the test accepts. */
    public void findBlocks(Predicate<BlockState> test, BiConsumer<BlockPos, BlockState> output) {
        states.forEach((p, s) -> { if (test.test(s)) output.accept(BlockPos.of(p), s); });
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); }
    public BlockEntity removeBlockEntity(BlockPos pos) { return blockEntities.remove(pos); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    public Set<BlockPos> getBlockEntitiesPos() { return blockEntities.keySet(); }

    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - (level.getMinY() >> 4); }
    public LevelChunkSection[] getSections() {
        if (sections == null) {
            sections = new LevelChunkSection[level.getHeight() >> 4];
            for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(this, (level.getMinY() >> 4) + i);
        }
        return sections;
    }
}
