package com.melvinia.platform.fabric.networking.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Replacement for {@code net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry}.
 *
 * <p>Collects payload types per direction; NeoBridge hands them to NeoForge's registrar.
 */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();

    /** Client receivers by type, filled by ClientPlayNetworking and read by NeoBridge. */
    public static final Map<CustomPacketPayload.Type<?>, BiConsumer<CustomPacketPayload, IPayloadContext>>
            CLIENT_RECEIVERS = new HashMap<>();

    private final List<Entry<?>> entries = new ArrayList<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> id, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // Registration order is kept; NeoForge rejects a type registered twice.
        entries.add(new Entry<>(id, codec));
    }

    public Iterable<Entry<?>> entries() {
        return entries;
    }

    public record Entry<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
    }
}
