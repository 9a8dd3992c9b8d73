/*
 * Moves five handbook fields in one fixed layout: three booleans, a 4-byte int and an 8-byte long,
 * 15 bytes in all, with decode reading them in the order encode writes them.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: the player's handbook state (unlock flags, dissolution uses and day stamp,
 * and whether the guidebook is bound).
 */
public record HandbookSyncPayload(boolean dissolutionUnlocked,
                                  boolean classBrowserUnlocked,
                                  int dissolutionUsesToday,
                                  long dissolutionLastDay,
                                  boolean guidebookBound) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HandbookSyncPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "handbook_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HandbookSyncPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public HandbookSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    // Arguments are evaluated left to right, so these reads match the write order
                    // below: two flags, the use count, the day stamp, then the bound flag.
                    return new HandbookSyncPayload(buf.readBoolean(), buf.readBoolean(),
                            buf.readInt(), buf.readLong(), buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, HandbookSyncPayload p) {
                    buf.writeBoolean(p.dissolutionUnlocked());
                    buf.writeBoolean(p.classBrowserUnlocked());
                    // Fixed-width writes keep every message the same size whatever the values are.
                    buf.writeInt(p.dissolutionUsesToday());
                    buf.writeLong(p.dissolutionLastDay());
                    buf.writeBoolean(p.guidebookBound());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
