package com.melvinia.platform.fabric.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Replacement for {@code net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking}.
 */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // A later receiver for the same type replaces the earlier one.
        RECEIVERS.put(type, handler);
    }

    /** NeoForge's handler for every server-bound type: hands the payload to its receiver. */
    @SuppressWarnings("unchecked")
    public static void dispatch(CustomPacketPayload payload, IPayloadContext ctx) {
        // A type with no receiver is dropped silently.
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler != null && ctx.player() instanceof ServerPlayer player) {
            handler.receive(payload, new Context(player, player.level().getServer()));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player, MinecraftServer server) {
    }
}
