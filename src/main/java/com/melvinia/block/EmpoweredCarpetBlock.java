package com.melvinia.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A carpet that negates fall damage. */
public class EmpoweredCarpetBlock extends CarpetBlock {
    public EmpoweredCarpetBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        // super would hurt the entity for the fall; landing here deals nothing, and the entity's
        // fall distance is reset as on any landing.
    }
}
