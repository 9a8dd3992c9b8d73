/*
 * Sends a list of stone bars as a VarInt count followed by a fixed 17-byte record per stone: the
 * packed position long, the stored and capacity floats, and the always-on flag. Decode rebuilds
 * the list in the same order it was written.
 */
package com.melvinia.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Numen-stone fill bars. Each entry carries a stone's position, its stored charge, its capacity
 * and an always-on flag.
 */
public record NumenBarPayload(List<StoneBar> stones) implements CustomPacketPayload {

    /**
     * Stored and capacity are sent as two separate raw floats; no ratio or clamping is applied
     * here.
     */
    public record StoneBar(BlockPos pos, float stored, float capacity, boolean alwaysOn) { }

    public static final CustomPacketPayload.Type<NumenBarPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "numen_bar"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NumenBarPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public NumenBarPayload decode(RegistryFriendlyByteBuf buf) {
                    // The count from Wire.count sizes both the list and the loop, so a count of
                    // zero decodes to an empty list.
                    int count = Wire.count(buf); // peer-supplied count
                    List<StoneBar> list = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // Arguments evaluate left to right, so stored is read before capacity,
                        // exactly as encode writes them.
                        list.add(new StoneBar(BlockPos.of(buf.readLong()),
                                buf.readFloat(), buf.readFloat(), buf.readBoolean()));
                    }
                    return new NumenBarPayload(list);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, NumenBarPayload p) {
                    buf.writeVarInt(p.stones().size());
                    for (StoneBar s : p.stones()) {
                        buf.writeLong(s.pos().asLong());
                        buf.writeFloat(s.stored());
                        buf.writeFloat(s.capacity());
                        buf.writeBoolean(s.alwaysOn());
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
