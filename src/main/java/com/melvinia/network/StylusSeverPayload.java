/*
 * Serializes a severed stylus link as a packed position followed by three raw floats. The position
 * travels as a variable-length long and is unpacked into a BlockPos only when senderPos is called.
 */
package com.melvinia.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A severed stylus link: the sender's packed block position and the link's endpoint.
 */
public record StylusSeverPayload(long sender, float endX, float endY, float endZ) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StylusSeverPayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "stylus_sever"));

    /**
     * The field order in this list fixes the wire order: sender, then endX, endY, endZ.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StylusSeverPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, StylusSeverPayload::sender,
            ByteBufCodecs.FLOAT, StylusSeverPayload::endX,
            ByteBufCodecs.FLOAT, StylusSeverPayload::endY,
            ByteBufCodecs.FLOAT, StylusSeverPayload::endZ,
            StylusSeverPayload::new);

    /**
     * Builds a new BlockPos from the packed long on every call; the result is meaningful only for
     * a value produced by BlockPos.asLong.
     */
    public BlockPos senderPos() {
        return BlockPos.of(sender);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
