package com.melvinia.platform.fabric.base;

/**
 * Mirrors Fabric's {@code ClientModInitializer}. Client-side counterpart of
 * {@link ModInitializer}.
 */
public interface ClientModInitializer {

	/** Runs client-only initialization. */
	void onInitializeClient();
}
