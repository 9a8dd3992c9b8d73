package com.melvinia.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** The world's permission gate, shared by every entry point that modifies blocks for a player. */
public final class WorldPermission {

    private WorldPermission() {
    }

    /** May {@code player} modify the world at {@code pos}? The player must be allowed to build at all,
     *  and the level must allow them to interact at that position. */
    public static boolean mayModify(ServerPlayer player, BlockPos pos) {
        // Short-circuits, so the level is only asked about the position for a player who may
        // build.
        return player.mayBuild()
                && player.level().mayInteract(player, pos);
    }
}
