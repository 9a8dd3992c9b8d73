package com.melvinia.block.entity;

import com.melvinia.transport.NumenPort;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared base for block entities that hold Numen: the server side of
 * {@link NumenPort.Reservoir}, clamping transfers to what is stored and to
 * the remaining capacity.
 */
public abstract class ReservoirBlockEntity extends BlockEntity implements NumenPort.Reservoir {

    /**
     * Package-private, so subclasses here can write it directly, bypassing the clamps in extract
     * and insert.
     */
    double stored = 0.0;

    protected ReservoirBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public double extract(double amount) {
        // Limited to what is stored; marked changed only when something actually leaves.
        double take = NumenPort.Reservoir.clampTake(amount, stored);
        if (take > 0) {
            stored -= take;
            setChanged();
        }
        return take;
    }

    @Override
    public double insert(double amount) {
        // The room left is capacity minus stored, which is 0 when full.
        double accepted = NumenPort.Reservoir.clampAccept(amount, capacity() - stored);
        if (accepted > 0) {
            stored += accepted;
            setChanged();
        }
        return accepted;
    }
}
