package com.melvinia.client.render;

import com.melvinia.client.RiteState;
import com.melvinia.network.RitePayload;
import com.melvinia.occult.RiteGeometry;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws the rite in the world: ghost torches, rings and columns over the
 * unfilled seats, the torches flying to their seats while settling, and the
 * figure's ribbon, glyphs and wisps once it forms.
 *
 * The ribbon path is built edge by edge in drawing order, with the moving tip last.
 */
public final class RiteRender {

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");

    private static final int FULL_LIGHT = 0xF000F0;

    /** Ritual colours: base #761A1A, core #E04C4C, head #FF8A3E. */
    private static final int BASE_R = 0x76, BASE_G = 0x1A, BASE_B = 0x1A;
    private static final int CORE_R = 0xE0, CORE_G = 0x4C, CORE_B = 0x4C;
    private static final int HEAD_R = 0xFF, HEAD_G = 0x8A, HEAD_B = 0x3E;
    /** Ember colours used while the figure breaks: #922214. */
    private static final int EMBER_R = 0x92, EMBER_G = 0x22, EMBER_B = 0x14;

    private static final double BASE_W = 0.085, CORE_W = 0.028;
    private static final int BASE_ALPHA = 215;
    private static final int CORE_ALPHA = 205;
    /** Lift above the block top, so the ribbon does not z-fight it. */
    private static final double LIFT = 0.02, CORE_LIFT = 0.002;
    /** The head: hot colour over the last stretch of the visible ribbon. */
    private static final double HEAD_LEN = 0.55;
    private static final double RIBBON_STEP = 0.22;
    private static final double MITER_MAX = 2.0;
    /** Minimum distance of intermediate ribbon points from a corner. */
    private static final double CORNER_CLEAR = 0.5;
    private static final int GHOST_ALPHA = 100;
    private static final int FLYING_ALPHA = 235;

    private static final double BASE_FEATHER = 0.075;

    private static final int RING_ARCS = 5;
    private static final int GLYPH_COUNT = 12;
    private static final double GLYPH_SIZE = 0.30, GLYPH_OUT = 0.34;
    /** Inset (blocks) where a glyph at a corner blends along the next edge. */
    private static final double CORNER_BLEND = 0.55;
    private static final double FLY_ARC = 1.5;
    private static final int LIFT_STAGGER = 6;
    private static final float FLY_SPIN = 220F;

    /** Glyph march and wisp spin rates: per tick, and extra per beat while working. */
    private static final double STAND_MARCH = 0.0016, BEAT_MARCH = 0.022, WISP_SPIN = 0.055, WISP_BEAT_SPIN = 0.32;
    private static final double WISP_LAG = 0.085;
    private static final int WISP_SHARDS = 3, WISP_TAIL = 9;
    private static final double WISP_RISE = 0.55, WISP_ORBIT = 0.62, WISP_HALF = 0.075;

    /** Glyph names; each has its own texture. */
    private static final String[] GLYPHS = {
            "chaos", "void", "matter", "life", "destruction", "light",
            "creation", "time", "space", "darkness", "death", "order"
    };

    private RiteRender() {
    }

    public static void render(WorldRenderContext context) {
        RitePayload state = RiteState.get();
        // Stage 0: no rite in progress.
        if (state.stage() == 0 || state.corners().size() != 3) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        PoseStack pose = context.matrixStack();
        DrawBuffers buffers = context.consumers();
        if (pose == null || buffers == null) return;

        Vec3 cam = context.camera().position();
        float tick = context.tickCounter().getGameTimeDeltaPartialTick(false);
        float progress = RiteState.progress(tick);
        // Fractional game time, so the animation moves smoothly between ticks.
        double time = mc.level.getGameTime() + tick;
        switch (state.stage()) {
            case 1 -> guiding(state, pose, buffers, cam, time);
            case 2 -> settling(mc, state, pose, buffers, cam, progress, tick);
            default -> figure(mc, state, pose, buffers, cam, progress, time);
        }
    }

    private static void guiding(RitePayload state, PoseStack pose, DrawBuffers buffers, Vec3 cam, double time) {
        for (int i = 0; i < 3; i++) {
            if (state.isFilled(i)) continue;
            BlockPos seat = state.corners().get(i);
            double bob = Math.sin(time * 0.06 + i * 2.0) * 0.035;
            // flicker returns 0.62 to 1.0, so guide alpha runs from 62 to 100.
            int alpha = (int) (GHOST_ALPHA * flicker(time, i));
            ghostTorch(pose, buffers, cam, Vec3.atBottomCenterOf(seat).add(0, bob, 0), alpha, 0);
        }
        // Each unfilled seat gets a turning ring…
        VertexConsumer translucent = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(WHITE));
        for (int i = 0; i < 3; i++) {
            if (state.isFilled(i)) continue;
            BlockPos seat = state.corners().get(i);
            // The phase grows 0.01 rad per tick, and + i offsets each seat's ring.
            ring(translucent, pose, cam, seat, time * 0.01 + i);
            // …and a faint column rising above it.
            column(translucent, pose, cam, seat);
        }
    }

    /**
     * Slow flicker of a guide: two sines around a base level, held inside a
     * band. Phase is per seat, so the seats do not flicker in step.
     */
    private static float flicker(double time, int seat) {
        // Unclamped, the sum spans 0.52 to 1.04; the clamp cuts both ends.
        double glow = 0.78
                + 0.16 * Math.sin(time * 0.21 + seat * 1.7)
                + 0.10 * Math.sin(time * 0.53 + seat * 4.1);
        return (float) Mth.clamp(glow, 0.62, 1.0);
    }

    private static final double RING_R = 0.52, RING_W = 0.035;
    private static final int RING_ALPHA = 165;
    /** Fraction of each spoke's angle covered by its arc. */
    private static final double RING_ARC_SPAN = 0.42;

    /** A ring of separate arcs lying flat over a seat, rotated by the phase. */
    private static void ring(VertexConsumer quads, PoseStack pose, Vec3 cam, BlockPos seat, double phase) {
        Matrix4f matrix = pose.last().pose();
        double cx = seat.getX() + 0.5 - cam.x, cz = seat.getZ() + 0.5 - cam.z;
        double y = seat.getY() + LIFT - cam.y;
        double spoke = Math.PI * 2 / RING_ARCS;
        for (int arc = 0; arc < RING_ARCS; arc++) {
            double start = phase + arc * spoke;
            // With five arcs each spoke is 72 degrees. Each arc covers 42% of that, about 30
            // degrees, split into five quads.
            double end = start + spoke * RING_ARC_SPAN;
            int segments = 5;
            for (int s = 0; s < segments; s++) {
                double a0 = Mth.lerp((double) s / segments, start, end);
                double a1 = Mth.lerp((double) (s + 1) / segments, start, end);
                double inner = RING_R - RING_W, outer = RING_R + RING_W;
                quad(quads, matrix,
                        cx + Math.cos(a0) * inner, y, cz + Math.sin(a0) * inner,
                        cx + Math.cos(a1) * inner, y, cz + Math.sin(a1) * inner,
                        cx + Math.cos(a1) * outer, y, cz + Math.sin(a1) * outer,
                        cx + Math.cos(a0) * outer, y, cz + Math.sin(a0) * outer,
                        CORE_R, CORE_G, CORE_B, RING_ALPHA);
            }
        }
    }

    private static final double COLUMN_BASE = 0.0, COLUMN_H = 1.15, COLUMN_W = 0.16;
    private static final int COLUMN_ALPHA = 36;

    /** A faint four-sided beam rising above a seat, fading as it climbs. */
    private static void column(VertexConsumer quads, PoseStack pose, Vec3 cam, BlockPos seat) {
        Matrix4f matrix = pose.last().pose();
        double cx = seat.getX() + 0.5 - cam.x, cz = seat.getZ() + 0.5 - cam.z;
        double y0 = seat.getY() + COLUMN_BASE - cam.y;
        double top = y0 + COLUMN_H;
        // Corners of a square of half-width COLUMN_W, walked in order so that each neighbouring
        // pair forms one side.
        double[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int i = 0; i < 4; i++) {
            double[] a = corners[i], b = corners[(i + 1) % 4];
            double ax = cx + a[0] * COLUMN_W, az = cz + a[1] * COLUMN_W;
            double bx = cx + b[0] * COLUMN_W, bz = cz + b[1] * COLUMN_W;
            // Vertical gradient via per-vertex alpha: full at the base, nothing at the top.
            RenderVerts.flowVertex(quads, matrix, ax, y0, az, CORE_R, CORE_G, CORE_B, COLUMN_ALPHA);
            RenderVerts.flowVertex(quads, matrix, bx, y0, bz, CORE_R, CORE_G, CORE_B, COLUMN_ALPHA);
            RenderVerts.flowVertex(quads, matrix, bx, top, bz, CORE_R, CORE_G, CORE_B, 0);
            RenderVerts.flowVertex(quads, matrix, ax, top, az, CORE_R, CORE_G, CORE_B, 0);
        }
    }

    private static void settling(Minecraft mc, RitePayload state, PoseStack pose, DrawBuffers buffers, Vec3 cam,
                                 float progress, float tick) {
        if (state.from().size() != 3) return;
        // Each torch starts LIFT_STAGGER ticks after the previous one; every
        // flight lasts the phase minus the two staggers.
        double elapsed = progress * state.phaseLength();
        // Torch i starts at i * LIFT_STAGGER ticks and flies for span ticks, so the third torch
        // lands at 12 + span, exactly at the end of the phase. phaseLength must exceed 12 for span
        // to be positive.
        double span = state.phaseLength() - 2.0 * LIFT_STAGGER;
        for (int i = 0; i < 3; i++) {
            double local = Mth.clamp((elapsed - i * LIFT_STAGGER) / span, 0, 1);
            // A torch that has landed is no longer drawn here.
            if (local >= 1) continue;
            Vec3 from = Vec3.atBottomCenterOf(state.from().get(i));
            Vec3 to = Vec3.atBottomCenterOf(state.corners().get(i));
            // Smoothstep easing: slow at take-off and landing, 0.5 at the midpoint.
            float eased = (float) (local * local * (3 - 2 * local));
            double x = Mth.lerp(eased, from.x, to.x);
            // The arc peaks 1.5 blocks above the straight line, at the midpoint of the flight.
            double y = Mth.lerp(eased, from.y, to.y) + Math.sin(local * Math.PI) * FLY_ARC;
            double z = Mth.lerp(eased, from.z, to.z);
            ghostTorch(pose, buffers, cam, new Vec3(x, y, z), (int) (FLYING_ALPHA * flicker(elapsed, i)),
                    (float) local * FLY_SPIN + i * 40f);
            // These chances are rolled per rendered frame, so the particle rate follows the frame
            // rate.
            if (mc.level != null && mc.level.getRandom().nextInt(8) == 0) {
                mc.level.addParticle(ParticleTypes.SMOKE, x, y + 0.55, z, 0, 0.01, 0);
            }
            // Occasional flames along the flight.
            if (mc.level != null && mc.level.getRandom().nextInt(20) == 0) {
                mc.level.addParticle(ParticleTypes.FLAME, x, y + 0.58, z,
                        (mc.level.getRandom().nextDouble() - 0.5) * 0.02, -0.02,
                        (mc.level.getRandom().nextDouble() - 0.5) * 0.02);
            }
        }
    }

    private static void figure(Minecraft mc, RitePayload state, PoseStack pose, DrawBuffers buffers, Vec3 cam,
                               float progress, double time) {
        // Stages: 3 assembling, 5 working, 6 breaking.
        boolean chaos = state.stage() == 6;
        // Stage 3 grows the figure with progress and stage 6 shrinks it back. Any other stage
        // reaching here draws it whole.
        float intensity = switch (state.stage()) {
            case 3 -> progress; // the figure forms in time
            case 6 -> 1f - progress;
            default -> 1f;
        };
        if (intensity <= 0) return;
        boolean working = state.stage() == 5;
        BlockPos[] c = {state.corners().get(0), state.corners().get(1), state.corners().get(2)};
        Vec3 center = RiteGeometry.center(c[0], c[1], c[2]);
        // Beat pulse is 40 at the start of a beat and decays with the cube of its phase. At half a
        // beat it is 40 * 0.125 = 5.
        int beat = working ? (int) (40 * Math.pow(1 - RitePayload.beatPhase(progress), 3)) : 0;
        // Glyph march: still while assembling, steady otherwise, with an extra
        // step on each beat while working.
        double phase = switch (state.stage()) {
            case 3 -> 0;
            // At the steady rate one lap of the perimeter takes 1 / 0.0016 = 625 ticks. Each beat
            // adds 0.022 of a lap.
            case 5 -> time * STAND_MARCH + RitePayload.beats(progress) * BEAT_MARCH;
            default -> time * STAND_MARCH;
        };
        VertexConsumer translucent = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(WHITE));

        ribbon(translucent, pose.last().pose(), cam, c, intensity, chaos, beat);
        // While working, wisps circle above every player inside the triangle.
        if (working) wisp(mc, translucent, pose, cam, c, time, progress);
        glyphs(pose, buffers, cam, c, center, intensity, state.seed(), phase, chaos);
    }

    private static float edgeAmount(float progress, int edge) {
        // Each edge takes a third of the progress. At 0.5, edge 0 is full, edge 1 half drawn and
        // edge 2 not started. While breaking the intensity falls, so the edges retract in reverse
        // order.
        return Mth.clamp(progress * 3 - edge, 0, 1);
    }

    /**
     * The figure's body: a ribbon with a bright core and feathered flanks,
     * centred on the triangle's edges with mitered corners.
     */
    private static void ribbon(VertexConsumer quads, Matrix4f matrix, Vec3 cam, BlockPos[] c,
                               float intensity, boolean chaos, int beat) {
        boolean complete = intensity >= 1;

        // The drawn polyline, edge by edge, with the moving tip last.
        List<Vec3> path = new ArrayList<>();
        for (int e = 0; e < 3; e++) {
            float reach = edgeAmount(intensity, e);
            if (reach <= 0) break;
            Vec3 a = flat(c[e]), b = flat(c[(e + 1) % 3]);
            double edgeLen = Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.z - a.z) * (b.z - a.z));
            double drawnLen = edgeLen * reach;
            boolean edgeDone = reach >= 1;
            // Only the first edge adds its start corner. Later edges begin where the previous one
            // ended, which is that corner, since the loop continues only past fully drawn edges.
            if (path.isEmpty()) {
                path.add(new Vec3(a.x, a.y, a.z));
            }
            // Points are at most RIBBON_STEP apart. A full 4-block edge gets 19 steps of about
            // 0.21. Points under 0.5 from either corner are dropped, so the first kept is at 0.63
            // and the last at 3.37.
            int steps = Math.max(1, (int) Math.ceil(drawnLen / RIBBON_STEP));
            for (int s = 1; s < steps; s++) {
                double d = drawnLen * s / steps;
                // Intermediate points keep clear of the start corner, and of the
                // end corner once the edge is fully drawn.
                if (d < CORNER_CLEAR) continue;
                if (edgeDone && drawnLen - d < CORNER_CLEAR) continue;
                path.add(new Vec3(Mth.lerp(d / edgeLen, a.x, b.x), a.y, Mth.lerp(d / edgeLen, a.z, b.z)));
            }
            // The end of the drawn part of this edge.
            path.add(new Vec3(Mth.lerp(reach, a.x, b.x), a.y, Mth.lerp(reach, a.z, b.z)));
            if (reach < 1) break;
        }
        // A closed figure ends where it started; drop the duplicate point.
        if (complete && path.size() > 2) path.remove(path.size() - 1);
        int n = path.size();
        if (n < 2) return;

        Vec3[] miter = new Vec3[n];
        for (int i = 0; i < n; i++) {
            Vec3 p = path.get(i);
            // For a closed figure the neighbours wrap around, so the first corner gets a true
            // miter instead of a square end.
            Vec3 prev = i > 0 ? path.get(i - 1) : (complete ? path.get(n - 1) : null);
            Vec3 next = i < n - 1 ? path.get(i + 1) : (complete ? path.get(0) : null);
            miter[i] = miter(
                    prev == null ? null : perp(p.x - prev.x, p.z - prev.z),
                    next == null ? null : perp(next.x - p.x, next.z - p.z));
        }
        // Path length from each point to the tip, for the head's heat.
        double[] accum = new double[n];
        // accum[n-1] stays 0 because the last point is the tip. Walking backward, accum[i] is the
        // path distance from point i to the tip.
        for (int i = n - 2; i >= 0; i--) {
            Vec3 p = path.get(i), q = path.get(i + 1);
            accum[i] = accum[i + 1] + Math.sqrt((q.x - p.x) * (q.x - p.x) + (q.z - p.z) * (q.z - p.z));
        }
        // The head shows only while the figure is open: growing in stage 3 or shrinking in stage
        // 6, when intensity is below 1. A complete figure has no tip.
        boolean headed = !complete;

        // Cross-section of the ribbon: offsets, alphas and which rows use the core colour.
        double[] offsets = {-(BASE_W + BASE_FEATHER), -BASE_W, -CORE_W, CORE_W, BASE_W, BASE_W + BASE_FEATHER};
        int[] alphas = {0, BASE_ALPHA, CORE_ALPHA, CORE_ALPHA, BASE_ALPHA, 0};
        boolean[] hot = {false, false, true, true, false, false};
        double baseY = flat(c[0]).y + LIFT - cam.y;
        // An open path has n - 1 sections. A closed one adds the section from the last point back
        // to path[0], which the modulo in e supplies.
        int sections = complete ? n : n - 1;
        for (int s = 0; s < sections; s++) {
            int e = (s + 1) % n;
            double headS = headed ? heat(accum[s]) : 0;
            double headE = headed ? heat(accum[e]) : 0;
            for (int i = 0; i < offsets.length - 1; i++) {
                sharped(quads, matrix, path.get(s), miter[s], offsets[i], baseY, alphas[i], hot[i], headS, beat, chaos, cam);
                sharped(quads, matrix, path.get(s), miter[s], offsets[i + 1], baseY, alphas[i + 1], hot[i + 1], headS, beat, chaos, cam);
                sharped(quads, matrix, path.get(e), miter[e], offsets[i + 1], baseY, alphas[i + 1], hot[i + 1], headE, beat, chaos, cam);
                sharped(quads, matrix, path.get(e), miter[e], offsets[i], baseY, alphas[i], hot[i], headE, beat, chaos, cam);
            }
        }
    }

    /** Heat near the moving tip: 1 at the tip, falling to 0 at HEAD_LEN behind it. */
    private static double heat(double distance) {
        return Mth.clamp(1 - distance / HEAD_LEN, 0, 1);
    }

    /** One ribbon vertex: core or base colour, warmed toward the head colour
     * near the tip; the beat adds to the alpha of visible rows. */
    private static void sharped(VertexConsumer quads, Matrix4f matrix, Vec3 at, Vec3 shift,
                                double offset, double y, int alpha, boolean hot, double head, int beat,
                                boolean chaos, Vec3 cam) {
        int r = hot ? CORE_R : BASE_R, g = hot ? CORE_G : BASE_G, b = hot ? CORE_B : BASE_B;
        if (head > 0) {
            // Ember instead of the hot head colour while breaking.
            int hr = chaos ? EMBER_R : HEAD_R;
            int hg = chaos ? EMBER_G : HEAD_G;
            int hb = chaos ? EMBER_B : HEAD_B;
            r = (int) Mth.lerp(head, r, hr);
            g = (int) Mth.lerp(head, g, hg);
            b = (int) Mth.lerp(head, b, hb);
        }
        // Zero-alpha feather rows stay at zero, so the beat never shows the outer edge of the
        // feather. Elsewhere the beat adds up to 40, and the result is held at 255.
        int a = alpha == 0 ? 0 : Mth.clamp(alpha + beat, 0, 255);
        RenderVerts.flowVertex(quads, matrix, at.x + shift.x * offset - cam.x, y, at.z + shift.z * offset - cam.z, r, g, b, a);
    }

    /** Unit normal of an edge direction (XZ-plane). */
    private static Vec3 perp(double dx, double dz) {
        double len = Math.sqrt(dx * dx + dz * dz);
        // A zero-length edge gets a fixed +Z normal instead of a division by zero.
        if (len < 1e-6) return new Vec3(0, 0, 1);
        // Turns the direction 90 degrees in the XZ plane.
        return new Vec3(-dz / len, 0, dx / len);
    }

    /**
     * Miter offset at a joint from the normals of the two edges meeting there,
     * its length capped at MITER_MAX. At an open end the one normal is used.
     */
    private static Vec3 miter(Vec3 prev, Vec3 next) {
        if (prev == null) return next;
        if (next == null) return prev;
        Vec3 sum = new Vec3(prev.x + next.x, 0, prev.z + next.z);
        double len = Math.sqrt(sum.x * sum.x + sum.z * sum.z);
        // Normals that cancel mean the path doubles back on itself. The bisector is undefined
        // there, so the next edge's normal is used unscaled.
        if (len < 1e-6) return next;
        Vec3 bis = new Vec3(sum.x / len, 0, sum.z / len);
        double dot = bis.x * next.x + bis.z * next.z;
        // dot is the cosine of half the turn between the two normals, and the offset grows by
        // 1/dot to keep the ribbon's width through a corner. A right-angle turn gives dot 0.707
        // and scale 1.41. An equilateral corner turns the normals 120 degrees, giving dot 0.5 and
        // exactly MITER_MAX; sharper corners are capped at 2.
        double scale = dot < 1e-3 ? MITER_MAX : Math.min(1 / dot, MITER_MAX);
        return new Vec3(bis.x * scale, 0, bis.z * scale);
    }

    /**
     * Twelve glyphs, picked from the seed, marching around the triangle just
     * outside its edges. Near a corner a glyph turns toward the neighbouring
     * edge, and glyphs show only on the drawn part of the figure.
     */
    private static void glyphs(PoseStack pose, DrawBuffers buffers, Vec3 cam, BlockPos[] c, Vec3 center,
                               float intensity, int seed, double phase, boolean chaos) {
        Matrix4f matrix = pose.last().pose();
        // Sits 0.004 above the ribbon, so glyphs draw over it without z-fighting.
        double y = c[0].getY() + LIFT + 0.004 - cam.y;
        double[] len = new double[3];
        Vec3[] dir = new Vec3[3];
        Vec3[] out = new Vec3[3];
        for (int e = 0; e < 3; e++) {
            Vec3 a = flat(c[e]), b = flat(c[(e + 1) % 3]);
            double dx = b.x - a.x, dz = b.z - a.z;
            len[e] = Math.sqrt(dx * dx + dz * dz);
            // Two corners in the same column give a zero-length edge, and then no glyphs are drawn
            // at all.
            if (len[e] < 1e-4) return;
            dir[e] = new Vec3(dx / len[e], 0, dz / len[e]);
            // Edge normal in XZ, turned away from the centroid.
            out[e] = outward(dir[e], new Vec3((a.x + b.x) / 2, 0, (a.z + b.z) / 2), center);
        }
        double total = len[0] + len[1] + len[2];
        Random random = new Random(seed * 31L);
        for (int i = 0; i < 12; i++) {
            // The generator is reseeded every frame, and each glyph takes exactly one nextInt
            // before any skip. That way every slot keeps the same word from frame to frame;
            // skipping a glyph before this pick would shift every later word.
            String word = GLYPHS[random.nextInt(GLYPHS.length)];
            // Java's % keeps the sign of a negative value, so this second step folds s into [0,
            // 1).
            double s = (i / 12.0 + phase) % 1;
            s = (s + 1) % 1;
            double pos = s * total;
            int edge = 0;
            while (edge < 2 && pos >= len[edge]) pos -= len[edge++];
            double along = pos / len[edge];
            if (along > edgeAmount(intensity, edge)) continue; // edge not drawn yet
            int next = (edge + 1) % 3, prev = (edge + 2) % 3;
            double blend = 0;
            int dirEdge = edge;
            // Blend reaches 0.5 exactly at a corner from both sides. Within 0.55 of an edge's end
            // it climbs from 0 to 0.55 / 1.1 = 0.5. From the start of the next edge it falls back
            // from 0.5 to 0 over the same 0.55, so a glyph turns smoothly through the corner.
            if (pos > len[edge] - CORNER_BLEND) {
                blend = (pos - (len[edge] - CORNER_BLEND)) / (CORNER_BLEND * 2);
                dirEdge = next;
            } else if (pos < CORNER_BLEND) {
                blend = 0.5 - pos / (CORNER_BLEND * 2);
                dirEdge = prev;
            }
            Vec3 d = mix(dir[edge], dir[dirEdge], blend);
            Vec3 o = mix(out[edge], out[dirEdge], blend);
            // Only orientation and outward offset are blended; the position still lies along the
            // glyph's own edge.
            Vec3 base = flat(c[edge]);
            double gx = base.x + dir[edge].x * pos + o.x * GLYPH_OUT - cam.x;
            double gz = base.z + dir[edge].z * pos + o.z * GLYPH_OUT - cam.z;
            int a1 = (int) (CORE_ALPHA * fadeIn(intensity, edge, along));
            // Glyphs that would be nearly invisible are skipped.
            if (a1 <= 2) continue;
            int r = chaos ? EMBER_R : CORE_R;
            int gg = chaos ? EMBER_G : CORE_G;
            int bb = chaos ? EMBER_B : CORE_B;
            VertexConsumer pixels = buffers.getBuffer(GlowLayers.TRANSLUCENT
                    .apply(Identifier.fromNamespaceAndPath("melvinia", "textures/item/glyph_" + word + "_colored.png")));
            // Half extents of the square glyph: hx/hz run along the edge direction (texture u),
            // px/pz along the outward normal (texture v).
            double hx = d.x * GLYPH_SIZE * 0.50, hz = d.z * GLYPH_SIZE * 0.50;
            double px = o.x * GLYPH_SIZE * 0.50, pz = o.z * GLYPH_SIZE * 0.50;
            glyphVert(pixels, matrix, gx - hx - px, y, gz - hz - pz, 0, 0, r, gg, bb, a1);
            glyphVert(pixels, matrix, gx - hx + px, y, gz - hz + pz, 0, 1, r, gg, bb, a1);
            glyphVert(pixels, matrix, gx + hx + px, y, gz + hz + pz, 1, 1, r, gg, bb, a1);
            glyphVert(pixels, matrix, gx + hx - px, y, gz + hz - pz, 1, 0, r, gg, bb, a1);
        }
    }

    /** Glyphs fade in just behind the tip of a growing edge. */
    private static float fadeIn(float intensity, int edge, double along) {
        float reach = edgeAmount(intensity, edge);
        if (reach >= 1) return 1;
        // A glyph reaches full alpha once the tip is a twelfth of the edge beyond it. For example,
        // reach 0.5 and along 0.45 give 0.6.
        return Mth.clamp((float) ((reach - along) * 12.0), 0, 1);
    }

    /** The edge normal, flipped to face away from the centroid. */
    private static Vec3 outward(Vec3 dir, Vec3 point, Vec3 center) {
        Vec3 normal = new Vec3(-dir.z, 0, dir.x);
        double facing = normal.x * (point.x - center.x) + normal.z * (point.z - center.z);
        // Flips the normal when it points from the edge midpoint toward the centroid.
        return facing < 0 ? new Vec3(-normal.x, 0, -normal.z) : normal;
    }

    /** Normalised blend of two XZ directions; falls back to the first. */
    private static Vec3 mix(Vec3 a, Vec3 b, double t) {
        if (t <= 0) return a;
        double x = Mth.lerp(t, a.x, b.x), z = Mth.lerp(t, a.z, b.z);
        double len = Math.sqrt(x * x + z * z);
        // When the two directions cancel, the first is kept.
        return len < 1e-4 ? a : new Vec3(x / len, 0, z / len);
    }

    private static Vec3 flat(BlockPos pos) {
        // Block centre in X and Z, bottom face in Y.
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /** Three tapering wisps circling above the head of each player inside the
     * triangle, tightening as the phase progresses and jumping on each beat. */
    private static void wisp(Minecraft mc, VertexConsumer consumer, PoseStack pose, Vec3 cam, BlockPos[] corners,
                             double time, float progress) {
        if (mc.level == null) return;
        Matrix4f matrix = pose.last().pose();
        for (Player player : mc.level.players()) {
            if (!RiteGeometry.inside(corners[0], corners[1], corners[2], player.position())) continue;
            // The orbit tightens with progress, from 0.62 to 0.62 * 0.65 = 0.403 at the end of the
            // phase.
            double radius = WISP_ORBIT * (1 - 0.35 * progress);
            double spin = time * WISP_SPIN + RitePayload.beats(progress) * WISP_BEAT_SPIN;
            double top = player.getY() + player.getBbHeight() + WISP_RISE;
            for (int shard = 0; shard < WISP_SHARDS; shard++) {
                double base = shard * (Math.PI * 2 / WISP_SHARDS);
                Vec3 prev = null;
                double prevHalf = 0;
                // Ten nodes give nine quads. Node 0 is the head, and node WISP_TAIL is the tip
                // with zero width.
                for (int node = 0; node <= WISP_TAIL; node++) {
                    // The angle runs backward with spin, and each later node sits WISP_LAG behind
                    // the one before, so the tail trails the head. Shards are a third of a turn
                    // apart.
                    double angle = -(spin - node * WISP_LAG) + base;
                    Vec3 at = new Vec3(
                            player.getX() + Math.cos(angle) * radius,
                            top + Math.sin(angle * 2) * 0.08,
                            player.getZ() + Math.sin(angle) * radius);
                    // Drop-shaped: full width at the head, pinching to the tip.
                    float girth = 1f - (float) node / WISP_TAIL;
                    double half = WISP_HALF * girth;
                    if (prev != null) {
                        // Colour and alpha fade toward the tail along with the width.
                        float tipA = 1f - (float) (node - 1) / WISP_TAIL;
                        Vec3 side = across(prev, at, cam);
                        // Alpha falls with the square of the girth, from 200 at the head to 0 at
                        // the tip. Each quad starts with its previous node's value and ends with
                        // its own.
                        int aA = (int) (200 * tipA * tipA);
                        int aB = (int) (200 * girth * girth);
                        segment(consumer, matrix, prev, at, side, prevHalf, half, cam, aA, aB, tipA, girth);
                    }
                    prev = at;
                    prevHalf = half;
                }
            }
        }
    }

    private static Vec3 across(Vec3 from, Vec3 to, Vec3 cam) {
        Vec3 toCam = cam.subtract(from);
        // The side vector is perpendicular to both the segment and the line to the camera, so each
        // quad faces the viewer. A zero cross product falls back to straight up.
        Vec3 side = to.subtract(from).cross(toCam);
        double len = side.length();
        return len < 1e-6 ? new Vec3(0, 1, 0) : side.scale(1 / len);
    }

    /** One quad of the wisp ribbon: dark red at the tail, hot at the head,
     * colour and alpha interpolated between its ends. */
    private static void segment(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to, Vec3 side,
                                double fromWidth, double toWidth, Vec3 cam, int fromAlpha, int toAlpha,
                                float fromGirth, float toGirth) {
        int fr = Mth.lerpInt(fromGirth, BASE_R, HEAD_R), fg = Mth.lerpInt(fromGirth, BASE_G, 0x46);
        int fb = Mth.lerpInt(fromGirth, BASE_B, 0x3C);
        int tr = Mth.lerpInt(toGirth, BASE_R, HEAD_R), tg = Mth.lerpInt(toGirth, BASE_G, 0x46);
        int tb = Mth.lerpInt(toGirth, BASE_B, 0x3C);
        RenderVerts.flowVertex(consumer, matrix, from.x + side.x * fromWidth - cam.x, from.y + side.y * fromWidth - cam.y,
                from.z + side.z * fromWidth - cam.z, fr, fg, fb, fromAlpha);
        RenderVerts.flowVertex(consumer, matrix, to.x + side.x * toWidth - cam.x, to.y + side.y * toWidth - cam.y,
                to.z + side.z * toWidth - cam.z, tr, tg, tb, toAlpha);
        RenderVerts.flowVertex(consumer, matrix, to.x - side.x * toWidth - cam.x, to.y - side.y * toWidth - cam.y,
                to.z - side.z * toWidth - cam.z, tr, tg, tb, toAlpha);
        RenderVerts.flowVertex(consumer, matrix, from.x - side.x * fromWidth - cam.x, from.y - side.y * fromWidth - cam.y,
                from.z - side.z * fromWidth - cam.z, fr, fg, fb, fromAlpha);
    }

    /** A translucent, fully lit torch model at a world position, turned about
     * its vertical axis by `turns` degrees. Rendered relative to the camera. */
    private static void ghostTorch(PoseStack pose, DrawBuffers buffers, Vec3 cam, Vec3 at, int alpha, float turns) {
        var mc = Minecraft.getInstance();
        BlockState torch = Blocks.TORCH.defaultBlockState();
        pose.pushPose();
        // The torch model spans the block from its corner, so the -0.5 puts its centre over at.
        // The rotation runs about the block centre, turning the torch in place about the vertical
        // axis.
        pose.translate(at.x - cam.x - 0.5, at.y - cam.y, at.z - cam.z - 0.5);
        if (turns != 0) {
            pose.translate(0.5, 0.5, 0.5);
            pose.rotate(new Quaternionf().rotateY((float) Math.toRadians(turns)));
            pose.translate(-0.5, -0.5, -0.5);
        }
        VertexConsumer ghost = new Alpha(buffers.getBuffer(GlowLayers.EMISSIVE.apply(TextureAtlas.LOCATION_BLOCKS)), alpha);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // With a fixed seed, a model with random variants picks the same parts every frame.
        mc.getModelManager().getBlockStateModelSet().get(torch).collectParts(RandomSource.create(42), parts);
        QuadInstance quadInstance = new QuadInstance();
        quadInstance.setLightCoords(FULL_LIGHT);
        quadInstance.setOverlayCoords(OverlayTexture.NO_OVERLAY);
        PoseStack.Pose entry = pose.last();
        for (BlockStateModelPart part : parts) {
            // Quads for every face plus the unculled ones are drawn, whatever blocks surround the
            // position.
            for (Direction side : Direction.values()) {
                for (BakedQuad quad : part.getQuads(side)) ghost.putBakedQuad(entry, quad, quadInstance);
            }
            for (BakedQuad quad : part.getQuads(null)) ghost.putBakedQuad(entry, quad, quadInstance);
        }
        pose.popPose();
    }

    /** Wraps a consumer, replacing every vertex's alpha with a fixed one. */
    private record Alpha(VertexConsumer inner, int alpha) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int ignored) {
            // The incoming alpha is dropped in favour of the fixed one.
            inner.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            // Keeps the RGB bits and replaces the top byte with the fixed alpha, which is expected
            // in 0..255.
            inner.setColor((argb & 0xFFFFFF) | (alpha << 24));
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            inner.setLineWidth(width);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            inner.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            inner.setUv3(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }
    }

    private static void quad(VertexConsumer quads, Matrix4f matrix,
                             double ax, double ay, double az, double bx, double by, double bz,
                             double cx, double cy, double cz, double dx, double dy, double dz,
                             int r, int g, int b, int a) {
        RenderVerts.flowVertex(quads, matrix, ax, ay, az, r, g, b, a);
        RenderVerts.flowVertex(quads, matrix, bx, by, bz, r, g, b, a);
        RenderVerts.flowVertex(quads, matrix, cx, cy, cz, r, g, b, a);
        RenderVerts.flowVertex(quads, matrix, dx, dy, dz, r, g, b, a);
    }

    private static void glyphVert(VertexConsumer consumer, Matrix4f matrix, double x, double y, double z,
                                  float u, float v, int r, int g, int b, int a) {
        consumer.addVertex(matrix, (float) x, (float) y, (float) z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT)
                .setNormal(0, 1, 0);
    }
}
