/*
 * Animates a chest lid on the client: each client tick keeps the previous angle, then raises the
 * angle by 0.1 up to 1 while the block state is OPEN, and getLidAngle blends the two angles by the
 * partial tick.
 */
package com.melvinia.block.entity;

import com.melvinia.block.RiftBonusChestBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RiftBonusChestBlockEntity extends BlockEntity {

    private float lidAngle;
    private float prevLidAngle;

    public RiftBonusChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RIFT_BONUS_CHEST, pos, state);
    }

    /**
     * With prevLidAngle 0.3, lidAngle 0.4 and partialTicks 0.5, this returns 0.35.
     */
    public float getLidAngle(float partialTicks) {
        return prevLidAngle + (lidAngle - prevLidAngle) * partialTicks;
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, RiftBonusChestBlockEntity be) {
        be.prevLidAngle = be.lidAngle;
        // The lid only opens; it stays open once fully raised.
        if (state.getValue(RiftBonusChestBlock.OPEN)) {
            // Ten open ticks take the lid from 0 to 1, and the clamp below caps any excess.
            be.lidAngle += 0.1F;
            if (be.lidAngle > 1F) be.lidAngle = 1F;
        }
    }
}
