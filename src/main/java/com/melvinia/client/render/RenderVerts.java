package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** vertex emit primitives for the rune world effects. */
final class RenderVerts {

    /**
     * packed full block and sky light, so effects ignore world lighting
     */
    private static final int FULL_LIGHT = 0xF000F0;

    private RenderVerts() {}

    /** a flat per-vertex alpha quad at z 0, emitted in both windings */
    static void alphaQuad(VertexConsumer c, Matrix4f pose,
                          float x0, float y0, float a0,
                          float x1, float y1, float a1,
                          float x2, float y2, float a2,
                          float x3, float y3, float a3,
                          float r, float g, float b) {
        // the second four vertices repeat the first in reverse order, so the quad shows from both
        // sides with culling on
        c.addVertex(pose, x0, y0, 0f).setColor(r, g, b, a0).setLight(FULL_LIGHT);
        c.addVertex(pose, x1, y1, 0f).setColor(r, g, b, a1).setLight(FULL_LIGHT);
        c.addVertex(pose, x2, y2, 0f).setColor(r, g, b, a2).setLight(FULL_LIGHT);
        c.addVertex(pose, x3, y3, 0f).setColor(r, g, b, a3).setLight(FULL_LIGHT);
        c.addVertex(pose, x3, y3, 0f).setColor(r, g, b, a3).setLight(FULL_LIGHT);
        c.addVertex(pose, x2, y2, 0f).setColor(r, g, b, a2).setLight(FULL_LIGHT);
        c.addVertex(pose, x1, y1, 0f).setColor(r, g, b, a1).setLight(FULL_LIGHT);
        c.addVertex(pose, x0, y0, 0f).setColor(r, g, b, a0).setLight(FULL_LIGHT);
    }

    /** a four corner quad with per-corner rgba, emitted in both windings. */
    static void quadAdd(VertexConsumer c, Matrix4f pose,
                        float x0, float y0, float z0, int r0, int g0, int b0, int a0,
                        float x1, float y1, float z1, int r1, int g1, int b1, int a1,
                        float x2, float y2, float z2, int r2, int g2, int b2, int a2,
                        float x3, float y3, float z3, int r3, int g3, int b3, int a3) {
        c.addVertex(pose, x0, y0, z0).setColor(r0, g0, b0, a0);
        c.addVertex(pose, x1, y1, z1).setColor(r1, g1, b1, a1);
        c.addVertex(pose, x2, y2, z2).setColor(r2, g2, b2, a2);
        c.addVertex(pose, x3, y3, z3).setColor(r3, g3, b3, a3);
        // same quad in reverse winding so it shows from both sides
        c.addVertex(pose, x3, y3, z3).setColor(r3, g3, b3, a3);
        c.addVertex(pose, x2, y2, z2).setColor(r2, g2, b2, a2);
        c.addVertex(pose, x1, y1, z1).setColor(r1, g1, b1, a1);
        c.addVertex(pose, x0, y0, z0).setColor(r0, g0, b0, a0);
    }

    /** one vertex with float colour (0..1) and uv, full bright, up normal */
    static void texturedVertex(VertexConsumer c, Matrix4f pose, Vec3 pos,
                               float u, float v, float r, float g, float b, float a) {
        c.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
            .setColor(r, g, b, a)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_LIGHT)
            .setNormal(0f, 1f, 0f);
    }

    /** a flow line quad vertex: rgba ints, one fixed centre uv. */
    static void flowVertex(VertexConsumer c, Matrix4f pose, double x, double y, double z,
                           int r, int g, int b, int a) {
        c.addVertex(pose, (float) x, (float) y, (float) z)
            .setColor(r, g, b, a)
            .setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_LIGHT)
            .setNormal(0f, 1f, 0f);
    }

    /** rounded float channel to a clamped 0..255 */
    static int to255(double v) {
        // adding 0.5 rounds to nearest, so 0.5 gives 128; values past the ends clamp to 0 and 255
        int channel = (int) (v * 255 + 0.5);
        return channel < 0 ? 0 : (channel > 255 ? 255 : channel);
    }

    /** clamp to the unit interval. */
    static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** smoothstep of the clamped value */
    static double smooth(double x) {
        double t = clamp01(x);
        // smoothstep is flat at both ends, so 0.25 gives 0.15625
        return t * t * (3 - 2 * t);
    }

    /** position + colour only vertex */
    static void colorVertex(VertexConsumer c, Matrix4f pose,
                            float x, float y, float z, int r, int g, int b, int a) {
        c.addVertex(pose, x, y, z).setColor(r, g, b, a);
    }

    /** one untransformed vertex with rgba ints, fixed centre uv, full bright, up normal */
    static void lightVertex(VertexConsumer c, float x, float y, float z,
                            int r, int g, int b, int a) {
        // no pose is applied, so the coordinates must already be in the buffer's space
        c.addVertex(x, y, z)
            .setColor(r, g, b, a)
            .setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_LIGHT)
            .setNormal(0f, 1f, 0f);
    }

    /**
     * one vertex with float colour and the caller's uv, full bright, up normal
     */
    static void glowVertex(VertexConsumer c, Matrix4f pose,
                           float x, float y, float z, float u, float v,
                           float r, float g, float b, float a) {
        c.addVertex(pose, x, y, z)
            .setColor(r, g, b, a)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_LIGHT)
            .setNormal(0f, 1f, 0f);
    }

    /**
     * a 0..1 value hashed from a seed and three ints. stateless, so every client computes the
     * identical value with no sync
     */
    static double unit(long seed, int x, int y, int z) {
        // the long multiplications wrap on overflow, which the mixing relies on
        long h = seed * -7046029254386353131L + x * -4417276706812531889L
            + y * 1609587929392839161L + z * 2870177450012600261L;
        h = (h ^ (h >>> 29)) * -4658895280553007687L;
        h = (h ^ (h >>> 32)) * -7723592293110705685L;
        // keeping 24 bits gives a result in 0 up to but never reaching 1
        return ((int) (h ^ (h >>> 29)) & 0xffffff) / (double) (1 << 24);
    }

    /** integer 2d hash of two ints */
    static int hash(int x, int z) {
        // the result may be negative, so callers must mask or take a modulus that handles the sign
        int h = x * 73856093 ^ z * 19349663;
        h = (h ^ (h >>> 13)) * 1540483477;
        return h ^ (h >>> 15);
    }
}
