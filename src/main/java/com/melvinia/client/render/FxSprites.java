package com.melvinia.client.render;

import com.melvinia.reveal.RevealColors;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Shared vocabulary for the in-world particle renderers: the sprite textures under
 * {@code textures/fx/}, the shared palette, the easing/hash helpers, and the quad helpers
 * that emit every vertex through {@link RenderVerts#texturedVertex}.
 */
public final class FxSprites {
    private FxSprites() {
    }

    // ═══════════════════════════════════════ SPRITE TEXTURES ═══════════════════════════════════════
    //
    // Paths are flat under assets/melvinia/textures/fx/.

    private static Identifier tex(String path) {
        // Example: "mote" resolves to melvinia:textures/fx/mote.png.
        return Identifier.fromNamespaceAndPath("melvinia", "textures/fx/" + path + ".png");
    }

    public static final Identifier MOTE = tex("mote");
    public static final Identifier DROPLET = tex("droplet");
    public static final Identifier FILM_HEART = tex("film_heart");
    public static final Identifier FILM_RIM = tex("film_rim");
    public static final Identifier SHEEN = tex("sheen");
    public static final Identifier GLINT = tex("glint");
    public static final Identifier ARC = tex("arc");
    public static final Identifier SHARD = tex("shard");
    public static final Identifier RIPPLE = tex("ripple");
    public static final Identifier STREAM = tex("stream");
    public static final Identifier BEAM_CORE = tex("beam_core");
    public static final Identifier BEAM_BODY = tex("beam_body");
    public static final Identifier BEAM_HALO = tex("beam_halo");
    public static final Identifier STREAKS = tex("streaks");
    public static final Identifier COLLAR = tex("collar");

    /** Flat white texture. */
    public static final Identifier VEIL =
            Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");

    /** Packed full-bright lightmap value. */
    public static final int FULL_LIGHT = 15728880;

    // ═══════════════════════════════════════ PALETTE ═══════════════════════════════════════

    /** The numen colour, split into channels. */
    public static final float DEEP_R = (RevealColors.NUMEN >> 16 & 0xff) / 255.0F;
    /**
     * Splits the packed 0xRRGGBB numen colour into 0..1 channels.
     */
    public static final float DEEP_G = (RevealColors.NUMEN >> 8 & 0xff) / 255.0F;
    public static final float DEEP_B = (RevealColors.NUMEN & 0xff) / 255.0F;
    public static final float PALE_R = 0.70980394F;
    public static final float PALE_G = 0.62352943F;
    public static final float PALE_B = 0.68235296F;
    public static final float CREST_R = 1.0F;
    public static final float CREST_G = 0.94F;
    public static final float CREST_B = 0.99F;

    // ═══════════════════════════════════════ EASING ═══════════════════════════════════════

    /** Pop to full size, then a springy wobble that decays to 1. */
    public static float dampedWobble(float x) {
        final float t = Math.min(1f, Math.max(0f, x));
        // Returns 1 at t = 0. It peaks near 1.15 around t ≈ 0.12 and ends near 1.005 at t = 1, not
        // exactly 1.
        return 1f + (float) (0.22 * Math.exp(-3.2 * t) * Math.sin(t * Math.PI * 4.2));
    }

    /** Ease-out cubic. */
    public static float easeOutCubic(float x) {
        // Input is clamped to [0, 1]. Example: 0.5 gives 0.875.
        final float u = 1f - Math.min(1f, Math.max(0f, x));
        return 1f - u * u * u;
    }

    /** Fractional part. */
    public static float fract(float x) {
        // Uses floor, so negatives wrap upward. Example: -0.25 gives 0.75.
        return x - (float) Math.floor(x);
    }

    /** Integer hash to [0,1] — deterministic per-position seeds for sprites and specks. */
    public static float hash(int x) {
        // Int overflow wraps by design. Only the low 16 bits are kept, so the result takes 65536
        // steps from 0 to 1 inclusive.
        final int h = x * 0x9e3775 + 0x7f4a7c15;
        final int m = (h ^ (h >> 15)) * 0x2c1b3c6d;
        return (((m ^ (m >> 12)) & 0xffff) / 65535f);
    }

    // ═══════════════════════════════════════ GEOMETRY ═══════════════════════════════════════

    /**
     * A camera-facing quad in world space. {@code camRight}/{@code camUp} are the camera
     * axes; {@code rollRad} spins the quad about facing.
     */
    public static void billboard(VertexConsumer buf, Matrix4f pose, Vec3 centre,
                                 Vec3 camRight, Vec3 camUp, float halfW, float halfH, float rollRad,
                                 float r, float g, float b, float alpha) {
        Vec3 right = camRight;
        Vec3 up = camUp;
        // Zero roll skips the trig and uses the camera axes as given.
        if (rollRad != 0f) {
            final double c = Math.cos(rollRad);
            final double sn = Math.sin(rollRad);
            // The new right is held aside because the new up must be built from the old right.
            final Vec3 nr = right.scale(c).add(up.scale(sn));
            up = up.scale(c).subtract(right.scale(sn));
            right = nr;
        }
        final Vec3 rx = right.scale(halfW);
        final Vec3 uy = up.scale(halfH);
        // Corners run bottom-left, bottom-right, top-right, top-left. Bottom corners get v = 1, so
        // the sprite reads upright.
        quadUV(buf, pose, centre.subtract(rx).subtract(uy), centre.add(rx).subtract(uy),
                centre.add(rx).add(uy), centre.subtract(rx).add(uy), r, g, b, alpha);
    }

    /**
     * A quad in world space along {@code axisLong}, spanning the direction perpendicular to
     * both {@code axisLong} and {@code axisWide}. Skipped when the two axes are parallel.
     */
    public static void oriented(VertexConsumer buf, Matrix4f pose, Vec3 centre,
                                Vec3 axisLong, Vec3 axisWide, float halfLong, float halfWide,
                                float r, float g, float b, float alpha) {
        final Vec3 n = axisLong.cross(axisWide).normalize();
        // Vec3.normalize returns zero for a near-zero vector, so parallel axes land here and emit
        // nothing.
        if (n.lengthSqr() < 1e-6) {
            return;
        }
        // Long and wide are normalised, so halves are in blocks. axisWide only sets orientation.
        final Vec3 l = axisLong.normalize().scale(halfLong);
        final Vec3 w = n.scale(halfWide);
        quadUV(buf, pose, centre.subtract(l).subtract(w), centre.add(l).subtract(w),
                centre.add(l).add(w), centre.subtract(l).add(w), r, g, b, alpha);
    }

    /**
     * A double-sided, open tube of eight quads from {@code fromPos} to {@code toPos}.
     * {@code fromU}/{@code toU} are the texture u coordinates at each end; v runs around
     * the ring.
     */
    public static void tube(VertexConsumer buf, Matrix4f pose, Vec3 fromPos, Vec3 toPos,
                            float radius, float fromU, float toU,
                            float r, float g, float b, float alpha) {
        final Vec3 delta = toPos.subtract(fromPos);
        final double len = delta.length();
        // Too short to draw, and dividing by a near-zero length would blow up.
        if (len < 0.01) {
            return;
        }
        final Vec3 axis = delta.scale(1 / len);
        // A near-vertical axis would make the cross with +Y degenerate, so +X is used as the
        // reference instead.
        final Vec3 ref = Math.abs(axis.y) > 0.98 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        final Vec3 right = axis.cross(ref).normalize();
        // right and up are perpendicular to the axis and to each other, which keeps the ring
        // round.
        final Vec3 up = axis.cross(right).normalize();
        final int sides = 8;
        for (int i = 0; i < sides; i++) {
            final double a0 = Math.PI * 2 * i / sides;
            final double a1 = Math.PI * 2 * (i + 1) / sides;
            final Vec3 o0 = right.scale(Math.cos(a0) * radius).add(up.scale(Math.sin(a0) * radius));
            final Vec3 o1 = right.scale(Math.cos(a1) * radius).add(up.scale(Math.sin(a1) * radius));
            // u maps onto the length; v runs around the ring.
            final float v0 = (float) i / sides;
            final float v1 = (float) (i + 1) / sides;
            RenderVerts.texturedVertex(buf, pose, fromPos.add(o0), fromU, v0, r, g, b, alpha);
            RenderVerts.texturedVertex(buf, pose, toPos.add(o0), toU, v0, r, g, b, alpha);
            RenderVerts.texturedVertex(buf, pose, toPos.add(o1), toU, v1, r, g, b, alpha);
            RenderVerts.texturedVertex(buf, pose, fromPos.add(o1), fromU, v1, r, g, b, alpha);
            // Back face, reversed winding.
            RenderVerts.texturedVertex(buf, pose, fromPos.add(o1), fromU, v1, r, g, b, alpha);
            RenderVerts.texturedVertex(buf, pose, toPos.add(o1), toU, v1, r, g, b, alpha);
            RenderVerts.texturedVertex(buf, pose, toPos.add(o0), toU, v0, r, g, b, alpha);
            RenderVerts.texturedVertex(buf, pose, fromPos.add(o0), fromU, v0, r, g, b, alpha);
        }
    }

    /** Double-sided quad with full 0..1 UVs. */
    public static void quadUV(VertexConsumer buf, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                              float r, float g, float b2, float alpha) {
        RenderVerts.texturedVertex(buf, pose, a, 0f, 1f, r, g, b2, alpha);
        RenderVerts.texturedVertex(buf, pose, b, 1f, 1f, r, g, b2, alpha);
        RenderVerts.texturedVertex(buf, pose, c, 1f, 0f, r, g, b2, alpha);
        RenderVerts.texturedVertex(buf, pose, d, 0f, 0f, r, g, b2, alpha);
        // Back face, reversed winding.
        RenderVerts.texturedVertex(buf, pose, d, 0f, 0f, r, g, b2, alpha);
        RenderVerts.texturedVertex(buf, pose, c, 1f, 0f, r, g, b2, alpha);
        RenderVerts.texturedVertex(buf, pose, b, 1f, 1f, r, g, b2, alpha);
        RenderVerts.texturedVertex(buf, pose, a, 0f, 1f, r, g, b2, alpha);
    }

    /** Single-sided quad with per-corner alpha, in the same a→b→c→d winding as {@link #quadUV}. */
    public static void quadA(VertexConsumer buf, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float r, float g, float b2,
                             float aA, float aB, float aC, float aD) {
        // Front winding only. With face culling on, this quad vanishes from behind.
        RenderVerts.texturedVertex(buf, pose, a, 0f, 1f, r, g, b2, aA);
        RenderVerts.texturedVertex(buf, pose, b, 1f, 1f, r, g, b2, aB);
        RenderVerts.texturedVertex(buf, pose, c, 1f, 0f, r, g, b2, aC);
        RenderVerts.texturedVertex(buf, pose, d, 0f, 0f, r, g, b2, aD);
    }

}
