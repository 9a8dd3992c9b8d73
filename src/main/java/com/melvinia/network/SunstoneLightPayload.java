/*
 * Sends a single count of running Sunstone highlights as a varint, so counts below 128 take one
 * byte.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Reports how many Sunstone highlights a player has running.
 */
public record SunstoneLightPayload(int running) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SunstoneLightPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "sunstone_light"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SunstoneLightPayload> CODEC = new StreamCodec<>() {
        @Override
        public SunstoneLightPayload decode(RegistryFriendlyByteBuf buf) {
            // The count is taken as read, with no bound applied; a negative value costs five bytes
            // on the wire and comes back unchanged.
            return new SunstoneLightPayload(buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SunstoneLightPayload payload) {
            buf.writeVarInt(payload.running());
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
