package com.melvinia.util;

import net.minecraft.world.level.block.state.BlockState;

/** Whether a block state stops an entity moving through it. */
public final class BlocksMotion {
    private BlocksMotion() {}

    public static boolean of(BlockState state) {
        return state.blocksMotion();
    }
}
