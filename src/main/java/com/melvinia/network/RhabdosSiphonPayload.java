package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RhabdosSiphonPayload(int holder, byte kind, int entity, long pos, float left, byte side) implements CustomPacketPayload {
    /**
     * {@link #kind} is one of {@link #NONE}, {@link #ENTITY}, {@link #BLOCK} or {@link #POUR}.
     * {@link #side} is a block face, or {@link #NO_SIDE} when there is none.
     */
    public static final byte NONE = 0;
    public static final byte ENTITY = 1;
    public static final byte BLOCK = 2;
    /** No face to act toward. */
    public static final byte NO_SIDE = -1;
    /**
     * POUR is a kind value, not a side, despite where it is declared.
     */
    public static final byte POUR = 3;
    public static final Type<RhabdosSiphonPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "rhabdos_siphon"));

    /**
     * The composite order fixes the wire order: holder, kind, entity, pos, left, side. A side of
     * NO_SIDE travels as the byte -1 and arrives as -1.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RhabdosSiphonPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, RhabdosSiphonPayload::holder,
            ByteBufCodecs.BYTE, RhabdosSiphonPayload::kind,
            ByteBufCodecs.INT, RhabdosSiphonPayload::entity,
            ByteBufCodecs.VAR_LONG, RhabdosSiphonPayload::pos,
            ByteBufCodecs.FLOAT, RhabdosSiphonPayload::left,
            ByteBufCodecs.BYTE, RhabdosSiphonPayload::side,
            RhabdosSiphonPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
