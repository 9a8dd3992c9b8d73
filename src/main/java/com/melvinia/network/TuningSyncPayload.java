/*
 * Moves a snapshot of tuning data from the server to the client in one packet. The current method
 * gathers one Table per entry of TuningTable.ALL, plus the MobValue and SigilPatternManager raw
 * snapshots. The codec writes the tables, then the mob map, then the sigil text. On the receiving
 * side, apply hands the mob map and sigil text to their owners first, then matches each table to a
 * known one by path. Counts are read through Wire.count, which rejects a negative or oversized
 * count before any list or map is allocated.
 */
package com.melvinia.network;

import com.melvinia.sigil.SigilPatternManager;
import com.melvinia.value.MobValue;
import com.melvinia.value.TuningTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-to-client sync of everything {@link TuningTable} owns, plus the mob-value overrides and the raw sigil
 * patterns.
 */
public record TuningSyncPayload(
        List<Table> tables,
        /** Snapshot of {@link MobValue}'s raw overrides. */
        Map<String, String> mobs,
        /** Snapshot of {@link SigilPatternManager}'s raw patterns. */
        String sigils) implements CustomPacketPayload {

    /** One table's worth of overrides. */
    public record Table(String path, Map<String, Double> values) {}

    public static final CustomPacketPayload.Type<TuningSyncPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "tuning_sync"));

    /** Snapshot everything currently synced, server side. */
    public static TuningSyncPayload current() {
        // Sized to ALL.length because the loop adds exactly one Table per known table.
        List<Table> tables = new ArrayList<>(TuningTable.ALL.length);
        for (TuningTable table : TuningTable.ALL) {
            tables.add(new Table(table.path(), table.snapshotForSync()));
        }
        return new TuningSyncPayload(tables, MobValue.snapshotRaw(), SigilPatternManager.INSTANCE.snapshotRaw());
    }

    /** Apply this snapshot on the client. Unknown table paths are skipped silently. */
    public void apply() {
        MobValue.applySynced(mobs);
        SigilPatternManager.INSTANCE.applySynced(sigils);
        for (Table table : tables) {
            // Linear search by path that stops at the first match; a table whose path matches none
            // is skipped, and two tables sharing a path are both applied in turn, the later one
            // last.
            for (TuningTable known : TuningTable.ALL) {
                if (known.path().equals(table.path())) {
                    known.applySynced(table.values());
                    break;
                }
            }
        }
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, TuningSyncPayload> CODEC = new StreamCodec<>() {
        @Override
        public TuningSyncPayload decode(RegistryFriendlyByteBuf buf) {
            // Wire.count throws DecoderException for a count below 0 or above 65,536, which aborts
            // the whole decode.
            int tableCount = Wire.count(buf);
            List<Table> tables = new ArrayList<>(tableCount);
            for (int i = 0; i < tableCount; i++) {
                String path = buf.readUtf();
                int valueCount = Wire.count(buf);
                // LinkedHashMap keeps entries in wire order; a key repeated on the wire keeps its
                // first position but takes the later value.
                Map<String, Double> values = new LinkedHashMap<>(Math.max(4, valueCount));
                for (int j = 0; j < valueCount; j++) {
                    values.put(buf.readUtf(), buf.readDouble());
                }
                tables.add(new Table(path, values));
            }
            int mobCount = Wire.count(buf);
            Map<String, String> mobs = new LinkedHashMap<>(Math.max(4, mobCount));
            for (int i = 0; i < mobCount; i++) {
                mobs.put(buf.readUtf(), buf.readUtf());
            }
            // The sigil text gets the larger Wire.MAX_TEXT limit of 1,048,576 characters, while
            // paths and keys use readUtf's default limit; encode passes the same limit so both
            // sides agree.
            String sigils = buf.readUtf(Wire.MAX_TEXT);
            return new TuningSyncPayload(tables, mobs, sigils);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, TuningSyncPayload payload) {
            // Each count written here must stay within Wire.MAX_COUNT (65,536) for decode to
            // accept it.
            buf.writeVarInt(payload.tables().size());
            for (Table table : payload.tables()) {
                buf.writeUtf(table.path());
                buf.writeVarInt(table.values().size());
                for (Map.Entry<String, Double> entry : table.values().entrySet()) {
                    buf.writeUtf(entry.getKey());
                    buf.writeDouble(entry.getValue());
                }
            }
            buf.writeVarInt(payload.mobs().size());
            for (Map.Entry<String, String> entry : payload.mobs().entrySet()) {
                buf.writeUtf(entry.getKey());
                buf.writeUtf(entry.getValue());
            }
            buf.writeUtf(payload.sigils(), Wire.MAX_TEXT);
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
