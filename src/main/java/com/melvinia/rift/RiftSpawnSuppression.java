package com.melvinia.rift;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Global spawn-suppression registry for active rift instances.
 * Provides per-position tracking of suppressed zones.
 */
public final class RiftSpawnSuppression {

    private RiftSpawnSuppression() {}

    private static final Map<ZoneKey, Double> ACTIVE_ZONES = new ConcurrentHashMap<>();

    /** Register a rift instance's suppression radius at the given center position. */
    public static void register(BlockPos center, ResourceKey<Level> dim) {
        // The radius is fixed for every zone. It is stored squared, 4096, so the check needs no
        // square root.
        double radius = RiftConstants.SPAWN_SUPPRESSION_RADIUS;
        // Registering the same center and dimension twice keeps one entry, and one unregister
        // removes it.
        ACTIVE_ZONES.put(new ZoneKey(center.immutable(), dim), radius * radius);
    }

    /** Unregister a rift instance's suppression zone. */
    public static void unregister(BlockPos center, ResourceKey<Level> dim) {
        ACTIVE_ZONES.remove(new ZoneKey(center.immutable(), dim));
    }

    /** Check if a natural spawn at (x, z) in the given dimension should be suppressed. */
    public static boolean isSuppressed(double x, double z, ResourceKey<Level> dim) {
        if (ACTIVE_ZONES.isEmpty()) return false;
        for (var entry : ACTIVE_ZONES.entrySet()) {
            ZoneKey key = entry.getKey();
            if (!key.dimension().equals(dim)) continue;
            double maxDistSq = entry.getValue();
            // Distance is measured from the block center on x and z only, so a zone is a vertical
            // cylinder of any height.
            double dx = x - (key.pos().getX() + 0.5);
            double dz = z - (key.pos().getZ() + 0.5);
            if (dx * dx + dz * dz <= maxDistSq) {
                return true;
            }
        }
        return false;
    }

    /** Whether any suppression zones are currently active. */
    public static boolean hasActiveZones() {
        return !ACTIVE_ZONES.isEmpty();
    }

    /** Returns the number of currently active suppression zones. */
    public static int activeZoneCount() {
        return ACTIVE_ZONES.size();
    }

    /**
     * Check if a player chunk overlaps within any active rift zone's
     * 5×5 chunk grid by comparing chunk coordinates.
     */
    public static boolean hasOverlappingChunkGrid(BlockPos playerPos, ResourceKey<Level> playerDim) {
        if (ACTIVE_ZONES.isEmpty()) return false;
        ChunkPos playerChunk = ChunkPos.containing(playerPos);
        for (var entry : ACTIVE_ZONES.entrySet()) {
            ZoneKey key = entry.getKey();
            if (!key.dimension().equals(playerDim)) continue;
            ChunkPos zoneChunk = ChunkPos.containing(key.pos());
            // Within 2 chunks each way gives a 5x5 grid, about 80 blocks across. This is
            // independent of the 64-block spawn radius.
            if (Math.abs(playerChunk.x() - zoneChunk.x()) <= 2
                    && Math.abs(playerChunk.z() - zoneChunk.z()) <= 2) {
                return true;
            }
        }
        return false;
    }

    /** Clear all zones. */
    public static void clearAll() {
        ACTIVE_ZONES.clear();
    }
}
