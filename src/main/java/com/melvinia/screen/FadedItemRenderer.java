package com.melvinia.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

/**
 * Renders an item at reduced opacity (e.g. the class placeholder in the
 * Arcane Furnace slot). The item is drawn normally and then a translucent
 * wash is blended over it instead of drawing the item with alpha.
 */
public final class FadedItemRenderer {

    private FadedItemRenderer() {
    }

    /** Draws the item at the regular 16x16 slot size with the default gray wash. */
    public static void drawFadedItem(GuiGraphicsExtractor ctx, ItemStack stack, int x, int y, float opacity) {
        drawFadedItem(ctx, stack, x, y, opacity, 0x8B8B8B);
    }

    /**
     * Draws the item at the regular 16x16 slot size under {@code opacity}.
     *
     * @param tintRgb    RGB colour of the wash laid over the item.
     * @param opacity    0 = fully faded, 1 = fully bright
     */
    public static void drawFadedItem(GuiGraphicsExtractor ctx, ItemStack stack, int x, int y, float opacity, int tintRgb) {
        // The icon is drawn at full strength first, and the wash is laid over it.
        ctx.fakeItem(stack, x, y);
        // fill() stamps alpha-blended ARGB, clamp before packing into the 8-bit field
        float clamped = opacity < 0f ? 0f : (opacity > 1f ? 1f : opacity);
        // high byte of fill()'s ARGB argument is its effective alpha (not an opaque flag)
        // so the washed-out level is expressed as the washing's alpha over the stamped icon
        int washAlpha = java.lang.Math.round((1.0f - clamped) * 255.0f);
        // For example, opacity 0.15 gives round(0.85 * 255) = 217. Opacity 1 gives 0, so no fill
        // is drawn.
        if (washAlpha > 0) {
            // tintRgb is masked to 24 bits so that its own high byte cannot change the alpha.
            ctx.fill(x, y, x + 16, y + 16, (washAlpha << 24) | (tintRgb & 0xFFFFFF));
        }
    }
}
