/*
 * Sends a single signed step count, encoded by the vanilla INT codec as a fixed 4-byte int. The
 * composite codec reads and writes only that one field and rebuilds the record through its
 * canonical constructor.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Carries a stylus mode change as a number of steps. */
public record StylusModePayload(int steps) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StylusModePayload> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "stylus_mode"));

    /**
     * Unlike a varint, INT always takes 4 bytes, so a step of -1 costs no more than a step of 1.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StylusModePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, StylusModePayload::steps,
            StylusModePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
