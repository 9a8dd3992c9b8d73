package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * What a completed write produced, carried to the client: the force, ink tier, quantity, progress after the write,
 * whether the force is unknown, and a seed.
 */
public record WriteResultPayload(int forceOrdinal, int inkTier, int quantity, int progressAfter, boolean unknown,
        long seed) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WriteResultPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "write_result"));

    /**
     * ofMember takes the encoder first, then the decoder. The decoder relies on left-to-right
     * argument evaluation to read fields in the order they are written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WriteResultPayload> CODEC = StreamCodec.ofMember((payload, buf) -> {
        buf.writeVarInt(payload.forceOrdinal());
        buf.writeVarInt(payload.inkTier());
        buf.writeVarInt(payload.quantity());
        buf.writeVarInt(payload.progressAfter());
        buf.writeBoolean(payload.unknown());
        // The seed is a var-long, so small non-negative seeds take few bytes but any negative seed
        // takes the full ten.
        buf.writeVarLong(payload.seed());
    }, buf -> new WriteResultPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
            buf.readVarLong()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
