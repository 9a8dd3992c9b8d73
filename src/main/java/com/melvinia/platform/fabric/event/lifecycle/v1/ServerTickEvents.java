/*
 * Declares end-of-tick events for the whole server and for each server level, dispatching to
 * listeners in registration order.
 */
package com.melvinia.platform.fabric.event.lifecycle.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerTickEvents {
    private ServerTickEvents() {
    }

    public static final Event<EndTick> END_SERVER_TICK = new Event<>(listeners -> server -> {
        for (EndTick event : listeners) {
            event.onEndTick(server);
        }
    });

    public static final Event<EndWorldTick> END_WORLD_TICK = new Event<>(listeners -> level -> {
        for (EndWorldTick event : listeners) {
            event.onEndTick(level);
        }
    });

    /**
     * Both interfaces name their method onEndTick and differ only in the parameter, a server or a
     * level, so a class implementing both gets two overloads.
     */
    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndWorldTick {
        void onEndTick(ServerLevel level);
    }
}
