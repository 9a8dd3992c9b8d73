/*
 * Wraps the Ore Sight table's raw JSON text in a payload. current() reads the text from
 * OreSightTable, and the codec sends it as one length-limited UTF string.
 */
package com.melvinia.network;

import com.melvinia.reveal.OreSightTable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: the Ore Sight table as raw JSON ({@link OreSightTable#rawJson()}).
 */
public record OreSightSyncPayload(String json) implements CustomPacketPayload {

    public static final Type<OreSightSyncPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "ore_sight_sync"));

    /** Maximum length of the JSON string on the wire. */
    private static final int MAX_JSON = 1 << 20;

    public static final StreamCodec<RegistryFriendlyByteBuf, OreSightSyncPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public OreSightSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    // MAX_JSON is 1 << 20, that is 1,048,576 characters; readUtf fails on a longer
                    // string rather than reading it.
                    return new OreSightSyncPayload(buf.readUtf(MAX_JSON));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, OreSightSyncPayload p) {
                    // Encode uses the same limit, so a table too large to send fails on the
                    // writing side rather than at the receiver.
                    buf.writeUtf(p.json(), MAX_JSON);
                }
            };

    /** The current table. */
    public static OreSightSyncPayload current() { return new OreSightSyncPayload(OreSightTable.rawJson()); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
