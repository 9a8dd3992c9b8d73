/*
 * Draws the breaking sky dome each frame from the show returned by SkyBreakShow.current(). draw
 * decides whether anything is drawn this frame, based on readiness, fade and age. render then
 * sizes the dome to the far plane and fills the show's per-piece arrays (shown, matrix, center,
 * right, up) with this frame's positions and visibility. The passes after it read those arrays, in
 * a fixed order: backdrop, opaque glass, translucent glass, swell, cracks, glints. The static
 * scratch objects PIECE, ROT and XF are shared by every pass, so place() must run for a piece
 * before its vertices are written through XF.
 */
package com.melvinia.gate.client;

import com.melvinia.MelviNia;
import com.melvinia.gate.sky.SkyCracks;
import com.melvinia.gate.sky.SkyGeometry;
import com.melvinia.gate.sky.SkyMath;
import com.melvinia.gate.sky.SkyPiece;
import com.melvinia.gate.sky.SkyTimeline;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1921;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/**
 * Draws the breaking sky dome into the world each frame.
 *
 * {@link SkyMath} moves the points, {@link SkyTimeline} decides how each piece
 * moves, and this class paints the result.  Vertices are transformed with plain
 * math through {@link SkyXf} and written straight into the buffers.
 *
 * Every piece is first tested against the camera, and pieces out of view are
 * skipped.
 *
 * Draw order within a frame:
 *  1. the backdrop;
 *  2. opaque glass;
 *  3. translucent glass;
 *  4. the swelled edge;
 *  5. the cracks;
 *  6. the glints.
 */
public final class SkyRenderer {

    /** The base radius of the dome. */
    private static final float R_BASE = 470f;
    /** Full-bright packed light. */
    private static final int FULL = 15728880;
    /** The cracks are drawn a touch inside the surface so they never fight it. */
    private static final float CRACK_OFFSET = 0.9f;
    /** How far inside the surface the swell is drawn. */
    private static final float SWELL_OFFSET = 0.5f;

    private SkyRenderer() {}

    /** Where a piece sits this frame. */
    private static final Matrix4f PIECE = new Matrix4f();

    /** The piece's rotation alone. */
    private static final Matrix4f ROT = new Matrix4f();
    /** {@link #PIECE} unpacked into plain numbers for writing into the buffer. */
    private static final SkyXf XF = new SkyXf();

    /** The single scratch point {@link SkyMath#apply} writes into. */
    private static final float[] POINT = new float[3];

    /**
     * Entry point each frame. It returns early when there is no show, when textures are not ready,
     * or when the age is under 0.45, and it releases the show once fade reaches zero. Render
     * failures are logged, and the counter on the show keeps counting across frames, so the third
     * failure releases the show for good.
     */
    public static void draw(WorldRenderContext ctx) {
        SkyBreakShow show = SkyBreakShow.current();
        if (show == null) return;

        // Called before the ready() check, so it runs even on frames where nothing is drawn yet.
        GateTextures.tick();
        if (!show.ready()) return;

        float age = show.time(ctx.tickCounter().method_60637(false));
        float fade = show.fade(age);
        if (fade <= 0f) {                             // the dome is fully gone
            SkyBreakShow.release();
            return;
        }
        // Sounds are ticked before the 0.45 cutoff, so cues that fall before the first drawn frame
        // still play.
        show.tickSounds(age);
        if (age < 0.45f) return;                      // nothing is drawn this early

        try {
            render(ctx, show, age, fade);
        } catch (RuntimeException e) {
            MelviNia.LOGGER.error("the sky could not be drawn", e);
            if (++show.errors >= 3) SkyBreakShow.release();
        }
    }

    private static void render(WorldRenderContext ctx, SkyBreakShow show, float age, float fade) {
        SkyTimeline timeline = show.timeline;
        List<SkyPiece> pieces = show.layout.pieces;
        int count = pieces.size();

        // Size the dome to the view distance, kept inside the far plane.
        float farPlane = ctx.gameRenderer().method_32796();
        // The radius is the larger of R_BASE and 0.406 of the far plane, capped at 0.92 of the far
        // plane. For a far plane of 2000 it is min(1840, 812) = 812, so gain ≈ 1.728. For 400 it
        // is min(368, 470) = 368, so gain ≈ 0.783.
        float radius = Math.min(0.92f * farPlane, Math.max(R_BASE, 0.406f * farPlane));
        float gain = radius / R_BASE;
        // Stored on the show because the cracks pass places its pieces with show.scale rather than
        // a gain argument.
        show.scale = gain;

        class_4184 camera = ctx.camera();
        Matrix4f projection = ctx.projectionMatrix();
        // 1/m00 and 1/m11 are the half-width and half-height of a perspective view at unit depth,
        // which SkyView uses for its cone tests.
        SkyView view = new SkyView(camera.method_19330(), camera.method_19329(),
                1f / projection.m00(), 1f / projection.m11());
        show.view = view;

        // Work out, once, what is needed this frame — and skip pieces that cannot
        // be seen.
        for (int i = 0; i < count; i++) {
            SkyPiece piece = pieces.get(i);
            // Cleared first, so a piece rejected by the early continue is never drawn with last
            // frame's transforms.
            show.shown[i] = false;
            // This cheap first test uses the piece's rest center and its sinReach cone, and is
            // done before any timeline work is spent on the piece.
            if (!view.sees(piece.c[0], piece.c[1], piece.c[2], piece.sinReach)) continue;

            SkyTimeline.State state = show.state[i];
            timeline.state(piece, age, state);
            float[] m = show.matrix[i], point = show.scratch;
            // Writes the piece's 3x3 rotation into its own reused slot in show.matrix.
            timeline.matrixInto(piece, age, state, m, point);

            // The arrays are flat xyz with a stride of 3; piece 2 occupies indices 6 to 8 of
            // center, right and up.
            int k = 3 * i;
            SkyMath.apply(m, piece.c[0],  piece.c[1],  piece.c[2],  POINT); show.center[k] = POINT[0]; show.center[k + 1] = POINT[1]; show.center[k + 2] = POINT[2];
            SkyMath.apply(m, piece.e1[0], piece.e1[1], piece.e1[2], POINT); show.right[k]  = POINT[0]; show.right[k + 1]  = POINT[1]; show.right[k + 2]  = POINT[2];
            SkyMath.apply(m, piece.e2[0], piece.e2[1], piece.e2[2], POINT); show.up[k]     = POINT[0]; show.up[k + 1]     = POINT[1]; show.up[k + 2]     = POINT[2];

            // Test again where the piece actually lies after it has moved.
            show.shown[i] = view.sees(show.center[k], show.center[k + 1], show.center[k + 2], piece.sinRadius);
        }

        // Push the fog out of reach while the dome is drawn.
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        // The previous fog range was read above and is restored in the finally block, even if a
        // pass throws.
        RenderSystem.setShaderFogStart(1.0E9f);
        RenderSystem.setShaderFogEnd(2.0E9f);

        class_4587 matrices = ctx.matrixStack();
        // The push is paired with the pop in finally, so the matrix stack stays balanced when a
        // pass fails.
        matrices.method_22903();
        try {
            Matrix4f view3 = matrices.method_23760().method_23761();
            class_4597 buffers = ctx.consumers();

            // How dark the backdrop gets, with its timing shifted by the time of day.
            float midnight = SkyMath.clamp01((ctx.world().method_23783(ctx.tickCounter().method_60637(false)) - 0.25f) / 0.55f);
            // When midnight is 0 the darkening ramps from tBoom to tBoom + 0.35. When midnight is
            // 1 it ramps from 0.5 to tSurge0 − 0.2, so at night the darkening starts earlier. The
            // result is multiplied by fade.
            float backdrop = SkyMath.smooth(0.5f + (timeline.tBoom - 0.5f) * (1f - midnight),
                    timeline.tBoom + 0.35f + (timeline.tSurge0 - 0.2f - timeline.tBoom - 0.35f) * midnight, age) * fade;
            SkyBreakShow.setDarkness(backdrop);
            // The backdrop is placed at 1.03 times the radius, just outside the glass pieces drawn
            // after it.
            PIECE.set(view3).scale(radius * 1.03f);
            XF.set(PIECE);
            SkyBackdrop.draw(buffers, XF, backdrop);
            flush(buffers, GateLayers.DOME);

            // The opaque pass comes before the translucent pass, so blended glass lands over
            // already-drawn solid glass.
            glass(buffers, show, view3, gain, fade, false);
            glass(buffers, show, view3, gain, fade, true);
            swell(buffers, show, view3, gain, fade);
            cracks(buffers, show, view3, age, fade);
            glints(buffers, view3, age, fade, gain);
        } finally {
            matrices.method_22909();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /**
     * Splits pieces between the two glass passes by alpha. Alpha of 0.002 or less is drawn in
     * neither pass, 0.998 or more goes only in the opaque pass, and anything between (for example
     * 0.5) goes only in the translucent pass. Each piece is therefore drawn at most once.
     */
    private static boolean pass(float alpha, boolean translucent) {
        if (alpha <= 0.002f) return false;
        return translucent ? alpha < 0.998f : alpha >= 0.998f;
    }

    /** Sets {@link #XF} to the view, scaled and turned by the piece's rotation. */
    private static void place(Matrix4f view3, float[] m, float gain) {
        // The piece's 3x3 rotation, stored row by row in m, set in JOML's
        // column-major argument order.
        ROT.set(m[0], m[3], m[6], 0f,
                m[1], m[4], m[7], 0f,
                m[2], m[5], m[8], 0f, 0f, 0f, 0f, 1f);
        // A vertex is turned by the piece rotation, then scaled by gain, then taken through the
        // view matrix.
        PIECE.set(view3).scale(gain).mul(ROT);
        XF.set(PIECE);
    }

    /**
     * Whether this quad could be on screen this frame: its bounding cone, turned
     * by the piece's rotation, tested against the view.
     */
    private static boolean inView(SkyView view, float[] m, float[] cone, int q) {
        // Each quad's cone takes 5 floats: an axis at k..k+2 and a sine radius at k+4. The axis is
        // rotated by the row-major m, and the radius is widened by 0.03.
        int k = 5 * q;
        return view.sees(
                m[0] * cone[k] + m[1] * cone[k + 1] + m[2] * cone[k + 2],
                m[3] * cone[k] + m[4] * cone[k + 1] + m[5] * cone[k + 2],
                m[6] * cone[k] + m[7] * cone[k + 1] + m[8] * cone[k + 2],
                cone[k + 4] + 0.03f);
    }

    private static void glass(class_4597 buffers, SkyBreakShow show, Matrix4f view,
                              float gain, float fade, boolean translucent) {
        List<SkyPiece> pieces = show.layout.pieces;
        // One layer per world texture. A world is skipped when it has no pieces or its texture is
        // not ready.
        for (int w = 0; w < show.byWorld.length; w++) {
            int[] ids = show.byWorld[w];
            String id = show.layout.worlds.get(w);
            if (ids.length == 0 || !GateTextures.ready(id)) continue;
            class_1921 layer = (translucent ? GateLayers.GLASS_FADE : GateLayers.GLASS_OPAQUE).apply(GateTextures.worldId(id));
            class_4588 consumer = null;
            for (int i : ids) {
                if (!show.shown[i]) continue;
                float alpha = show.state[i].alpha * fade;
                if (!pass(alpha, translucent)) continue;
                // The buffer is fetched lazily, so a layer with nothing to draw is never opened or
                // flushed.
                if (consumer == null) consumer = buffers.getBuffer(layer);

                SkyPiece p = pieces.get(i);
                place(view, show.matrix[i], gain);
                // Grey level from the light clamped to 0..1; for example, light 0.6 gives 153.
                int c = Math.round(255f * Math.max(0f, Math.min(1f, p.light)));
                // The opaque pass always writes alpha 255; only the translucent pass carries the
                // faded alpha.
                int a = translucent ? Math.round(255f * alpha) : 255;
                SkyGeometry.Mesh mesh = show.mesh[i];
                float[] v = mesh.v, cone = mesh.bound, m = show.matrix[i];
                for (int q = 0, quads = mesh.quads(); q < quads; q++) {
                    if (!inView(show.view, m, cone, q)) continue;
                    // Each vertex takes 5 floats (x, y, z, u, v), and each quad has 4 vertices, so
                    // quad q starts at 20·q.
                    for (int k = 20 * q, end = k + 20; k < end; k += 5) {
                        float x = v[k], y = v[k + 1], z = v[k + 2];
                        consumer.method_22912(XF.x(x, y, z), XF.y(x, y, z), XF.z(x, y, z))
                                .method_1336(c, c, c, a)
                                .method_22913(v[k + 3], v[k + 4])
                                .method_60803(FULL)
                                .method_22914(0f, 0f, 1f);
                    }
                }
            }
            if (consumer != null) flush(buffers, layer);
        }

        // Pieces without a world texture: a plain white sheet tinted by its own
        // brightness, near black for class 'K' pieces.
        class_1921 layer = (translucent ? GateLayers.GLASS_FADE : GateLayers.GLASS_OPAQUE).apply(GateTextures.white());
        class_4588 consumer = null;
        for (int i : show.plain) {
            if (!show.shown[i]) continue;
            float alpha = show.state[i].alpha * fade;
            if (!pass(alpha, translucent)) continue;
            if (consumer == null) consumer = buffers.getBuffer(layer);

            SkyPiece p = pieces.get(i);
            place(view, show.matrix[i], gain);
            int a = translucent ? Math.round(255f * alpha) : 255;
            SkyGeometry.Mesh mesh = show.mesh[i];
            float[] v = mesh.v, cone = mesh.bound, m = show.matrix[i];
            boolean dark = p.cls == 'K';
            for (int q = 0, quads = mesh.quads(); q < quads; q++) {
                if (!inView(show.view, m, cone, q)) continue;
                for (int k = 20 * q, end = k + 20; k < end; k += 5) {
                    // The vertex's u coordinate is reused here as a 0..1 shading ramp.
                    float t = v[k + 3];
                    int r;
                    int g;
                    int b;
                    if (dark) {
                        // Dark pieces run from (3, 4, 8) at t = 0 to (14, 18, 28) at t = 1.
                        r = Math.round(3f + 11f * t);
                        g = Math.round(4f + 14f * t);
                        b = Math.round(8f + 20f * t);
                    } else {
                        // With light 1, t = 1 gives (205, 225, 238) and t = 0 gives (110, 140,
                        // 165).
                        r = Math.round((110f + 95f * t) * p.light);
                        g = Math.round((140f + 85f * t) * p.light);
                        b = Math.round((165f + 73f * t) * p.light);
                    }
                    float x = v[k], y = v[k + 1], z = v[k + 2];
                    consumer.method_22912(XF.x(x, y, z), XF.y(x, y, z), XF.z(x, y, z))
                            .method_1336(r, g, b, a)
                            .method_22913(0.5f, 0.5f)
                            .method_60803(FULL)
                            .method_22914(0f, 0f, 1f);
                }
            }
        }
        if (consumer != null) flush(buffers, layer);
    }

    /** The edge that lifts and whites as a piece lets go. */
    private static void swell(class_4597 buffers, SkyBreakShow show, Matrix4f view,
                              float gain, float fade) {
        // This scan uses the same 0.004 threshold as the loop below, so the LIGHT buffer is only
        // opened when some visible piece swells.
        boolean any = false;
        for (int q = 0; q < show.shown.length && !any; q++) {
            any = show.shown[q] && show.state[q].swell > 0.004f;
        }
        if (!any) return;

        List<SkyPiece> pieces = show.layout.pieces;
        class_4588 consumer = buffers.getBuffer(GateLayers.LIGHT);
        for (int i = 0; i < pieces.size(); i++) {
            if (!show.shown[i] || show.state[i].swell <= 0.004f) continue;
            SkyPiece p = pieces.get(i);
            // At most half opacity: swell 1 with fade 1 gives Math.round(127.5) = 128.
            int a = Math.round(127.5f * show.state[i].swell * fade);
            if (a <= 0) continue;
            place(view, show.matrix[i], gain);
            // Scales the vertices toward the origin by SWELL_OFFSET / rd; with rd = 470 the factor
            // is 469.5 / 470.
            float shrink = (p.rd - SWELL_OFFSET) / p.rd;
            SkyGeometry.Mesh mesh = show.mesh[i];
            float[] v = mesh.v, cone = mesh.bound, m = show.matrix[i];
            for (int q = 0, quads = mesh.quads(); q < quads; q++) {
                if (!inView(show.view, m, cone, q)) continue;
                for (int k = 20 * q, end = k + 20; k < end; k += 5) {
                    float x = v[k] * shrink, y = v[k + 1] * shrink, z = v[k + 2] * shrink;
                    // The LIGHT vertices are given only a position and a colour.
                    consumer.method_22912(XF.x(x, y, z), XF.y(x, y, z), XF.z(x, y, z))
                            .method_1336(188, 218, 255, a);
                }
            }
        }
        flush(buffers, GateLayers.LIGHT);
    }

    /** The glowing cracks on each piece. */
    private static void cracks(class_4597 buffers, SkyBreakShow show, Matrix4f view,
                               float age, float fade) {
        SkyTimeline timeline = show.timeline;
        List<SkyPiece> pieces = show.layout.pieces;

        // Surge strengths are only worked out around the surge and the boom.
        boolean defined = age > timeline.tSurge0 - 0.25f && age < timeline.tBoom + 1.2f + 0.25f;
        if (defined) {
            for (int g = 0; g < show.surge.length; g++) show.surge[g] = timeline.surge(g, age);
        } else if (show.surgeLit) {
            Arrays.fill(show.surge, 0f);              // outside that time: forget the last surge
        }
        show.surgeLit = defined;
        SkyView view2 = show.view;

        class_1921 layer = GateLayers.GLOW.apply(GateTextures.line());
        class_4588 consumer = null;
        for (int i = 0; i < pieces.size(); i++) {
            if (!show.shown[i]) continue;
            SkyPiece p = pieces.get(i);
            SkyCracks cr = show.cracks[i];
            float[] d = cr.data, m = show.matrix[i];
            // Each crack corner is pushed out to this radius by corner(), 0.9 inside the piece's
            // rd.
            float boost = p.rd - CRACK_OFFSET;
            boolean placed = false;

            for (int c = 0; c < cr.count; c++) {
                float sinceSpawn = age - cr.time[c];
                // Cracks whose spawn time is still ahead are not drawn yet.
                if (sinceSpawn < 0f) continue;
                // Each crack takes 16 floats: start at 0..2, end at 3..5, side vector at 6..8,
                // midpoint at 9..11, reach at 12, resting peak at 13 and width at 14.
                int k = 16 * c;
                // Cull the segment by its midpoint and reach.
                if (!view2.sees(m[0] * d[k + 9] + m[1] * d[k + 10] + m[2] * d[k + 11],
                        m[3] * d[k + 9] + m[4] * d[k + 10] + m[5] * d[k + 11],
                        m[6] * d[k + 9] + m[7] * d[k + 10] + m[8] * d[k + 11],
                        d[k + 12] + 0.03f)) continue;

                float peak = d[k + 13], size0 = d[k + 14];
                float intensity, size;
                // A crack counts as settled after 3 seconds, but only while its group's surge is
                // exactly zero.
                if (sinceSpawn > 3f && show.surge[cr.id[c]] == 0f) {
                    // Settled and without a surge: the crack's resting glow and width.
                    intensity = peak;
                    size = size0;
                } else {
                    // A flash as the crack appears, plus the current surge.
                    float bolt = sinceSpawn > 3f ? 0f : (float) Math.exp(-sinceSpawn / 0.45f);
                    float entry = SkyMath.smooth(0f, 0.3f, sinceSpawn);
                    intensity = Math.min(1f, peak * (1f + 1.8f * bolt) + 0.9f * bolt + 0.9f * show.surge[cr.id[c]] * (0.45f + peak)) * entry;
                    size = size0 * (1f + 1.2f * bolt + 0.7f * show.surge[cr.id[c]]) * (0.3f + 0.7f * entry);
                }
                int a = Math.round(255f * intensity * fade);
                // Cracks dimmer than alpha 6 are skipped before any vertex is written.
                if (a < 6) continue;
                if (consumer == null) consumer = buffers.getBuffer(layer);
                // Place the piece once, on its first drawn crack.
                if (!placed) {
                    // Uses show.scale, the gain stored by render, so cracks sit on the same scaled
                    // piece as its glass.
                    place(view, m, show.scale);
                    placed = true;
                }
                // The side vector, scaled by size, is the half-width offset. The corners run
                // start−a and end−a at u = 0, then end+a and start+a at u = 1.
                float ax = d[k + 6] * size, ay = d[k + 7] * size, az = d[k + 8] * size;
                corner(consumer, d[k] - ax, d[k + 1] - ay, d[k + 2] - az, boost, 0f, a);
                corner(consumer, d[k + 3] - ax, d[k + 4] - ay, d[k + 5] - az, boost, 0f, a);
                corner(consumer, d[k + 3] + ax, d[k + 4] + ay, d[k + 5] + az, boost, 1f, a);
                corner(consumer, d[k] + ax, d[k + 1] + ay, d[k + 2] + az, boost, 1f, a);
            }
        }
        if (consumer != null) flush(buffers, layer);
    }

    private static void corner(class_4588 consumer, float x, float y, float z, float boost, float u, int a) {
        // Rescales the point to length boost, so all four corners lie on one sphere around the
        // piece.
        float k = boost / (float) Math.sqrt(x * x + y * y + z * z);
        float sx = x * k, sy = y * k, sz = z * k;
        consumer.method_22912(XF.x(sx, sy, sz), XF.y(sx, sy, sz), XF.z(sx, sy, sz))
                .method_1336(215, 236, 255, a)
                .method_22913(u, 0.5f)
                .method_60803(FULL)
                .method_22914(0f, 0f, 1f);
    }

    private static void glints(class_4597 buffers, Matrix4f view, float age, float fade, float gain) {
        boolean any = false;
        // Glints are drawn only while at least one of the four impacts is within 1.2 s of its
        // time.
        for (int k = 0; k < 4; k++) {
            float a = age - SkyTimeline.IMPACT_AT[k];
            if (a >= 0f && a < 1.2f) any = true;
        }
        if (!any) return;

        // With radius equal to R_BASE × gain, this distance sits 8 × gain inside the dome.
        float far = 462f * gain;
        for (int pass = 0; pass < 2; pass++) {
            class_1921 layer = GateLayers.GLOW.apply(pass == 0 ? GateTextures.glow() : GateTextures.streak());
            class_4588 consumer = buffers.getBuffer(layer);
            for (int k = 0; k < 4; k++) {
                float a = age - SkyTimeline.IMPACT_AT[k];
                if (a < 0f || a > 1.2f) continue;
                float brightness = SkyTimeline.IMPACT_GAIN[k];
                // Fades in over 0.06 s, then decays as exp(−a / 0.34), scaled by the impact's gain
                // and by fade.
                float alpha = SkyMath.smooth(0f, 0.06f, a) * (float) Math.exp(-a / 0.34f) * brightness * fade;
                if (alpha < 0.01f) continue;
                float[] at = SkyTimeline.IMPACT[k];
                float[][] frame = SkyMath.frame(at);
                float[] r = frame[0], u = frame[1];
                // The angle grows from 5° at a = 0 to 20° at a ≥ 0.8, then is scaled by 0.55 +
                // 0.45 × brightness.
                float spread = (float) Math.toRadians((5f + 15f * (float) Math.sqrt(Math.min(1f, a / 0.8f))) * (0.55f + 0.45f * brightness));

                if (pass == 0) {
                    // The half-width, at distance far, of a quad that subtends the spread angle.
                    float ang = far * (float) Math.tan(spread);
                    flat(consumer, view, at, r, u, ang, ang, far, alpha);
                    float core = far * (float) Math.tan((float) Math.toRadians(3.4f * (0.6f + 0.4f * brightness)));
                    flat(consumer, view, at, r, u, core, core, far - 0.3f, alpha);
                } else {
                    for (int streak = 0; streak < 2; streak++) {
                        // The two streaks are 90° apart, and each impact k starts 40·k degrees
                        // further round. rr and rs are r and u rotated within their own plane.
                        double turn = Math.toRadians(streak == 0 ? 25 + 40 * k : 115 + 40 * k);
                        float cs = (float) Math.cos(turn), sn = (float) Math.sin(turn);
                        float[] rr = {r[0] * cs + u[0] * sn, r[1] * cs + u[1] * sn, r[2] * cs + u[2] * sn};
                        float[] rs = {-r[0] * sn + u[0] * cs, -r[1] * sn + u[1] * cs, -r[2] * sn + u[2] * cs};
                        float ang = far * (float) Math.tan(spread * 3f * (0.8f + 0.2f * Math.min(1f, a / 0.3f)));
                        // The height is 0.045 of the width, giving a thin streak. The distances
                        // far, far − 0.2 and far − 0.3 set the glow, streak and core slightly
                        // apart in depth.
                        flat(consumer, view, at, rr, rs, ang, ang * 0.045f, far - 0.2f, alpha * 0.9f);
                    }
                }
            }
            flush(buffers, layer);
        }
    }

    private static void flat(class_4588 consumer, Matrix4f view, float[] at,
                             float[] r, float[] u, float w, float h, float dist, float alpha) {
        int a = Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
        float cx = at[0] * dist, cy = at[1] * dist, cz = at[2] * dist;
        // Each row gives the corner's signs along r and u, then its u and v texture coordinates.
        float[][] corners = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
        for (float[] s : corners) {
            consumer.method_22918(view,
                            cx + r[0] * w * s[0] + u[0] * h * s[1],
                            cy + r[1] * w * s[0] + u[1] * h * s[1],
                            cz + r[2] * w * s[0] + u[2] * h * s[1])
                    .method_1336(225, 238, 255, a)
                    .method_22913(s[2], s[3])
                    .method_60803(FULL)
                    .method_22914(0f, 0f, 1f);
        }
    }

    private static void flush(class_4597 buffers, class_1921 layer) {
        // Draws the layer immediately only when the buffer source is the immediate kind; otherwise
        // this does nothing.
        if (buffers instanceof class_4597.class_4598 immediate) immediate.method_22994(layer);
    }
}
