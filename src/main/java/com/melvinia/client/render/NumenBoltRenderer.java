/*
 * Draws the bolt each frame as four camera-facing textured squares stacked at one point, one on
 * the film layer and three additive, plus up to nine jagged arcs. All randomness comes from
 * RenderVerts.hash of the entity id and a wall-clock time slice. The ball's pulse therefore
 * changes every 50 ms and the arcs every 60 ms, with every frame inside a slice drawing the same
 * shape. The arcs are drawn after the camera rotation is popped, so they keep a fixed orientation
 * relative to the entity instead of turning with the view.
 */
package com.melvinia.client.render;

import com.melvinia.entity.NumenBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.joml.Matrix4f;

/**
 * Numen bolt: a camera-facing, flickering glow ball made of stacked discs, with short
 * forked arcs of charge sprouting from its surface.
 */
public final class NumenBoltRenderer extends LiveEntityRenderer<NumenBoltEntity> {

    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("melvinia", "textures/fx/magic_glow.png");

    private static final float FILM_R = 0.24f;
    private static final float AURA_R = 0.58f;
    private static final float BODY_R = 0.31f;
    private static final float HEART_R = 0.13f;
    /**
     * Arcs start this far from the centre. Each of the ARC_STEPS steps then moves ARC_STEP further
     * out plus up to ARC_JITTER on each axis, so an arc's straight reach is 0.26 + 5 × 0.085 =
     * 0.685 before jitter.
     */
    private static final float ARC_ROOT = 0.26f;
    private static final float ARC_STEP = 0.085f;
    private static final float ARC_JITTER = 0.09f;

    private static final int ARC_STEPS = 5;
    private static final int ARCS = 9;

    /**
     * Holding one pattern for a whole slice ties the flicker rate to real time rather than to the
     * frame rate.
     */
    private static final long BALL_SLICE_MS = 50L;
    private static final long ARC_SLICE_MS = 60L;

    public NumenBoltRenderer(final EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0f;
    }

    @Override
    protected void render(final NumenBoltEntity entity, final float partialTick, final float ageInTicks,
                          final PoseStack pose, final DrawBuffers buf, final int light) {
        final long now = Util.getMillis();
        final int id = entity.getId();
        // The low 16 bits of the hash divided by 65536 give a phase in [0, 1), so breathe runs
        // from 0.95 to 1.05.
        final float phase = (RenderVerts.hash(id, (int) (now / BALL_SLICE_MS)) & 0xFFFF) / 65536f;
        final float breathe = 1.0f + 0.10f * (phase - 0.5f);
        pose.pushPose();
        // Rotating by the camera's rotation makes the squares, which lie in the local XY plane,
        // face the viewer.
        pose.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
        final Matrix4f m = pose.last().pose();

        disc(buf.getBuffer(GlowLayers.FILM.apply(GLOW)), m,
                FILM_R * breathe, FxSprites.DEEP_R * 0.55f, FxSprites.DEEP_G * 0.55f, FxSprites.DEEP_B * 0.55f,
                0.6f);
        final VertexConsumer add = buf.getBuffer(GlowLayers.ADDITIVE.apply(GLOW));
        disc(add, m, AURA_R * breathe, FxSprites.DEEP_R, FxSprites.DEEP_G, FxSprites.DEEP_B, 0.38f);
        disc(add, m, BODY_R * breathe, 0.70980394f, 0.62352943f, 0.68235296f, 0.90f);
        // Scaling by 2 − breathe makes the heart shrink while the outer layers grow. For example,
        // breathe 1.05 gives a heart radius of 0.95 × 0.13.
        disc(add, m, HEART_R * (2f - breathe), 1.0f, 0.94f, 0.99f, 0.95f);
        pose.popPose();

        electricity(add, pose.last().pose(), id, now);
    }

    private static void electricity(final VertexConsumer add, final Matrix4f m,
                                    final int eid, final long now) {
        final int slice = (int) (now / ARC_SLICE_MS);
        for (int i = 0; i < ARCS; i++) {
            final int h = RenderVerts.hash(eid * 31 + i, slice);
            // The top 12 bits divided by 4096 give a value in [0, 1). Arcs above 0.7 are skipped,
            // so roughly 70 % of the nine arcs show in each slice.
            if ((h >>> 20) / 4096f > 0.7f) {
                continue;
            }

            // A uniform azimuth combined with a height cz that is uniform in [−1, 1) spreads arc
            // roots evenly over the sphere. The max(0, …) below guards against rounding pushing 1
            // − cz² negative.
            final float theta = frac(h) * 6.2832f;
            final float cz = frac(h >> 8) * 2f - 1f;
            final float rxy = (float) Math.sqrt(Math.max(0f, 1f - cz * cz));
            final float vx = rxy * (float) Math.cos(theta);
            final float vy = rxy * (float) Math.sin(theta);
            final float vz = cz;
            float px = vx * ARC_ROOT;
            float py = vy * ARC_ROOT;
            float pz = vz * ARC_ROOT;
            // Alpha lies between 0.75 and 1.0.
            final float alpha = 0.75f + 0.25f * frac(h >> 16);
            spot(add, m, px, py, pz, 0.040f, 1f, 1f, 1f, alpha);
            for (int s = 1; s <= ARC_STEPS; s++) {
                // Each step's hash is seeded from the arc's own hash, so arcs in the same slice
                // follow different paths.
                final int hs = RenderVerts.hash(h + s * 977, slice);
                // The fade runs from 1 at the first step down to 0.2 at the fifth (1 − 4/5).
                final float over = 1f - (s - 1) / (float) ARC_STEPS;
                float dx = signedUnit(hs) * ARC_JITTER;
                float dy = signedUnit(hs >> 8) * ARC_JITTER;
                float dz = signedUnit(hs >> 16) * ARC_JITTER;
                final float nx = px + vx * ARC_STEP + dx;
                final float ny = py + vy * ARC_STEP + dy;
                final float nz = pz + vz * ARC_STEP + dz;
                // A wide tinted pass and a narrow white pass over the same segment give a glow
                // with a bright core.
                segment(add, m, px, py, pz, nx, ny, nz, 0.032f, 0.70980394f, 0.62352943f, 0.68235296f, 0.40f * alpha * over);
                segment(add, m, px, py, pz, nx, ny, nz, 0.012f, 1f, 1f, 1f, 0.95f * alpha * over);
                px = nx;
                py = ny;
                pz = nz;
            }
        }
    }

    /**
     * Emits one square of half-size r centred on the origin in the XY plane, with UVs covering the
     * whole texture.
     */
    private static void disc(final VertexConsumer vc, final Matrix4f m, final float r,
                             final float cr, final float cg, final float cb, final float ca) {
        RenderVerts.glowVertex(vc, m, -r, -r, 0f, 0f, 0f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, r, -r, 0f, 1f, 0f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, r, r, 0f, 1f, 1f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, -r, r, 0f, 0f, 1f, cr, cg, cb, ca);
    }

    /**
     * Emits two crossed squares, one in the XY plane and one in the YZ plane, so the spot still
     * shows when one of them is seen edge-on.
     */
    private static void spot(final VertexConsumer vc, final Matrix4f m, final float x, final float y, final float z,
                             final float r, final float cr, final float cg, final float cb, final float ca) {
        RenderVerts.glowVertex(vc, m, x - r, y - r, z, 0f, 0f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, x + r, y - r, z, 1f, 0f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, x + r, y + r, z, 1f, 1f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, x - r, y + r, z, 0f, 1f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, x, y - r, z - r, 0f, 0f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, x, y - r, z + r, 1f, 0f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, x, y + r, z + r, 1f, 1f, cr, cg, cb, ca);
        RenderVerts.glowVertex(vc, m, x, y + r, z - r, 0f, 1f, cr, cg, cb, ca);
    }

    /**
     * Emits two crossed ribbons of half-width w along a→b. The second axis is u × r, which is
     * perpendicular to both u and r. U runs 0→1 across the width, while V stays at 0.5, so only
     * the texture's middle row is sampled.
     */
    private static void segment(final VertexConsumer vc, final Matrix4f m, final float ax, final float ay, final float az,
                                final float bx, final float by, final float bz, final float w,
                                final float cr, final float cg, final float cb, final float ca) {
        final float dx = bx - ax;
        final float dy = by - ay;
        final float dz = bz - az;
        final float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A segment this short has no usable direction to normalise.
        if (len < 1e-5f) {
            return;
        }
        final float ux = dx / len, uy = dy / len, uz = dz / len;
        float sx = 0f, sy = 0f, sz = 1f;
        // The helper axis switches from z to x when the segment is nearly parallel to z, otherwise
        // their cross product would be close to zero.
        if (Math.abs(uz) > 0.9f) {
            sx = 1f;
            sz = 0f;
        }
        float rx = uy * sz - uz * sy;
        float ry = uz * sx - ux * sz;
        float rz = ux * sy - uy * sx;
        final float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= rl;
        ry /= rl;
        rz /= rl;
        final float[][] axes = {{rx, ry, rz},
                {uy * rz - uz * ry, uz * rx - ux * rz, ux * ry - uy * rx}};
        for (final float[] a : axes) {
            RenderVerts.glowVertex(vc, m, ax - a[0] * w, ay - a[1] * w, az - a[2] * w, 0f, 0.5f, cr, cg, cb, ca);
            RenderVerts.glowVertex(vc, m, bx - a[0] * w, by - a[1] * w, bz - a[2] * w, 0f, 0.5f, cr, cg, cb, ca);
            RenderVerts.glowVertex(vc, m, bx + a[0] * w, by + a[1] * w, bz + a[2] * w, 1f, 0.5f, cr, cg, cb, ca);
            RenderVerts.glowVertex(vc, m, ax + a[0] * w, ay + a[1] * w, az + a[2] * w, 1f, 0.5f, cr, cg, cb, ca);
        }
    }

    /**
     * Maps the low 16 bits of h to [−1, 1).
     */
    private static float signedUnit(final int h) {
        return frac(h) * 2f - 1f;
    }

    /**
     * Callers shift h by 8 or 16 first, so these values come from different, partly overlapping
     * windows of the same hash.
     */
    private static float frac(final int h) {
        return (h & 0xFFFF) / 65536f;
    }
}
