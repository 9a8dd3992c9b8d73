package com.melvinia.client;

/**
 * Discoverable count published for the HUD to read each frame.
 */
public final class DiscoverableCounter {

    private DiscoverableCounter() {}

    /**
     * The field is volatile, so any thread calling count() sees the last published value.
     */
    private static volatile int onLens = 0;

    public static void publish(int count) { onLens = count; }

    public static int count() { return onLens; }
}
