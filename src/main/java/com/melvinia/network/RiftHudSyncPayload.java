/*
 * Carries the Rift HUD numbers as six fixed ints and two booleans, written and read in
 * record-component order. A negative timer doubles as a clear signal. clear() builds a payload
 * with timerTicks -1 and every other field zero or false, and isClear() tests only the timer.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Rift HUD state. A negative {@code timerTicks} marks the {@link #clear()} payload.
 */
public record RiftHudSyncPayload(
        int level,
        int currentWave,
        int totalWaves,
        int timerTicks,
        int mobsAlive,
        boolean bossAlive,
        int bonusChestCount,
        boolean bonusChestFading
) implements CustomPacketPayload {
    public static final Type<RiftHudSyncPayload> ID = new Type<>(
            Identifier.fromNamespaceAndPath("melvinia", "rift_hud_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RiftHudSyncPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public RiftHudSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    // Reads follow the component order exactly, with the two booleans sixth and
                    // eighth. Moving a field in encode alone would misread every value after it.
                    return new RiftHudSyncPayload(
                            buf.readInt(),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readBoolean(),
                            buf.readInt(),
                            buf.readBoolean()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RiftHudSyncPayload p) {
                    buf.writeInt(p.level());
                    buf.writeInt(p.currentWave());
                    buf.writeInt(p.totalWaves());
                    buf.writeInt(p.timerTicks());
                    buf.writeInt(p.mobsAlive());
                    buf.writeBoolean(p.bossAlive());
                    buf.writeInt(p.bonusChestCount());
                    buf.writeBoolean(p.bonusChestFading());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /** A payload that clears the HUD. */
    public static RiftHudSyncPayload clear() {
        return new RiftHudSyncPayload(0, 0, 0, -1, 0, false, 0, false);
    }

    public boolean isClear() {
        // Any negative timer counts as clear, not just -1. A payload with timerTicks 0 is not a
        // clear payload.
        return timerTicks < 0;
    }
}
