/*
 * Wraps one string, a sigil id, in a payload whose codec writes it as a single UTF string and
 * reads it back unchanged.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries the id of a sigil to inscribe.
 */
public record InscribeSigilPayload(String sigilId) implements CustomPacketPayload {

    public static final Type<InscribeSigilPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "sigil_inscribe"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InscribeSigilPayload> CODEC =
            new StreamCodec<>() {
                @Override public InscribeSigilPayload decode(RegistryFriendlyByteBuf buf) {
                    // Both readUtf and writeUtf here use the buffer's default length limit, so an
                    // id longer than that limit fails to encode or decode.
                    return new InscribeSigilPayload(buf.readUtf());
                }
                @Override public void encode(RegistryFriendlyByteBuf buf, InscribeSigilPayload p) {
                    buf.writeUtf(p.sigilId());
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
