package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Emissive ember glow for the shade. The {@code shade_glow} texture is drawn full-bright with
 * {@link GlowLayers#EYES}: on the body following a looping visibility envelope, and on the wings
 * with a slow per-shade breath. Both fade out while the shade dies.
 */
public class ShadeGlowFeatureRenderer
        extends RenderLayer<ShadeEntityRenderer.State, ShadeEntityModel> {

    private static final Identifier GLOW =
        Identifier.fromNamespaceAndPath("melvinia", "textures/entity/shade_glow.png");

    /** When false, the wings get their own breathing glow pass. */
    private static final boolean WINGS_FOLLOW_BODY = false;
    /** The wings never go fully dark — the low side of the breath keeps this much glow. */
    private static final float PULSE_MIN = 0.4f;
    /** Breath speed. */
    private static final float PULSE_SPEED = 0.19f;
    /** Per-id phase step, so shades breathe out of step. */
    private static final float PHASE_PER_ID = 0.245f;
    /** Death fade length, in ticks (~1s). */
    private static final float DEATH_TICKS = 20f;

    private static final int EMBER_R = 0xFF;
    private static final int EMBER_G = 0x53;
    private static final int EMBER_B = 0x1E;

    private static final double GLOW_GAMMA = 2.2;

    /** The body cycle length, in ticks. */
    private static final float LOOP_TICKS = 220f;

    /**
     * Body visibility envelope, as {@code {position in the cycle, opacity}} breakpoints: lit,
     * fading to dark, staying dark, then rising back to lit. Opacity is interpolated linearly
     * between breakpoints and then shaped by a gamma curve ({@link #bodyAlpha}).
     */
    private static final float[][] BODY_ENVELOPE = {
        { 0f, 1f },
        { 0.1818f, 1f },
        { 0.4091f, 0f },
        { 0.6818f, 0f },
        { 1f, 1f },
    };

    public ShadeGlowFeatureRenderer(
            RenderLayerParent<ShadeEntityRenderer.State, ShadeEntityModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                       ShadeEntityRenderer.State state, float yRot, float xRot) {
        float fade = deathFade(state);
        if (fade <= 0f) return;
        ShadeEntityModel stock = this.getParentModel();
        // Pose the shared model for this state, then draw the body and the wings in separate
        // passes by showing only their parts; all parts are shown again afterwards.
        stock.setupAnim(state);
        DrawBuffers buffers = new DrawBuffers(collector, null);
        VertexConsumer vc = buffers.getBuffer(GlowLayers.EYES.apply(GLOW));
        float time = state.ageInTicks;
        // Only the low 8 bits of the id count, so the phase runs from 0 to 255 * 0.245 = 62.475.
        // Ids 256 apart share a phase and breathe in step.
        float phase = (state.id & 0xFF) * PHASE_PER_ID;
        try {
            // The body glow follows the looping envelope.
            float bodyVisible = bodyAlpha(time, phase) * fade;
            if (bodyVisible > 0f) {
                stock.showBodyOnly();
                // 15728880 is full-bright packed light.
                stock.root().render(pose, vc, 15728880, OverlayTexture.NO_OVERLAY,
                        scaled(EMBER_R, EMBER_G, EMBER_B, bodyVisible));
            }
            if (!WINGS_FOLLOW_BODY) {
                // The wings always glow, with their own per-shade breath.
                float wingVisible = fade;
                if (wingVisible > 0f) {
                    stock.showWingsOnly();
                    stock.root().render(pose, vc, 15728880,
                        OverlayTexture.NO_OVERLAY, wingBreathColor(time, phase, wingVisible));
                }
            }
        } finally {
            // This runs even if a render throws, so later draws of the shared model are not left
            // with parts hidden.
            stock.showAll();
        }
        buffers.flush();
    }

    private static int scaled(int r, int g, int b, float visible) {
        float a = Math.min(1f, Math.max(0f, visible));
        // Alpha is always fully opaque; visibility darkens the RGB channels instead, clamped to
        // 0..1. At 0.5 the ember colour becomes 127, 41, 15.
        return 0xFF000000 | ((int) (r * a) << 16) | ((int) (g * a) << 8) | (int) (b * a);
    }

    /** The body glow's opacity: the envelope, then a gamma ramp spending its fine steps near dark. */
    private static float bodyAlpha(float time, float phase) {
        float e = bodyEnvelope(time, phase);
        if (e <= 0f) return 0f;
        if (e >= 1f) return 1f;
        // For example, an envelope of 0.5 comes out as 0.5^2.2 ≈ 0.218, so the mid-fade already
        // looks mostly dark.
        return (float) Math.pow(e, GLOW_GAMMA);
    }

    /**
     * The envelope's opacity at this point of the cycle; the phase shift staggers shades.
     * Clock-only — no live per-frame input.
     */
    private static float bodyEnvelope(float time, float phase) {
        // The phase is scaled by 20, so ids one apart sit 4.9 ticks apart in the 220-tick cycle.
        // For example, time 100 with phase 0 gives frac 0.4545, which falls in the dark stretch.
        float frac = (time + phase * 20f) % LOOP_TICKS / LOOP_TICKS;
        int seg = 0;
        while (seg < BODY_ENVELOPE.length - 2 && frac >= BODY_ENVELOPE[seg + 1][0]) seg++;
        float[] a = BODY_ENVELOPE[seg];
        float[] b = BODY_ENVELOPE[seg + 1];
        float t = (frac - a[0]) / (b[0] - a[0]);
        return a[1] + (b[1] - a[1]) * t;
    }

    /**
     * The wings' breath colour: a slow sine that shifts the green and blue channels up and down,
     * never dropping below {@link #PULSE_MIN}, scaled by the wings' visibility.
     */
    private static int wingBreathColor(float time, float phase, float wingVisible) {
        // s runs from 0.4 to 1.0, so green spans 186 to 255 and blue spans 132 to 255 before
        // visibility scaling. Red stays at EMBER_R.
        float s = 0.4f + 0.6f * (0.5f + 0.5f * Mth.sin(time * PULSE_SPEED + phase));
        int g = (int) (255f * (0.55f + 0.45f * s));
        int b = (int) (255f * (0.2f + 0.8f * s));
        return scaled(EMBER_R, g, b, wingVisible);
    }

    /** 1 while alive; ramps to 0 over {@link #DEATH_TICKS} of dying. */
    private static float deathFade(ShadeEntityRenderer.State state) {
        if (state.deathTime <= 0f) return 1f;
        // A deathTime of 10 gives 0.5. From 20 onwards the result is 0 and submit draws nothing.
        return Math.max(0f, 1f - state.deathTime / DEATH_TICKS);
    }
}
