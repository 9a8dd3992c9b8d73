/*
 * A server-to-client packet carrying a start tick and a stop flag. CODEC writes the long and then
 * the boolean, and decode must read them back in that same order because the buffer holds no field
 * tags. method_56479 returns ID, so the packet is routed by that identifier.
 */
package com.melvinia.gate.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Сервер -> клиент: тик начала шоу; stop=true — шоу остановлено. */
public record SkyBreakPayload(long startTick, boolean stop) implements class_8710 {
	/**
	 * Client and server must register the same id, melvinia:gate_sky_break.
	 */
	public static final class_8710.class_9154<SkyBreakPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("melvinia", "gate_sky_break"));

	public static final class_9139<class_9129, SkyBreakPayload> CODEC =
			new class_9139<>() {
				@Override
				public SkyBreakPayload decode(class_9129 buf) {
					return new SkyBreakPayload(buf.readLong(), buf.readBoolean());
				}

				@Override
				public void encode(class_9129 buf, SkyBreakPayload payload) {
					buf.method_52974(payload.startTick());
					buf.method_52964(payload.stop());
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
