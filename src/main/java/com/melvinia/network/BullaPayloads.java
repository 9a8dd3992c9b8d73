package com.melvinia.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Payloads for bullae. Three streams:
 * <ul>
 *   <li>{@link SyncPayload} — S→C: every tracked bulla with its endpoints, {@code progress},
 *       progress rate and item.</li>
 *   <li>{@link GonePayload} — S→C: a bulla left, with its position and an FX kind.</li>
 *   <li>{@link ActPayload} — C→S: "I grabbed/popped this bulla."</li>
 * </ul>
 */
public final class BullaPayloads {
    /**
     * ACT_ values go in ActPayload.action and FX_ values in GonePayload.fx. The two sets share
     * numbers but are separate. The codecs pass any byte through unchecked.
     */
    public static final byte ACT_POP = 0;
    public static final byte ACT_GRAB = 1;
    public static final byte FX_POP = 0;
    public static final byte FX_GRAB = 1;
    public static final byte FX_ARRIVE = 2;
    private BullaPayloads() {}

    /** S→C: the live set. */
    public record SyncPayload(List<Vis> bullae) implements CustomPacketPayload {
        /** start→end + progress; {@code progressPerTick} is the ramp rate. */
        public record Vis(long id, float sx, float sy, float sz, float ex, float ey, float ez,
                          float progress, float progressPerTick, ItemStack stack) {}

        public static final Type<SyncPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("melvinia", "bulla_sync"));

        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC = new StreamCodec<>() {
            @Override
            public SyncPayload decode(RegistryFriendlyByteBuf buf) {
                // The count is read via Wire.count but written as a plain VarInt in encode, so the
                // two must stay compatible.
                int n = Wire.count(buf);
                List<Vis> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Read order must match encode exactly: id, start xyz, end xyz, progress,
                    // progressPerTick, then the stack. That is ten values per bulla.
                    list.add(new Vis(buf.readVarLong(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)));
                }
                return new SyncPayload(list);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncPayload pl) {
                buf.writeVarInt(pl.bullae().size());
                for (Vis v : pl.bullae()) {
                    // As a VarLong, small non-negative ids take few bytes, while a negative id
                    // takes the full ten.
                    buf.writeVarLong(v.id());
                    buf.writeFloat(v.sx());
                    buf.writeFloat(v.sy());
                    buf.writeFloat(v.sz());
                    buf.writeFloat(v.ex());
                    buf.writeFloat(v.ey());
                    buf.writeFloat(v.ez());
                    buf.writeFloat(v.progress());
                    buf.writeFloat(v.progressPerTick());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, v.stack());
                }
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** S→C: a bulla left the live set. {@code (x,y,z)} is where it was; {@code fx} is one of the FX_ constants. */
    public record GonePayload(long id, float x, float y, float z, byte fx) implements CustomPacketPayload {
        public static final Type<GonePayload> ID = new Type<>(Identifier.fromNamespaceAndPath("melvinia", "bulla_gone"));
        /**
         * ofMember takes the encoder (payload, buf) first and the decoder second. The decoder's
         * argument order is evaluated left to right and must mirror these writes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GonePayload> CODEC =
                StreamCodec.ofMember(
                        (pl, buf) -> {
                            buf.writeVarLong(pl.id());
                            buf.writeFloat(pl.x());
                            buf.writeFloat(pl.y());
                            buf.writeFloat(pl.z());
                            // Only the low 8 bits of fx are sent.
                            buf.writeByte(pl.fx());
                        },
                        buf -> new GonePayload(buf.readVarLong(),
                                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readByte()));
        @Override
        public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** C→S: "I grabbed / popped this bulla"; {@code action} is one of the ACT_ constants. */
    public record ActPayload(long id, byte action) implements CustomPacketPayload {
        public static final Type<ActPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("melvinia", "bulla_act"));
        /**
         * Same layout rule as GonePayload: id as VarLong, then one action byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ActPayload> CODEC =
                StreamCodec.ofMember(
                        (pl, buf) -> {
                            buf.writeVarLong(pl.id());
                            buf.writeByte(pl.action());
                        },
                        buf -> new ActPayload(buf.readVarLong(), buf.readByte()));
        @Override
        public Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
