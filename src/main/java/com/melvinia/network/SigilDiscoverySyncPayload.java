/*
 * Syncs one player's sigil discovery state to the client: an integer mask per sigil id, the hint
 * charge count and the last hint refill day. forPlayer refills the player's hints first, then
 * reads all three values through PlayerDataAccessor, so the synced charges reflect that refill.
 * The codec sends the mask map as a count followed by (id, mask) pairs, then the charges, then the
 * day.
 */
package com.melvinia.network;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.sigil.PlayerDiscoveredSigils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server → client sync of per-player sigil discovery state: the discovery mask
 * per sigil id plus the hint charges and the day they were last refilled.
 */
public record SigilDiscoverySyncPayload(
        Map<String, Integer> masks,
        int hintCharges,
        long hintLastDay
) implements CustomPacketPayload {

    public static final Type<SigilDiscoverySyncPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "sigil_discovery_sync"));

    /** Builds the sync payload for the given player. */
    public static SigilDiscoverySyncPayload forPlayer(ServerPlayer player) {
        // Refill first so the synced charges and anchor are current.
        PlayerDiscoveredSigils.refillAndGetHints(player);
        // The player must implement PlayerDataAccessor, or this cast throws ClassCastException.
        var accessor = (PlayerDataAccessor) player;
        // The masks are copied into a new HashMap, so later changes to the player's own map do not
        // alter an already built payload.
        return new SigilDiscoverySyncPayload(
                new HashMap<>(accessor.melvinia$getDiscoveredSigilMasks()),
                accessor.melvinia$getSigilHintCharges(),
                accessor.melvinia$getSigilHintLastDay());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SigilDiscoverySyncPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SigilDiscoverySyncPayload decode(RegistryFriendlyByteBuf buf) {
                    // The count is read through Wire.count where encode wrote a VarInt size.
                    int count = Wire.count(buf);
                    // Order does not matter here, because masks are looked up by sigil id.
                    Map<String, Integer> masks = new HashMap<>(count);
                    for (int i = 0; i < count; i++) {
                        masks.put(buf.readUtf(), buf.readVarInt());
                    }
                    // The charges and the day follow the map, matching the encode order.
                    int hintCharges = buf.readVarInt();
                    long hintLastDay = buf.readLong();
                    return new SigilDiscoverySyncPayload(masks, hintCharges, hintLastDay);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SigilDiscoverySyncPayload p) {
                    buf.writeVarInt(p.masks().size());
                    for (var entry : p.masks().entrySet()) {
                        buf.writeUtf(entry.getKey());
                        buf.writeVarInt(entry.getValue());
                    }
                    buf.writeVarInt(p.hintCharges());
                    // The day is written as a full long rather than a VarInt.
                    buf.writeLong(p.hintLastDay());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
