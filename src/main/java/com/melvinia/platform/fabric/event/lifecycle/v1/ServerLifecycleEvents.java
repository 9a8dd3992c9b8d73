/*
 * Declares three server lifecycle events (started, stopping, and the end of a data pack reload),
 * and each invoker calls every listener of its type in registration order with the same arguments.
 */
package com.melvinia.platform.fabric.event.lifecycle.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {
    }

    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(listeners -> server -> {
        for (ServerStarted event : listeners) {
            event.onServerStarted(server);
        }
    });

    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(listeners -> server -> {
        for (ServerStopping event : listeners) {
            event.onServerStopping(server);
        }
    });

    /**
     * The success flag is passed through unchanged, so listeners run after failed reloads as well
     * and can check it to tell the two cases apart.
     */
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>(listeners -> (server, resources, success) -> {
        for (EndDataPackReload event : listeners) {
            event.endDataPackReload(server, resources, success);
        }
    });

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndDataPackReload {
        void endDataPackReload(MinecraftServer server, ResourceManager resources, boolean success);
    }
}
