package com.melvinia.platform.fabric.networking.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {
    }

    /** Fires when a player has completed the play-phase join and can receive custom payloads. */
    public static final Event<Join> JOIN = new Event<>(listeners -> (handler, sender, server) -> {
        // All listeners get the same handler, sender and server. An exception from one listener
        // skips the rest.
        for (Join listener : listeners) {
            listener.onPlayReady(handler, sender, server);
        }
    });

    /** Fires when a player disconnects from the play phase. */
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, server) -> {
        // An exception from one listener skips the rest.
        for (Disconnect listener : listeners) {
            listener.onPlayDisconnect(handler, server);
        }
    });

    /** Callback for play-phase join completion. */
    @FunctionalInterface
    public interface Join {
        /**
         * Payloads may be sent through the sender from within this callback.
         */
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    /** Callback for play-phase leave/disconnect. */
    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
