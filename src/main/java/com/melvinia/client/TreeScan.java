package com.melvinia.client;

import com.melvinia.transport.RhabdosChannel;
import com.melvinia.util.BlocksMotion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

// Client-side tree detection. A tree is found by its trunk foot: the lowest
// log of a column that stands on solid, drainable ground. Neighbouring columns
// with a foot at the same height form one trunk cluster, which is then measured.
public final class TreeScan {
    /**
     * Not instantiable; every member is static.
     */
    private TreeScan() {}

    private static final int DESCENT_LIMIT = 32;
    private static final int MIN_TRUNK_HEIGHT = 4;
    private static final int MAX_TRUNK_COLUMNS = 9;
    private static final int CANOPY_LIMIT = 48;

    /**
     * cx and cz are the cluster's centre in block units, girth its horizontal radius, minY the
     * foot and maxY the topmost log layer (both inclusive), and logs the log count across those
     * layers.
     */
    public record Tree(float cx, float cz, float girth, int minY, int maxY, int logs) {}

    // The y of the topmost log in this column, or MIN_VALUE when none is found
    // within CANOPY_LIMIT blocks below the heightmap. Walks down from the
    // heightmap through leaves; any other motion-blocking block that is not a
    // log ends the search with no tree.
    private static int topLog(Level level, int x, int z) {
        // The heightmap gives the first y above the topmost motion-blocking block, so the scan
        // starts on that block.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Gives up after CANOPY_LIMIT blocks, or on reaching the level's lowest y.
        for (int limit = y - CANOPY_LIMIT; y > limit && y > level.getMinY(); y--) {
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (state.is(BlockTags.LOGS)) return y;
            if (BlocksMotion.of(state) && !state.is(BlockTags.LEAVES)) return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    // The y of a trunk column's lowest log, or MIN_VALUE. From the top log it
    // walks DOWN while the logs continue; if the block below that run is a
    // solid (redstone-conducting) non-log, the run's lowest log is the foot,
    // provided RhabdosChannel can drain it. Otherwise it skips down to the next
    // log run below and tries again, for at most DESCENT_LIMIT blocks.
    public static int trunkFoot(Level level, int x, int z) {
        // Columns in unloaded chunks never count as trees. The block coordinates are shifted down
        // to chunk coordinates.
        if (!level.hasChunk(x >> 4, z >> 4)) return Integer.MIN_VALUE;
        int top = topLog(level, x, z);
        if (top == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The descent window is measured from the top log, not from the ground.
        int limit = top - DESCENT_LIMIT;
        int y = top;
        while (y > limit) {
            int below = y;
            while (below - 1 > limit) {
                pos.set(x, below - 1, z);
                if (!level.getBlockState(pos).is(BlockTags.LOGS)) break;
                below--;
            }
            pos.set(x, below - 1, z);
            BlockState beneath = level.getBlockState(pos);
            // The block beneath is still a log only when the run reached the descent limit. The
            // skip below then ends the outer loop with no foot.
            if (!beneath.is(BlockTags.LOGS)) {
                if (beneath.isRedstoneConductor(level, pos)) {
                    // A solid block is under the trunk: the lowest log is the
                    // foot, if it can be drained.
                    pos.set(x, below, z);
                    return RhabdosChannel.isDrainable(level, pos, level.getBlockState(pos))
                        ? below : Integer.MIN_VALUE;
                }
                // No solid ground under these logs: keep looking further down.
            }
            // Passes over the non-log gap, such as air or leaves, down to the next run of logs.
            y = below - 1;
            while (y > limit) {
                pos.set(x, y, z);
                if (level.getBlockState(pos).is(BlockTags.LOGS)) break;
                y--;
            }
        }
        return Integer.MIN_VALUE;
    }

    public static long columnKey(int x, int z) {
        // x fills the high 32 bits. z is masked so a negative z cannot spread sign bits into x's
        // half: x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    // Collects the neighbouring columns whose trunk foot is at the same height
    // as prime's and measures them as one trunk. A cluster of more than
    // MAX_TRUNK_COLUMNS columns, or one shorter than MIN_TRUNK_HEIGHT, is not a
    // tree (null). The columns of a tree, or of an oversized cluster, are added
    // to claimed so they are not scanned again.
    public static Tree measureTrunk(Level level, BlockPos prime, Set<Long> claimed) {
        List<BlockPos> columns = new ArrayList<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(prime);
        seen.add(columnKey(prime.getX(), prime.getZ()));
        // Collecting up to MAX_TRUNK_COLUMNS + 1 columns is what lets the size check below tell an
        // oversized cluster from one that fits exactly.
        while (!queue.isEmpty() && columns.size() <= MAX_TRUNK_COLUMNS) {
            BlockPos at = queue.poll();
            columns.add(at);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos n = at.relative(dir);
                // seen.add comes first so each neighbour's foot is computed only once. A neighbour
                // keeps at's y, so every queued column shares prime's foot height.
                if (seen.add(columnKey(n.getX(), n.getZ()))
                    && trunkFoot(level, n.getX(), n.getZ()) == at.getY()) {
                    queue.add(n);
                }
            }
        }
        if (columns.size() > MAX_TRUNK_COLUMNS) {
            // Claims every column looked at, including neighbours whose foot was at another
            // height.
            claimed.addAll(seen);
            return null;
        }
        int baseY = prime.getY();
        int top = baseY;
        int logs = 0;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Each layer counts the logs of every column. The first layer with no log in any column
        // ends the trunk.
        for (int y = baseY; y <= level.getMaxY(); y++) {
            boolean any = false;
            for (BlockPos c : columns) {
                probe.set(c.getX(), y, c.getZ());
                if (level.getBlockState(probe).is(BlockTags.LOGS)) {
                    any = true;
                    logs++;
                }
            }
            if (!any) break;
            top = y;
        }
        // The height is inclusive: a foot at 64 with the top log layer at 67 is 4 layers and
        // passes.
        if (top - baseY + 1 < MIN_TRUNK_HEIGHT) return null;
        // A trunk rejected as too short claims nothing, so its columns can be scanned again.
        for (BlockPos c : columns) claimed.add(columnKey(c.getX(), c.getZ()));
        double cx = 0, cz = 0;
        // The +0.5 turns block corners into block centres: columns at x 10 and 11 give cx 11.0.
        for (BlockPos c : columns) { cx += c.getX() + 0.5; cz += c.getZ() + 0.5; }
        cx /= columns.size();
        cz /= columns.size();
        // 0.5 is half a block, one column's own reach. For a 2x2 trunk each centre lies 0.707 from
        // the middle, so girth is 1.207.
        double girth = 0.5;
        for (BlockPos c : columns) {
            girth = Math.max(girth, Math.hypot(c.getX() + 0.5 - cx, c.getZ() + 0.5 - cz) + 0.5);
        }
        return new Tree((float) cx, (float) cz, (float) girth, baseY, top, logs);
    }

    // One chunk's trees. A trunk cluster may reach into a neighbouring chunk;
    // it is only returned by the chunk that holds its centre.
    public static List<Tree> scanChunk(Level level, int cx, int cz) {
        if (!level.hasChunk(cx, cz)) return List.of();
        List<Tree> trees = new ArrayList<>();
        Set<Long> claimed = new HashSet<>();
        int x0 = cx << 4, z0 = cz << 4;
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                // claimed lives only for this call, so a cluster reaching into a neighbouring
                // chunk is measured again by that chunk's scan.
                if (claimed.contains(columnKey(x, z))) continue;
                int foot = trunkFoot(level, x, z);
                if (foot == Integer.MIN_VALUE) continue;
                Tree t = measureTrunk(level, new BlockPos(x, foot, z), claimed);
                // floor then >> 4 finds the chunk for negative positions too: cx -0.5 floors to -1
                // and falls in chunk -1.
                if (t != null && Mth.floor(t.cx()) >> 4 == cx && Mth.floor(t.cz()) >> 4 == cz) trees.add(t);
            }
        }
        return List.copyOf(trees);
    }
}
