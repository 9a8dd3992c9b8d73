package com.melvinia.client.render;

import com.melvinia.entity.BlightZoneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * The Desolation Field, drawn so it grows out along the ground. A flat sheet of concentric rings grows
 * from the centre outward over the first ticks — a filled bog disc, a bright edge, a faint warning band
 * past it, spinning arcs, a travelling pulse wave and glow bursts — and fades out at the end. Everything
 * is draped on the terrain: the ground under the field is read and cached per zone, re-read every
 * {@link #GROUND_TICKS} ticks, and every ring vertex is lifted to the block surface. Never frustum-culled.
 */
public class BlightZoneEntityRenderer extends LiveEntityRenderer<BlightZoneEntity> {
    /** Deep bog green of the filled area. */
    private static final int FILL_R = 40, FILL_G = 90, FILL_B = 15;
    /** Glow of the edge and the warning band past it. */
    private static final int EDGE_R = 110, EDGE_G = 230, EDGE_B = 45;
    /** The arcs and the rising blisters run slightly brighter/more green than the rim. */
    private static final int ARC_R = 150, ARC_G = 255, ARC_B = 70;
    /** The travelling pulse wave and the bursts, kept brighter still so they pop against the bed. */
    private static final int WAVE_R = 170, WAVE_G = 255, WAVE_B = 90;

    /** Per-zone cached terrain under the field (weak so the map never retains a removed zone). */
    private static final WeakHashMap<BlightZoneEntity, Ground> GROUND = new WeakHashMap<>();
    /** Re-read the terrain this often — often enough to track digging/terraforming, rarely enough to be cheap. */
    private static final int GROUND_TICKS = 10;

    public BlightZoneEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void render(BlightZoneEntity entity, float yaw, float partialTicks,
                          PoseStack poseStack, DrawBuffers buffers, int light) {
        float r = entity.getRadius();
        if (r <= 0f) return;
        float age = entity.tickCount + partialTicks;
        // The field reaches full size at 6 ticks.
        float grow = Math.min(1f, age / 6f);
        float grown = 1f - (1f - grow) * (1f - grow) * (1f - grow);                 // cubic-out ease
        // Over the last 12 ticks the field fades linearly; at age 114, fade is 0.5, and at 120 it
        // is 0.
        float fade = age > 108f
                ? Math.max(0f, (120f - age) / 12f) : 1f;
        if (fade <= 0.01f) return; // fully faded
        // One periodic living pulse on top of the static fill: a slow swell of the master alpha once per
        // second, so the field breathes as a whole.
        float phase = age % 20f / 20f; // 0 -> 1 each second (sawtooth)
        float pulse = 1f - phase; // 1 -> 0 each second
        // breathe runs from 0.75 to 1.2, so alpha can exceed the base value. The largest is 170 *
        // 1.2 = 204, which stays under 255.
        float breathe = 0.75f + 0.45f * pulse * pulse; // smooth ease — the field gently glows and sinks
        float a = grow * fade * breathe;
        float R = r * grown;

        // Terrain under us, so every ring/wave can be draped on the block surface. Read lazily/cached.
        Ground g = ground(entity, r);
        Drape d = new Drape(buffers.getBuffer(GlowLayers.LIGHT), poseStack.last().pose(),
                g, entity.getX(), entity.getY(), entity.getZ());

        // Body: the filled seep-pool, a bright glow at the rim, a faint warning band just past it, all flat
        // to the ground under the field so it reads as one bog that hugs the uneven terrain.
        ring(d, 0.03f, 0f, R * 0.86f, 0f, Mth.TWO_PI, 40, FILL_R, FILL_G, FILL_B, (int) (38 * a), (int) (75 * a));
        ring(d, 0.04f, R * 0.87f, R, 0f, Mth.TWO_PI, 40, EDGE_R, EDGE_G, EDGE_B, (int) (150 * a), (int) (150 * a));
        // The outer alpha of 0 makes the band fade to nothing at R + 0.35.
        ring(d, 0.02f, R, R + 0.35f, 0f, Mth.TWO_PI, 40, EDGE_R, EDGE_G, EDGE_B, (int) (70 * a), 0);

        // Spinning independent arcs growing with the field, hugging the ground.
        float spin = age * 0.035f;
        for (int i = 0; i < 3; i++) {
            float a0 = spin + i * (Mth.TWO_PI / 3f);
            float ring = R * 0.52f;
            ring(d, 0.07f, ring - 0.12f, ring + 0.12f, a0, a0 + Mth.TWO_PI / 6f, 8, ARC_R, ARC_G, ARC_B, (int) (150 * a), (int) (150 * a));
        }

        // Slower counter-rotating arcs further out for a contour-like feel.
        float flow = -age * 0.022f;
        for (int i = 0; i < 2; i++) {
            float a0 = flow + i * Mth.PI;
            float ring = R * 0.72f;
            // 1.7453294 radians is about 100 degrees of arc.
            ring(d, 0.08f, ring - 0.1f, ring + 0.1f, a0, a0 + 1.7453294f, 12, ARC_R, ARC_G, ARC_B, (int) (130 * a), (int) (130 * a));
        }

        // A brighter pulse wave travelling from the centre to the edge once per second, fading as it goes.
        float wader = phase * R;
        // The wave is held back until its front passes 0.25, so the 0.22-wide band never collapses
        // at the centre.
        if (wader > 0.25f) {
            float wavePulse = (1f - phase);
            // The wave's alpha leaves out breathe, so its own fade is not swelled by the master
            // pulse.
            int wa = (int) (150 * wavePulse * grow * fade);
            ring(d, 0.05f, Math.max(0f, wader - 0.22f), wader, 0f, Mth.TWO_PI, 32, WAVE_R, WAVE_G, WAVE_B, wa, wa);
        }

        // Staggered pulsing "star-burst" gouts of light rising from jittered spots INSIDE the swamp, on their
        // own phased cycles, hugging the ground as they peak and fade. Deterministic per lane and time bucket.
        for (int i = 0; i < 4; i++) {
            // The periods are 22, 27, 23 and 28 ticks, so the four lanes drift out of step with
            // each other.
            float period = 22f + (i * 5) % 9;
            float t = age + i * 7.3f;
            float ph = t % period;
            // The seed changes only when t crosses a period boundary, so a burst keeps its spot
            // for one cycle and moves on the next. The long multiply keeps the id from
            // overflowing.
            long seed = entity.getId() * 341L + i * 97L + (int) (t / period);
            Random rnd = new Random(seed);
            // Taking the square root spreads the spots evenly over the disc's area instead of
            // bunching them at the centre.
            float rad = (float) Math.sqrt(rnd.nextDouble()) * (R * 0.75f);
            float ang = rnd.nextFloat() * Mth.TWO_PI;
            float px = (float) Math.cos(ang) * rad, pz = (float) Math.sin(ang) * rad;
            // Each cycle rises for 14 ticks, bursts for 4, and stays dark for the rest. Lane 0,
            // for example, is dark for 4 ticks of its 22.
            if (ph < 14f) {
                float u = ph / 14f; // rise 0 -> peak
                float rr = 0.08f + 0.22f * u * u;
                int aa = (int) (130 * u * a);
                // An inner radius of 0 makes the rising blister a filled disc.
                blisterRing(d, px, 0.06f, pz, 0f, rr, 10, ARC_R, ARC_G, ARC_B, aa, (int) (aa * 0.3f));
            } else if (ph < 18f) {
                float u = (ph - 14f) / 4f; // quick burst, peak -> gone
                float rr = 0.16f + 0.38f * u;
                int aa = (int) (170 * (1f - u) * a);
                blisterRing(d, px, 0.07f, pz, rr - 0.09f, rr, 12, WAVE_R, WAVE_G, WAVE_B, aa, aa);
            }
        }
    }

    /** A filled annulus centred at {@code (cx, cz)}, every vertex draped on the ground. Inner-→outer fades. */
    private static void blisterRing(Drape d, float cx, float lift, float cz, float i, float o, int segs,
                                    int rgb_r, int rgb_g, int rgb_b, int ai, int ao) {
        if (ai <= 0 && ao <= 0) return;
        float step = Mth.TWO_PI / segs;
        for (int s = 0; s < segs; s++) {
            float a0 = s * step, a1 = a0 + step;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0), c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            d.quad(lift, cx + c0 * i, cz + s0 * i, ai, cx + c1 * i, cz + s1 * i, ai,
                    cx + c1 * o, cz + s1 * o, ao, cx + c0 * o, cz + s0 * o, ao, rgb_r, rgb_g, rgb_b);
        }
    }

    /** A ring whose band {@code [i,o]} is draped along the angular span {@code [a0,a1]}, on the ground. */
    private static void ring(Drape d, float lift, float i, float o, float a0, float a1, int segs,
                             int r, int g, int b, int ai, int ao) {
        // A band with both alphas at zero would emit only invisible geometry, so it is skipped.
        if (ai <= 0 && ao <= 0) return;
        float step = (a1 - a0) / segs;
        for (int s = 0; s < segs; s++) {
            float ta = a0 + s * step, tb = ta + step;
            float c0 = (float) Math.cos(ta), s0 = (float) Math.sin(ta), c1 = (float) Math.cos(tb), s1 = (float) Math.sin(tb);
            d.quad(lift, c0 * i, s0 * i, ai, c1 * i, s1 * i, ai, c1 * o, s1 * o, ao, c0 * o, s0 * o, ao, r, g, b);
        }
    }

    // ---- terrain drape (shared by the field body and the waves: every vertex snaps to the block surface) ----

    /**
     * Integer-grid lookup of the block-surface top Y under/around the field (covering {@code x ∈ [x0..x0+w)},
     * {@code z ∈ [z0..z0+d)}). Out-of-range columns return {@code NaN} (the drape skips them).
     */
    private record Ground(int x0, int z0, int w, int d, float[] top, long readAt) {
        float at(int x, int z) {
            int lx = x - x0, lz = z - z0;
            if (lx < 0 || lz < 0 || lx >= w || lz >= d) return Float.NaN;
            // The layout is x-major with index lx * d + lz, and it must match the fill order in
            // read.
            return top[lx * d + lz];
        }
    }

    /** Cached terrain for {@code e}, re-read on the coarse gate or when the game time went backwards. */
    private static Ground ground(BlightZoneEntity e, float r) {
        long now = e.level().getGameTime();
        Ground g = GROUND.get(e);
        // Bounds come from the radius at read time, so a larger radius only widens the grid at the
        // next re-read. Until then, cells beyond the grid read NaN and are skipped.
        if (g == null || now - g.readAt() >= GROUND_TICKS || now < g.readAt()) {
            g = read(e.level(), e.getX(), e.getY(), e.getZ(), r, now);
            GROUND.put(e, g);
        }
        return g;
    }

    private static Ground read(Level level, double cx, double cy, double cz, float r, long now) {
        // The one-block margin on each side covers the warning band that extends 0.35 past the
        // rim. For example, cx = 10.5 and r = 3 give x0 = 6 and x1 = 14, so w = 9.
        int x0 = Mth.floor(cx - r) - 1, x1 = Mth.floor(cx + r) + 1;
        int z0 = Mth.floor(cz - r) - 1, z1 = Mth.floor(cz + r) + 1;
        int w = x1 - x0 + 1, d = z1 - z0 + 1;
        float[] top = new float[w * d];
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int x = 0; x < w; x++)
            for (int z = 0; z < d; z++)
                top[x * d + z] = BlightZoneEntity.surface(level, mut, x0 + x, z0 + z, cy);
        return new Ground(x0, z0, w, d, top, now);
    }

    /**
     * Converts local ring quads into vertices draped on the ground. Each quad is Sutherland–Hodgman clipped
     * to every grid cell it touches, and each piece is fanned at the ground Y of its own cell, so a ring
     * hugs the ground instead of staying flat across a cliff.
     */
    private static final class Drape {
        /**
         * A quad clipped by up to four cell lines has at most eight corners, so 16 leaves
         * headroom; the c < MAX guards in clip drop corners rather than overflow the scratch
         * arrays.
         */
        private static final int MAX = 16;
        final VertexConsumer buf;
        final Matrix4f m;
        final Ground g;
        final double cx, cy, cz;
        final float[] vx = new float[MAX], vz = new float[MAX], va = new float[MAX];
        final float[] ox = new float[MAX], oz = new float[MAX], oa = new float[MAX];

        int n;

        Drape(VertexConsumer buf, Matrix4f m, Ground g, double cx, double cy, double cz) {
            this.buf = buf;
            this.m = m;
            this.g = g;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
        }

        /**
         * Draws one quad (four local corners + per-corner intensity + colour) clipped to the grid cells it
         * touches and draped on each cell's ground. {@code lift} is the height above the ground.
         */
        void quad(float lift, float x1, float z1, int a1, float x2, float z2, int a2,
                  float x3, float z3, int a3, float x4, float z4, int a4, int r, int g, int b) {
            float minX = Math.min(Math.min(x1, x2), Math.min(x3, x4)), maxX = Math.max(Math.max(x1, x2), Math.max(x3, x4));
            float minZ = Math.min(Math.min(z1, z2), Math.min(z3, z4)), maxZ = Math.max(Math.max(z1, z2), Math.max(z3, z4));
            int fx0 = Mth.floor(cx + minX), fx1 = Mth.floor(cx + maxX);
            int fz0 = Mth.floor(cz + minZ), fz1 = Mth.floor(cz + maxZ);
            for (int ix = fx0; ix <= fx1; ix++) {
                for (int iz = fz0; iz <= fz1; iz++) {
                    float h = this.g.at(ix, iz);
                    // h = NaN (out of range) or Inf (no finite measure) -> skip this cell rather than
                    // emit non-finite vertices.
                    if (Float.isNaN(h) || Float.isInfinite(h)) continue;
                    // Each cell restarts from the unclipped quad because clip overwrites vx, vz
                    // and va in place.
                    n = 4;
                    vx[0] = x1; vz[0] = z1; va[0] = a1;
                    vx[1] = x2; vz[1] = z2; va[1] = a2;
                    vx[2] = x3; vz[2] = z3; va[2] = a3;
                    vx[3] = x4; vz[3] = z4; va[3] = a4;
                    // Clip the quad to this cell's bounding lines on each axis it spans more than one cell on.
                    float lx0 = (float) (ix - cx), lx1 = lx0 + 1f;
                    float lz0 = (float) (iz - cz), lz1 = lz0 + 1f;
                    // A quad that stays within one column on an axis needs no cuts on that axis;
                    // clipping is skipped there.
                    if (fx0 != fx1) { clip(0, lx0, 1); clip(0, lx1, -1); }
                    if (fz0 != fz1) { clip(1, lz0, 1); clip(1, lz1, -1); }
                    if (n < 3) continue;
                    // Heights are relative to the entity's Y because the pose matrix is already at
                    // the entity's position.
                    float ty = (float) (h - cy) + lift; // this cell's ground for the piece
                    // Fanning from vertex 0 is valid because clipping a convex quad against
                    // half-planes leaves a convex polygon.
                    for (int t = 1; t + 1 < n; t++) {
                        tri(vx[0], ty, vz[0], (int) va[0],
                                vx[t], ty, vz[t], (int) va[t],
                                vx[t + 1], ty, vz[t + 1], (int) va[t + 1], r, g, b);
                    }
                }
            }
        }

        private void clip(int axis, float v, int sign) {
            if (n == 0) return;
            float[] vx = this.vx, vz = this.vz, va = this.va;
            int c = 0;
            for (int k = 0; k < n; k++) {
                int nk = (k + 1) % n;
                float da = (axis == 0 ? vx[k] : vz[k]) - v;
                float db = (axis == 0 ? vx[nk] : vz[nk]) - v;
                // Points exactly on the line count as inside, so a corner on a cell boundary is
                // kept rather than dropped.
                boolean ain = da * sign >= 0, bin = db * sign >= 0;
                if (ain && c < MAX) { ox[c] = vx[k]; oz[c] = vz[k]; oa[c] = va[k]; c++; }
                if (ain != bin && c < MAX) {
                    // ain != bin means da and db fall on opposite sides of the line, so da - db is
                    // never zero here.
                    float t = da / (da - db);
                    ox[c] = vx[k] + (vx[nk] - vx[k]) * t;
                    oz[c] = vz[k] + (vz[nk] - vz[k]) * t;
                    oa[c] = va[k] + (va[nk] - va[k]) * t;
                    // Snapping the crossing onto the grid line keeps neighbouring cell pieces
                    // sharing an exact edge despite float rounding.
                    if (axis == 0) ox[c] = v; else oz[c] = v; // pin the crossing exactly onto the grid line
                    c++;
                }
            }
            System.arraycopy(ox, 0, this.vx, 0, c);
            System.arraycopy(oz, 0, this.vz, 0, c);
            System.arraycopy(oa, 0, this.va, 0, c);
            n = c;
        }

        private void tri(float ax, float ay, float az, int aa, float bx, float by, float bz, int ba,
                         float cx2, float cy2, float cz2, int ca, int r, int g, int b) {
            // The third corner is passed twice, so each triangle goes out as a degenerate quad.
            RenderVerts.quadAdd(buf, m, ax, ay, az, r, g, b, aa, bx, by, bz, r, g, b, ba,
                    cx2, cy2, cz2, r, g, b, ca, cx2, cy2, cz2, r, g, b, ca);
        }
    }

    @Override
    protected boolean affectedByCulling(BlightZoneEntity entity) {
        // never frustum-cull a wide, short, centred plane
        return false;
    }
}
