package com.melvinia.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Bounds on lengths that arrive straight off the wire, so a malformed count raises {@link DecoderException}
 * instead of driving a huge allocation.
 */
public final class Wire {

    /** Largest element count accepted by {@link #count(FriendlyByteBuf)}. */
    public static final int MAX_COUNT = 65_536;

    /** Largest string length for long text fields. */
    public static final int MAX_TEXT = 1_048_576;

    private Wire() {}

    /**
     * Read an element count, refusing one no legitimate sender produces.
     *
     * @throws DecoderException on a negative or oversized count
     */
    public static int count(FriendlyByteBuf buf, int max) {
        // A var-int can encode a negative number, so the lower bound is checked as well as the
        // upper.
        int n = buf.readVarInt();
        if (n < 0 || n > max) {
            throw new DecoderException("collection of " + n + " entries exceeds the cap of " + max);
        }
        return n;
    }

    /**
     * Uses MAX_COUNT (65,536). Pass an explicit max where a field needs a tighter bound.
     */
    public static int count(FriendlyByteBuf buf) {
        return count(buf, MAX_COUNT);
    }
}
