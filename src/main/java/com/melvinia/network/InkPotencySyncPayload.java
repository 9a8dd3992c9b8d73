package com.melvinia.network;

import com.melvinia.data.InkPotencyManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -> client: sync the ink potencies from {@link InkPotencyManager}.
 *
 * <p>The order matches {@code InkPotencyManager.snapshot()}: {@code crude, glow, numen, arcane}.
 *
 * @param crude  the crude potency
 * @param glow   the glow potency
 * @param numen  the numen potency
 * @param arcane the arcane potency
 */
public record InkPotencySyncPayload(int crude, int glow, int numen, int arcane)
        implements CustomPacketPayload {

    public static final Type<InkPotencySyncPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("melvinia", "ink_potency_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InkPotencySyncPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public InkPotencySyncPayload decode(RegistryFriendlyByteBuf buf) {
                    // Reads arrive left to right as crude, glow, numen, arcane. This is the order
                    // encode writes and values() returns.
                    return new InkPotencySyncPayload(buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, InkPotencySyncPayload payload) {
                    // As VarInts, potencies from 0 to 127 take one byte each. A negative potency
                    // takes five.
                    buf.writeVarInt(payload.crude);
                    buf.writeVarInt(payload.glow);
                    buf.writeVarInt(payload.numen);
                    buf.writeVarInt(payload.arcane);
                }
            };

    /**
     * Captures the current potencies.
     *
     * @return a payload mirroring {@code InkPotencyManager.snapshot()}
     */
    public static InkPotencySyncPayload current() {
        // The snapshot must hold at least four entries, or this throws
        // ArrayIndexOutOfBoundsException. Any entries beyond four are ignored.
        int[] s = InkPotencyManager.snapshot();
        return new InkPotencySyncPayload(s[0], s[1], s[2], s[3]);
    }

    /**
     * Returns the values in {@code snapshot()} order: {@code [crude, glow, numen, arcane]}.
     *
     * @return the potencies
     */
    public int[] values() {
        // A new array is built on every call, so callers may modify it without affecting the
        // record.
        return new int[]{crude, glow, numen, arcane};
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
