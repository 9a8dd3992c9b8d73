package com.melvinia.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The pre-rotated collision and outline shapes of the multi-box model blocks.
 *
 * <p>The shapes are defined once, against {@link Direction#NORTH}, and rotated by geometry rather
 * than read from a second hand-typed table.
 */
public final class ModelShapes {

    private ModelShapes() {
    }

    /**
     * The coordinates are in sixteenths of a block, so 0 to 16 spans one full block.
     */
    private static VoxelShape box(double fromX, double fromY, double fromZ, double toX, double toY,
            double toZ) {
        return Block.box(fromX, fromY, fromZ, toX, toY, toZ);
    }

    /**
     * Boxes are joined unoptimised and optimised once at the end, instead of after every box. Each
     * row must hold at least six numbers, in the order minX, minY, minZ, maxX, maxY, maxZ. An
     * empty array gives an empty shape.
     */
    static VoxelShape union(int[][] boxes) {
        VoxelShape shape = Shapes.empty();
        for (int[] b : boxes) {
            shape = Shapes.joinUnoptimized(shape, box(b[0], b[1], b[2], b[3], b[4], b[5]),
                BooleanOp.OR);
        }
        return shape.optimize();
    }

    /** One shape per horizontal facing, from a shape defined against NORTH, by rotating the geometry. */
    static Map<Direction, VoxelShape> facings(VoxelShape north) {
        Map<Direction, VoxelShape> byFacing = new EnumMap<>(Direction.class);
        VoxelShape shape = north;
        // Each pass stores the current shape and then rotates it a quarter turn, going NORTH to
        // EAST to SOUTH to WEST. The rotation made after WEST is discarded.
        for (Direction facing : new Direction[]
            { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST }) {
            byFacing.put(facing, shape);
            VoxelShape next = Shapes.empty();
            // toAabbs gives coordinates in block units from 0 to 1. That is why this uses 1 minus
            // the value and Shapes.box, not the pixel-based box. For example, a front box spanning
            // x 0.125 to 0.875 and z 0 to 0.125 becomes x 0.875 to 1 and z 0.125 to 0.875, so the
            // front moves onto the east face.
            for (AABB aabb : shape.toAabbs()) {
                next = Shapes.or(next, Shapes.box(
                    1 - aabb.maxZ, aabb.minY, aabb.minX,
                    1 - aabb.minZ, aabb.maxY, aabb.maxX));
            }
            shape = next;
        }
        return byFacing;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * The Athanor, as a lower and an upper half, each defined facing NORTH.
     * ---------------------------------------------------------------------------------------------
     */

    private static final Map<Direction, VoxelShape> ATHANOR_LOWER = facings(Shapes.or(
        box(1, 0, 1, 15, 16, 15),
        new VoxelShape[] { box(2, 2, 0, 14, 13, 2),

            box(0, 7, 1, 1, 9, 16),
            box(15, 7, 1, 16, 9, 16),
            box(0, 7, 15, 16, 9, 16) }));

    private static final Map<Direction, VoxelShape> ATHANOR_UPPER = facings(Shapes.or(
        box(1, 0, 1, 15, 8, 15),
        new VoxelShape[] { box(2, 8, 2, 14, 9, 14),
            box(3, 9, 3, 13, 10, 13),                    // the stack narrows as it rises out of the top
            box(4, 10, 4, 12, 11, 12),
            box(5, 11, 5, 11, 12, 11),
            box(5, 12, 5, 11, 16, 11),
            box(3, 1, 0, 13, 6, 2),

            box(0, 2, 1, 1, 4, 16),
            box(15, 2, 1, 16, 4, 16),
            box(0, 2, 15, 16, 4, 16) }));

    /**
     * Only horizontal facings are in the map. For UP or DOWN, get returns null.
     */
    public static VoxelShape athanor(Direction facing, boolean upper) {
        return (upper ? ATHANOR_UPPER : ATHANOR_LOWER).get(facing);
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * The Ochema, one box per half:
     *      lower: minX=3, minY=0, minZ=3, maxX=13, maxY=16, maxZ=13
     *      upper: minX=1, minY=0, minZ=1, maxX=15, maxY=16, maxZ=15
     * ---------------------------------------------------------------------------------------------
     */

    private static final VoxelShape OCHEMA_LOWER = box(3, 0, 3, 13, 16, 13);

    private static final VoxelShape OCHEMA_UPPER = box(1, 0, 1, 15, 16, 15);

    /**
     * These boxes are centred on the block, so they are the same for every facing and need no
     * rotation.
     */
    public static VoxelShape ochema(boolean upper) {
        return upper ? OCHEMA_UPPER : OCHEMA_LOWER;
    }
}
