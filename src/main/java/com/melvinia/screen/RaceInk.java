/*
 * Static drawing helpers for a GUI screen: colour packing and blending, flat and gradient quads,
 * soft radial glows, rings, diamond sparks, textured stars and easing curves. Each shape method
 * opens one GuiQuads batch with GuiQuads.colored, adds vertices in groups of four and calls submit
 * once. Early returns skip degenerate or nearly invisible shapes before any batch is opened. The
 * star method wraps its blits in a pushMatrix/popMatrix pair so the caller's pose is restored.
 */
package com.melvinia.screen;

import com.melvinia.client.render.GuiQuads;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Примитивы отрисовки: градиентные полосы, свечения, кольца, искры и звёзды.
 */
final class RaceInk {
    private RaceInk() {
    }

    /**
     * Star textures for the normal, red and white overlay variants; blit draws a STAR_W by STAR_H
     * region from the origin of an image sized STAR_TEX_W by STAR_TEX_H, before any scaling.
     */
    static final Identifier STAR = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/infusion/star.png");
    static final Identifier STAR_WHITE = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/infusion/star_white.png");
    static final Identifier STAR_RED = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/infusion/star_red.png");
    static final int STAR_W = 9;
    static final int STAR_H = 8;
    static final int STAR_TEX_W = 18;
    static final int STAR_TEX_H = 16;

    /**
     * Alpha multipliers at each ring boundary of light: six values give five rings, fading from
     * the centre to zero at the outer edge.
     */
    private static final float[] LIGHT = {0.784f, 0.690f, 0.459f, 0.216f, 0.063f, 0.0f};

    /**
     * Alpha is truncated to 0..255, so 0.5 gives 127 and values outside 0..1 are clamped. Any
     * alpha bits already in rgb are discarded.
     */
    static int argb(float alpha, int rgb) {
        int a = Math.max(0, Math.min(255, (int) (alpha * 255.0f)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Linear per-channel blend with value clamped to 0..1; mixing 0x000000 toward 0xFF0000 at 0.5
     * gives red 127. The result has no alpha byte, so it is meant to go through argb.
     */
    static int mix(int colorA, int colorB, float value) {
        float c = Math.max(0.0f, Math.min(1.0f, value));
        int red = (int) (((colorA >> 16) & 255) + (((colorB >> 16) & 255) - ((colorA >> 16) & 255)) * c);
        int green = (int) (((colorA >> 8) & 255) + (((colorB >> 8) & 255) - ((colorA >> 8) & 255)) * c);
        int blue = (int) ((colorA & 255) + ((colorB & 255) - (colorA & 255)) * c);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Draws a horizontal gradient, left edge in colorLeft and right edge in colorRight. Because &&
     * binds tighter than ||, it skips when the box is empty or when both colours are fully
     * transparent.
     */
    static void quad(GuiGraphicsExtractor extractor, float left, float top, float right, float bottom, int colorLeft, int colorRight) {
        if (right <= left || bottom <= top || (colorLeft >>> 24) == 0 && (colorRight >>> 24) == 0) {
            return;
        }
        GuiQuads quads = GuiQuads.colored(extractor);
        quads.addVertex(left, top, 0.0f).setColor(colorLeft);
        quads.addVertex(left, bottom, 0.0f).setColor(colorLeft);
        quads.addVertex(right, bottom, 0.0f).setColor(colorRight);
        quads.addVertex(right, top, 0.0f).setColor(colorRight);
        quads.submit();
    }

    /**
     * Only x is put in order; if y1 is not below y0, quad draws nothing.
     */
    static void rect(GuiGraphicsExtractor extractor, float x0, float y0, float x1, float y1, int color) {
        quad(extractor, Math.min(x0, x1), y0, Math.max(x0, x1), y1, color, color);
    }

    /**
     * Fills a horizontal strip from x0 to x1 as 10 sections whose alpha follows alphaStart +
     * (alphaEnd - alphaStart) * t^exponent. With exponent 2 the midpoint is only a quarter of the
     * way to alphaEnd. x1 may lie left of x0.
     */
    static void run(GuiGraphicsExtractor extractor, float x0, float x1, float y0, float y1, int color,
                    float alphaStart, float alphaEnd, float exponent) {
        float dx = x1 - x0;
        if (Math.abs(dx) < 0.01f || alphaStart <= 0.004f && alphaEnd <= 0.004f) {
            return;
        }
        GuiQuads quads = GuiQuads.colored(extractor);
        int sections = 10;
        for (int i = 0; i < sections; i++) {
            float t0 = (float) i / sections;
            float t1 = (float) (i + 1) / sections;
            float xa = x0 + dx * t0;
            float xb = x0 + dx * t1;
            int colorA = argb(alphaStart + (alphaEnd - alphaStart) * (float) Math.pow(t0, exponent), color);
            int colorB = argb(alphaStart + (alphaEnd - alphaStart) * (float) Math.pow(t1, exponent), color);
            // Each section is emitted left to right, with the colours swapped to match, so a
            // reversed strip still shades correctly.
            float lo = Math.min(xa, xb);
            float hi = Math.max(xa, xb);
            int colorLo = xa < xb ? colorA : colorB;
            int colorHi = xa < xb ? colorB : colorA;
            quads.addVertex(lo, y0, 0.0f).setColor(colorLo);
            quads.addVertex(lo, y1, 0.0f).setColor(colorLo);
            quads.addVertex(hi, y1, 0.0f).setColor(colorHi);
            quads.addVertex(hi, y0, 0.0f).setColor(colorHi);
        }
        quads.submit();
    }

    /**
     * Builds a soft glow from concentric annuli reaching 1.3 times radius, with LIGHT giving the
     * alpha at each boundary. The segment count is 8 + 1.5 * radius clamped to 10..28, so radius 4
     * gives 14 segments per ring.
     */
    static void light(GuiGraphicsExtractor extractor, float cx, float cy, float radius, int color, float alpha) {
        if (alpha <= 0.004f || radius <= 0.2f) {
            return;
        }
        float a = Math.min(1.0f, alpha);
        float maxRadius = radius * 1.30f;
        int segments = Math.max(10, Math.min(28, (int) (8.0f + radius * 1.5f)));
        GuiQuads quads = GuiQuads.colored(extractor);
        for (int ring = 0; ring < LIGHT.length - 1; ring++) {
            float innerR = maxRadius * ring / (LIGHT.length - 1);
            float outerR = maxRadius * (ring + 1) / (LIGHT.length - 1);
            int colorIn = argb(LIGHT[ring] * a, color);
            int colorOut = argb(LIGHT[ring + 1] * a, color);
            for (int seg = 0; seg < segments; seg++) {
                double a0 = Math.PI * 2.0 * seg / segments;
                double a1 = Math.PI * 2.0 * (seg + 1) / segments;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                quads.addVertex(cx + c0 * innerR, cy + s0 * innerR, 0.0f).setColor(colorIn);
                quads.addVertex(cx + c1 * innerR, cy + s1 * innerR, 0.0f).setColor(colorIn);
                quads.addVertex(cx + c1 * outerR, cy + s1 * outerR, 0.0f).setColor(colorOut);
                quads.addVertex(cx + c0 * outerR, cy + s0 * outerR, 0.0f).setColor(colorOut);
            }
        }
        quads.submit();
    }

    /**
     * Draws a solid annulus between radius - thickness and radius. A thickness at or above radius
     * clamps the inner edge to 0, giving a filled disc. The segment count is radius * 3 clamped to
     * 16..48, so radius 10 gives 30.
     */
    static void ring(GuiGraphicsExtractor extractor, float cx, float cy, float radius, float thickness, int color, float alpha) {
        if (alpha <= 0.004f || radius <= 0.0f) {
            return;
        }
        int col = argb(Math.min(1.0f, alpha), color);
        float innerR = Math.max(0.0f, radius - thickness);
        int segments = Math.max(16, Math.min(48, (int) (radius * 3.0f)));
        GuiQuads quads = GuiQuads.colored(extractor);
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            quads.addVertex(cx + c0 * innerR, cy + s0 * innerR, 0.0f).setColor(col);
            quads.addVertex(cx + c1 * innerR, cy + s1 * innerR, 0.0f).setColor(col);
            quads.addVertex(cx + c1 * radius, cy + s1 * radius, 0.0f).setColor(col);
            quads.addVertex(cx + c0 * radius, cy + s0 * radius, 0.0f).setColor(col);
        }
        quads.submit();
    }

    static void spark(GuiGraphicsExtractor extractor, float cx, float cy, float size, int color, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }
        // The half-diagonal has a floor of one third of a unit, so a tiny or negative size still
        // draws a visible diamond.
        float half = Math.max(0.33333334f, size);
        int col = argb(Math.min(1.0f, alpha), color);
        GuiQuads quads = GuiQuads.colored(extractor);
        quads.addVertex(cx, cy - half, 0.0f).setColor(col);
        quads.addVertex(cx - half, cy, 0.0f).setColor(col);
        quads.addVertex(cx, cy + half, 0.0f).setColor(col);
        quads.addVertex(cx + half, cy, 0.0f).setColor(col);
        quads.submit();
    }

    static void star(GuiGraphicsExtractor extractor, float x, float y, float scale, float alpha, float glow) {
        star(extractor, x, y, scale, alpha, glow, false);
    }

    /**
     * The translation offsets by half the scaled texture size so the star is centred on x, y. When
     * glow is set, the white texture is blitted on top at glow * alpha.
     */
    static void star(GuiGraphicsExtractor extractor, float x, float y, float scale, float alpha, float glow, boolean red) {
        if (alpha <= 0.004f) {
            return;
        }
        extractor.pose().pushMatrix();
        extractor.pose().translate(x - STAR_W * scale / 2.0f, y - STAR_H * scale / 2.0f);
        extractor.pose().scale(scale, scale);
        extractor.blit(RenderPipelines.GUI_TEXTURED, red ? STAR_RED : STAR, 0, 0, 0.0f, 0.0f, STAR_W, STAR_H,
                STAR_TEX_W, STAR_TEX_H, STAR_TEX_W, STAR_TEX_H, ARGB.white(Math.min(1.0f, alpha)));
        if (glow > 0.004f) {
            extractor.blit(RenderPipelines.GUI_TEXTURED, STAR_WHITE, 0, 0, 0.0f, 0.0f, STAR_W, STAR_H,
                    STAR_TEX_W, STAR_TEX_H, STAR_TEX_W, STAR_TEX_H, ARGB.white(Math.min(1.0f, glow * alpha)));
        }
        extractor.pose().popMatrix();
    }

    static float clamp01(float v) {
        return v < 0.0f ? 0.0f : Math.min(1.0f, v);
    }

    /**
     * A cubic ease-out: it starts fast and flattens near 1, and t = 0.5 gives 0.875.
     */
    static float easeOut(float t) {
        float inv = 1.0f - clamp01(t);
        return 1.0f - inv * inv * inv;
    }

    /**
     * Smoothstep: its slope is zero at both ends, and t = 0.5 gives 0.5.
     */
    static float easeInOut(float t) {
        float c = clamp01(t);
        return c * c * (3.0f - 2.0f * c);
    }

    /**
     * Goes past 1 before settling back. At t = 0.8, x = -0.2 gives 1 + 0.04 * 1.16 = 1.0464, while
     * t = 0 gives 0 and t = 1 gives 1.
     */
    static float backOut(float t) {
        float x = clamp01(t) - 1.0f;
        float overshoot = 1.70f;
        return 1.0f + x * x * ((overshoot + 1.0f) * x + overshoot);
    }
}
