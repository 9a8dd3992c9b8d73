/*
 * Routes client-side networking calls to NeoForge. Outgoing payloads go straight to the server.
 * Receivers are wrapped and stored in PayloadTypeRegistry.CLIENT_RECEIVERS for the bridge to call,
 * and each call builds a fresh Context holding the client instance.
 */
package com.melvinia.platform.fabric.client.networking.v1;

import com.melvinia.platform.fabric.networking.v1.PayloadTypeRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking}.
 */
public final class ClientPlayNetworking {

	private ClientPlayNetworking() {}

	/** Stored in PayloadTypeRegistry.CLIENT_RECEIVERS, where NeoBridge looks receivers up. */
	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> void registerGlobalReceiver(
			CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		// The cast to T is unchecked; the map key is the type, so the lookup is what pairs a
		// payload with its own handler. A second registration for one type replaces the first, and
		// NeoForge's context is not passed on.
		PayloadTypeRegistry.CLIENT_RECEIVERS.put(type,
			(payload, context) -> handler.receive((T) payload, new Context(Minecraft.getInstance())));
	}

	public static void send(CustomPacketPayload payload) {
		ClientPacketDistributor.sendToServer(payload);
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public record Context(Minecraft client) {}
}
