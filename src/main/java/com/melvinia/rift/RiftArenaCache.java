/*
 * Keeps a boolean solidity grid for a box centred on an altar and turns it into spawn spots for
 * mobs. tickScan fills the grid a few Y layers per call and, once the top layer is done, builds a
 * shuffled list of ground spots 3.5 to 10.5 blocks from the altar that have enough headroom and
 * side room. findSpawnPosition then picks a spot that fits a given mob type and scale, and returns
 * null until the scan is complete. A static registry keyed by level and altar lets onBlockChanged
 * forward world edits, so the grid and nearby spots stay current.
 */
package com.melvinia.rift;

import com.melvinia.MelviNia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class RiftArenaCache {
    /**
     * Registry of live caches keyed by level and altar, read by onBlockChanged on every block
     * change; a cache gets edits only while it is registered here.
     */
    private static final Map<ZoneKey, RiftArenaCache> ACTIVE_CACHES = new ConcurrentHashMap<>();

    private final BlockPos altarPos;
    private final ServerLevel world;

    /**
     * radiusXZ is fixed at 14, so the grid is 29 cells on X and Z and 2 * radiusY + 1 cells on Y.
     */
    private final int radiusXZ;
    private final int radiusY;
    private final int sizeXZ;
    private final int sizeY;

    /**
     * Flat grid with X outermost and Z innermost; a cell is true when its block is a redstone
     * conductor.
     */
    private final boolean[] solid;

    /**
     * Next relative Y layer to scan; it starts at -radiusY and stops at radiusY + 1.
     */
    private int scanLayer;
    private boolean scanComplete;

    public static void register(BlockPos altar, RiftArenaCache cache) {
        ACTIVE_CACHES.put(ZoneKey.of(cache.world, altar), cache);
    }

    public static void unregister(Level level, BlockPos altar) {
        ACTIVE_CACHES.remove(ZoneKey.of(level, altar));
    }

    public static boolean hasActiveCaches() {
        return !ACTIVE_CACHES.isEmpty();
    }

    public static @Nullable RiftArenaCache getCache(Level level, BlockPos altar) {
        return ACTIVE_CACHES.get(ZoneKey.of(level, altar));
    }

    /**
     * Caches are matched by level identity; each one ignores positions outside its own box.
     */
    public static void onBlockChanged(Level level, BlockPos changedPos, BlockState newState) {
        for (RiftArenaCache cache : ACTIVE_CACHES.values()) {
            if (cache.world == level) {
                cache.handleBlockChange(changedPos, newState);
            }
        }
    }

    /**
     * groundPos is the solid block a mob stands on. maxHeadroom counts the air cells above it,
     * capped at 12, and maxHalfWidth is the widest clear square ring at standing height.
     */
    public record SpawnCandidate(BlockPos groundPos, int maxHeadroom, int maxHalfWidth) {}

    /**
     * Copy-on-write, so a loop in findSpawnPosition works over a snapshot while rebuildColumn
     * removes and adds entries.
     */
    private final CopyOnWriteArrayList<SpawnCandidate> candidates = new CopyOnWriteArrayList<>();

    public RiftArenaCache(BlockPos altarPos, ServerLevel world) {
        this.altarPos = altarPos.immutable();
        this.world = world;
        this.radiusXZ = 14;
        this.radiusY = RiftConstants.ARENA_CACHE_Y_RANGE;
        this.sizeXZ = 2 * radiusXZ + 1;
        this.sizeY = 2 * radiusY + 1;
        this.solid = new boolean[sizeXZ * sizeY * sizeXZ];
        this.scanLayer = -radiusY;
        this.scanComplete = false;
    }

    /**
     * Callers must check inBounds first, or a wrong cell or an out-of-range index follows. For
     * example, (-14, -radiusY, -14) maps to 0, and (0, 0, 0) maps to 14 * sizeY * 29 + radiusY *
     * 29 + 14.
     */
    private int index(int xRel, int yRel, int zRel) {
        return (xRel + radiusXZ) * sizeY * sizeXZ + (yRel + radiusY) * sizeXZ + (zRel + radiusXZ);
    }

    private boolean isSolid(int xRel, int yRel, int zRel) {
        return solid[index(xRel, yRel, zRel)];
    }

    private void setSolid(int xRel, int yRel, int zRel, boolean value) {
        solid[index(xRel, yRel, zRel)] = value;
    }

    private boolean inBounds(int xRel, int yRel, int zRel) {
        return Math.abs(xRel) <= radiusXZ && Math.abs(yRel) <= radiusY && Math.abs(zRel) <= radiusXZ;
    }

    public boolean tickScan(ServerLevel sl) {
        if (scanComplete) return true;

        // Ceiling of sizeY over ARENA_SCAN_TICKS, at least 1. If sizeY were 21 and
        // ARENA_SCAN_TICKS 10, each call would scan 3 layers, and 7 calls would finish the grid.
        int layersPerTick = Math.max(1, (sizeY + RiftConstants.ARENA_SCAN_TICKS - 1) / RiftConstants.ARENA_SCAN_TICKS);
        // Clamped so the last batch stops at the top layer.
        int endLayer = Math.min(scanLayer + layersPerTick, radiusY + 1);

        for (int y = scanLayer; y < endLayer; y++) {
            for (int x = -radiusXZ; x <= radiusXZ; x++) {
                for (int z = -radiusXZ; z <= radiusXZ; z++) {
                    BlockPos wp = altarPos.offset(x, y, z);
                    setSolid(x, y, z, sl.getBlockState(wp).isRedstoneConductor(sl, wp));
                }
            }
        }
        scanLayer = endLayer;

        // Candidates are built once, when the last layer is done; later calls return true at once.
        if (scanLayer > radiusY) {
            buildCandidates();
            scanComplete = true;
        }
        return scanComplete;
    }

    public boolean isReady() { return scanComplete; }

    /**
     * For each column in the ring, searches Y outward from the altar's height in the order 0, +1,
     * -1, +2, -2 and so on. The first solid cell with air above it becomes that column's ground,
     * so a column yields at most one candidate.
     */
    private void buildCandidates() {
        List<SpawnCandidate> found = new ArrayList<>();
        for (int x = -radiusXZ; x <= radiusXZ; x++) {
            for (int z = -radiusXZ; z <= radiusXZ; z++) {
                double dist = Math.sqrt((double) x * x + (double) z * z);
                // Ring filter: column (3, 2) has a distance of about 3.61 and is kept, while (10,
                // 4) has about 10.77 and is skipped.
                if (dist < 3.5 || dist > 10.5) continue;

                boolean foundGround = false;
                for (int ringDr = 0; ringDr <= radiusY && !foundGround; ringDr++) {
                    for (int dy : (ringDr == 0 ? new int[]{0} : new int[]{ringDr, -ringDr})) {
                        // The cell above must also be in the grid, so the top layer can never be
                        // ground.
                        if (!inBounds(x, dy, z) || !inBounds(x, dy + 1, z)) continue;
                        if (isSolid(x, dy, z) && !isSolid(x, dy + 1, z)) {
                            int headroom = measureHeadroom(x, dy, z);
                            int halfWidth = measureHalfWidth(x, dy, z);
                            if (headroom >= 2 && halfWidth >= 1) {
                                found.add(new SpawnCandidate(altarPos.offset(x, dy, z), headroom, halfWidth));
                            }
                            // Set even when the spot is rejected, so a column whose nearest floor
                            // is too cramped does not fall back to a farther floor.
                            foundGround = true;
                            break;
                        }
                    }
                }
            }
        }
        Collections.shuffle(found);
        candidates.clear();
        candidates.addAll(found);
    }

    /**
     * Counts air cells straight up from the ground until a solid cell, the top of the grid or 12
     * cells, whichever comes first.
     */
    private int measureHeadroom(int xRel, int yRel, int zRel) {
        int count = 0;
        int maxCheck = 12;
        for (int y = yRel + 1; y <= radiusY && count < maxCheck; y++) {
            if (!inBounds(xRel, y, zRel)) break;
            if (isSolid(xRel, y, zRel)) break;
            count++;
        }
        return count;
    }

    /**
     * Checks growing squares at standing height (yRel + 1): ring r covers (2r + 1)² cells, for
     * example 3×3 for ring 1. It returns the last fully clear ring, and a ring is not clear if it
     * is blocked or runs past the grid edge. Only this one layer is checked.
     */
    private int measureHalfWidth(int xRel, int yRel, int zRel) {
        int maxCheck = RiftConstants.ARENA_MAX_HALF_WIDTH;
        int ringY = yRel + 1;
        int count = 0;
        for (int ring = 1; ring <= maxCheck; ring++) {
            boolean ringClear = true;
            for (int x = xRel - ring; x <= xRel + ring && ringClear; x++) {
                for (int z = zRel - ring; z <= zRel + ring && ringClear; z++) {
                    if (!inBounds(x, ringY, z)) { ringClear = false; break; }
                    if (isSolid(x, ringY, z)) { ringClear = false; break; }
                }
            }
            if (!ringClear) break;
            count = ring;
        }
        return count;
    }

    /**
     * First tries spots that meet both headroom and half width. If none fit, it drops the width
     * need but keeps headroom, then picks one at random. It returns null before the scan ends,
     * when no spots exist, or when nothing fits.
     */
    public @Nullable Vec3 findSpawnPosition(EntityType<?> type, float scale) {
        if (!scanComplete) {
            MelviNia.LOGGER.warn("Arena cache at {}: asked before its scan finished", altarPos);
            return null;
        }
        if (candidates.isEmpty()) {
            MelviNia.LOGGER.warn("Arena cache at {}: no spawn spots; mobs use the fallback spots", altarPos);
            return null;
        }

        int[] clearance = getClearance(type, scale);
        int minHeadroom = clearance[0];
        int minHalfWidth = clearance[1];

        List<SpawnCandidate> fits = new ArrayList<>();
        for (SpawnCandidate c : candidates) {
            if (c.maxHeadroom >= minHeadroom && c.maxHalfWidth >= minHalfWidth) fits.add(c);
        }
        if (fits.isEmpty()) {
            for (SpawnCandidate c : candidates) {
                if (c.maxHeadroom >= minHeadroom) fits.add(c);
            }
        }
        if (fits.isEmpty()) {
            MelviNia.LOGGER.warn("Arena cache at {}: none of {} spawn spots fits {} (height {}, half width {}); the fallback spot is used",
                    altarPos, candidates.size(),
                    type.toShortString(), minHeadroom, minHalfWidth);
            return null;
        }

        SpawnCandidate picked = fits.get(ThreadLocalRandom.current().nextInt(fits.size()));
        // Centres on the block above the ground: X and Z get +0.5 and Y gets +1.
        return new Vec3(picked.groundPos.getX() + 0.5, picked.groundPos.getY() + 1, picked.groundPos.getZ() + 0.5);
    }

    /** Clearance {height, half width} that a mob of this type and scale needs. */
    public static int[] getClearance(EntityType<?> type, float scale) {
        // A type 0.6 wide and 1.8 tall at scale 1 needs {2, 1}. At scale 2 it needs height
        // ceil(3.6) = 4 and half width ceil(1.2 / 2) = 1. The floors are 2 and 1.
        EntityDimensions dims = type.getDimensions();
        int minHeadroom = Math.max(2, (int) Math.ceil(dims.height() * scale));
        int minHalfWidth = Math.max(1, (int) Math.ceil((dims.width() * scale) / 2.0));
        return new int[]{minHeadroom, minHalfWidth};
    }

    private void handleBlockChange(BlockPos changedPos, BlockState newState) {
        int xRel = changedPos.getX() - altarPos.getX();
        int yRel = changedPos.getY() - altarPos.getY();
        int zRel = changedPos.getZ() - altarPos.getZ();

        if (!inBounds(xRel, yRel, zRel)) return;
        // Only a change in solidity leads to a rebuild of that column and its neighbours.
        if (!scanComplete) {
            // During the scan only layers already read are patched; later layers will be read
            // fresh, and no candidates exist yet.
            if (yRel < scanLayer) setSolid(xRel, yRel, zRel, newState.isRedstoneConductor(world, changedPos));
            return;
        }

        boolean nowSolid = newState.isRedstoneConductor(world, changedPos);
        boolean wasSolid = isSolid(xRel, yRel, zRel);
        // Only a change in solidity can alter a spot's ground, headroom or width.
        if (wasSolid == nowSolid) return;

        setSolid(xRel, yRel, zRel, nowSolid);
        // A cell can fall inside the headroom or width squares of nearby columns, so every column
        // within 4 on X and Z is recomputed. Columns outside the ring just lose their entries.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                rebuildColumn(xRel + dx, zRel + dz);
            }
        }
    }

    /**
     * Drops this column's candidates, then reruns the outward ground search from buildCandidates.
     * A new spot is appended unshuffled, and a column that loses its spot is logged.
     */
    private void rebuildColumn(int xRel, int zRel) {
        int before = candidates.size();
        candidates.removeIf(c -> c.groundPos.getX() - altarPos.getX() == xRel
                              && c.groundPos.getZ() - altarPos.getZ() == zRel);
        boolean lostSpot = candidates.size() < before;

        double dist = Math.sqrt((double) xRel * xRel + (double) zRel * zRel);
        if (dist < 3.5 || dist > 10.5) {
            if (lostSpot && candidates.isEmpty()) {
                MelviNia.LOGGER.warn("Arena cache at {}: no spawn spot left after column {},{} was rebuilt (outside the spawn ring)",
                        altarPos, xRel, zRel);
            }
            return;
        }

        boolean foundAny = false;
        for (int y = 0; y <= radiusY; y++) {
            for (int dy : (y == 0 ? new int[]{0} : new int[]{y, -y})) {
                if (!inBounds(xRel, dy, zRel) || !inBounds(xRel, dy + 1, zRel)) continue;
                if (isSolid(xRel, dy, zRel) && !isSolid(xRel, dy + 1, zRel)) {
                    int headroom = measureHeadroom(xRel, dy, zRel);
                    int halfWidth = measureHalfWidth(xRel, dy, zRel);
                    if (headroom >= 2 && halfWidth >= 1) {
                        candidates.add(new SpawnCandidate(altarPos.offset(xRel, dy, zRel), headroom, halfWidth));
                        foundAny = true;
                    }
                    if (lostSpot && !foundAny) {
                        MelviNia.LOGGER.debug("Arena cache at {}: column {},{} lost its spawn spot (headroom {}, half width {}); {} left",
                                altarPos, xRel, zRel, headroom, halfWidth, candidates.size());
                    }
                    return;
                }
            }
        }
        if (lostSpot) {
            MelviNia.LOGGER.debug("Arena cache at {}: column {},{} lost its spawn spot (no ground); {} left",
                    altarPos, xRel, zRel, candidates.size());
            if (candidates.isEmpty()) {
                MelviNia.LOGGER.warn("Arena cache at {}: no spawn spot left; mobs use the fallback spots", altarPos);
            }
        }
    }

    /**
     * Empties the registry; caches still held elsewhere keep working but no longer get block
     * changes.
     */
    public static void clearAll() {
        ACTIVE_CACHES.clear();
    }
}
