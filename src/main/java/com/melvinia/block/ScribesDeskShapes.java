package com.melvinia.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision and outline shapes for the Scribe's Desk. */
public final class ScribesDeskShapes
{
    /**
     * Holds shapes only and is never instantiated.
     */
    private ScribesDeskShapes() {}

    /** The entire lower half is one full block. */
    public static final VoxelShape LOWER = Shapes.block();

    /** Upper half of the main part, per facing. */
    private static final Map<Direction, VoxelShape> MAIN_UPPER = ModelShapes.facings(Block.box(0, 0, 12, 16, 6, 16));

    /** Upper half of the shelf part, per facing. */
    private static final Map<Direction, VoxelShape> SHELF_UPPER = ModelShapes.facings(Block.box(0, 0, 6, 16, 8, 15));

    public static VoxelShape mainUpper(Direction facing) { return MAIN_UPPER.get(facing); }
    public static VoxelShape shelfUpper(Direction facing) { return SHELF_UPPER.get(facing); }
}
