/*
 * Marks a request with an empty body: encode writes nothing and decode returns the shared
 * INSTANCE, so every decoded request is that one object and only the payload type carries meaning.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sent from the client to ask the server for a fresh {@link SunstoneRevealPayload}. Carries no data.
 */
public record SunstoneRevealRequestPayload() implements CustomPacketPayload {
    /**
     * A record with no components makes every instance equal to every other, so reusing this one
     * only saves an allocation.
     */
    public static final SunstoneRevealRequestPayload INSTANCE = new SunstoneRevealRequestPayload();

    public static final CustomPacketPayload.Type<SunstoneRevealRequestPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "sunstone_reveal_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SunstoneRevealRequestPayload> CODEC = new StreamCodec<>() {
        @Override
        public SunstoneRevealRequestPayload decode(RegistryFriendlyByteBuf buf) {
            return INSTANCE;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SunstoneRevealRequestPayload payload) {}
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
