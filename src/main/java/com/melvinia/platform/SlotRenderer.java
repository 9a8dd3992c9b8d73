package com.melvinia.platform;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.Slot;

/**
 * Custom rendering for a container slot.
 */
public interface SlotRenderer {

    /**
     * Draws a custom rendering for {@code slot}; {@code render} draws the item itself.
     */
    void renderSlot(GuiGraphics graphics, Slot slot, Runnable render);
}
