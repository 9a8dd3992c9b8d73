// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.bus.api.Event;

/**
 * Only Post exists here; NeoForge also posts RenderGuiEvent.Pre before the GUI draws.
 */
public abstract class RenderGuiEvent extends Event {
    private final GuiGraphicsExtractor graphics;
    private final DeltaTracker partialTick;

    protected RenderGuiEvent(GuiGraphicsExtractor graphics, DeltaTracker partialTick) {
        this.graphics = graphics;
        this.partialTick = partialTick;
    }

    public GuiGraphicsExtractor getGuiGraphics() {
        return graphics;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphicsExtractor graphics, DeltaTracker partialTick) {
            super(graphics, partialTick);
        }
    }
}
