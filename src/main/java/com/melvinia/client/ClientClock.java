package com.melvinia.client;

import com.melvinia.platform.fabric.client.event.lifecycle.v1.ClientTickEvents;

/**
 * A client-side tick counter, advanced at the end of every client world tick.
 */
public final class ClientClock {

    private ClientClock() {
    }

    private static long ticks;

    public static void init() {
        // Each call adds another listener, so calling init twice doubles the count rate.
        ClientTickEvents.END_WORLD_TICK.register(level -> ticks++);
    }

    /** Client world ticks counted since {@link #init()}. */
    public static long now() {
        return ticks;
    }
}
