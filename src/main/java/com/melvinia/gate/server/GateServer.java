/*
 * Keeps the whole server-side show state in one static start tick, which is -1 while idle. init
 * registers the packet codec and re-sends the current tick to each player who joins while a show
 * is set. It also clears the tick when the server stops. startSky and stopSky set or clear the
 * tick and broadcast to every player online at that moment. init must run first, because sending
 * needs the registered payload type.
 */
package com.melvinia.gate.server;

import com.melvinia.gate.net.SkyBreakPayload;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Серверная часть шоу. Момент начала задаёт сервер: шлёт старт-тик всем
 * игрокам и тем, кто подключился позже.
 *
 * LEAD_TICKS — через сколько тиков после команды начинается шоу (60 тиков = 3 с).
 */
public final class GateServer {
	public static final int LEAD_TICKS = 60;

	private GateServer() {
	}

	/** -1 = не идёт. */
	private static long skyStart = -1L;

	public static void init() {
		PayloadTypeRegistry.playS2C().register(SkyBreakPayload.ID, SkyBreakPayload.CODEC);

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			if (skyStart >= 0) {
				// A late joiner gets the same absolute tick as everyone else, which may already
				// lie in the past.
				ServerPlayNetworking.send(handler.method_32311(), new SkyBreakPayload(skyStart, false));
			}
		});

		ServerLifecycleEvents.SERVER_STOPPED.register(server -> skyStart = -1L);
	}

	public static boolean skyBroken() {
		return skyStart >= 0;
	}

	public static long skyStartTick() {
		return skyStart;
	}

	public static void startSky(MinecraftServer server) {
		// The start is the current time of the world from method_30002 plus LEAD_TICKS. At tick
		// 1000 this gives 1060, so every client counts toward the same moment.
		skyStart = server.method_30002().method_8510() + LEAD_TICKS;
		SkyBreakPayload payload = new SkyBreakPayload(skyStart, false);
		for (class_3222 player : server.method_3760().method_14571()) {
			ServerPlayNetworking.send(player, payload);
		}
	}

	public static void stopSky(MinecraftServer server) {
		skyStart = -1L;
		// The stop packet carries 0 as its tick; only the stop flag tells it apart from a start.
		SkyBreakPayload payload = new SkyBreakPayload(0L, true);
		for (class_3222 player : server.method_3760().method_14571()) {
			ServerPlayNetworking.send(player, payload);
		}
	}
}
