package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries one tick value and nothing else. Encode and decode each touch exactly one long.
 */
public record BlackSunPayload(long startTick) implements CustomPacketPayload {
    public static final Type<BlackSunPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("melvinia", "black_sun"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlackSunPayload> CODEC = new StreamCodec<>() {
        @Override
        public BlackSunPayload decode(RegistryFriendlyByteBuf buf) { return new BlackSunPayload(buf.readLong()); }
        @Override
        public void encode(RegistryFriendlyByteBuf buf, BlackSunPayload p) { buf.writeLong(p.startTick()); }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
