package com.melvinia.client.render;

import com.melvinia.client.RevealRaise;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** clipped drawing of world geometry to the reveal window rect from {@code RevealRaise} */
public final class RevealClip {

    private RevealClip() {}

    /** runs the drawing between {@link #begin} and {@link #end}, so its output is clipped */
    public static void clipped(WorldRenderContext context, Consumer<WorldRenderContext> draw) {
        // with a null rect, draw still runs and end does nothing, so the output is unclipped
        int[] rect = begin(context);
        try {
            draw.accept(context);
        } finally {
            // finally makes sure the clipped flush happens even if draw throws, so later geometry
            // is not left in the clipped batch
            end(context, rect);
        }
    }

    /**
     * opens the clipped pass: flushes what is already buffered, then returns the rect to clip
     * with (null when there is nothing to clip)
     */
    public static int[] begin(WorldRenderContext context) {
        int[] rect = rect(context);
        if (rect == null) {
            return null;
        }
        // flushing first keeps geometry buffered before this pass out of the clip
        context.consumers().flush();
        return rect;
    }

    /** the current reveal window rect, or null when there is nothing to clip */
    public static int[] rect(WorldRenderContext context) {
        return RevealRaise.windowRect(
            Minecraft.getInstance(), context.tickCounter().getGameTimeDeltaPartialTick(false));
    }

    /** ends the clipped pass: flushes the buffered geometry clipped to the rect */
    public static void end(WorldRenderContext context, int[] rect) {
        if (rect == null) {
            return;
        }
        context.consumers().flushClipped(rect);
    }
}
