package com.melvinia.platform.fabric.client.networking.v1;

import com.melvinia.platform.fabric.event.Event;
import com.melvinia.platform.fabric.networking.v1.PacketSender;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents}.
 *
 * <p>Every registered listener is invoked once per firing, in registration order.
 */
public final class ClientPlayConnectionEvents {

	private ClientPlayConnectionEvents() {}

	/** Fires when a play session is ready. */
	public static final Event<Join> JOIN = new Event<>(listeners -> (handler, sender, client) -> {
		// The same handler, sender and client go to each listener unchanged, with no null checks
		// here. A throwing listener stops the later ones.
		for (Join l : listeners) l.onPlayReady(handler, sender, client);
	});

	/** Fires when the client disconnects. */
	public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, client) -> {
		// Disconnect carries no PacketSender, so listeners cannot send packets through this event.
		for (Disconnect l : listeners) l.onPlayDisconnect(handler, client);
	});

	@FunctionalInterface
	public interface Join {
		void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
	}

	@FunctionalInterface
	public interface Disconnect {
		void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
	}
}
