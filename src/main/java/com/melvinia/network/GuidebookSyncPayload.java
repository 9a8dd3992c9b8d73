/*
 * Carries the guidebook progression state from server to client as a custom payload. TYPE
 * identifies it, and CODEC writes two booleans, an int and a long in a fixed order, then reads
 * them back in that same order.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → Client: syncs the guidebook progression state.
 */
public record GuidebookSyncPayload(
        boolean dissolutionUnlocked,
        boolean classBrowserUnlocked,
        int dissolutionUsesToday,
        long dissolutionLastDay
) implements CustomPacketPayload {

    public static final Type<GuidebookSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "guidebook_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GuidebookSyncPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public GuidebookSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates constructor arguments left to right, so the reads fill the
                    // record components in declaration order, which matches encode.
                    return new GuidebookSyncPayload(
                            buf.readBoolean(), buf.readBoolean(),
                            buf.readInt(), buf.readLong());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, GuidebookSyncPayload payload) {
                    // Each boolean takes 1 byte, the int 4 and the long 8, so every payload is 14
                    // bytes.
                    buf.writeBoolean(payload.dissolutionUnlocked);
                    buf.writeBoolean(payload.classBrowserUnlocked);
                    buf.writeInt(payload.dissolutionUsesToday);
                    buf.writeLong(payload.dissolutionLastDay);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
