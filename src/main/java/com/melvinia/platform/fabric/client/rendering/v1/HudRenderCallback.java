package com.melvinia.platform.fabric.client.rendering.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback}.
 *
 * <p>Every registered listener is called in registration order.
 */
public interface HudRenderCallback {

	/** Global dispatcher. */
	Event<HudRenderCallback> EVENT = new Event<>(listeners -> (guiGraphics, tickCounter) -> {
		// All listeners share one guiGraphics and tickCounter. A listener that throws stops the
		// remaining ones for that frame.
		for (HudRenderCallback l : listeners) l.onHudRender(guiGraphics, tickCounter);
	});

	/**
	 * Invoked for each registered listener, in registration order.
	 *
	 * @param guiGraphics 2D extractor for overlaying HUD elements
	 * @param tickCounter per-frame tick/timing info
	 */
	void onHudRender(GuiGraphicsExtractor guiGraphics, DeltaTracker tickCounter);
}
