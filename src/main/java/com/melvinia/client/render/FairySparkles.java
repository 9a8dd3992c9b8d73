package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The cloud of fine sparkles sifting off each fairy.
 *
 * <p>Stateless like {@link FairyFlock}: every spark is re-derived each frame from
 * {@code (fairy, spawn cycle)} hashes. A spark exists while its age lies in
 * {@code [0, lifetime)}. Positions anchor at the fairy's head at the spark's spawn time
 * ({@link FairyFlock#headAt}) plus the spark's own offset, a slow sideways walk and a fall.
 */
final class FairySparkles {
    private FairySparkles() {
    }

    // ═══════════════════════════════════════ CALIBRATION ═══════════════════════════════════════

    /** Spark layer on/off. */
    static boolean ENABLED = true;

    /** How often each flier coughs a new cycle of dust, in ticks. */
    static double PERIOD = 6.9;

    /** Spark lifetime range, in ticks. */
    static double LIFE_MIN = 40;
    static double LIFE_MAX = 70;

    /** Fraction of a spark's life spent fading in; the rest fades out. */
    static double FADE_IN = 0.22;

    /** Spark radius range, and the power curve biasing it towards the small end. */
    static double SIZE_MIN = 0.045;
    static double SIZE_MAX = 0.098;
    static double SIZE_BIAS = 1.2;

    /** The slow walk a spark takes while sifting. */
    static double DRIFT = 0.20;
    /** Gravity: how far (blocks) the dust sinks by end of life — "falls off the flier". */
    static double FALL = 1.2;

    /** Peak alpha of a spark, easing in and out over its life. */
    static double PEAK_A = 0.30;
    /** Dust is brighter than the hue it rides — mix toward white. */
    static double WHITE_MIX = 0.30;
    /** Saturation of the dust's own vivid palette (1 = raw palette, 0 = the palette's grey). */
    static double VIVID = 1.6;
    /** Share of a flier's dust in its own hue; the rest flecks in the other fairies'. */
    static double OWN_SHARE = 0.55;
    /** Each spark breathes (opacity) on its own rhythm — keeps a living mist, not a lattice. */
    static double TWINKLE = 0.25;        // fraction of alpha given over to the spark's breathing
    static double BREATH = 0.11;         // rad/tick

    static int SEGMENTS = 8;

    /** Longest spark life; 0 when the layer is off. */
    static double maxLife() {
        // 0 when the layer is off, so an off layer reports no sparks still alive.
        return ENABLED ? LIFE_MAX : 0;
    }

    /** Deterministic value in [0,1]. */
    private static double hash01(long cycle, int flock, int key) {
        return RenderVerts.unit(cycle, flock, key, 0);
    }

    /**
     * Drive a sampled colour to fairy-dust richness: push each channel away from the
     * colour's mean by {@link #VIVID}, then re-normalise so the brightest channel is 1.
     * Alpha does the brightness work; the colour should read solid and rich.
     */
    private static void vivid(float[] src, double[] dst) {
        final double mean = (src[0] + src[1] + src[2]) / 3.0;
        // Example: (0.6, 0.4, 0.2) has mean 0.4. With VIVID 1.6 this gives (0.72, 0.4, 0.08), and
        // re-normalising gives about (1, 0.56, 0.11).
        double r = RenderVerts.clamp01(mean + (src[0] - mean) * VIVID);
        double g = RenderVerts.clamp01(mean + (src[1] - mean) * VIVID);
        double b = RenderVerts.clamp01(mean + (src[2] - mean) * VIVID);
        final double mx = Math.max(r, Math.max(g, b));
        // Skips the divide for black, which would otherwise blow up to infinity or NaN.
        if (mx > 1e-4) {
            r /= mx;
            g /= mx;
            b /= mx;
        }
        dst[0] = r;
        dst[1] = g;
        dst[2] = b;
    }

    /**
     * Scratch colour shared by every call. vivid writes into it and draw reads it straight after,
     * so draw must not run on two threads at once.
     */
    private static final double[] COL = new double[3];

    /**
     * @param time         smooth simulated time, ticks
     * @param flockCount   number of fairies shedding sparks
     * @param globalShrink 1 → 0 alpha multiplier, so the spark cloud leaves with the swirl
     * @param palettes     each fairy's source colours
     */
    static void draw(VertexConsumer buf, PoseStack poseStack, Vec3 cam, Quaternionf camRot, double time, int flockCount,
                     float globalShrink, float[][] palettes) {
        // A nearly finished shrink draws nothing.
        if (!ENABLED || globalShrink <= 0.01f) {
            return;
        }
        final long now = (long) Math.floor(time / PERIOD);
        // Number of past cycles that may still hold a live spark. Example: ceil(70 / 6.9) + 1 =
        // 12, so 13 cycles are checked per fairy. The extra 1 covers the spawn jitter.
        final int spawnSlack = (int) Math.ceil(LIFE_MAX / PERIOD) + 1;
        for (int i = 0; i < flockCount; i++) {
            for (int s = 0; s <= spawnSlack; s++) {
                final long n = now - s;
                // Spawn lands in the first 90% of its own cycle, so sparks don't all pop on the
                // cycle boundary.
                final double spawnTime = (n + 0.9 * hash01(n, i, 1)) * PERIOD;
                final double age = time - spawnTime;
                // The lifetime comes from hash key 2 and must match the divisor below, so t stays
                // in [0, 1).
                if (age < 0 || age >= LIFE_MIN + (LIFE_MAX - LIFE_MIN) * hash01(n, i, 2)) {
                    continue;
                }
                final double t = age / (LIFE_MIN + (LIFE_MAX - LIFE_MIN) * hash01(n, i, 2));
                // Smoothstep in over the first FADE_IN of the life, then smoothstep out over the rest.
                final double riseT = RenderVerts.clamp01(t / FADE_IN);
                final double rise = riseT * riseT * (3.0 - 2.0 * riseT);
                final double fallS = RenderVerts.clamp01((t - FADE_IN) / (1.0 - FADE_IN));
                // The envelope reaches 1 exactly at t = FADE_IN and returns to 0 at t = 1.
                final double envelope = rise * (1.0 - fallS * fallS * (3.0 - 2.0 * fallS));
                // Each spark breathes on its own rhythm — they read live, not as one lattice.
                final double phase = 6.2832 * hash01(n, i, 4);
                // Breathing rate varies from 0.7× to 1.3× BREATH per spark.
                final double twinkle = 0.5 + 0.5 * Math.sin(age * (BREATH * (0.7 + 0.6 * hash01(n, i, 3))) + phase);
                // With TWINKLE 0.25, breathing swings alpha between 75% and 100% of the envelope.
                final double env = envelope * (1.0 - TWINKLE + TWINKLE * twinkle);
                if (env < 0.02) {
                    continue;
                }
                final int alpha255 = RenderVerts.to255(PEAK_A * env * globalShrink);
                // Sparks that round down to alpha 0 or 1 are not worth a draw.
                if (alpha255 <= 1) {
                    continue;
                }
                // The flier's head at the spark's spawn time.
                final double[] head = FairyFlock.headAt(i, spawnTime, cam);
                // A null head means no spark is drawn for this cycle.
                if (head == null) {
                    continue;
                }
                // The spark's private resting offset, close to the head.
                final double jx = hash01(n, i, 7) - 0.5;
                final double jy = hash01(n, i, 8) - 0.5;
                final double jz = hash01(n, i, 9) - 0.5;
                // Sifting off it: an eased sideways walk, and gravity — the dust sinks as it expires.
                final double drift = t * t * (3.0 - 2.0 * t);
                // Fall is part linear and part quadratic, so it speeds up. At t = 1 the spark has
                // sunk 0.96 to 1.44 blocks.
                final double sift = FALL * (0.35 * t + 0.65 * t * t) * (0.8 + 0.4 * hash01(n, i, 11));
                // Positions are made camera-relative here. camRot then only turns the disc.
                final double x = head[0] + jx * 0.18 + (hash01(n, i, 10) - 0.5) * DRIFT * 2 * drift - cam.x;
                final double y = head[1] + jy * 0.18 - sift - cam.y;
                final double z = head[2] + jz * 0.18 + (hash01(n, i, 12) - 0.5) * DRIFT * 2 * drift - cam.z;
                // Tiny: a power curve biases the crowd fine, a few rare ones broader, and
                // they shrink gently as they fade rather than blinking out.
                final double r = (SIZE_MIN + (SIZE_MAX - SIZE_MIN)
                        * Math.pow(hash01(n, i, 13), SIZE_BIAS)) * (0.65 + 0.35 * Math.sqrt(env));
                // Mostly the flier's own colours, a fleck of the others', then driven vivid.
                final int src = hash01(n, i, 16) < OWN_SHARE ? i
                        : (int) (hash01(n, i, 17) * palettes.length);
                // The modulo keeps fairies beyond the palette count in range. palettes must not be
                // empty.
                vivid(palettes[src % palettes.length], COL);
                final double wm = WHITE_MIX;
                final int wr = RenderVerts.to255(COL[0] + (1 - COL[0]) * wm);
                final int wg = RenderVerts.to255(COL[1] + (1 - COL[1]) * wm);
                final int wb = RenderVerts.to255(COL[2] + (1 - COL[2]) * wm);
                poseStack.pushPose();
                poseStack.translate(x, y, z);
                poseStack.rotate(camRot);
                NumenBarWorldRenderer.softDisc(buf, poseStack.last().pose(), r,
                        RenderVerts.to255(COL[0]), RenderVerts.to255(COL[1]), RenderVerts.to255(COL[2]), alpha255,
                        wr, wg, wb, SEGMENTS);
                poseStack.popPose();
            }
        }
    }
}
