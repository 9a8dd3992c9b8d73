/*
 * Sends one claim naming a node, a chest and the chosen option as three strings, written and read
 * in the same fixed order.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Claims an option of a chest. {@code chest} is a {@code chestId}.
 */
public record PracticeClaimPayload(String nodeId, String chest, String choice) implements CustomPacketPayload {

    public static final Type<PracticeClaimPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "practice_claim"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PracticeClaimPayload> CODEC = new StreamCodec<>() {
        @Override
        public PracticeClaimPayload decode(RegistryFriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so the three reads land in
            // nodeId, chest and choice, matching the write order in encode.
            return new PracticeClaimPayload(buf.readUtf(), buf.readUtf(), buf.readUtf());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PracticeClaimPayload payload) {
            buf.writeUtf(payload.nodeId());
            buf.writeUtf(payload.chest());
            buf.writeUtf(payload.choice());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
