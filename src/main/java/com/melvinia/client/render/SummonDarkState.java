package com.melvinia.client.render;

/**
 * Holds an entity's client-side summon-arrival value ({@code out}), read and written through these accessors.
 */
public interface SummonDarkState {

	/**
	 * The stored summon-arrival value, as last passed to the setter.
	 */
	float melvinia$out();

	void melvinia$setOut(float out);
}
