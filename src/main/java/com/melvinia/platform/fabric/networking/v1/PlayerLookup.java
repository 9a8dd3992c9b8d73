package com.melvinia.platform.fabric.networking.v1;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Replacement for {@code net.fabricmc.fabric.api.networking.v1.PlayerLookup}.
 */
public final class PlayerLookup {
    private PlayerLookup() {
    }

    /** Players whose clients track the entity: the other players of its level. */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        return ((ServerLevel) entity.level()).getPlayers(player -> player != entity);
    }
}
