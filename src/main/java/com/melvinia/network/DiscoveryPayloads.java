package com.melvinia.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Payloads for the discovery system.
 *
 * {@code DiscoverySyncPayload} is server→client: it carries a player's discovery state.
 * {@code DiscoverRequestPayload} and {@code DiscoverBlockRequestPayload} are client→server scan requests.
 */
public final class DiscoveryPayloads {
    private DiscoveryPayloads() {}

    /** Client→server: "I just finished scanning entity {@code entityId}." */
    public record DiscoverRequestPayload(int entityId) implements CustomPacketPayload {
        public static final Type<DiscoverRequestPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "discover_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, DiscoverRequestPayload> CODEC = new StreamCodec<>() {
            @Override public DiscoverRequestPayload decode(RegistryFriendlyByteBuf buf) {
                return new DiscoverRequestPayload(buf.readVarInt());
            }
            @Override public void encode(RegistryFriendlyByteBuf buf, DiscoverRequestPayload p) {
                // The entity id is sent as a VarInt, so a negative id would take five bytes.
                buf.writeVarInt(p.entityId);
            }
        };

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Client->server: "I just finished scanning a block at {@code pos}". */
    public record DiscoverBlockRequestPayload(long pos) implements CustomPacketPayload {
        public static final Type<DiscoverBlockRequestPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "discover_block_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, DiscoverBlockRequestPayload> CODEC = new StreamCodec<>() {
            @Override public DiscoverBlockRequestPayload decode(RegistryFriendlyByteBuf buf) {
                // A fixed 8-byte long rather than a VarLong, because values with high bits set
                // would cost ten bytes as a VarLong.
                return new DiscoverBlockRequestPayload(buf.readLong());
            }
            @Override public void encode(RegistryFriendlyByteBuf buf, DiscoverBlockRequestPayload p) {
                buf.writeLong(p.pos);
            }
        };

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Client→server: "send me my discovery state". */
    public record DiscoveryResyncRequestPayload() implements CustomPacketPayload {
        public static final Type<DiscoveryResyncRequestPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "discovery_resync_request"));
        /**
         * unit writes no bytes and always decodes to this same shared instance. Arrival of the
         * packet is the whole request.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DiscoveryResyncRequestPayload> CODEC =
                StreamCodec.unit(new DiscoveryResyncRequestPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * Server→client: the player's discovery state plus the outcome of their last scan.
     *
     * @param full if true the state lists are complete; otherwise they are an incremental update.
     */
    public record DiscoverySyncPayload(
            boolean full,
            List<Integer> items,
            int scannedItem,
            List<Integer> newlyDerived,
            List<String> mobs,
            String newMob,
            List<String> newStudies,
            float numen,
            byte source,
            float health, float attack, boolean ability, float regenPerSec,
            float insight, String page,
            int paidLesser, int paidPure, int paidGreater, int paidXp) implements CustomPacketPayload {
        public static final Type<DiscoverySyncPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("melvinia", "discovery_sync"));

        /**
         * Nineteen fields in a fixed order. Adding one means inserting both its read and its write
         * at the same position.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DiscoverySyncPayload> CODEC = new StreamCodec<>() {

            // Used for mobs and newStudies. Each string uses the default length limit.
            private List<String> readList(RegistryFriendlyByteBuf buf) {
                int n = Wire.count(buf);
                List<String> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(buf.readUtf());
                return out;
            }

            private void writeList(RegistryFriendlyByteBuf buf, List<String> list) {
                buf.writeVarInt(list.size());
                for (String s : list) buf.writeUtf(s);
            }

            private List<Integer> readIds(RegistryFriendlyByteBuf buf) {
                int n = Wire.count(buf);
                List<Integer> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(buf.readVarInt());
                return out;
            }

            private void writeIds(RegistryFriendlyByteBuf buf, List<Integer> list) {
                buf.writeVarInt(list.size());
                // Each Integer is unboxed here, so a null element throws NullPointerException
                // during encode.
                for (int v : list) buf.writeVarInt(v);
            }

            // Every read must mirror encode field by field, since nothing on the wire marks field
            // boundaries.
            @Override public DiscoverySyncPayload decode(RegistryFriendlyByteBuf buf) {
                boolean full = buf.readBoolean();
                List<Integer> items = readIds(buf);
                int scannedItem = buf.readVarInt();
                List<Integer> newlyDerived = readIds(buf);
                List<String> mobs = readList(buf);
                // newMob and page are plain strings on the wire, so they must be non-null when
                // encoding. Writing a null string throws.
                String newMob = buf.readUtf();
                List<String> newStudies = readList(buf);
                float numen = buf.readFloat();
                // source is a single byte, so only its low 8 bits survive the trip.
                byte source = buf.readByte();
                float health = buf.readFloat();
                float attack = buf.readFloat();
                boolean ability = buf.readBoolean();
                float regenPerSec = buf.readFloat();
                float insight = buf.readFloat();
                String page = buf.readUtf();
                // The paid counts are VarInts, so a negative value takes five bytes instead of one
                // or two.
                int paidLesser = buf.readVarInt();
                int paidPure = buf.readVarInt();
                int paidGreater = buf.readVarInt();
                int paidXp = buf.readVarInt();
                return new DiscoverySyncPayload(full, items, scannedItem, newlyDerived, mobs, newMob, newStudies,
                        numen, source, health, attack, ability, regenPerSec, insight, page,
                        paidLesser, paidPure, paidGreater, paidXp);
            }

            @Override public void encode(RegistryFriendlyByteBuf buf, DiscoverySyncPayload p) {
                buf.writeBoolean(p.full);
                writeIds(buf, p.items);
                buf.writeVarInt(p.scannedItem);
                writeIds(buf, p.newlyDerived);
                writeList(buf, p.mobs);
                buf.writeUtf(p.newMob);
                writeList(buf, p.newStudies);
                buf.writeFloat(p.numen);
                buf.writeByte(p.source);
                buf.writeFloat(p.health);
                buf.writeFloat(p.attack);
                buf.writeBoolean(p.ability);
                buf.writeFloat(p.regenPerSec);
                buf.writeFloat(p.insight);
                buf.writeUtf(p.page);
                buf.writeVarInt(p.paidLesser);
                buf.writeVarInt(p.paidPure);
                buf.writeVarInt(p.paidGreater);
                buf.writeVarInt(p.paidXp);
            }
        };

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
