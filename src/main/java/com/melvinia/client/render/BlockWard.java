package com.melvinia.client.render;

import com.melvinia.entity.CombatFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Kite-shield block: domed-top, pointed-bottom silhouette with a glowing
 *  edge band, an inset outline, a cross of bars and a boss glow where the
 *  bars meet, plus a starburst and an expanding ring in the first ticks.
 *  Anchor-following; faces the entity's yaw. */
final class BlockWard {
    private static final float TAU = (float) (Math.PI * 2.0);

    // cool icy blue + white hot core
    private static final int CORE_R = 230, CORE_G = 240, CORE_B = 255;
    private static final int GLOW_R = 110, GLOW_G = 160, GLOW_B = 255;

    /**
     * Point counts per outline piece. With 12, 4 and 14 the ring has 48 points, putting the dome
     * center at index 6 and the tip at index 30, which light() relies on.
     */
    private static final int TOP = 12, SIDE = 4, LOW = 14;
    // closed kite outline, clockwise from the top-left corner
    private static final float[] HX, HY;
    private static final float[] NX, NY;     // outward normal per ring vertex
    private static final float CENTER_Y = 0.05f;   // inset outline scales about this height
    private static final float BOSS_Y = 0.30f;

    static {
        // Outline points: top dome, right side, right lower curve, then the mirrored left half.
        List<float[]> pts = new ArrayList<>();
        // top dome, highest at the center
        for (int i = 0; i <= TOP; i++) {
            float x = -0.80f + 1.60f * i / TOP;
            float u = x / 0.80f;                       // -1..1
            // The ends sit at 0.72 and the center peaks at 0.82.
            float y = 0.72f + 0.10f * (1f - u * u);    // arched
            pts.add(new float[]{x, y});
        }
        // right straight side down
        for (int i = 1; i <= SIDE; i++) {
            // i == SIDE lands on y = -0.05, where the curve starts; starting at 1 skips the dome's
            // right corner.
            pts.add(new float[]{0.80f, 0.72f + (-0.05f - 0.72f) * i / SIDE});
        }
        // right lower curve into the tip (cubic bezier)
        float[][] lower = new float[LOW][];
        // i starts at 1 because the curve's start (0.80, -0.05) is already in the ring; i == LOW
        // gives the tip (0, -1.05).
        for (int i = 1; i <= LOW; i++) {
            float t = (float) i / LOW, u = 1f - t;
            float x = u * u * u * 0.80f + 3f * u * u * t * 0.80f
                    + 3f * u * t * t * 0.25f;
            float y = u * u * u * -0.05f + 3f * u * u * t * -0.62f
                    + 3f * u * t * t * -0.84f + t * t * t * -1.05f;
            lower[i - 1] = new float[]{x, y};
            pts.add(new float[]{x, y});
        }
        // mirrored left lower curve + left straight side back up, excluding the
        // tip and the top corner, which are already in the ring.
        for (int i = LOW - 2; i >= 0; i--) pts.add(new float[]{-lower[i][0], lower[i][1]});
        // lower holds no t = 0 point, so the start of the left curve is added by hand.
        pts.add(new float[]{-0.80f, -0.05f});           // left mid
        for (int i = 1; i < SIDE; i++) {
            pts.add(new float[]{-0.80f, -0.05f + (0.72f - (-0.05f)) * i / SIDE});
        }
        int n = pts.size();
        HX = new float[n]; HY = new float[n];
        NX = new float[n]; NY = new float[n];
        for (int i = 0; i < n; i++) { HX[i] = pts.get(i)[0]; HY[i] = pts.get(i)[1]; }
        for (int i = 0; i < n; i++) {
            // The central difference of the two neighbours gives a smoothed tangent at corners.
            // Turning it by (-y, x) points outward only because the ring runs clockwise; reversing
            // the order would turn every band inward.
            float ax = HX[(i + 1) % n] - HX[(i + n - 1) % n];
            float ay = HY[(i + 1) % n] - HY[(i + n - 1) % n];
            float len = (float) Math.hypot(ax, ay);
            NX[i] = -ay / len; NY[i] = ax / len;   // outward (away from center)
        }
    }

    private BlockWard() {}

    static void draw(CombatFxEntity e, float pt, PoseStack ps, DrawBuffers b) {
        float age = e.tickCount + pt;
        // The effect lasts 9 ticks, and fade reaches 0 exactly then.
        if (age >= 9f) return;

        // Without an anchor, a 0.6 by 1.8 box is assumed and the ward is drawn at the effect's own
        // position.
        Entity owner = e.level().getEntity(e.getAnchorId());
        float w = owner != null ? owner.getBbWidth() : 0.6f;
        float h = owner != null ? owner.getBbHeight() : 1.8f;
        // Offset from the effect to the anchor, so the ward follows the anchor's interpolated
        // position.
        Vec3 or = owner != null
                ? owner.getPosition(pt).subtract(e.getPosition(pt)) : Vec3.ZERO;
        float yaw = (float) Math.toRadians(e.getYRot()); // body yaw -> ward

        float offset = w * 0.5f + 0.28f;
        // Pops from 0.55 to full size over 1.5 ticks, then creeps to 1.04 by tick 9.
        float scale = (age < 1.5f ? 0.55f + 0.45f * age / 1.5f
                : 1f + 0.04f * (age - 1.5f) / 7.5f);
        float fade = (age < 2.5f ? 1f : Math.max(0f, 1f - (age - 2.5f) / 6.5f));
        // The kite outline spans about 1.9 units at scale 1; size it to the anchor's height.
        float kite = 0.30f + 0.12f * Math.min(h, 3.0f);
        // For a 1.8-tall anchor kite is 0.516, so the 1.87-unit outline ends up about 0.97 units
        // tall.
        float g = scale * kite;

        /* First person: the model isn't drawn, so cast the ward just ahead of
           the eyes instead, still facing the body yaw, smaller so it reads as
           a forearm shield. */
        Minecraft mc = Minecraft.getInstance();
        boolean selfFp = owner != null && owner == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
        float up = h * 0.55f;
        if (selfFp) {
            offset = 1.0f;
            // Measured from the feet like up above, so the shield sits 0.45 below eye level.
            up = (float) (owner.getEyeY() - owner.getY()) - 0.45f;
            g *= 0.55f;
            fade *= 0.85f;
        }

        ps.pushPose();
        // Sit at chest height, in front of the body along its yaw.
        ps.translate(
                or.x + Math.sin(yaw) * offset,
                or.y + up,
                or.z + Math.cos(yaw) * offset);
        // Turned by the same yaw used for the offset, so the face points along that direction.
        ps.rotate(Axis.YP.rotation(yaw));

        VertexConsumer add = b.getBuffer(GlowLayers.LIGHT);
        Matrix4f m = ps.last().pose();
        drawShield(add, m, age, fade, g);
        ps.popPose();
    }

    private static void drawShield(VertexConsumer c, Matrix4f m, float age, float fade, float g) {
        // phase of the highlight sweeping the edge band
        float phase = Math.min(1f, Math.max(0f, (age - 0.4f) / 5f)) * 0.5f;
        // faint fill, brighter toward the edge
        fan(c, m, 0f, CENTER_Y * g, g, GLOW_R, GLOW_G, GLOW_B, (int) (22f * fade), (int) (58f * fade));
        // soft glow on both sides of the outline, then the hot edge line
        band(c, m, g, 0f, 0.17f, GLOW_R, GLOW_G, GLOW_B, (int) (105f * fade), 0, phase, 0.5f);
        // Mirrors the outer glow: transparent toward the center, strongest at the edge.
        band(c, m, g, -0.15f, 0f, GLOW_R, GLOW_G, GLOW_B, 0, (int) (95f * fade), phase, 0.5f);
        bandInset(c, m, g, 0.80f, 0.02f, CORE_R, CORE_G, CORE_B, (int) (120f * fade));
        band(c, m, g, -0.038f, 0.038f, CORE_R, CORE_G, CORE_B, (int) (235f * fade), (int) (235f * fade),
                phase, 0.9f);

        // cross of bars: wide glow under a thin core
        float bx = 0f, by = BOSS_Y;
        // Bar ends are in outline units before scaling by g: -0.98 stays above the tip at -1.05
        // and 0.80 below the dome peak at 0.82.
        bar(c, m, g, bx, -0.98f, bx, 0.80f, 0.11f, GLOW_R, GLOW_G, GLOW_B, (int) (55f * fade));
        bar(c, m, g, -0.74f, by, 0.74f, by, 0.11f, GLOW_R, GLOW_G, GLOW_B, (int) (55f * fade));
        bar(c, m, g, bx, -0.98f, bx, 0.80f, 0.03f, CORE_R, CORE_G, CORE_B, (int) (150f * fade));
        bar(c, m, g, -0.74f, by, 0.74f, by, 0.03f, CORE_R, CORE_G, CORE_B, (int) (150f * fade));

        // boss glow where the bars meet
        disc(c, m, bx * g, by * g, 0.34f * g, GLOW_R, GLOW_G, GLOW_B, (int) (120f * fade), 0);
        disc(c, m, bx * g, by * g, 0.13f * g, CORE_R, CORE_G, CORE_B, (int) (230f * fade), (int) (200f * fade));

        // starburst from the boss, alternating long and short rays
        float burst = Math.max(0f, 1f - age / 3f);
        // The burst runs from full at age 0 to off just before age 3.
        if (burst > 0.02f) {
            for (int i = 0; i < 8; i++) {
                // Rays are turned 22.5 degrees so none lies along a bar; ray length shrinks to 0.6
                // of full as the burst dies.
                float ang = TAU * i / 8f + 0.3926991f;
                float len = i % 2 == 0 ? 0.46f : 0.26f;
                streak(c, m, bx * g, by * g, (float) Math.cos(ang), (float) Math.sin(ang), 0.03f * g,
                        len * g * (0.6f + 0.4f * burst), 0.022f * g, CORE_R, CORE_G, CORE_B, (int) (245f * burst));
            }
        }

        // ring expanding out of the boss
        float t = age / 5f;
        if (t < 1f) {
            // Eases out from 0.1 to 0.82 (times g) over 5 ticks while alpha drops linearly.
            float rad = (0.1f + 0.72f * (1f - (1f - t) * (1f - t))) * g;
            ring(c, m, bx * g, by * g, rad - 0.03f * g, rad + 0.03f * g, 36, CORE_R, CORE_G, CORE_B,
                    (int) (190f * (1f - t) * fade), (int) (190f * (1f - t) * fade));
        }
    }

    // ---- primitives (z=0; per-vertex color and alpha set the look) ----

    private static void quad(VertexConsumer c, Matrix4f m, float ax, float ay, int aa,
                             float bx, float by, int ba, float cx, float cy, int ca,
                             float dx, float dy, int da, int r, int g, int bl) {
        // The second four vertices repeat the corners in reverse winding, so the quad shows from
        // either side.
        RenderVerts.colorVertex(c, m, ax, ay, 0f, r, g, bl, aa);
        RenderVerts.colorVertex(c, m, bx, by, 0f, r, g, bl, ba);
        RenderVerts.colorVertex(c, m, cx, cy, 0f, r, g, bl, ca);
        RenderVerts.colorVertex(c, m, dx, dy, 0f, r, g, bl, da);
        RenderVerts.colorVertex(c, m, dx, dy, 0f, r, g, bl, da);
        RenderVerts.colorVertex(c, m, cx, cy, 0f, r, g, bl, ca);
        RenderVerts.colorVertex(c, m, bx, by, 0f, r, g, bl, ba);
        RenderVerts.colorVertex(c, m, ax, ay, 0f, r, g, bl, aa);
    }

    /** Filled band along the shield outline at offsets [r0..r1] along the
     *  outward normal (r >= 0 outside the edge, < 0 toward the center), alpha
     *  going from a0 at r0 to a1 at r1, brightened by boost where the
     *  highlight for the given phase passes. */
    private static void band(VertexConsumer c, Matrix4f m, float g, float r0, float r1,
                             int r, int gg, int b, int a0, int a1, float phase, float boost) {
        if (a0 <= 0 && a1 <= 0) return;
        int n = HX.length;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float li = 1f + boost * light(i, phase, n);
            float lj = 1f + boost * light(j, phase, n);
            // Boosted alpha can pass 255 (235 * 1.9 = 446), hence clamp.
            quad(c, m, (HX[i] + NX[i] * r0) * g, (HY[i] + NY[i] * r0) * g, clamp((int) (a0 * li)),
                    (HX[i] + NX[i] * r1) * g, (HY[i] + NY[i] * r1) * g, clamp((int) (a1 * li)),
                    (HX[j] + NX[j] * r1) * g, (HY[j] + NY[j] * r1) * g, clamp((int) (a1 * lj)),
                    (HX[j] + NX[j] * r0) * g, (HY[j] + NY[j] * r0) * g, clamp((int) (a0 * lj)), r, gg, b);
        }
    }

    /** 0..1 highlight at outline vertex j: two spots mirrored about the top
     *  center that travel down both sides as phase grows. */
    private static float light(int j, float phase, int n) {
        if (phase <= 0f) return 0f;
        // Position along the ring with index 6, the dome center, as 0. The two spots sit at phase
        // and 1 - phase, so they mirror about the top and meet at 0.5, index 30, which is the tip.
        float d = (float) ((j - 6 + n) % n) / n;
        // A spot is about 0.07 of the ring wide, roughly 3 vertices at 48 points.
        return Math.max(0f, 1f - Math.min(Math.abs(d - phase), Math.abs(1f - d - phase)) / 0.07f);
    }

    private static void fan(VertexConsumer c, Matrix4f m, float cx, float cy, float scale,
                            int r, int g, int b, int centerA, int edgeA) {
        if (centerA <= 0 && edgeA <= 0) return;
        int n = HX.length;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Repeating the last corner collapses the quad into a triangle from the center to one
            // outline edge.
            quad(c, m, cx, cy, centerA,
                    HX[i] * scale, HY[i] * scale, edgeA,
                    HX[j] * scale, HY[j] * scale, edgeA,
                    HX[j] * scale, HY[j] * scale, edgeA, r, g, b);
        }
    }

    private static void bandInset(VertexConsumer c, Matrix4f m, float g, float s,
                                  float w, int r, int gg, int b, int a) {
        if (a <= 0) return;
        int n = HX.length;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Only y is scaled about CENTER_Y; x is scaled about 0. The line is 2w wide, centered
            // on the scaled outline.
            float ax = HX[i] * s, ay = (HY[i] - CENTER_Y) * s + CENTER_Y;
            float bx = HX[j] * s, by = (HY[j] - CENTER_Y) * s + CENTER_Y;
            quad(c, m, (ax + NX[i] * w) * g, (ay + NY[i] * w) * g, a,
                    (ax - NX[i] * w) * g, (ay - NY[i] * w) * g, a,
                    (bx - NX[j] * w) * g, (by - NY[j] * w) * g, a,
                    (bx + NX[j] * w) * g, (by + NY[j] * w) * g, a, r, gg, b);
        }
    }

    private static void bar(VertexConsumer c, Matrix4f m, float g, float ax, float ay,
                            float bx, float by, float w, int r, int gg, int b, int a) {
        if (a <= 0) return;
        float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
        // Perpendicular to the bar, w long, so the bar is 2w wide.
        float nx = -dy / len * w, ny = dx / len * w;
        quad(c, m, (ax - nx) * g, (ay - ny) * g, a, (ax + nx) * g, (ay + ny) * g, a,
                (bx + nx) * g, (by + ny) * g, a, (bx - nx) * g, (by - ny) * g, a, r, gg, b);
    }

    /** Filled ring (annulus if inner > 0, pie if inner == 0). */
    private static void ring(VertexConsumer c, Matrix4f m, float cx, float cy,
                             float inner, float outer, int segs,
                             int r, int g, int b, int innerA, int outerA) {
        if (innerA <= 0 && outerA <= 0) return;
        // With inner at 0 both inner corners sit at the center, giving pie slices.
        float rin = Math.max(0f, inner);
        for (int i = 0; i < segs; i++) {
            float a0 = TAU * i / segs, a1 = TAU * (i + 1) / segs;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            quad(c, m, cx + c0 * rin, cy + s0 * rin, innerA,
                       cx + c1 * rin, cy + s1 * rin, innerA,
                       cx + c1 * outer, cy + s1 * outer, outerA,
                       cx + c0 * outer, cy + s0 * outer, outerA, r, g, b);
        }
    }

    private static void disc(VertexConsumer c, Matrix4f m, float cx, float cy, float radius,
                             int r, int g, int b, int centerA, int edgeA) {
        ring(c, m, cx, cy, 0f, radius, 24, r, g, b, centerA, edgeA);
    }

    /** Ray from (cx, cy) along unit direction (dx, dy) between distances
     *  from..to: full width up to the midpoint, then tapering to a faded tip. */
    private static void streak(VertexConsumer c, Matrix4f m, float cx, float cy, float dx, float dy,
                               float from, float to, float w, int r, int g, int b, int a) {
        if (a <= 0 || to <= from) return;
        float px = -dy * w, py = dx * w;
        float mid = (from + to) * 0.5f;
        quad(c, m, cx + dx * from - px, cy + dy * from - py, a,
                cx + dx * from + px, cy + dy * from + py, a,
                cx + dx * mid + px * 0.5f, cy + dy * mid + py * 0.5f, a,
                cx + dx * mid - px * 0.5f, cy + dy * mid - py * 0.5f, a, r, g, b);
        // Two identical corners make this a triangle whose point is at the tip with alpha 0.
        quad(c, m, cx + dx * mid - px * 0.5f, cy + dy * mid - py * 0.5f, a,
                cx + dx * mid + px * 0.5f, cy + dy * mid + py * 0.5f, a,
                cx + dx * to, cy + dy * to, 0,
                cx + dx * to, cy + dy * to, 0, r, g, b);
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
