/*
 * Sends a request to contribute items to a node: the node id, an item or tag spec and two flags,
 * encoded as two strings followed by two booleans.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Contributes items to a node. {@code spec} is an item id or, when {@code isTag}, a tag id.
 */
public record PracticeContributePayload(String nodeId, String spec, boolean isTag, boolean all) implements CustomPacketPayload {

    public static final Type<PracticeContributePayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "practice_contribute"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PracticeContributePayload> CODEC = new StreamCodec<>() {
        @Override
        public PracticeContributePayload decode(RegistryFriendlyByteBuf buf) {
            // Arguments evaluate left to right, so the first boolean read is isTag and the second
            // is all. Swapping the two writes in encode would silently swap their meanings.
            return new PracticeContributePayload(buf.readUtf(), buf.readUtf(), buf.readBoolean(), buf.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PracticeContributePayload payload) {
            buf.writeUtf(payload.nodeId());
            buf.writeUtf(payload.spec());
            buf.writeBoolean(payload.isTag());
            buf.writeBoolean(payload.all());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
