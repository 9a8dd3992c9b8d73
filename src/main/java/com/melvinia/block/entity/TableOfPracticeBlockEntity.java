package com.melvinia.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The Table of Practice keeps no state of its own: practice progress is saved per player. */
public class TableOfPracticeBlockEntity extends BlockEntity {

    public TableOfPracticeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TABLE_OF_PRACTICE, pos, state);
    }
}
