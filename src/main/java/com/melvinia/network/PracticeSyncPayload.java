/*
 * Sends the whole list of practice nodes as NodeView records. For each node the encoder writes
 * identity and layout fields, the ids of previous nodes, cost and progress, and the accepted item
 * specs. It then writes the mob and page fields, two flags and a cut-down chest list. The decoder
 * reads the same fields in the same order and rebuilds each NodeView positionally. Chests travel
 * as a five-field header only.
 */
package com.melvinia.network;

import com.melvinia.practice.NodeView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The practice nodes as views. */
public record PracticeSyncPayload(List<NodeView> nodes) implements CustomPacketPayload {

    public static final Type<PracticeSyncPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "practice_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PracticeSyncPayload> CODEC = new StreamCodec<>() {
        @Override
        public PracticeSyncPayload decode(RegistryFriendlyByteBuf buf) {
            int nodeCount = Wire.count(buf);
            List<NodeView> nodes = new ArrayList<>(nodeCount);
            for (int i = 0; i < nodeCount; i++) {
                String id = buf.readUtf();
                String label = buf.readUtf();
                // kind and state are var-ints, while x and y are fixed four-byte ints. Each read
                // must use the same width as its write in encode, or every later field shifts.
                int kind = buf.readVarInt();
                int state = buf.readVarInt();
                int x = buf.readInt();
                int y = buf.readInt();
                String parent = buf.readUtf();
                int prevCount = Wire.count(buf);
                List<String> prev = new ArrayList<>(prevCount);
                for (int k = 0; k < prevCount; k++) prev.add(buf.readUtf());
                float cost = buf.readFloat();
                float progress = buf.readFloat();
                int acceptCount = Wire.count(buf);
                List<NodeView.AcceptView> accepts = new ArrayList<>(acceptCount);
                for (int k = 0; k < acceptCount; k++) {
                    // Each accept is read as spec, isTag, value, have, which is the order encode
                    // writes them, and is passed positionally to AcceptView.
                    accepts.add(new NodeView.AcceptView(buf.readUtf(), buf.readBoolean(), buf.readFloat(), buf.readVarInt()));
                }
                String mobId = buf.readUtf();
                String page = buf.readUtf();
                float share = buf.readFloat();
                // On the wire summon and exact come before the chest list, although the NodeView
                // constructor takes them after chests. The reads keep wire order and the
                // constructor call below reorders them.
                boolean summon = buf.readBoolean();
                boolean exact = buf.readBoolean();
                int chestCount = Wire.count(buf);
                List<NodeView.ChestView> chests = new ArrayList<>(chestCount);
                for (int k = 0; k < chestCount; k++) {
                    String cid = buf.readUtf();
                    boolean ready = buf.readBoolean();
                    int cstate = buf.readVarInt();
                    boolean pick = buf.readBoolean();
                    String chosen = buf.readUtf();
                    // Only the chest header travels; the list fields arrive empty.
                    chests.add(new NodeView.ChestView(cid, ready, cstate, pick, List.of(), List.of(), chosen, List.of()));
                }
                // x and y fill the same components that encode reads back as uiX and uiY.
                nodes.add(new NodeView(id, label, kind, state, x, y, parent, prev, cost, progress,
                        accepts, mobId, page, share, chests, summon, exact));
            }
            return new PracticeSyncPayload(nodes);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PracticeSyncPayload payload) {
            buf.writeVarInt(payload.nodes.size());
            for (NodeView n : payload.nodes) {
                buf.writeUtf(n.id());
                buf.writeUtf(n.label());
                buf.writeVarInt(n.kind());
                buf.writeVarInt(n.state());
                // Coordinates go as fixed ints, so a negative layout position costs four bytes,
                // where writeVarInt would spend five on any negative value.
                buf.writeInt(n.uiX());
                buf.writeInt(n.uiY());
                buf.writeUtf(n.parent());
                buf.writeVarInt(n.prev().size());
                for (String prev : n.prev()) buf.writeUtf(prev);
                buf.writeFloat(n.cost());
                buf.writeFloat(n.progress());
                buf.writeVarInt(n.accepts().size());
                for (NodeView.AcceptView a : n.accepts()) {
                    buf.writeUtf(a.spec());
                    buf.writeBoolean(a.isTag());
                    buf.writeFloat(a.value());
                    buf.writeVarInt(a.have());
                }
                buf.writeUtf(n.mobId());
                buf.writeUtf(n.page());
                buf.writeFloat(n.share());
                buf.writeBoolean(n.summon());
                buf.writeBoolean(n.exact());
                buf.writeVarInt(n.chests().size());
                // Only the five header fields of each chest are written, so any list contents a
                // ChestView holds are not sent.
                for (NodeView.ChestView c : n.chests()) {
                    buf.writeUtf(c.id());
                    buf.writeBoolean(c.ready());
                    buf.writeVarInt(c.state());
                    buf.writeBoolean(c.pick());
                    buf.writeUtf(c.chosen());
                }
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
