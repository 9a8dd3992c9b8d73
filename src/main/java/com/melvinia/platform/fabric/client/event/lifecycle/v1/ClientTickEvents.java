package com.melvinia.platform.fabric.client.event.lifecycle.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents}.
 *
 * <p>Only the two END-phase callbacks are exposed:
 * <ul>
 *   <li>{@link #END_CLIENT_TICK} — end of a client tick</li>
 *   <li>{@link #END_WORLD_TICK} — end of a client world tick</li>
 * </ul>
 */
public final class ClientTickEvents {

	private ClientTickEvents() {}

	/**
	 * A listener that throws skips the remaining listeners for that tick, because nothing here
	 * catches.
	 */
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>(listeners -> client -> {
		for (EndTick l : listeners) l.onEndTick(client);
	});

	/**
	 * EndWorldTick declares its own onEndTick taking a ClientLevel, so a lambda written for one
	 * event cannot be registered on the other.
	 */
	public static final Event<EndWorldTick> END_WORLD_TICK = new Event<>(listeners -> world -> {
		for (EndWorldTick l : listeners) l.onEndTick(world);
	});

	@FunctionalInterface
	public interface EndTick {
		void onEndTick(Minecraft client);
	}

	@FunctionalInterface
	public interface EndWorldTick {
		void onEndTick(ClientLevel world);
	}
}
