/*
 * Carries the server's material rows to clients: current() snapshots MaterialRegistry, and CODEC
 * writes a row count followed by five fields per row, which decode reads back into a list. The
 * buffer has no field tags, so encode and decode must keep the same field order.
 */
package com.melvinia.network;

import com.melvinia.value.MaterialRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The server's material table projected as rows for clients, so client-side
 * views show the same tuned values and additive state the server uses.
 */
public record MaterialSyncPayload(List<MaterialRegistry.SyncedRow> rows)
        implements CustomPacketPayload {

    public static final Type<MaterialSyncPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "material_sync"));

    /**
     * Takes a fresh registry snapshot, so each call reflects the table as it is when sent.
     */
    public static MaterialSyncPayload current() {
        return new MaterialSyncPayload(MaterialRegistry.snapshotForSync());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, MaterialSyncPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public MaterialSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    int n = Wire.count(buf);
                    List<MaterialRegistry.SyncedRow> rows = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // Java evaluates arguments left to right, so the reads take id, tag, name,
                        // tier and additive in the order encode writes them.
                        rows.add(new MaterialRegistry.SyncedRow(buf.readUtf(),
                                buf.readBoolean(), buf.readUtf(),
                                buf.readDouble(), buf.readVarInt()));
                    }
                    return new MaterialSyncPayload(rows);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, MaterialSyncPayload payload) {
                    // Count goes first so decode knows how many rows follow; an empty list sends
                    // only a zero.
                    buf.writeVarInt(payload.rows().size());
                    for (MaterialRegistry.SyncedRow row : payload.rows()) {
                        buf.writeUtf(row.id());
                        buf.writeBoolean(row.tag());
                        buf.writeUtf(row.name());
                        buf.writeDouble(row.tier());
                        buf.writeVarInt(row.additive());
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
