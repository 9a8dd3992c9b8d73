// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) { return create(new AABB(x0, y0, z0, x1, y1, z1)); }
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }

    /**
     * Boxes are only appended, so overlaps remain in toAabbs, whereas Minecraft merges the shapes
     * into one voxel grid.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.boxes);
        for (VoxelShape s : others) all.addAll(s.boxes);
        return new VoxelShape(all);
    }
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) { return joinUnoptimized(a, b, op); }
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) { return op == BooleanOp.OR ? or(a, b) : a; }
}
