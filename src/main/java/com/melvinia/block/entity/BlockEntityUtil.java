package com.melvinia.block.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Helpers shared by the block entities. */
public final class BlockEntityUtil {

    private BlockEntityUtil() {
    }

    /** Marks the block entity for saving and, on the server, sends its data to the clients. */
    public static void markDirtyAndSync(BlockEntity be) {
        be.setChanged();
        Level level = be.getLevel();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(be.getBlockPos(), be.getBlockState(), be.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Interpolates an angle in degrees the short way round, so a rotation kept in 0..360 does not
     * spin back when it wraps: 358 to 4 passes through 0.
     */
    public static float lerpRotation(float partialTick, float previous, float current) {
        return Mth.rotLerp(partialTick, previous, current);
    }
}
