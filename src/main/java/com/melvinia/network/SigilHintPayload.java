/*
 * Carries a client's request to spend a hint on one sigil, identified by its id string, which is
 * the only field on the wire.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server request to use a sigil hint on the given sigil id.
 */
public record SigilHintPayload(String sigilId) implements CustomPacketPayload {

    public static final Type<SigilHintPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "sigil_hint"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SigilHintPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SigilHintPayload decode(RegistryFriendlyByteBuf buf) {
                    // Reads the single UTF string that encode writes.
                    return new SigilHintPayload(buf.readUtf());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SigilHintPayload p) {
                    buf.writeUtf(p.sigilId());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
