/*
 * Carries a client's request to inscribe a ritual: two strings naming the subject's kind and id,
 * and a tier number. The codec writes the two strings and then the tier as a VarInt, and reads
 * them back in that same order.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server request to inscribe a ritual: the kind of subject
 * ({@code subjectType}), its id ({@code subjectId}) and the requested
 * {@code tier}.
 */
public record RitualInscribePayload(
        String subjectType,
        String subjectId,
        int tier
) implements CustomPacketPayload {

    public static final Type<RitualInscribePayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "ritual_inscribe"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RitualInscribePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public RitualInscribePayload decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates arguments left to right, so the reads happen in the same
                    // order as the encode writes: subjectType, subjectId, then tier.
                    return new RitualInscribePayload(buf.readUtf(), buf.readUtf(),
                            buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RitualInscribePayload p) {
                    // This order must match the argument order in decode.
                    buf.writeUtf(p.subjectType());
                    buf.writeUtf(p.subjectId());
                    buf.writeVarInt(p.tier());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
