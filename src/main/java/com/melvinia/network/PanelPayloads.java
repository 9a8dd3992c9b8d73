/*
 * Groups the panel's payload records, each with its own channel under the melvinia namespace and a
 * codec built by StreamCodec.composite. That codec writes the listed fields in order and, on
 * decode, passes them back to the record constructor in the same order. Open and refresh messages
 * carry an NBT compound snapshot; pick and wire messages carry longs and ring numbers as
 * variable-length integers; request and closed messages carry one byte; and the bank cap message
 * carries two fixed 4-byte ints.
 */
package com.melvinia.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The panel payloads — seven records sharing one file, each with an {@code ID} and a composite {@code CODEC}.
 */
public final class PanelPayloads {

    /**
     * The private constructor keeps this class a holder for the nested records only.
     */
    private PanelPayloads() {}

    /** Open the panel: a {@code kind} byte and an NBT snapshot. */
    public record OpenPayload(byte kind, CompoundTag snapshot) implements CustomPacketPayload {

        public static final Type<OpenPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "panel_open"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BYTE, OpenPayload::kind,
                        ByteBufCodecs.COMPOUND_TAG, OpenPayload::snapshot,
                        OpenPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A fresh snapshot for an open panel. */
    public record RefreshPayload(CompoundTag snapshot) implements CustomPacketPayload {

        public static final Type<RefreshPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "panel_refresh"));

        /**
         * Holds only the snapshot, using the same compound tag codec as the open message but
         * without the kind byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RefreshPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.COMPOUND_TAG, RefreshPayload::snapshot,
                        RefreshPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A pick by act position and ring. */
    // @formatter:off
    public record PickPayload(long actPos, int ring) implements CustomPacketPayload {

        public static final Type<PickPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "panel_pick"));

        /**
         * VAR_LONG takes 1 byte for values 0 to 127 and up to 10 bytes for large or negative
         * values, since a negative long has its top bit set.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PickPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_LONG, PickPayload::actPos,
                        ByteBufCodecs.VAR_INT, PickPayload::ring,
                        PickPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }
    // @formatter:on

    /** A request selected by the {@link #what} byte ({@link #READING} or {@link #PURSE}). */
    // @formatter:off
    public record RequestPayload(byte what) implements CustomPacketPayload {

        /**
         * READING and PURSE are the values of the what byte; the codec sends the byte as is, so
         * other values also decode without error.
         */
        public static final byte READING = 0;
        public static final byte PURSE = 1;

        public static final Type<RequestPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "panel_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RequestPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.BYTE, RequestPayload::what, RequestPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }
    // @formatter:on

    /** A wire between a mark and an act position at a ring, with a kind byte. */
    // @formatter:off
    public record WirePayload(long mark, long actPos, int ring, byte kind) implements CustomPacketPayload {

        public static final Type<WirePayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "panel_wire"));

        /**
         * mark and actPos share the VAR_LONG type, so swapping their lines here would still
         * compile but would exchange the two values on the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WirePayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_LONG, WirePayload::mark,
                        ByteBufCodecs.VAR_LONG, WirePayload::actPos,
                        ByteBufCodecs.VAR_INT, WirePayload::ring,
                        ByteBufCodecs.BYTE, WirePayload::kind,
                        WirePayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }
    // @formatter:on

    /** A bank's cap, identified by entity id. */
    public record BankCapPayload(int entityId, int cap) implements CustomPacketPayload {

        /**
         * INT is a fixed 4-byte encoding, so each bank cap message is 8 bytes whatever the values
         * are.
         */
        public static final Type<BankCapPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "panel_bank_cap"));

        public static final StreamCodec<RegistryFriendlyByteBuf, BankCapPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.INT, BankCapPayload::entityId,
                        ByteBufCodecs.INT, BankCapPayload::cap,
                        BankCapPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** The panel closed. */
    public record ClosedPayload(byte unused) implements CustomPacketPayload {

        public static final Type<ClosedPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "panel_closed"));

        /**
         * The single byte is written and read unchanged; this record has no other content.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClosedPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.BYTE, ClosedPayload::unused, ClosedPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
