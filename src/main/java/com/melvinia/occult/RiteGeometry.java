package com.melvinia.occult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseTorchBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * World geometry for the rite: finding floor torches, testing whether three
 * positions form a valid level triangle, and picking ghost corners to complete one.
 */
public final class RiteGeometry {
    private RiteGeometry() {}

    /** The longest allowed side of the triangle, in blocks. */
    public static final double SIDE_MAX = 5.0;

    /** How many blocks up and down the torch search reaches. */
    private static final int Y_BAND = 2;
    /** The shortest allowed side of the triangle, in blocks. */
    public static final double SIDE_MIN = 2.0;

    /** The side length ghost corners aim for. */
    public static final double SIDE_IDEAL = 3.5;

    /** The minimum inner angle, degrees — a triangle is not a sliver. */
    public static final double ANGLE_MIN_DEG = 30.0;

    /** Whether {@code pos} holds a torch standing on the floor. */
    public static boolean isFloorTorch(Level level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        if (!(block instanceof BaseTorchBlock)) return false;
        // wall torches don't count; a floor torch also needs a block below that supports it
        if (block instanceof WallTorchBlock
                || block instanceof RedstoneWallTorchBlock) return false;
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    /**
     * The floor torches within {@code radius} of {@code near}, searching at most
     * {@link #Y_BAND} blocks up and down. Returned nearest-first.
     */
    public static List<BlockPos> floorTorchesNear(Level level, Vec3 near, double radius) {
        int reach = Mth.ceil(radius);
        // The vertical reach never goes past Y_BAND. For example, radius 4.3 gives reach 5 but
        // rise 2.
        int rise = Math.min(reach, Y_BAND);
        BlockPos base = BlockPos.containing(near);
        List<BlockPos> found = new ArrayList<>();
        for (int ox = -reach; ox <= reach; ox++)
            for (int oy = -rise; oy <= rise; oy++)
                for (int oz = -reach; oz <= reach; oz++) {
                    BlockPos p = base.offset(ox, oy, oz);
                    // The box scan is narrowed to a sphere, measured from the torch's bottom
                    // centre.
                    if (isFloorTorch(level, p)
                            && near.distanceToSqr(Vec3.atBottomCenterOf(p)) <= radius * radius)
                        found.add(p);
                }
        found.sort(Comparator.comparingDouble(p -> near.distanceToSqr(Vec3.atBottomCenterOf(p))));
        return found;
    }

    /** The horizontal distance between two blocks. */
    public static double side(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Level in Y, three distinct corners, every side within range and no angle too sharp. */
    public static boolean formsTriangle(BlockPos a, BlockPos b, BlockPos c) {
        // Only an exactly level triangle counts; side() ignores Y entirely.
        if (a.getY() != b.getY() || b.getY() != c.getY()) return false;
        if (a.equals(b) || b.equals(c) || a.equals(c)) return false;

        double dab = side(a, b), dbc = side(b, c), dca = side(c, a);
        if (dab < SIDE_MIN || dab > SIDE_MAX
                || dbc < SIDE_MIN || dbc > SIDE_MAX
                || dca < SIDE_MIN || dca > SIDE_MAX) return false;

        // Each call takes the two sides meeting at a corner and the side opposite it.
        return cornerDeg(dca, dab, dbc) >= ANGLE_MIN_DEG
                && cornerDeg(dab, dbc, dca) >= ANGLE_MIN_DEG
                && cornerDeg(dbc, dca, dab) >= ANGLE_MIN_DEG;
    }

    /** The inner angle between two adjacent sides, in degrees, given the side opposite it. */
    private static double cornerDeg(double adjA, double adjB, double far) {
        // This is the law of cosines. For example, sides 3, 4 and 5 give cos (9 + 16 - 25) / 24 =
        // 0, so 90°.
        double cos = (adjA * adjA + adjB * adjB - far * far) / (2.0 * adjA * adjB);
        // The clamp keeps rounding from pushing cos past ±1, where acos would return NaN.
        return Math.toDegrees(Math.acos(Mth.clamp(cos, -1.0, 1.0)));
    }

    /**
     * The two ghost corners that complete a triangle around ONE floor torch: on the
     * circle of radius {@code SIDE_IDEAL / sqrt(3)} through the torch, 120° either
     * side of the direction toward {@code hands}. Each is settled to standable ground
     * if the settled pair still forms a triangle; otherwise the unsettled spots are
     * returned.
     */
    public static BlockPos[] ghostsForOne(Level level, BlockPos torch, Vec3 hands) {
        Vec3 apex = Vec3.atBottomCenterOf(torch);
        double dx = hands.x - apex.x, dz = hands.z - apex.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the hands are straight above the torch, +X is used as the direction.
        if (len < 1.0e-4) { dx = 1.0; dz = 0.0; len = 1.0; }

        // the centre of the ideal triangle lies toward the hands, a circumradius from
        // the torch; rotating the torch 120° either way about it gives the other two corners
        double r = SIDE_IDEAL / Math.sqrt(3.0);
        Vec3 toHands = new Vec3(apex.x + dx / len * r, apex.y, apex.z + dz / len * r);
        Vec3 first  = rotateAbout(apex, toHands,  120.0);
        Vec3 second = rotateAbout(apex, toHands, -120.0);

        BlockPos settledFirst  = settle(level, first,  torch.getY());
        BlockPos settledSecond = settle(level, second, torch.getY());
        // Each corner is settled on its own, so the settled pair can break the side or angle
        // limits. The fallback stays at torch height and need not be standable.
        if (!formsTriangle(torch, settledFirst, settledSecond))
            return new BlockPos[] {
                    BlockPos.containing(first.x, torch.getY(), first.z),
                    BlockPos.containing(second.x, torch.getY(), second.z) };
        return new BlockPos[] { settledFirst, settledSecond };
    }

    /**
     * Where the triangle's third corner should stand, given two: {@code pointing}
     * rotated 60° about {@code origin}. Prefers the settled spot, then the unsettled
     * one, then the neighbour of it that forms a triangle — standable first, then nearest.
     */
    public static BlockPos ghostForTwo(Level level, BlockPos origin, BlockPos pointing) {
        Vec3 pivot = Vec3.atBottomCenterOf(origin);
        // Turning pointing 60° about origin gives an equilateral third corner with side |pointing
        // - origin|.
        Vec3 vertex = rotateAbout(Vec3.atBottomCenterOf(pointing), pivot, 60.0);
        BlockPos ideal = BlockPos.containing(vertex.x, origin.getY(), vertex.z);
        BlockPos settled = settle(level, vertex, origin.getY());

        if (formsTriangle(origin, pointing, settled)) return settled;
        if (formsTriangle(origin, pointing, ideal)) return ideal;

        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        boolean bestStands = false;
        // The 3×3 neighbourhood includes ideal itself, which has already failed above.
        for (int ox = -1; ox <= 1; ox++)
            for (int oz = -1; oz <= 1; oz++) {
                BlockPos candidate = ideal.offset(ox, 0, oz);
                if (!formsTriangle(origin, pointing, candidate)) continue;
                boolean stands = standable(level, candidate);
                double dist = Vec3.atBottomCenterOf(candidate).distanceToSqr(vertex);
                // a standable spot always wins; among the same, the one nearest the vertex
                if (best == null || (stands && !bestStands) || (stands == bestStands && dist < bestScore)) {
                    best = candidate; bestScore = dist; bestStands = stands;
                }
            }
        // If no neighbour forms a triangle, ideal is returned even though it does not form one.
        return best != null ? best : ideal;
    }

    /** Rotate {@code p} about {@code center} by {@code angleDeg}, in the horizontal plane. */
    private static Vec3 rotateAbout(Vec3 p, Vec3 center, double angleDeg) {
        double a = Math.toRadians(angleDeg);
        double cos = Math.cos(a), sin = Math.sin(a);
        double dx = p.x - center.x, dz = p.z - center.z;
        // A positive angle turns +X toward +Z.
        return new Vec3(center.x + dx * cos - dz * sin, center.y,
                center.z + dx * sin + dz * cos);
    }

    /**
     * The three corners nearest an equilateral triangle around the given ones: each
     * corner picks from standable candidates near its ideal spot, and the best-scoring
     * valid triangle wins. Falls back to the given corners if none is valid.
     */
    public static BlockPos[] perfect(Level level, BlockPos a, BlockPos b, BlockPos c) {
        Vec3[] ideal = idealCorners(a, b, c);
        int y = a.getY();
        // The given corners stay eligible as candidates even though they are not standable, since
        // they hold the torches.
        Set<BlockPos> mine = Set.of(a, b, c);

        List<BlockPos> ca = candidates(level, ideal[0], y, mine);
        List<BlockPos> cb = candidates(level, ideal[1], y, mine);
        List<BlockPos> cc = candidates(level, ideal[2], y, mine);

        BlockPos[] best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos A : ca) {
            for (BlockPos B : cb) {
                if (B.equals(A)) continue;
                for (BlockPos C : cc) {
                    if (C.equals(A) || C.equals(B)) continue;
                    double s = score(A, B, C, ideal);
                    // An invalid triangle scores MAX_VALUE, which is never below bestScore, so it
                    // is never chosen.
                    if (s < bestScore) {
                        bestScore = s;
                        best = new BlockPos[] { A, B, C };
                    }
                }
            }
        }
        return best != null ? best : new BlockPos[] { a, b, c };
    }

    /** The centre of the triangle, at the first corner's height. */
    public static Vec3 center(BlockPos a, BlockPos b, BlockPos c) {
        return new Vec3(
                (a.getX() + b.getX() + c.getX()) / 3.0 + 0.5,
                a.getY(),
                (a.getZ() + b.getZ() + c.getZ()) / 3.0 + 0.5);
    }

    // ── internals ────────────────────────────────────────────────────────────────────

    /** The ideal corners around the corners' centroid, on the radius that suits a triangle of this size. */
    private static Vec3[] idealCorners(BlockPos a, BlockPos b, BlockPos c) {
        Vec3 ta = Vec3.atBottomCenterOf(a), tb = Vec3.atBottomCenterOf(b), tc = Vec3.atBottomCenterOf(c);
        Vec3 mid = new Vec3((ta.x + tb.x + tc.x) / 3.0, ta.y, (ta.z + tb.z + tc.z) / 3.0);
        // for an equilateral triangle, circumradius = side / sqrt(3)
        double avgSide = (side(a, b) + side(b, c) + side(c, a)) / 3.0;
        // The average side is clamped into range. For example, an average of 6 becomes 5, so r ≈
        // 2.89.
        avgSide = Mth.clamp(avgSide, SIDE_MIN, SIDE_MAX);
        double r = avgSide / Math.sqrt(3.0);
        return new Vec3[] {
                onRim(ta, mid, r), onRim(tb, mid, r), onRim(tc, mid, r)
        };
    }

    /** A corner's candidates: standable spots (or the original corners) within reach of its ideal spot, nearest first. */
    private static List<BlockPos> candidates(Level level, Vec3 ideal, int y, Set<BlockPos> mine) {
        final int REACH = 2;
        // The 25 spots are cut to the nearest 9, so perfect tries at most 9³ = 729 combinations.
        final int CAP = 9;
        BlockPos anchor = BlockPos.containing(ideal.x, y, ideal.z);
        List<BlockPos> out = new ArrayList<>();
        for (int ox = -REACH; ox <= REACH; ox++)
            for (int oz = -REACH; oz <= REACH; oz++) {
                BlockPos p = anchor.offset(ox, 0, oz);
                if (standable(level, p) || mine.contains(p)) out.add(p);
            }
        out.sort(Comparator.comparingDouble(
                (BlockPos p) -> ideal.distanceToSqr(Vec3.atBottomCenterOf(p))));
        if (out.size() > CAP) out = new ArrayList<>(out.subList(0, CAP));
        // The anchor keeps the list non-empty so perfect's loops still run, though the anchor may
        // not be standable.
        if (out.isEmpty()) out.add(anchor);
        return out;
    }

    /**
     * The triangle's score, lower is better: out-of-range or invalid triangles score
     * {@code Double.MAX_VALUE}; otherwise unequal sides cost heavily, plus each
     * corner's distance from its ideal spot.
     */
    private static double score(BlockPos a, BlockPos b, BlockPos c, Vec3[] ideal) {
        double dab = side(a, b), dbc = side(b, c), dca = side(c, a);
        double worst = Math.max(dab, Math.max(dbc, dca));
        double best  = Math.min(dab, Math.min(dbc, dca));
        // This cheap range check runs before formsTriangle repeats it along with the angles.
        if (best < SIDE_MIN || worst > SIDE_MAX) return Double.MAX_VALUE;

        if (!formsTriangle(a, b, c)) return Double.MAX_VALUE;
        // Side imbalance is weighted ten times. Sides 3, 3 and 4 already cost 10 before any corner
        // distances are added.
        return (worst - best) * 10.0
             + ideal[0].distanceTo(Vec3.atBottomCenterOf(a))
             + ideal[1].distanceTo(Vec3.atBottomCenterOf(b))
             + ideal[2].distanceTo(Vec3.atBottomCenterOf(c));
    }

    /** The point {@code side} from {@code mid} in the direction of {@code torch}. */
    private static Vec3 onRim(Vec3 torch, Vec3 mid, double side) {
        double dx = torch.x - mid.x, dz = torch.z - mid.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-4) return new Vec3(mid.x + side, mid.y, mid.z); // torch dead-centre: pick a side
        return new Vec3(mid.x + dx / len * side, mid.y, mid.z + dz / len * side);
    }

    /**
     * The standable spot nearest {@code spot} at height {@code y}, searching rings up
     * to two blocks out; the unsettled spot if none is standable.
     */
    public static BlockPos settle(Level level, Vec3 spot, int y) {
        BlockPos origin = BlockPos.containing(spot.x, y, spot.z);
        if (standable(level, origin)) return origin;
        // The inner ring (8 spots) is tried before the outer ring (16); within a ring, the first
        // standable spot in X-then-Z order wins.
        for (int ring = 1; ring <= 2; ring++)
            for (int ox = -ring; ox <= ring; ox++)
                for (int oz = -ring; oz <= ring; oz++) {
                    // Spots inside the current ring were covered by earlier rings.
                    if (Math.abs(ox) != ring && Math.abs(oz) != ring) continue;
                    BlockPos p = origin.offset(ox, 0, oz);
                    if (standable(level, p)) return p;
                }
        return origin;
    }

    /** Whether a block can be placed here: air or a dry replaceable block, with a supporting floor. */
    public static boolean standable(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Fluid-filled or waterlogged replaceable blocks are rejected, as well as anything solid.
        if (!s.isAir() && !(s.canBeReplaced() && s.getFluidState().isEmpty())) return false;
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    /** Whether {@code point} lies inside the triangle, in the horizontal plane, edges included. */
    public static boolean inside(BlockPos a, BlockPos b, BlockPos c, Vec3 point) {
        Vec3 va = Vec3.atBottomCenterOf(a);
        Vec3 vb = Vec3.atBottomCenterOf(b);
        Vec3 vc = Vec3.atBottomCenterOf(c);
        double ab = crossZ(va, vb, point);
        double bc = crossZ(vb, vc, point);
        double ca = crossZ(vc, va, point);
        // Zero passes both tests, so points on an edge count as inside, and either winding of a,
        // b, c is accepted.
        boolean noneNegative = !(ab < 0.0) && !(bc < 0.0) && !(ca < 0.0);
        boolean nonePositive = !(ab > 0.0) && !(bc > 0.0) && !(ca > 0.0);
        return noneNegative || nonePositive;
    }

    private static double crossZ(Vec3 from, Vec3 to, Vec3 point) {
        return (to.x - from.x) * (point.z - from.z) - (to.z - from.z) * (point.x - from.x);
    }
}
