package com.melvinia.entity;

import net.minecraft.server.level.ServerLevel;

/** A listener for a rite's events and per-tick state. */
public interface RiteWatch {
	/**
	 * Reports a named event for one ring at the given game time.
	 */
	void event(RitualEntity ritual, long gameTime, String event, int ring, String detail);

	void state(RitualEntity ritual, long gameTime, double pressure, double[] values, double[] caps, boolean[] flags);

	void tick(RitualEntity ritual, ServerLevel level);
}
