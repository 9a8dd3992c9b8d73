package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client→server: empty trigger asking the server to perform the dissolution use.
 */
public record DissolutionUsePayload() implements CustomPacketPayload {
    public static final Type<DissolutionUsePayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "dissolution_use"));

    /**
     * The body is empty, so the packet's arrival is the whole message. Decode reads nothing and
     * builds a fresh instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DissolutionUsePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public DissolutionUsePayload decode(RegistryFriendlyByteBuf buf) { return new DissolutionUsePayload(); }
                @Override
                public void encode(RegistryFriendlyByteBuf buf, DissolutionUsePayload pl) { }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
