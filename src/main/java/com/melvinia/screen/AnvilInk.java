package com.melvinia.screen;

import com.melvinia.client.render.GhostItems;
import com.melvinia.client.render.TextInk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Draws the anvil page's glyphs. Client-only, no state. */
public final class AnvilInk {

    private AnvilInk() {}

    /** One drawable glyph. {@code x} is the glyph's CENTRE, unscaled pixels. */
    public record Letter(String text, float x, float scale, int color) {}

    /**
     * Splits laid-out rows into single letters, each with its own centre, so
     * every letter can be drawn on its own. Spaces are skipped.
     */
    public static List<Letter> letters(Font font, List<AffixMarkRender.Piece> rows,
                                       float scale) {
        List<Letter> out = new ArrayList<>();
        for (AffixMarkRender.Piece row : rows) {
            String s = row.text();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == ' ') continue; // kept in the width advance, never drawn
                String glyph = String.valueOf(c);
                // Measuring the text before this letter includes the advance of any skipped
                // spaces, so the letters sit where a whole-row draw would put them.
                float x = row.x()
                        + font.width(s.substring(0, i)) * scale   // where this letter STARTS
                        + font.width(glyph) * scale / 2f;         // and half its own width
                // Alpha is stripped here, so callers must supply their own when drawing.
                out.add(new Letter(glyph, x, scale, row.color() & 0xFFFFFF));
            }
        }
        return out;
    }

    /**
     * One glyph as its own draw: own translate, own scale, own colour.
     * Skipped when nearly transparent or scaled away.
     */
    public static void glyph(GuiGraphicsExtractor g, Font font, String s,
                             float cx, float baselineY, float scale, int argb,
                             boolean shadow) {
        // Reads the top byte as alpha. Glyphs below 5 are not drawn at all.
        if ((argb >>> 24 & 0xFF) < 5 || scale <= 0.01f) return;
        float w = font.width(s);
        g.pose().pushMatrix();
        // Anchor at the horizontal centre so the scale has nothing to drift from.
        g.pose().translate(cx - w * scale / 2f, baselineY);
        g.pose().scale(scale, scale);
        g.text(font, s, 0, 0, TextInk.opaque(argb), shadow);
        g.pose().popMatrix();
    }

    /**
     * One glyph squashed vertically by {@code squash} around its centre,
     * drawn with a shadow. Same anchoring as {@link #glyph}.
     */
    public static void glyphSquash(GuiGraphicsExtractor g, Font font, String s, float cx, float y,
                           float scale, float squash, int argb) {
        if (squash <= 0.02f || (argb >>> 24 & 0xFF) < 5) return;
        float w = font.width(s);
        g.pose().pushMatrix();
        // The text is drawn 4 units above the translated point, so the squash shrinks it toward a
        // point 3.5 scaled pixels below y rather than toward its top.
        g.pose().translate(cx - w * scale / 2f, y + 3.5f * scale);
        g.pose().scale(scale, scale * squash);
        g.text(font, s, 0, -4, TextInk.opaque(argb), true);
        g.pose().popMatrix();
    }

    /**
     * One glyph rotated by {@code radians} about the point
     * ({@code cx}, {@code baselineY}), drawn with a shadow.
     */
    public static void glyphTurned(GuiGraphicsExtractor g, Font font, String s,
                                   float cx, float baselineY, float scale,
                                   float radians, int argb) {
        if ((argb >>> 24 & 0xFF) < 5 || scale <= 0.01f) return;
        float w = font.width(s);
        g.pose().pushMatrix();
        g.pose().translate(cx, baselineY);
        // Translate, then rotate, then scale, so the pivot stays at (cx, baselineY) whatever the
        // scale.
        g.pose().rotate(radians);
        g.pose().scale(scale, scale);
        // Centre the string on the pivot so the rotation is about the letter's own middle.
        g.text(font, s, Math.round(-w / 2f), -4, TextInk.opaque(argb), true);
        g.pose().popMatrix();
    }

    /**
     * Draws an item centred at ({@code cx}, {@code cy + flutter}), scaled by
     * {@code size}; drawn as a ghost when {@code fade} is below full.
     */
    public static void gem(GuiGraphicsExtractor g, ItemStack stack, float cx, float cy, float size,
                    float fade, float flutter) {
        if (stack.isEmpty() || size <= 0.02f || fade <= 0.02f) return;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy + flutter);
        g.pose().scale(size, size);
        // Items are 16 pixels, so drawing at -8, -8 centres them on the pivot and size scales from
        // the middle.
        if (fade < 0.999f) GhostItems.draw(g, stack, -8, -8, 1f, 1f, 1f, fade);
        else g.item(stack, -8, -8);
        g.pose().popMatrix();
    }

    /**
     * A quadratic bezier from ({@code ax}, {@code ay}) to ({@code bx}, {@code by})
     * with control point ({@code cx}, {@code cy}). Returns the point at
     * {@code u} (0..1) along the curve.
     */
    public static float[] bezier(float ax, float ay, float cx, float cy, float bx, float by,
                          float u) {
        // At u = 0 this returns a, at u = 1 it returns b, and at 0.5 it returns (a + 2c + b) / 4.
        float mu = 1f - u;
        return new float[] {mu * mu * ax + 2f * mu * u * cx + u * u * bx,
                            mu * mu * ay + 2f * mu * u * cy + u * u * by};
    }

    /** Smoothstep over a clamped {@code t}. */
    public static float smooth(float t) {
        float x = Mth.clamp(t, 0f, 1f);
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return x * x * (3f - 2f * x);
    }

    /** Deterministic hash of three ints to a float in {@code [0, 1)}. */
    public static float hash01(int a, int b, int c) {
        // Integer products wrap on overflow, which the mixing relies on.
        int h = a * 739982445 ^ b * 695872825 ^ c * 461845907;
        h = (h ^ h >>> 15) * -2048144789;
        h = (h ^ h >>> 13) * -1028477387;
        // Keeps 24 bits and divides by 2^24, so the largest result is just under 1.
        return ((h ^ h >>> 16) & 0xFFFFFF) / 16777216f;
    }

    /** {@code a mod b} that stays in {@code [0, b)} for negative offsets. */
    public static float mod(float a, float b) {
        // Java's % keeps the sign of a, so mod(-1, 4) gives -1 + 4 = 3.
        float m = a % b;
        return m < 0f ? m + b : m;
    }

    /** 24-bit RGB plus a 0..255 alpha, as one ARGB. */
    public static int argb(float alpha, int rgb) {
        // Alpha is truncated, then clamped, so 300 gives 255 and -10 gives 0.
        return Mth.clamp((int) alpha, 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /** Straight lerp between two 24-bit colours. */
    public static int lerpRgb(int a, int b, float t) {
        float k = Mth.clamp(t, 0f, 1f);
        // Each channel is blended on its own. The result carries no alpha byte.
        int r = Mth.lerpInt(k, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = Mth.lerpInt(k, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int b2 = Mth.lerpInt(k, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | b2;
    }

    /**
     * A band of size {@code w} x {@code h} at ({@code x}, {@code y}): a fill in
     * {@code rgb} at alpha {@code baseA}, plus one-pixel top and bottom edges in
     * {@code edgeRgb} whose alpha grows with {@code sweep}. All alphas are scaled
     * by {@code idle}.
     */
    public static void band(GuiGraphicsExtractor g, float x, float y, float w, float h,
                     float sweep, float idle, float baseA, int rgb, float lead,
                     int edgeRgb) {
        if (idle <= 0.01f) return;
        // The fill sits between the edges so translucent rows are not painted twice. With h of 2
        // or less the fill is skipped.
        rect(g, x, y + 1, x + w, y + h - 1, argb(baseA * idle, rgb));
        // Edge alpha rises by 60 per unit of sweep, so lead 40 and sweep 1 at idle 1 gives 100.
        int edge = argb((lead + 60f * sweep) * idle, edgeRgb);
        rect(g, x, y, x + w, y + 1, edge);
        rect(g, x, y + h - 1, x + w, y + h, edge);
    }

    /** A one-pixel ring drawn as four rects. */
    public static void ring(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, int argb) {
        rect(g, x1, y1, x2, y1 + 1, argb);
        rect(g, x1, y2 - 1, x2, y2, argb);
        // The side rects run between the top and bottom rows, so translucent corners are not drawn
        // twice.
        rect(g, x1, y1 + 1, x1 + 1, y2 - 1, argb);
        rect(g, x2 - 1, y1 + 1, x2, y2 - 1, argb);
    }

    /**
     * A solid rect via pose scale — 1x1 at origin, stretched — so fractional
     * coordinates are honoured.
     */
    public static void rect(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, int argb) {
        // Transparent, empty or inverted rects are skipped.
        if ((argb >>> 24 & 0xFF) == 0 || x2 <= x1 || y2 <= y1) return;
        g.pose().pushMatrix();
        g.pose().translate(x1, y1);
        // Stretching a unit fill allows float coordinates, since fill itself takes ints.
        g.pose().scale(x2 - x1, y2 - y1);
        g.fill(0, 0, 1, 1, argb);
        g.pose().popMatrix();
    }
}
