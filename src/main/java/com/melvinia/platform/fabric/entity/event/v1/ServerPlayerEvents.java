package com.melvinia.platform.fabric.entity.event.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.server.level.ServerPlayer;

/**
 * Replacement for {@code net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents}.
 *
 * <p>Only the COPY_FROM event is exposed.
 */
public final class ServerPlayerEvents {

    private ServerPlayerEvents() {}

    /**
     * Fires when data is copied from an old player instance to its replacement.
     */
    public static final Event<CopyFrom> COPY_FROM = new Event<>(listeners -> (oldPlayer, newPlayer, alive) -> {
        // Both player instances and the alive flag reach every listener unchanged. A throwing
        // listener leaves later listeners' state uncopied.
        for (CopyFrom l : listeners) l.copyFromPlayer(oldPlayer, newPlayer, alive);
    });

    @FunctionalInterface
    public interface CopyFrom {
        void copyFromPlayer(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
