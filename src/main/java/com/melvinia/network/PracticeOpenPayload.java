/*
 * Sends a node id and a chest as two strings, and decoding reads them back in the order encoding
 * writes them.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PracticeOpenPayload(String nodeId, String chest) implements CustomPacketPayload {

    public static final Type<PracticeOpenPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "practice_open"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PracticeOpenPayload> CODEC = new StreamCodec<>() {
        @Override
        public PracticeOpenPayload decode(RegistryFriendlyByteBuf buf) {
            // Left-to-right argument evaluation makes the first string read the nodeId and the
            // second the chest.
            return new PracticeOpenPayload(buf.readUtf(), buf.readUtf());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PracticeOpenPayload payload) {
            buf.writeUtf(payload.nodeId());
            buf.writeUtf(payload.chest());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
