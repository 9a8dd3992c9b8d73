/*
 * Carries one int, steps, as a fixed four-byte int through a composite codec that reads it back
 * and passes it to the record constructor.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RhabdosModePayload(int steps) implements CustomPacketPayload {
    public static final Type<RhabdosModePayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "rhabdos_mode"));

    /**
     * Any int, including zero or a negative value, passes through unchanged because the codec
     * applies no range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RhabdosModePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, RhabdosModePayload::steps,
            RhabdosModePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
