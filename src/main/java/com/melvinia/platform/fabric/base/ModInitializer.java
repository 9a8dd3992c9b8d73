package com.melvinia.platform.fabric.base;

/**
 * Mirrors Fabric's {@code ModInitializer}. See {@code ClientModInitializer} for the
 * client-side counterpart.
 */
public interface ModInitializer {

    /** Runs common initialization. */
    void onInitialize();
}
