package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Cosmetic falling motes beneath trees — emerge from the canopy, drift down
 * to a fade. A share of the motes is drawn in GOLD_R/G/B instead of the
 * supplied color.
 */
final class TreeFalls {
    private TreeFalls() {}

    // --- tunables ----------------------------------------------------------
    static boolean ENABLED = true;
    static int PER_TREE = 3;
    static double RANGE = 24.0;       // blocks to camera: no motes at or beyond
    static double FADE = 4.0;         // fade band just inside RANGE (no pop at the cull)
    static double SPEED = 0.03;       // blocks/tick downward
    static double SWAY = 0.35;        // horizontal drift amplitude, blocks
    static double SWAY_RATE = 0.045;  // sway oscillation rate, rad/tick
    static double SIZE_MIN = 0.035;   // mote radius range, blocks
    static double SIZE_MAX = 0.07;
    static double PEAK_A = 0.4;       // mote core opacity at peak of its fade envelope
    static double WHITE_MIX = 0.3;    // core color mix toward white
    static double GOLD_SHARE = 0.45;  // fraction of motes that are gold
    static double GOLD_R = 1.0;
    static double GOLD_G = 0.84;
    static double GOLD_B = 0.3;
    // fade envelope as fraction of the drop cycle: smoothstep in → hold → smoothstep out
    static double IN_UNTIL = 0.14;
    static double OUT_FROM = 0.45;
    static double OUT_BY = 0.9;
    static int SEGMENTS = 6;
    // ----------------------------------------------------------------------

    /** Stateless hash channel via RenderVerts.unit. */
    private static double h01(int t, int ph, long c, int salt) {
        return com.melvinia.client.render.RenderVerts.unit(c, t, ph, salt);
    }

    /**
     * Draws the motes for one tree. Caller supplies the camera basis + alpha.
     *
     * @param cx tree x, also identity hash basis
     * @param cz tree z, also identity hash basis
     * @param trunkTopY top of the trunk below the canopy (drop floor)
     * @param canopyY where motes spawn (mid-canopy)
     * @param canopyR canopy radius (spawn scatter)
     * @param r mote red for non-gold motes
     * @param g mote green for non-gold motes
     * @param b mote blue for non-gold motes
     * @param time animation time in ticks
     */
    static void draw(VertexConsumer vc,
                     PoseStack pose,
                     Vec3 cam,
                     Quaternionf cameraRot,
                     double cx, double cz,
                     double trunkTopY, double canopyY, double canopyR,
                     float r, float g, float b,
                     double time, double dist2d, float alpha) {
        if (!ENABLED || dist2d >= RANGE) return;
        // Range fade: eased to zero across the last FADE blocks before RANGE,
        // so the cull doesn't pop.
        alpha *= (float) com.melvinia.client.render.RenderVerts.clamp01((RANGE - dist2d) / FADE);
        if (alpha <= 0.02f) return;
        // Depends only on tree position, so each tree's motes repeat identically frame to frame
        // with no stored state.
        int t = Math.abs(Double.hashCode(cx * 13.0 + cz * 7.0));
        double topY = canopyY - 1.0; // spawn a touch under the canopy core
        // The fall is at least 2 blocks, so the cycle and the division for p stay positive even
        // when the canopy sits low on the trunk.
        double fall = Math.max(2.0, topY - (trunkTopY + 1.0)); // down to one block above trunk top
        // Fixed per tree (ph and c are 0), somewhere between 0.8 and 1.2 times SPEED.
        double speed = SPEED * (0.8 + 0.4 * h01(t, 0, 0, 1));
        // For example, a fall of 4 at speed 0.03 takes 133.3 ticks, giving a 158.3-tick cycle.
        double cycle = fall / speed + 25.0; // in-fall + pause
        double spawnR = Math.max(0.8, canopyR);

        for (int ph = 0; ph < PER_TREE; ph++) {
            // The ph/PER_TREE offset spreads a tree's motes evenly over the cycle, and salt 2
            // staggers trees. The floor c advances each drop, which reseeds that mote's angle,
            // radius, sway and gold choice.
            double raw = time / cycle + (double) ph / PER_TREE + h01(t, 0, 0, 2);
            long c = (long) Math.floor(raw);
            // Position within the in-fall phase of this cycle (rest = pause).
            double p = (raw - c) * cycle / (fall / speed);
            if (p >= 1.0) continue; // pausing between drops

            double q = com.melvinia.client.render.RenderVerts.clamp01(p / IN_UNTIL);
            double envIn = q * q * (3.0 - 2.0 * q); // smoothstep in
            double s = 1.0 - com.melvinia.client.render.RenderVerts.clamp01((p - OUT_FROM) / (OUT_BY - OUT_FROM));
            double envOut = s * s * (3.0 - 2.0 * s); // smoothstep out
            // Rises to 1 by p = 0.14, holds until 0.45 and is 0 from 0.9. OUT_BY must exceed
            // OUT_FROM.
            double a = envIn * envOut;
            int coreA = com.melvinia.client.render.RenderVerts.to255(PEAK_A * a * alpha);
            if (coreA <= 1) continue;

            double ang = h01(t, ph, c, 3) * 6.2831853;
            double rad = spawnR * (0.15 + 0.75 * h01(t, ph, c, 4));
            double sp = h01(t, ph, c, 5) * 6.2831853;
            double rate = SWAY_RATE * (0.7 + 0.6 * h01(t, ph, c, 6));
            double life = p * (fall / speed);
            // Sway grows from 30% to full amplitude as the mote descends.
            double ox = cx + Math.cos(ang) * rad + Math.sin(life * rate + sp) * SWAY * (0.3 + 0.7 * p);
            double oz = cz + Math.sin(ang) * rad + Math.cos(life * rate * 0.8 + sp) * SWAY * (0.3 + 0.7 * p);
            double wy = topY - p * fall;

            // gold subset — decided per mote per cycle
            boolean gold = h01(t, ph, c, 7) < GOLD_SHARE;
            double cr = gold ? GOLD_R : r;
            double cg = gold ? GOLD_G : g;
            double cbb = gold ? GOLD_B : b;
            double max = Math.max(cr, Math.max(cg, cbb));
            // Scales the brightest channel to 1 and keeps the hue, e.g. (0.5, 0.25, 0) becomes (1,
            // 0.5, 0). Near-black is left alone.
            if (max > 1e-4) { cr /= max; cg /= max; cbb /= max; }
            double size = SIZE_MIN + (SIZE_MAX - SIZE_MIN) * h01(t, ph, c, 8);

            // A 30% mix toward white, e.g. 0.5 becomes 0.65.
            int coreR = com.melvinia.client.render.RenderVerts.to255(cr + (1 - cr) * WHITE_MIX);
            int coreG = com.melvinia.client.render.RenderVerts.to255(cg + (1 - cg) * WHITE_MIX);
            int coreB = com.melvinia.client.render.RenderVerts.to255(cbb + (1 - cbb) * WHITE_MIX);
            pose.pushPose();
            pose.translate(ox - cam.x, wy - cam.y, oz - cam.z);
            // Billboards the disc toward the camera.
            pose.rotate(cameraRot);
            NumenBarWorldRenderer.softDisc(vc, pose.last().pose(), size,
                    com.melvinia.client.render.RenderVerts.to255(cr), com.melvinia.client.render.RenderVerts.to255(cg), com.melvinia.client.render.RenderVerts.to255(cbb), coreA, coreR, coreG, coreB, SEGMENTS);
            pose.popPose();
        }
    }
}
