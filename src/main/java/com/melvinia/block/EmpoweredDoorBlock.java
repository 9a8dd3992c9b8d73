package com.melvinia.block;

import com.melvinia.data.EmpoweredDoorState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * A wooden door that opens when a player is near. It records its lower half in
 * {@link EmpoweredDoorState}, which {@link com.melvinia.util.EmpoweredDoorTracker} polls.
 */
public class EmpoweredDoorBlock extends DoorBlock {
    public EmpoweredDoorBlock(Properties properties) {
        super(BlockSetType.OAK, properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only the lower half is tracked; opening it updates the upper half with it.
        if (level instanceof ServerLevel server && state.getValue(HALF) == DoubleBlockHalf.LOWER) {
            EmpoweredDoorState.get(server).add(pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        EmpoweredDoorState.get(level).remove(pos);
    }
}
