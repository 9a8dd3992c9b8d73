package com.melvinia.client.render;

import com.melvinia.client.GlyphStrokes;
import com.melvinia.entity.FractureEntity;
import com.melvinia.sigil.SigilForce;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/** The fracture's visual: a flat magic circle on the ground made of two ring bands, a pentagram,
 *  a border of 26 glyphs, the entity's rune glyphs and five glowing trails running along the star.
 *  All ground-plane quads face up and are drawn two-sided. */
public class FractureEntityRenderer extends LiveEntityRenderer<FractureEntity> {
    private static final double TWO = Math.PI * 2.0;
    private static final int N = 5;
    /**
     * Star tips at 5.0 sit just inside the inner ring's dim band, which starts at 5.10. Border
     * glyphs sit at 5.5, midway between the rings.
     */
    private static final double R_STAR = 5.0, R_CIN = 5.15, R_COUT = 5.85,
            R_BAND = 5.5, R_MAIN = 3.5;
    /**
     * A glyph is 16 cells wide. Main runes span about 0.96 blocks and border glyphs about 0.30,
     * which fits the 0.6 clear gap between the two ring bands.
     */
    private static final double MAIN_CELL = 0.06, BORDER_CELL = 0.019;
    private static final int NB = 26;
    /** Ground-ring Y, slightly above the entity's origin. */
    private static final float Y = 0.060F;
    /**
     * The 0.002 gap above Y keeps coplanar quads from z-fighting.
     */
    private static final float GY = 0.062F; // glyphs and bright lines nudge above the dim bands
    private static final float TRAIL_Y = 0.14F;
    private static final double F = 0.55; // fraction of the trail cycle spent on the straight edge
    /**
     * Advances the trail cycle per tick, giving one lap about every 167 ticks. It is also the
     * spacing between trail samples: 30 samples cover 0.18 of the cycle.
     */
    private static final float SPEED = 0.006F;
    private static final int FULL_LIGHT = 0xF000F0;

    private static final Identifier GLOW = Identifier.fromNamespaceAndPath(
            "melvinia", "textures/fx/magic_glow.png");
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath(
            "melvinia", "textures/misc/white.png");

    // Dim = wide base strokes, Bright = thin highlights on top.
    private static final int DIM_R = 156, DIM_G = 20, DIM_B = 33;
    private static final int BRT_R = 220, BRT_G = 40, BRT_B = 56;

    /** Force ids the border glyphs are picked from. */
    static final String[] FORCE_IDS = {"life", "death", "creation", "destruction", "matter",
        "time", "space", "light", "darkness", "order", "chaos", "void"};
    // Pentagon point angles: top (point 0) first, then +72° increments.
    private final double[] ang = new double[N];

    public FractureEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The point angles are -90°, -18°, 54°, 126° and 198°, so point 0 lies toward -Z.
        for (int i = 0; i < N; i++) ang[i] = -Math.PI / 2.0 + i * TWO / N;
    }

    @Override
    protected boolean affectedByCulling(FractureEntity f) {
        // Never culled, so the circle, which reaches about 5.9 blocks from the origin, is always
        // submitted for drawing.
        return false;
    }

    @Override
    protected void render(FractureEntity f, float yaw, float pt, PoseStack pose,
                          DrawBuffers buffers, int light) {
        Matrix4f m = pose.last().pose();
        // The modulo keeps the float small enough to hold the partial-tick fraction. Since 100000
        // × SPEED is exactly 600 cycles, the wrap causes no jump in the trails.
        float t = (f.level().getGameTime() % 100_000L) + pt;

        buffers = AfterPackGlow.or(buffers);
        VertexConsumer fill = buffers.getBuffer(GlowLayers.entityTranslucent(WHITE));
        // === outer band: two rings, each a dim wide band under a bright thin one ===
        ringBand(fill, m, R_CIN, 0.05, 100, Y, DIM_R, DIM_G, DIM_B, 225);
        ringBand(fill, m, R_CIN, 0.02, 100, GY, BRT_R, BRT_G, BRT_B, 200);
        ringBand(fill, m, R_COUT, 0.05, 108, Y, DIM_R, DIM_G, DIM_B, 215);
        ringBand(fill, m, R_COUT, 0.02, 108, GY, BRT_R, BRT_G, BRT_B, 185);
        // pentagram through the five points (P0→P2→P4→P1→P3→P0)
        final int[] SEQ = {0, 2, 4, 1, 3, 0};
        for (int n = 0; n < N; n++) {
            double[] a = tip(SEQ[n]), b = tip(SEQ[n + 1]);
            groundLine(fill, m, a[0], a[1], b[0], b[1], 0.090, Y, DIM_R, DIM_G, DIM_B, 230);
            groundLine(fill, m, a[0], a[1], b[0], b[1], 0.035, GY, BRT_R, BRT_G, BRT_B, 250);
        }
        // 26 border glyphs between the rings, picked stably from the entity's UUID
        long seed = f.getUUID().getLeastSignificantBits();
        for (int i = 0; i < NB; i++) {
            double a = TWO * i / NB;
            // The int cast keeps the low 32 bits. floorMod keeps the index in 0..11 even when the
            // product is negative.
            int gi = Math.floorMod((int) (seed * 2654435761L + i * 2246822507L), FORCE_IDS.length);
            double ang = a + Math.PI / 2;   // cell +Y (up) → tangent to the ring
            drawGlyphGrid(fill, m, GlyphStrokes.byId(FORCE_IDS[gi]), Math.cos(a) * R_BAND, Math.sin(a) * R_BAND, BORDER_CELL, ang, DIM_R, DIM_G, DIM_B, 240);
        }
        // === inner region: the entity's runes, one between each pair of star points ===
        List<SigilForce> stones = f.getRunes();
        for (int i = 0; i < N; i++) {
            // Offsets by 36°, halfway between neighbouring star points. Runes past the fifth are
            // not drawn, and missing ones leave empty slots.
            double a = ang[i] + TWO / 2 / N;
            if (i < stones.size())
                drawGlyphGrid(fill, m, GlyphStrokes.byId(stones.get(i).id()), Math.cos(a) * R_MAIN,
                        Math.sin(a) * R_MAIN, MAIN_CELL, 0.0, BRT_R, BRT_G, BRT_B, 255);
        }

        drawBeams(buffers, m, pose.last(), (t * SPEED) % 1f);
    }

    private static final int TRAIL_N = 30;

    /** Five comet trails, one per star point, each following the base path rotated by 72°: a
     *  wide faint coloured halo plus a smaller bright core per sample, both tapering toward the
     *  tail. */
    private void drawBeams(DrawBuffers buffers, Matrix4f m, PoseStack.Pose pose, float head) {
        VertexConsumer glow = buffers.getBuffer(
                GlowLayers.entityTranslucentEmissive(GLOW));
        for (int b = 0; b < N; b++) {
            double ba = b * TWO / N;
            for (int k = 0; k <= TRAIL_N; k++) {   // k=0 = the leading edge
                // Adding 1 before % keeps u in [0, 1) when the tail reaches back past zero. For
                // example, head 0.05 at k = 30 gives 0.87.
                float u = (head - k * SPEED + 1f) % 1f;
                double[] c = rotate(basePos(u), ba);
                // Taper goes from 1 at the head to 0 at k = 30, so the last sample has zero alpha.
                float taper = 1f - k / (float) TRAIL_N;
                // Halo alpha falls quadratically: at k = 15 (taper 0.5) it is 30, while the core's
                // is about 117.
                glowSprite(glow, m, pose, c[0], c[1], TRAIL_Y, 0.160 + 0.340 * taper, (int) (120 * taper * taper),
                        205, 45, 55);          // colour halo
                glowSprite(glow, m, pose, c[0], c[1], 0.145F, 0.050 + 0.140 * taper, (int) (235 * taper),
                        255, 140, 150);        // bright core
            }
        }
    }

    /** One trail's position: a straight run from point 0 to point 2 over the first F of the
     *  cycle, then along the star's circle from point 2 back round to point 0. */
    private double[] basePos(float u) {
        if (u < F) {
            double q = u / F;
            double[] p = tip(0), r = tip(2);
            return new double[]{p[0] + (r[0] - p[0]) * q, p[1] + (r[1] - p[1]) * q};
        }
        // The arc starts at point 2 (54°) and sweeps the remaining 216° to reach 270°, which is
        // point 0. That closes the loop with the straight edge, so each lap is continuous.
        double theta = ang[2] + (u - F) / (1.0 - F) * (TWO - (ang[2] - ang[0]));
        return new double[]{Math.cos(theta) * R_STAR, Math.sin(theta) * R_STAR};
    }

    private double[] tip(int i) {
        return new double[]{Math.cos(ang[i]) * R_STAR, Math.sin(ang[i]) * R_STAR};
    }

    private static double[] rotate(double[] p, double ang) {
        double c = Math.cos(ang), s = Math.sin(ang);
        // Counter-clockwise rotation in the X/Z plane by ang radians.
        return new double[]{p[0] * c - p[1] * s, p[0] * s + p[1] * c};
    }

    /** One 16×16 glyph grid as filled cells centred at (cx, cz), rotated by {@code angle}. */
    static void drawGlyphGrid(VertexConsumer fill, Matrix4f m, int[][] grid, double cx, double cz,
                       double cell, double angle, int r, int g, int b, int a) {
        // An id without a glyph yields null and draws nothing. Otherwise the grid must have at
        // least 16 rows of at least 16 entries.
        if (grid == null) return;
        double ca = Math.cos(angle), sa = Math.sin(angle);
        // A half-size of 0.55 cell against a half-cell of 0.5 gives each neighbouring pair a 10%
        // overlap, so there are no hairline seams.
        double b2 = cell * 0.55; // slightly oversized quads so neighbouring cells merge
        for (int j = 0; j < 16; j++) {
            int[] rj = grid[j];
            for (int i = 0; i < 16; i++) {
                if (rj[i] == 0) continue;
                // The 7.5 offset centres the grid: cells 0 and 15 sit 7.5 cells either side of
                // (cx, cz).
                double lx = (i - 7.5) * cell, lz = (j - 7.5) * cell;
                double ax1 = lx - b2, ax2 = lx + b2, zy1 = lz - b2, zy2 = lz + b2;
                // rotate by angle: +X axis ↦ (cosθ, sinθ), +Y axis ↦ (-sinθ, cosθ)
                double x1 = cx + ax1 * ca - zy1 * sa, y1 = cz + ax1 * sa + zy1 * ca;
                double x2 = cx + ax2 * ca - zy1 * sa, y2 = cz + ax2 * sa + zy1 * ca;
                double x3 = cx + ax2 * ca - zy2 * sa, y3 = cz + ax2 * sa + zy2 * ca;
                double x4 = cx + ax1 * ca - zy2 * sa, y4 = cz + ax1 * sa + zy2 * ca;
                // Always drawn at GY, above the dim bands, whatever plane the caller uses
                // elsewhere.
                quad(fill, m, x1, y1, x2, y2, x3, y3, x4, y4, GY, r, g, b, a);
            }
        }
    }

    /** Two-sided horizontal ring band at radius R. */
    static void ringBand(VertexConsumer fill, Matrix4f m, double R, double w, int segs,
                         float yy, int r, int g, int b, int a) {
        // w is a half-width: 0.05 gives a band 0.1 wide.
        double r0 = R - w, r1 = R + w;
        for (int i = 0; i < segs; i++) {
            double u0 = TWO * i / segs, u1 = TWO * (i + 1) / segs;
            double c0 = Math.cos(u0), s0 = Math.sin(u0), c1 = Math.cos(u1), s1 = Math.sin(u1);
            quad(fill, m, c0 * r1, s0 * r1, c1 * r1, s1 * r1, c1 * r0, s1 * r0, c0 * r0, s0 * r0, yy, r, g, b, a);
        }
    }

    /** Stroke a horizontal segment width {@code th} (perpendicular in the plane). */
    static void groundLine(VertexConsumer fill, Matrix4f m, double x1, double y1, double x2, double y2,
                    double th, float yy, int r, int g, int b, int a) {
        double dx = x2 - x1, dy = y2 - y1, h = Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction; skipping it avoids dividing by zero.
        if (h < 1e-6) return;
        // th is a half-width: 0.090 gives a stroke 0.18 wide.
        double px = -dy / h * th, py = dx / h * th; // (px,py) = ((-dy)/h*th, (dx)/h*th)
        quad(fill, m, x1 + px, y1 + py, x2 + px, y2 + py, x2 - px, y2 - py, x1 - px, y1 - py, yy, r, g, b, a);
    }

    private static void quad(VertexConsumer fill, Matrix4f m, double x1, double y1, double x2, double y2,
                      double x3, double y3, double x4, double y4, float yy, int r, int g, int b, int a) {
        // Emits the quad once in each winding order, so it stays visible from below when back
        // faces are culled.
        v(fill, m, x1, y1, yy, r, g, b, a);
        v(fill, m, x2, y2, yy, r, g, b, a);
        v(fill, m, x3, y3, yy, r, g, b, a);
        v(fill, m, x4, y4, yy, r, g, b, a);
        v(fill, m, x4, y4, yy, r, g, b, a);
        v(fill, m, x3, y3, yy, r, g, b, a);
        v(fill, m, x2, y2, yy, r, g, b, a);
        v(fill, m, x1, y1, yy, r, g, b, a);
    }

    private static void v(VertexConsumer fill, Matrix4f m, double x, double z, float yy,
                          int r, int g, int b, int a) {
        // Every vertex uses UV (0, 0) on the white texture, so the vertex colour alone sets the
        // shade.
        fill.addVertex(m, (float) x, yy, (float) z).setColor(r, g, b, a)
                .setUv(0.0f, 0.0f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT)
                .setNormal(0.0f, 1.0f, 0.0f);
    }

    /** Flat, upward-facing glow sprite centred at (cx, cz) with half-size {@code s}. */
    static void glowSprite(VertexConsumer glow, Matrix4f m, PoseStack.Pose pose, double cx, double cz, float yy,
                   double s, int a, int r, int g, int b) {
        // s is a half-size: 0.5 gives a sprite one block across.
        float x0 = (float) (cx - s), x1 = (float) (cx + s);
        float z0 = (float) (cz - s), z1 = (float) (cz + s);
        glow.addVertex(m, x0, yy, z0).setColor(r, g, b, a).setUv(0f, 0f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(pose, 0.0f, 1.0f, 0.0f);
        glow.addVertex(m, x0, yy, z1).setColor(r, g, b, a).setUv(0f, 1f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(pose, 0.0f, 1.0f, 0.0f);
        glow.addVertex(m, x1, yy, z1).setColor(r, g, b, a).setUv(1f, 1f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(pose, 0.0f, 1.0f, 0.0f);
        glow.addVertex(m, x1, yy, z0).setColor(r, g, b, a).setUv(1f, 0f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(pose, 0.0f, 1.0f, 0.0f);
    }
}
