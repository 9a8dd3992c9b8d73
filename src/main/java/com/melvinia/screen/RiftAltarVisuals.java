package com.melvinia.screen;

import com.melvinia.client.render.TextInk;
import com.melvinia.rift.RiftDifficulty;
import com.melvinia.rift.RiftLevelData;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared visual helpers for the Rift Altar GUIs.
 */
public final class RiftAltarVisuals {

    public static final int COLOR_INSET_BG = 0xFF555555;
    public static final int COLOR_INSET_SHADOW = 0xFF333333;
    public static final int COLOR_INSET_HIGHLIGHT = 0xFF777777;
    public static final int COLOR_HP_FILL = 0xFFDD3333;
    public static final int COLOR_HP_BG = 0xFF442222;
    public static final int COLOR_DIFF_BAR_BG = 0xFF444444;
    public static final int COLOR_MYSTERY = 0xFFAA55FF;

    private RiftAltarVisuals() {}

    /**
     * Era-tinted text colour: every string that names a tier uses the colour
     * of the level's era, so a level reads the same everywhere in the UI.
     */
    public static int getEraTextColor(int level) {
        // The switch has a case for every era, so it has no default branch. The returned values
        // carry no alpha byte.
        return switch (RiftLevelData.getEra(level)) {
            case PURE -> 0x4ade80;       // green
            case GREATER -> 0xc77dff;    // purple
            case PERFECT -> 0xfbbf24;    // amber
        };
    }

    /**
     * Inset panel: grey fill with a dark top/left rim and a lighter
     * bottom/right rim (a receding bevel).
     */
    public static void drawInsetPanel(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        // Paint order matters: the base fill goes first, then the two-pixel shadow rim, then the
        // two-pixel highlight rim. The highlight is drawn last, so it wins at the top-right and
        // bottom-left corners where the rims overlap.
        ctx.fill(x, y, x + w, y + h, COLOR_INSET_BG);
        ctx.fill(x, y, x + w, y + 1, COLOR_INSET_SHADOW);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, COLOR_INSET_SHADOW);
        ctx.fill(x, y, x + 1, y + h, COLOR_INSET_SHADOW);
        ctx.fill(x + 1, y + 1, x + 2, y + h - 1, COLOR_INSET_SHADOW);
        ctx.fill(x, y + h - 1, x + w, y + h, COLOR_INSET_HIGHLIGHT);
        ctx.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, COLOR_INSET_HIGHLIGHT);
        ctx.fill(x + w - 1, y, x + w, y + h, COLOR_INSET_HIGHLIGHT);
        ctx.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, COLOR_INSET_HIGHLIGHT);
    }

    /**
     * Difficulty progress bar: the level's tint fades in across the fill as a
     * stepped gradient, with a short highlight sweeping along the top edge of
     * the fill every 60 ticks.
     */
    public static void drawDifficultyBar(GuiGraphicsExtractor ctx, int x, int y, int w, int h,
                                         int level, long gameTime) {
        ctx.fill(x, y, x + w, y + h, 0xFF000000);                              // 1px border
        ctx.fill(x + 1, y + 1, x + w - 1, y + h - 1, COLOR_DIFF_BAR_BG);        // empty
        int inner = w - 2;
        // The fill is never narrower than 1px, so a zero-progress bar still shows a sliver. With w
        // = 102, inner = 100 and progress 0.37 gives fill = 37.
        int fill = Math.max(1, (int) (inner * RiftDifficulty.getBarProgress(level)));
        // The alpha byte is forced to opaque, whatever the display colour carries.
        int tint = RiftDifficulty.forLevel(level).getDisplayColor(gameTime) | 0xFF000000;
        if (fill > 0) {
            int fx = x + 1, fy = y + 1, fh = h - 2;
            // Horizontal gradient (up to 30 steps) from a dimmed tint to the full tint.
            int dim = InfusionVisuals.lerpColor(0xFF111111, tint, 0.45f);
            // The gradient is capped at 30 bands. The band width is rounded down, so it is at
            // least 1px.
            int steps = Math.min(fill, 30);
            int stepW = Math.max(1, fill / steps);
            for (int s = 0; s < steps; s++) {
                int sx0 = fx + s * stepW;
                // The last band is stretched to the fill end to absorb the rounding remainder.
                // With fill = 95, bands are 3px wide, the first 29 cover 87px, and the last runs
                // from 87 to 95.
                int sx1 = (s == steps - 1) ? fx + fill : fx + (s + 1) * stepW;
                // The fraction reaches (steps-1)/steps, not 1, so the last band stops just short
                // of the full tint.
                ctx.fill(sx0, fy, sx1, fy + fh, InfusionVisuals.lerpColor(dim, tint, (float) s / steps));
            }

            // Sweep: a 4px highlight travelling across the fill, period 60 ticks.
            int head = fx + (int) (gameTime % 60L / 60f * fill);
            // The highlight is drawn only when all 4px fit inside the fill, so fills of 4px or
            // less never show it.
            if (head >= fx && head < fx + fill - 4) {
                ctx.fill(head, fy, head + 4, fy + 1, 0x50FFFFFF);
            }

            // Faint white line along the top of the fill.
            ctx.fill(fx, fy, fx + fill, fy + 1, 0x30FFFFFF);
        }
    }

    /** Horizontally centered text scaled by a uniform factor. */
    public static void drawScaledCenteredText(GuiGraphicsExtractor ctx, Font font, String text,
                                              int centerX, int y, int color, float scale) {
        int scaledWidth = (int) (font.width(text) * scale);
        // The push/pop pair keeps the translate and scale from leaking into later draws.
        ctx.pose().pushMatrix();
        ctx.pose().translate(centerX - scaledWidth / 2.0f, y);
        ctx.pose().scale(scale, scale);
        ctx.text(font, text, 0, 0, TextInk.opaque(color), true);
        ctx.pose().popMatrix();
    }

    /** Left-anchored scaled text (drop shadow on by default). */
    public static void drawScaledText(GuiGraphicsExtractor ctx, Font font, String text,
                                      int x, int y, int color, float scale) {
        drawScaledText(ctx, font, text, x, y, color, scale, true);
    }

    /** Left-anchored scaled text with an explicit drop-shadow flag. */
    public static void drawScaledText(GuiGraphicsExtractor ctx, Font font, String text,
                                      int x, int y, int color, float scale, boolean dropShadow) {
        ctx.pose().pushMatrix();
        ctx.pose().translate(x, y);
        ctx.pose().scale(scale, scale);
        ctx.text(font, text, 0, 0, TextInk.opaque(color), dropShadow);
        ctx.pose().popMatrix();
    }

    /**
     * Horizontally centered scaled text with a 1px black outline (4 dark
     * offset casts + the colored pass).
     */
    public static void drawScaledCenteredOutlinedText(GuiGraphicsExtractor ctx, Font font, String text,
                                                      int centerX, int y, int color, float scale) {
        int scaledWidth = (int) (font.width(text) * scale);
        // This halves the width as an integer, while drawScaledCenteredText halves it as a float.
        // Odd widths therefore land half a pixel apart between the two.
        drawScaledOutlinedText(ctx, font, text, centerX - scaledWidth / 2, y, color, scale);
    }

    /**
     * Left-anchored scaled text with a 1px black outline, so it stays legible
     * over any backdrop.
     */
    public static void drawScaledOutlinedText(GuiGraphicsExtractor ctx, Font font, String text,
                                              int x, int y, int color, float scale) {
        ctx.pose().pushMatrix();
        ctx.pose().translate(x, y);
        ctx.pose().scale(scale, scale);

        int outline = 0xFF000000;
        // The offsets apply after scaling, so the outline is one font unit thick: 0.5 screen px at
        // scale 0.5.
        ctx.text(font, text, -1, 0, TextInk.opaque(outline), false);
        ctx.text(font, text, 1, 0, TextInk.opaque(outline), false);
        ctx.text(font, text, 0, -1, TextInk.opaque(outline), false);
        ctx.text(font, text, 0, 1, TextInk.opaque(outline), false);
        // The coloured pass goes last so it sits on top of the four dark casts. Shadow is off for
        // every pass.
        ctx.text(font, text, 0, 0, TextInk.opaque(color), false);
        ctx.pose().popMatrix();
    }

    /** 27+9 player inventory grid at (x, y); the hotbar row sits 4px lower. */
    public static void drawPlayerInventorySlots(GuiGraphicsExtractor ctx, int x, int y) {
        // Slots sit on an 18px pitch. The hotbar's y + 58 is three rows (54) plus the 4px gap.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                ArcaneAnvilVisuals.drawSlotBackground(ctx, x + col * 18, y + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            ArcaneAnvilVisuals.drawSlotBackground(ctx, x + col * 18, y + 58);
        }
    }
}
