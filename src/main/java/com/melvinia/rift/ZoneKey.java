package com.melvinia.rift;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Identifies a rift zone by its anchor in a specific dimension. */
public record ZoneKey(BlockPos pos, ResourceKey<Level> dimension) {

    public static ZoneKey of(Level level, BlockPos pos) {
        // Stores an immutable copy so that later changes to a mutable position cannot alter the
        // key's equality or hash.
        return new ZoneKey(pos.immutable(), level.dimension());
    }
}
