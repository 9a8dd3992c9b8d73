package com.melvinia.client;

import com.melvinia.network.RitePayload;

import net.minecraft.client.Minecraft;

/**
 * Client-side cache of the latest rite state sent by the server.
 *
 * <p>The state is kept only for the world it arrived in and expires when no new
 * payload has arrived for {@link #TTL} ticks.
 */
public final class RiteState {

    private RiteState() {}

    /** How long, in game ticks, the last payload is kept without a new one. */
    private static final int TTL = 40;

    private static RitePayload current = RitePayload.NONE;
    private static long receivedAt = Long.MIN_VALUE;
    /**
     * Compared by identity, so a new level instance discards the cached state.
     */
    private static Object world;

    public static void accept(RitePayload payload, Minecraft client) {
        if (client.level == null) {
            return;
        }
        world = client.level;
        current = payload;
        receivedAt = client.level.getGameTime();
    }

    /** The current rite state, or {@link RitePayload#NONE} if none is valid. */
    public static RitePayload get() {
        Minecraft client = Minecraft.getInstance();
        // This check must come first. While receivedAt is Long.MIN_VALUE, world is null. The
        // subtraction below would otherwise overflow to a negative value and pass the TTL test.
        if (client.level == null || world != client.level) {
            return RitePayload.NONE;
        }
        // Exactly TTL ticks after receipt still counts as valid.
        if (client.level.getGameTime() - receivedAt > TTL) {
            return RitePayload.NONE;
        }
        return current;
    }

    /** The current phase's completion, from 0 to 1, over the phase's whole duration. */
    public static float progress(float partialTick) {
        RitePayload payload = get();
        if (payload.phaseLength() <= 0) {
            return 0F;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return 0F;
        }
        // Before phaseStart this goes negative and clamps to 0. 50 ticks into a 100-tick phase
        // gives 0.5.
        double elapsed = (double) client.level.getGameTime() + partialTick - payload.phaseStart();
        return (float) Math.max(0, Math.min(1, elapsed / payload.phaseLength()));
    }

    public static void clear() {
        current = RitePayload.NONE;
        receivedAt = Long.MIN_VALUE;
        world = null;
    }
}
