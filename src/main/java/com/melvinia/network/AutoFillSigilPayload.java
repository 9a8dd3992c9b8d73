package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C→S: asks the server to auto-fill with the sigil identified by {@link #sigilId}.
 */
public record AutoFillSigilPayload(String sigilId) implements CustomPacketPayload {
    /**
     * Packets are routed by this id on both sides, so the namespace and path must match where the
     * payload is registered.
     */
    public static final Type<AutoFillSigilPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "sigil_autofill"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AutoFillSigilPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public AutoFillSigilPayload decode(RegistryFriendlyByteBuf buf) {
                    // One string is the whole body. readUtf and writeUtf use the default length
                    // limit, so an overlong sigilId fails to encode.
                    return new AutoFillSigilPayload(buf.readUtf());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, AutoFillSigilPayload pl) {
                    buf.writeUtf(pl.sigilId());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
