/*
 * Serializes a list of edge records used to draw a flow network. Encode writes a VarInt edge
 * count, then each edge's fields in a fixed order, and decode reads them back in that same order
 * to rebuild the list. The state and kind constants are the byte values stored in each edge, and
 * ID names the channel the payload travels on. Any field added to EdgeVis must be written and read
 * at the same position in both methods, or every later field in the stream shifts.
 */
package com.melvinia.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Server→client: a snapshot of flow-network edges. Each edge carries its endpoints plus
 * kind/state/rate for drawing.
 */
public record FlowNetPayload(List<EdgeVis> edges) implements CustomPacketPayload {

    // ---- edge states (byte on the wire) ----
    public static final byte STATE_IDLE = 0;
    /**
     * Written and read as the edge's state byte with no mapping, so both sides must use these
     * exact numbers.
     */
    public static final byte STATE_FLOWING = 1;
    public static final byte STATE_PAUSED = 2;

    // ---- node kinds (byte on the wire) ----
    public static final byte KIND_NUMEN = 0;
    /**
     * Kind bytes pass through the codec unchanged, just like the state bytes.
     */
    public static final byte KIND_ITEM = 1;

    /// One source→target edge.
    ///
    /// @param rawStart flag sent with the start endpoint
    /// @param rawEnd   flag sent with the end endpoint
    /// @param sender   the source's block pos
    /// @param target   an optional destination block pos, or {@code null}
    public record EdgeVis(BlockPos sender,
                          float startX, float startY, float startZ, boolean rawStart,
                          float endX, float endY, float endZ, boolean rawEnd,
                          byte kind, byte state, float rate, @Nullable BlockPos target) {
    }

    public static final Type<FlowNetPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "flow_net"));

    /**
     * After the count, each edge takes 41 bytes when target is null and 49 when it is set: 8 for
     * the sender long, 12 plus 1 for each endpoint's floats and flag, 1 each for kind and state, 4
     * for rate, 1 for the presence flag and 8 for the target.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlowNetPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public FlowNetPayload decode(RegistryFriendlyByteBuf buf) {
                    // The count comes from Wire.count and sets both the list's initial capacity
                    // and the number of loop passes; a count of zero yields an empty list.
                    int count = Wire.count(buf); // peer-supplied count
                    List<EdgeVis> list = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        BlockPos sender = BlockPos.of(buf.readLong());
                        float sx = buf.readFloat();
                        float sy = buf.readFloat();
                        float sz = buf.readFloat();
                        boolean rawStart = buf.readBoolean();
                        float ex = buf.readFloat();
                        float ey = buf.readFloat();
                        float ez = buf.readFloat();
                        boolean rawEnd = buf.readBoolean();
                        byte kind = buf.readByte();
                        byte state = buf.readByte();
                        float rate = buf.readFloat();
                        // A true flag means a packed position follows; false means the edge has no
                        // target and nothing more is read for it.
                        BlockPos target = buf.readBoolean() ? BlockPos.of(buf.readLong()) : null;
                        list.add(new EdgeVis(sender, sx, sy, sz, rawStart, ex, ey, ez, rawEnd, kind, state, rate, target));
                    }
                    return new FlowNetPayload(list);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, FlowNetPayload p) {
                    buf.writeVarInt(p.edges().size());
                    for (EdgeVis e : p.edges()) {
                        buf.writeLong(e.sender().asLong());
                        buf.writeFloat(e.startX());
                        buf.writeFloat(e.startY());
                        buf.writeFloat(e.startZ());
                        buf.writeBoolean(e.rawStart());
                        buf.writeFloat(e.endX());
                        buf.writeFloat(e.endY());
                        buf.writeFloat(e.endZ());
                        buf.writeBoolean(e.rawEnd());
                        buf.writeByte(e.kind());
                        buf.writeByte(e.state());
                        buf.writeFloat(e.rate());
                        // The presence flag must come before the optional long so decode knows
                        // whether to read it.
                        buf.writeBoolean(e.target() != null);
                        if (e.target() != null) buf.writeLong(e.target().asLong());
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
