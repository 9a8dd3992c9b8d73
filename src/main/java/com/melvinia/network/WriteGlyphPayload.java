/*
 * Encodes a glyph write request as two varints and a boolean, in the order force ordinal,
 * quantity, toShelf. Decode applies no range checks, so any ordinal or quantity on the wire
 * reaches the record unchanged.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The client-to-server request to write a glyph of a force. */
public record WriteGlyphPayload(int forceOrdinal, int quantity, boolean toShelf) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WriteGlyphPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "write_glyph"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WriteGlyphPayload> CODEC = new StreamCodec<>() {

        @Override
        public WriteGlyphPayload decode(RegistryFriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so the three reads happen in the
            // order encode wrote them.
            return new WriteGlyphPayload(buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, WriteGlyphPayload payload) {
            buf.writeVarInt(payload.forceOrdinal());
            buf.writeVarInt(payload.quantity());
            buf.writeBoolean(payload.toShelf());
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
