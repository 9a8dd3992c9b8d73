package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * Geometry for the numen bar: a framed fill bar, an optional thin progress
 * line below it and an optional label above it.
 */
public final class NumenBarDraw {
    private NumenBarDraw() {}

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");
    private static final int FULL_LIGHT = 0xF000F0;    // full-bright packed light

    private static final float WIDTH = 50f;            // interior width
    private static final float HEIGHT = 6f;
    private static final float BORDER = 1f;

    /** Draws the bar centered on the origin, filled to {@code pctFilled} in {@code fillColor}, faded by
     * {@code alpha}; a white progress line below when {@code pctdown} lies strictly between 0.01 and 1,
     * and {@code label} above when it and {@code font} are given. */
    public static void draw(PoseStack pose, DrawBuffers buffers, float pctFilled, int fillColor, float alpha, float pctdown, Component label, Font font) {
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose p = pose.last();
        VertexConsumer vc = buffers.getBuffer(GlowLayers.entityTranslucentEmissive(WHITE));

        float left = -WIDTH / 2;
        float right = WIDTH / 2;
        // pctFilled is clamped to 0..1; 0.5 fills 25 of the 50 units, from -25 to 0.
        float span = WIDTH * Math.max(0f, Math.min(1f, pctFilled));

        // Dark frame around the bar.
        float fr = 0.05f, fg = 0.08f, fb = 0.09f, fa = 0.95f * alpha;
        // Top and bottom strips cover the corners and the side strips only the interior height, so
        // no translucent corner is blended twice.
        quad(vc, mat, p, left - BORDER, -BORDER, right + BORDER, 0, fr, fg, fb, fa);
        quad(vc, mat, p, left - BORDER, HEIGHT, right + BORDER, HEIGHT + BORDER, fr, fg, fb, fa);
        quad(vc, mat, p, left - BORDER, 0, left,  HEIGHT, fr, fg, fb, fa);
        quad(vc, mat, p, right, 0, right + BORDER, HEIGHT, fr, fg, fb, fa);

        // Filled part in the fill color, the rest in the frame color.
        if (span > 0.01f) {
            quad(vc, mat, p, left, 0, left + span, HEIGHT, red(fillColor), green(fillColor), blue(fillColor), 1f * alpha);
        }
        if (span < WIDTH - 0.01f) {
            quad(vc, mat, p, left + span, 0, right, HEIGHT, fr, fg, fb, fa);
        }

        // Thin white progress line below the bar.
        if (pctdown > 0.01f && pctdown < 1f) {
            // The line runs from 7.5 to 8.5, half a unit below the frame's bottom edge at 7;
            // pctdown 0.3 ends it at -25 + 15 = -10.
            float dn = left + WIDTH * pctdown;
            quad(vc, mat, p, left, HEIGHT + 1.5f, dn, HEIGHT + 2.5f,
                1f, 1f, 1f, 0.85f * alpha);
        }

        // Label above the bar: a see-through pass with background, then the normal pass.
        if (label != null && font != null) {
            float tx = -font.width(label) / 2.0f;
            // alpha is expected in 0..1 so each scaled value fits one byte before the shift; at
            // alpha 1 the background is 0xA0000000 and the text color below is 0xF5FFFFFF.
            Draws.text(buffers, font, label, tx, -11f, 0x20FFFFFF, false,
                mat, Font.DisplayMode.SEE_THROUGH, (int) (alpha * 160) << 24, FULL_LIGHT);
            Draws.text(buffers, font, label, tx, -11f, (int) (alpha * 245) << 24 | 0xFFFFFF,
                false, mat, Font.DisplayMode.NORMAL, 0, FULL_LIGHT);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f mat, PoseStack.Pose p, float x0, float y0, float x1, float y1, float r, float g, float b, float a) {
        // Every quad is lit full-bright whatever light the caller has, with a fixed winding of
        // (x0,y1), (x1,y1), (x1,y0), (x0,y0).
        vc.addVertex(mat, x0, y1, 0).setColor(r, g, b, a).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(0, 1, 0);
        vc.addVertex(mat, x1, y1, 0).setColor(r, g, b, a).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(0, 1, 0);
        vc.addVertex(mat, x1, y0, 0).setColor(r, g, b, a).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(0, 1, 0);
        vc.addVertex(mat, x0, y0, 0).setColor(r, g, b, a).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(0, 1, 0);
    }

    /**
     * Only the low 24 bits of a color are read; 0x33CC66 gives 0.2, 0.8 and 0.4.
     */
    private static float red(int rgb) {
        return ((rgb >> 16) & 0xFF) / 255f;
    }

    private static float green(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255f;
    }

    private static float blue(int rgb) {
        return (rgb & 0xFF) / 255f;
    }

}
