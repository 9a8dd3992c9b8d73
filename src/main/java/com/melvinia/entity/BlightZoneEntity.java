package com.melvinia.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A short-lived, non-physical blight zone with a synced radius. It removes itself
 * on the server after {@link #LIFETIME_TICKS} and ignores all damage.
 */
public class BlightZoneEntity extends Entity {

    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(BlightZoneEntity.class, EntityDataSerializers.FLOAT);

    public static final int LIFETIME_TICKS = 120;

    private int ticks = 0;

    /** {@link #surface}'s answer when the first surface found reaches {@code feetY + 2} or higher. */
    public static final float WALL = Float.POSITIVE_INFINITY;

    /** {@link #surface}'s answer when nothing was found in the whole scan band. */
    public static final float DROP = Float.NaN;

    /**
     * Scans the column at {@code blockX, blockZ} downward, from just below
     * {@code feetY + 2} to {@code feetY - 4} inclusive, and returns the height of
     * the first surface found. A surface is the top of a collision shape, the top
     * of a non-colliding shape no taller than 0.2, or a fluid's height (the higher
     * of the two when both are present in the same block).
     *
     * @return the surface height, {@link #WALL} if that surface is at
     *         {@code feetY + 2} or above, or {@link #DROP} if the band is empty
     */
    public static float surface(final Level level, final BlockPos.MutableBlockPos cursor,
                                final int blockX, final int blockZ, final double feetY) {
        // Start just below feetY + 2 so a block whose bottom is exactly at feetY + 2 is never
        // scanned; for feetY = 64.0 the scan starts at block 65, not 66.
        int y = Mth.floor(feetY + 2.0 - 1.0e-4);
        // Lower bound is inclusive; for feetY = 64.0 the band is blocks 65 down to 60, six blocks
        // in all.
        final int floor = Mth.floor(feetY - 4.0);

        while (y >= floor) {
            cursor.set(blockX, y, blockZ);
            final BlockState state = level.getBlockState(cursor);

            // Colliding shapes count by their top; non-colliding shapes only when they are very low.
            double top = Double.NaN;
            final VoxelShape solid = state.getCollisionShape(level, cursor);
            if (!solid.isEmpty()) {
                top = y + solid.max(Direction.Axis.Y);
            } else {
                final VoxelShape open = state.getShape(level, cursor);
                // Taller non-colliding shapes are passed over and the scan continues below them.
                if (!open.isEmpty() && open.max(Direction.Axis.Y) <= 0.2) {
                    top = y + open.max(Direction.Axis.Y);
                }
            }
            // Fluid counts as a surface too; the higher of block top and fluid height wins.
            final FluidState fluid = state.getFluidState();
            if (!fluid.isEmpty()) {
                final double surface = y + fluid.getHeight(level, cursor);
                top = Double.isNaN(top) ? surface : Math.max(top, surface);
            }
            if (!Double.isNaN(top)) {
                // Only the first surface found counts; a full block at y = 65 with feetY = 64 tops
                // out at 66, which is WALL.
                return top >= feetY + 2.0 ? WALL : (float) top;
            }
            y--;
        }

        return DROP; // nothing found in the band
    }

    public BlightZoneEntity(final EntityType<? extends BlightZoneEntity> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setRadius(final float radius) {
        this.entityData.set(RADIUS, radius);
    }

    public float getRadius() {
        return this.entityData.get(RADIUS);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(final double distance) {
        // Compares squared distance, so the render cut-off is 96 blocks.
        return distance < 96.0 * 96.0;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        // Radius is 3 until setRadius is called.
        builder.define(RADIUS, 3.0F);
    }

    @Override
    public void tick() {
        super.tick();
        // Age is counted only on the server and saved, so a reloaded zone keeps its remaining
        // lifetime; discard happens when ticks reaches 121.
        if (!this.level().isClientSide() && ++this.ticks > LIFETIME_TICKS) {
            this.discard();
        }
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        // A missing key restarts the full lifetime.
        this.ticks = input.getIntOr("BlightTicks", 0);
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        output.putInt("BlightTicks", this.ticks);
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        return false;
    }
}
