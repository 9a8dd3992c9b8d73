package com.melvinia.chalk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Per-chunk change counters of a level's chalk web. A discovery records the
 * counters of the chunks it watches; a cached result is valid while they
 * still match.
 */
public final class ChalkWeb {
    private ChalkWeb() {}

    /**
     * Per level, chunk key to counter. A missing level or chunk reads as 0.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> GENERATION = new ConcurrentHashMap<>();

    public static long key(BlockPos pos) { return ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4); }

    /** A mark changed at this spot: bump the counter of its chunk. */
    public static void bump(Level level, BlockPos pos) {
        Map<Long, Long> map = GENERATION.computeIfAbsent(level.dimension(), d -> new ConcurrentHashMap<>());
        // merge is atomic on ConcurrentHashMap, so concurrent bumps are not lost.
        map.merge(key(pos), 1L, Long::sum);
    }

    /** Bumps the counter of a whole chunk. */
    public static void bumpChunk(Level level, ChunkPos chunk) {
        Map<Long, Long> map = GENERATION.computeIfAbsent(level.dimension(), d -> new ConcurrentHashMap<>());
        map.merge(ChunkPos.pack(chunk.x(), chunk.z()), 1L, Long::sum);
    }

    public static void forgetChunk(Level level, ChunkPos chunk) {
        Map<Long, Long> map = GENERATION.get(level.dimension());
        // Afterwards the chunk's generation differs from any value recorded before.
        if (map != null) map.computeIfPresent(ChunkPos.pack(chunk.x(), chunk.z()), (k, v) -> v + 1);
    }

    public static long generation(Level level, long key) {
        Map<Long, Long> map = GENERATION.get(level.dimension());
        return map == null ? 0L : map.getOrDefault(key, 0L);
    }

    public static void clearAll() { GENERATION.clear(); }
}
