/*
 * Plain block entity for the numen wisp, holding public halo fields that nothing here saves or
 * ticks. haloKeepAt starts at Long.MIN_VALUE rather than zero.
 */
package com.melvinia.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class NumenWispBlockEntity extends BlockEntity {
    public float[] haloKeep;
    public boolean haloOpen;
    public long haloKeepAt = Long.MIN_VALUE;

    public NumenWispBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NUMEN_WISP, pos, state);
    }
}
