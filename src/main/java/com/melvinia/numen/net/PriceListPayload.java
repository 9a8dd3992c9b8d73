package com.melvinia.numen.net;

import com.melvinia.network.Wire;
import com.melvinia.numen.PriceTable;
import com.melvinia.numen.core.Entry;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A block/item price list, sent to the client split into parts of at most
 * {@link #PART_ROWS} rows each. Each row is keyed by raw registry id; the client
 * puts the parts back together with {@link #accept}.
 */
public record PriceListPayload(int list, int part, int parts, int[] rawIds, PriceTable.Row[] rows) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PriceListPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "price_list"));

    /** Rows per part. */
    static final int PART_ROWS = 8192;

    /** Split a table into parts that each fit, and tag them as one list. */
    public static List<PriceListPayload> partsOf(PriceTable table, int list) {
        List<int[]> idParts = new ArrayList<>();
        List<PriceTable.Row[]> rowParts = new ArrayList<>();
        // These buffers are refilled for every part, so each full part is cloned before the loop
        // writes over them again.
        int[] ids = new int[PART_ROWS];
        PriceTable.Row[] rows = new PriceTable.Row[PART_ROWS];
        int n = 0;
        for (int id = 0; id < table.capacity(); id++) {
            PriceTable.Row row = table.at(id);
            if (row == null) continue;
            ids[n] = id;
            rows[n] = row;
            // A part is flushed as soon as it holds PART_ROWS rows. For example, 16384 rows make
            // exactly two full parts and leave n at 0, so no trailing empty part is added.
            if (++n == PART_ROWS) {
                idParts.add(ids.clone());
                rowParts.add(rows.clone());
                n = 0;
            }
        }
        if (n > 0 || idParts.isEmpty()) {
            // A table with nothing in it is still one list, so it travels as one
            // empty part rather than no part at all.
            idParts.add(Arrays.copyOf(ids, n));
            rowParts.add(Arrays.copyOf(rows, n));
        }
        // Every part carries the same total, which accept checks against the list it is holding.
        List<PriceListPayload> out = new ArrayList<>(idParts.size());
        for (int p = 0; p < idParts.size(); p++)
            out.add(new PriceListPayload(list, p, idParts.size(), idParts.get(p), rowParts.get(p)));
        return out;
    }

    // Per row: raw id varint, a flags byte (rule in the low bits), then one to three doubles.
    // The counts read from the wire are bounded.
    private static final int FULL = 1 << 4;
    private static final int BASE = 1 << 5;

    public static final StreamCodec<RegistryFriendlyByteBuf, PriceListPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public PriceListPayload decode(RegistryFriendlyByteBuf buf) {
                    int list = buf.readVarInt();
                    int part = buf.readVarInt();
                    int parts = Wire.count(buf, 1024);
                    int n = Wire.count(buf, PART_ROWS);
                    // This keeps part within [0, parts), so accept can index its array by part
                    // without a range check.
                    if (parts < 1 || part < 0 || part >= parts)
                        throw new DecoderException("price list part " + part + " of " + parts);
                    int[] rawIds = new int[n];
                    PriceTable.Row[] rows = new PriceTable.Row[n];
                    // The rule must fit the low four bits. The encoder ORs the ordinal straight
                    // into the flags byte, so a Rule with more than 16 constants would run into
                    // the FULL bit.
                    Entry.Rule[] rules = Entry.Rule.values();
                    for (int i = 0; i < n; i++) {
                        rawIds[i] = buf.readVarInt();
                        int flags = buf.readUnsignedByte();
                        int rule = flags & 0x0F;
                        if (rule >= rules.length) throw new DecoderException("price list rule " + rule);
                        double value = buf.readDouble();
                        // An absent full or base means it equalled value when encoded.
                        double full = (flags & FULL) != 0 ? buf.readDouble() : value;
                        double base = (flags & BASE) != 0 ? buf.readDouble() : value;
                        rows[i] = new PriceTable.Row(value, full, base, rules[rule]);
                    }
                    return new PriceListPayload(list, part, parts, rawIds, rows);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, PriceListPayload p) {
                    buf.writeVarInt(p.list());
                    buf.writeVarInt(p.part());
                    buf.writeVarInt(p.parts());
                    // Rows are paired with rawIds by index, so rows must be at least as long as
                    // rawIds.
                    buf.writeVarInt(p.rawIds().length);
                    for (int i = 0; i < p.rawIds().length; i++) {
                        PriceTable.Row row = p.rows()[i];
                        // full and base are only written when they differ from value;
                        // a flag bit says which ones follow.
                        boolean full = Double.compare(row.full(), row.value()) != 0;
                        boolean base = Double.compare(row.base(), row.value()) != 0;
                        buf.writeVarInt(p.rawIds()[i]);
                        buf.writeByte(row.rule().ordinal() | (full ? FULL : 0) | (base ? BASE : 0));
                        buf.writeDouble(row.value());
                        if (full) buf.writeDouble(row.full());
                        if (base) buf.writeDouble(row.base());
                    }
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }

    // One list is assembled at a time. A part for a new list discards the
    // partial one.
    private static int assembling = -1;
    private static PriceListPayload[] received = new PriceListPayload[0];

    /**
     * Receive a part; produces the finished table when the last one lands, or
     * null while still assembling. {@code capacity} is the client's registry size
     * to place the rows into. A part whose count does not match the list in hand
     * is ignored.
     */
    @Nullable
    public static PriceTable accept(PriceListPayload part, int capacity) {
        // A part from a different list throws away whatever was partly assembled.
        if (part.list() != assembling) {
            assembling = part.list();
            received = new PriceListPayload[part.parts()];
        }
        // This check stops a part that claims another total from writing past the array sized by
        // the first part.
        if (part.parts() != received.length) return null;
        received[part.part()] = part;

        // A duplicate part only overwrites its own slot; the table is built only once every slot
        // is filled.
        for (PriceListPayload p : received) if (p == null) return null;
        PriceTable.Row[] rows = new PriceTable.Row[capacity];
        for (PriceListPayload p : received)
            for (int i = 0; i < p.rawIds().length; i++) {
                int id = p.rawIds()[i];
                // Ids outside the client's registry size are dropped rather than failing the whole
                // list.
                if (id >= 0 && id < rows.length) rows[id] = p.rows()[i];
            }
        // Resetting here means a later list with the same number starts fresh instead of
        // completing at once.
        received = new PriceListPayload[0];
        assembling = -1;
        return new PriceTable(rows);
    }

    /** Drops any partly assembled list. */
    public static void forget() {
        received = new PriceListPayload[0];
        assembling = -1;
    }
}
