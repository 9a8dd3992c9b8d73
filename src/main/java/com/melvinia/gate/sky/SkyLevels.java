package com.melvinia.gate.sky;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The depth-level pass: sample the timeline, find every pair of pieces whose
 * silhouettes can overlap at any sampled instant or at rest, then greedy-colour
 * the pair graph so overlapping pieces land on different {@code rd} levels.
 */
public final class SkyLevels {
    private static final float SETTLED = 8f;

    private SkyLevels() {}

    /** A full set of world-space silhouettes for every piece at one instant. */
    private static final class Pose {
        final float[][] center, frame1, frame2, corner;

        /**
         * Corners are stored interleaved as x, y, z, so corner[i] holds 3 * n floats for piece i.
         */
        Pose(List<SkyPiece> pieces) {
            int count = pieces.size();
            center = new float[count][3];
            frame1 = new float[count][3];
            frame2 = new float[count][3];
            corner = new float[count][];
            for (int i = 0; i < count; i++) corner[i] = new float[3 * pieces.get(i).n];
        }

        void at(List<SkyPiece> pieces, SkyTimeline timeline, float time) {
            // One State object is reused for every piece at this instant.
            SkyTimeline.State state = new SkyTimeline.State();
            for (int i = 0; i < pieces.size(); i++) {
                SkyPiece piece = pieces.get(i);
                timeline.state(piece, time, state);
                fill(i, piece, timeline.matrix(piece, time, state));
            }
        }

        /**
         * The identity matrix leaves the settled corners, centroid and frame exactly as prepare()
         * computed them.
         */
        void atRest(List<SkyPiece> pieces) {
            for (int i = 0; i < pieces.size(); i++) fill(i, pieces.get(i), SkyMath.IDENT);
        }

        private void fill(int i, SkyPiece piece, float[] matrix) {
            SkyMath.apply(matrix, piece.c[0], piece.c[1], piece.c[2], center[i]);
            SkyMath.apply(matrix, piece.e1[0], piece.e1[1], piece.e1[2], frame1[i]);
            SkyMath.apply(matrix, piece.e2[0], piece.e2[1], piece.e2[2], frame2[i]);
            float[] point = new float[3];
            for (int k = 0; k < piece.n; k++) {
                SkyMath.apply(matrix, piece.wx[k], piece.wy[k], piece.wz[k], point);
                corner[i][3 * k] = point[0];
                corner[i][3 * k + 1] = point[1];
                corner[i][3 * k + 2] = point[2];
            }
        }

        /** Largest world-space vertex displacement between two poses. */
        float farthest(Pose other) {
            // Keeps the squared maximum and takes one square root at the end. Both poses must come
            // from the same piece list, because corners are compared index by index.
            double farthest2 = 0;
            for (int i = 0; i < corner.length; i++)
                for (int k = 0; k < corner[i].length; k += 3) {
                    double dx = corner[i][k] - other.corner[i][k];
                    double dy = corner[i][k + 1] - other.corner[i][k + 1];
                    double dz = corner[i][k + 2] - other.corner[i][k + 2];
                    farthest2 = Math.max(farthest2, dx * dx + dy * dy + dz * dz);
                }
            return (float) Math.sqrt(farthest2);
        }
    }

    /**
     * Every pair of pieces whose screen silhouettes can overlap at any sampled
     * instant (0, then {@code tBoom - 0.2} through {@code tBoom + 8}) or in the
     * rest pose. Each pair is packed as {@code (lower index << 32) | higher index}.
     */
    public static Set<Long> pairs(SkyLayout layout, SkyTimeline timeline) {
        List<SkyPiece> pieces = layout.pieces;
        int count = pieces.size();
        Set<Long> out = new HashSet<>();
        List<Float> times = new ArrayList<>();
        times.add(0f);
        // Samples every 0.04 around and just after tBoom, then every 0.1 up to tBoom + 8. With
        // tBoom = 10 that is 9.8 to 14 finely, then 14 to 18 coarsely. The float step accumulates
        // rounding, so the last sample may fall slightly short of tBoom + 8.
        for (float time = timeline.tBoom - 0.2f; time <= timeline.tBoom + 8f; time += time < timeline.tBoom + 4f ? 0.04f : 0.1f)
            times.add(time);
        // The two poses are swapped rather than reallocated, so each instant is evaluated only
        // once.
        Pose current = new Pose(pieces), next = new Pose(pieces);
        // Pad each sample by twice the largest vertex movement to the next
        // sample so motion between samples stays covered.
        current.at(pieces, timeline, times.get(0));
        for (int i = 0; i < times.size(); i++) {
            // A tiny floor keeps the slack nonzero. The last sample has no successor and gets only
            // this floor.
            float driftSlop = 0.0001f;
            if (i + 1 < times.size()) {
                next.at(pieces, timeline, times.get(i + 1));
                driftSlop += 2 * current.farthest(next);
            }
            final float fd = driftSlop;
            // A negative slack counts pieces as overlapping unless they are more than fd apart, so
            // near misses inside the drift pad are kept.
            collect(out, pieces, current, (a, b) -> -fd, driftSlop);
            Pose swap = current; current = next; next = swap;
        }
        float[] restReach = new float[count];
        for (int i = 0; i < count; i++) {
            // Degrees become radians. The spin term is scaled by sin(radius) because a corner that
            // far from the centre moves about that fraction of the spin angle, and min(1.5) keeps
            // the sine rising. Example: dax 3, day 4, dar 10 and radius 0.2 give 0.087 + 0.035 +
            // 0.0001, about 0.122.
            SkyPiece piece = pieces.get(i);
            // Angular reach of the piece's avatar offset and spin around the rest pose.
            restReach[i] = (float) (Math.hypot(piece.dax, piece.day) * Math.PI / 180 + piece.dar * Math.PI / 180 * Math.sin(Math.min(1.5, piece.radius)) + 0.0001);
        }
        // Rest pose, padded per pair by both pieces' rest reach.
        current.atRest(pieces);
        // Twice the widest single reach is passed as the cull widening, so the coarse cone test
        // never drops a pair the per-pair pad would keep.
        float maxRestReach = 0f;
        for (float value : restReach) maxRestReach = Math.max(maxRestReach, value);
        collect(out, pieces, current, (a, b) -> -(restReach[a] + restReach[b]), 2 * maxRestReach);
        return out;
    }
    /** Per-pair overlap slack. */
    private interface Eps { float of(int child, int parent); }

    /**
     * Visits each unordered pair once with parent < child, so keys always pack the lower index in
     * the high 32 bits.
     */
    private static void collect(Set<Long> out, List<SkyPiece> pieces, Pose pose, Eps slack, float driftSlop) {
        int count = pieces.size();
        // Scratch for the child's projected corners. It starts at 16 and grows when a child has
        // more corners.
        float[] parentU = new float[16], parentV = new float[16], point = new float[3];
        float maxRadius = 0;
        // The largest radius gives one cheap bound for all pairs before the tighter per-pair test.
        for (SkyPiece piece : pieces) maxRadius = Math.max(maxRadius, piece.radius);
        // Convert conservative angular reach into a dot-product tripwire: shards
        // outside their combined envelope satisfy dot < cos(limit).
        float pairCos = (float) Math.cos(Math.min(3.0, 2 * maxRadius + 0.3 + driftSlop));
        for (int parent = 0; parent < count; parent++) {
            SkyPiece pie = pieces.get(parent);
            for (int child = parent + 1; child < count; child++) {
                SkyPiece pie2 = pieces.get(child);
                float centerDot = pose.center[parent][0] * pose.center[child][0] + pose.center[parent][1] * pose.center[child][1] + pose.center[parent][2] * pose.center[child][2];
                // Centres are unit vectors, so this dot is the cosine of their angular distance; a
                // smaller value means farther apart.
                if (centerDot < pairCos) continue;
                float maxGap = pie.radius + pie2.radius + 0.3f;
                // Min(3.0) keeps the angle below pi, where the cosine is still falling, so a
                // larger limit never gives a larger threshold.
                if (centerDot < (float) Math.cos(Math.min(3.0, maxGap + driftSlop))) continue;
                if (parentU.length < pie2.n) { parentU = new float[pie2.n]; parentV = new float[pie2.n]; }
                boolean inside = true;
                for (int k = 0; k < pie2.n && inside; k++) {
                    point[0] = pose.corner[child][3 * k]; point[1] = pose.corner[child][3 * k + 1]; point[2] = pose.corner[child][3 * k + 2];
                    float depth = point[0] * pose.center[parent][0] + point[1] * pose.center[parent][1] + point[2] * pose.center[parent][2];
                    // A corner with depth below 0.2 lies about 78 degrees or more from the parent
                    // centre. Such a corner is not projected onto the parent's plane, and the pair
                    // is not recorded for this pose.
                    if (depth < 0.2f) { inside = false; break; }
                    // Child corners are projected gnomonically into the parent's current frame.
                    // The parent's outline uses its settled ta and tb: as long as the matrix is a
                    // rotation, its centre, frame and corners turn together, so those coordinates
                    // hold at every pose.
                    parentU[k] = (point[0] * pose.frame1[parent][0] + point[1] * pose.frame1[parent][1] + point[2] * pose.frame1[parent][2]) / depth;
                    parentV[k] = (point[0] * pose.frame2[parent][0] + point[1] * pose.frame2[parent][1] + point[2] * pose.frame2[parent][2]) / depth;
                }
                if (inside && overlap(pie.ta, pie.tb, pie.n, parentU, parentV, pie2.n, slack.of(parent, child))) out.add(((long) parent << 32) | child);
            }
        }
    }
    /** Separating-axis overlap with axes from BOTH polygons and a rim {@code slack}. */
    static boolean overlap(float[] au, float[] av, int na, float[] bu, float[] bv, int nb, float slack) {
        // Axes come from the edge normals of both polygons. This decides overlap only for convex
        // outlines whose corners are listed in order around the edge.
        for (int which = 0; which < 2; which++) {
            float[] x = which == 0 ? au : bu, y = which == 0 ? av : bv;
            int count = which == 0 ? na : nb;
            for (int edge = 0; edge < count; edge++) {
                int nextEdge = edge + 1 == count ? 0 : edge + 1;
                // (dy, -dx) is the edge normal. Edges of near-zero length give no axis and are
                // skipped.
                float ax = y[nextEdge] - y[edge], ay = -(x[nextEdge] - x[edge]), len = (float) Math.sqrt(ax * ax + ay * ay);
                if (len < 1e-9f) continue;
                ax /= len; ay /= len;
                // The ±1e9 sentinels assume projected coordinates stay well inside that range.
                float min1 = 1e9f, max1 = -1e9f, min2 = 1e9f, max2 = -1e9f;
                for (int k = 0; k < na; k++) { float value = au[k] * ax + av[k] * ay; min1 = Math.min(min1, value); max1 = Math.max(max1, value); }
                for (int k = 0; k < nb; k++) { float value = bu[k] * ax + bv[k] * ay; min2 = Math.min(min2, value); max2 = Math.max(max2, value); }
                // Separated when either interval lies wholly before the other, by at least -slack
                // when slack is negative. A on [0, 1] and B on [1.05, 2] give max1 - min2 = -0.05,
                // which separates at slack -0.01 but not at -0.1.
                if (max1 - min2 <= slack || max2 - min1 <= slack) return false;
            }
        }
        return true;
    }
    /**
     * Greedy-colour the pair graph (most-connected pieces first). Level k sits at
     * {@code rd = 470 - k * min(2, depth / levels)}. Sets {@code rd} and
     * {@code level} per piece and {@code levels} on the layout; returns the
     * colour count.
     */
    public static int assignLevels(SkyLayout layout, Set<Long> pairs, float depth) {
        int count = layout.pieces.size();
        List<List<Integer>> graph = new ArrayList<>();
        for (int i = 0; i < count; i++) graph.add(new ArrayList<>());
        for (long pair : pairs) {
            // Keys are built from non-negative indices, so the shift and the mask recover both.
            int parent = (int) (pair >> 32), child = (int) (pair & 0xFFFFFFFFL);
            graph.get(parent).add(child); graph.get(child).add(parent);
        }
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) order[i] = i;
        // Highest degree first. Arrays.sort on objects is stable, so ties keep index order and the
        // result is repeatable.
        Arrays.sort(order, (x, y) -> graph.get(y).size() - graph.get(x).size());
        int[] level = new int[count];
        Arrays.fill(level, -1);
        // Holds the highest colour index used, which is one less than the colour count.
        int levels = 0;
        for (int index : order) {
            // A piece has at most count - 1 neighbours, so a free colour is always found below
            // count and the scan never runs past the array.
            boolean[] taken = new boolean[count + 2];
            for (int neighbour : graph.get(index)) if (level[neighbour] >= 0) taken[level[neighbour]] = true;
            int colour = 0;
            while (taken[colour]) colour++;
            level[index] = colour; levels = Math.max(levels, colour);
        }
        // Spacing is capped at 2. Depth 30 with 4 colours gives 7.5, capped to 2, so rd is 470,
        // 468, 466, 464; depth 5 gives 1.25. Depth 0 puts every level at 470.
        float step = Math.min(2f, depth / (levels + 1));
        for (int i = 0; i < count; i++) {
            SkyPiece piece = layout.pieces.get(i);
            piece.level = level[i];
            piece.rd = 470f - level[i] * step;
        }
        layout.levels = levels + 1;
        return levels + 1;
    }

    /** Summary metrics of a level assignment. */
    public record Result(int pairs, int levels, float spacing, int closePairs, float smallestGap, int sameLevel) {}

    /** Recompute the pairs and report how well the current levels separate them. */
    public static Result check(SkyLayout layout, SkyTimeline timeline) {
        // Pairs are recomputed from the timeline rather than taken from the assignment.
        Set<Long> pairs = pairs(layout, timeline);
        int close = 0, same = 0; float smallest = Float.MAX_VALUE;
        for (long pair : pairs) {
            SkyPiece parent = layout.pieces.get((int) (pair >> 32)), child = layout.pieces.get((int) (pair & 0xFFFFFFFFL));
            float gap = Math.abs(parent.rd - child.rd); smallest = Math.min(smallest, gap);
            if (gap < 1f) close++;
            if (parent.level == child.level) same++;
        }
        // Average rd step between the top level and the deepest piece: 4 levels down to 464 give
        // 2. A single level reports 0.
        float spacing = layout.levels > 1 ? (470f - minRd(layout)) / (layout.levels - 1) : 0f;
        // With no pairs the smallest gap reads 0 rather than Float.MAX_VALUE.
        return new Result(pairs.size(), layout.levels, spacing, close, pairs.isEmpty() ? 0f : smallest, same);
    }

    private static float minRd(SkyLayout layout) {
        float value = Float.MAX_VALUE;
        // An empty layout returns Float.MAX_VALUE; check calls this only when layout.levels
        // exceeds 1.
        for (SkyPiece piece : layout.pieces) value = Math.min(value, piece.rd);
        return value;
    }
}
