package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Mob;

import org.joml.Matrix4f;

/**
 * Minion chain overlay. Two bands of iron links circle the minion's body,
 * over a green aura on the ground with two drifting brighter arms.
 * Drawn as raw geometry.
 */
public final class MinionChains {
    private MinionChains() {}

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");

    /** Render-state key so submit() knows which mob it is drawing for. */
    private static final ContextKey<Mob> MINION = new ContextKey<>(Identifier.fromNamespaceAndPath("melvinia", "minion"));

    /** Stores the mob on the render state for {@link #submit}. */
    public static void extract(Mob mob, EntityRenderState state) {
        // submit() reads size, id and level time from this mob at draw time, not values captured
        // here.
        state.setRenderData(MINION, mob);
    }

    /** Draws the overlay for the stored mob, if any, and flushes the buffers. */
    public static void submit(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector) {
        Mob mob = state.getRenderData(MINION);
        // A state that never went through extract() holds no mob and draws nothing.
        if (mob == null) return;
        DrawBuffers buffers = new DrawBuffers(collector, null);
        render(mob, state.partialTick, pose, buffers, state.lightCoords);
        buffers.flush();
    }

    private static void render(Mob mob, float pt, PoseStack pose, DrawBuffers buffers, int light) {
        float w = mob.getBbWidth();
        float h = mob.getBbHeight();
        // Wrapped game time plus partial tick drives rotation, wobble and aura pulse;
        // the per-mob phase keeps neighbouring minions out of step.
        float time = (mob.level().getGameTime() % 720720L) + pt;
        // Phase runs from 0 to 35.9 radians; an id of 725 gives 5 * 0.10 = 0.5.
        float phase = (mob.getId() % 360) * 0.10f;

        // A mob 0.6 wide gets a lower band of radius 0.66 and an upper band of 0.60.
        float orbitR = w * 0.6f + 0.30f;
        float baseY = h * 0.38f;

        // aura() pushes no pose, so the entry taken below is still the caller's.
        aura(mob, pose, buffers, time, phase, w, light);

        PoseStack.Pose entry = pose.last();
        VertexConsumer chain = buffers.getBuffer(GlowLayers.entityCutoutNoCull(WHITE));
        // A lower band and a slightly tighter upper band turning the other way.
        band(chain, entry, light, orbitR, baseY, time * 0.030f + phase, 0.05f * h, time);
        band(chain, entry, light, w * 0.6f + 0.24f, 0.7f * h, -time * 0.022f + phase * 1.7f, 0.04f * h, time);
    }

    /** One loop of chain links at radius {@code orbitR} around the mob, at height
     * {@code baseY + swayAmp*sin(2*angle + time*0.05)}, starting at angle
     * {@code phase}. Neighbouring links are turned 90 degrees to each other. */
    private static void band(VertexConsumer vc, PoseStack.Pose entry, int light, float orbitR, float baseY, float phase, float swayAmp, float time) {
        // A radius of 0.66 gives 2*pi*0.66/0.115 = 36.06, so 36 links; radii under about 0.29 are
        // held at 16 links.
        int links = Math.max(16, (int) ((float) (Math.PI * 2.0) * orbitR / 0.115f)); // about one link per 0.115 blocks of circumference
        for (int i = 0; i < links; i++) {
            // When links is odd, the last and first links are both even and share one orientation
            // where the loop closes.
            float ang = phase + (float) (Math.PI * 2.0) * i / links;
            float cx = (float) Math.cos(ang) * orbitR;
            float cz = (float) Math.sin(ang) * orbitR;
            float cy = baseY + (float) Math.sin(ang * 2.0f + time * 0.05f) * swayAmp;

            // Tangent = travel direction, outward = radial.
            float tx = -(float) Math.sin(ang);
            // Tangent and outward are horizontal unit vectors at right angles, so each link keeps
            // its 0.085 by 0.05 shape.
            float tz = (float) Math.cos(ang);
            float ox = (float) Math.cos(ang);
            float oz = (float) Math.sin(ang);
            // Even links lie in the tangent/outward plane, odd links stand upright.
            boolean a = (i % 2) == 0;
            // Even links point the minor loop outward and widen the crossing strip vertically; odd
            // links point it up and widen the strip outward. In both cases the three directions
            // are at right angles.
            float upx = a ? ox : 0, upy = a ? 0 : 1, upz = a ? oz : 0;
            float otx = a ? 0 : ox, oty = a ? 1 : 0, otz = a ? 0 : oz;

            ringLink(vc, entry, light, cx, cy, cz, tx, 0, tz, upx, upy, upz, otx, oty, otz);
        }
    }

    /** Draws one link as a closed loop of 8 segments around a center point, each segment
     * made of two crossed strips shaded in iron color. */
    private static void ringLink(
        VertexConsumer vc,
        PoseStack.Pose p, int light,
        float cx, float cy, float cz,
        float axx, float axy, float axz, // major-loop direction (tangent)
        float uxx, float uxy, float uxz, // minor-loop direction
        float otx, float oty, float otz  // width direction of the second strip
    )
    {
        final int SEGS = 8;
        // Links are 0.17 long along the tangent but spaced about 0.115 apart, so neighbours
        // overlap and read as interlocked.
        final float R = 0.085f, r = 0.05f;
        float prevX = 0, prevY = 0, prevZ = 0;

        // The loop runs to s == SEGS so the last point lands back on the first and closes the
        // link; s == 0 only seeds the previous point.
        for (int s = 0; s <= SEGS; s++) {
            float phi = (float) (Math.PI * 2.0) * s / SEGS;
            float cp = (float)Math.cos(phi), sp = (float)Math.sin(phi);
            float x = cx + axx * (R * cp) + uxx * (r * sp);
            float y = cy + axy * (R * cp) + uxy * (r * sp);
            float z = cz + axz * (R * cp) + uxz * (r * sp);

            if (s > 0) {
                // Darker where the loop runs along the tangent, lighter at its ends across it.
                float shade = 0.62f + 0.38f * Math.abs(sp);
                int rc = (int)(IRON_R * shade);
                int gc = (int)(IRON_G * shade);
                int bc = (int)(IRON_B * shade);

                // Each strip is 0.032 wide in total.
                float hw = 0.016f;
                // The first strip widens along the minor-loop direction, inside the link's plane;
                // the second widens across that plane, giving a cross-shaped section that shows
                // from any side.
                float dwx = uxx * hw, dwy = uxy * hw, dwz = uxz * hw;
                float dux = otx * hw, duy = oty * hw, duz = otz * hw;

                quad(vc, p, light, rc, gc, bc,
                    prevX - dwx, prevY - dwy, prevZ - dwz,
                    prevX + dwx, prevY + dwy, prevZ + dwz,
                    x + dwx,     y + dwy,     z + dwz,
                    x - dwx,     y - dwy,     z - dwz
                );
                // The crossing strip is drawn a little darker.
                quad(vc, p, light, (int)(rc * 0.8f), (int)(gc * 0.8f), (int)(bc * 0.8f),
                    prevX - dux, prevY - duy, prevZ - duz,
                    prevX + dux, prevY + duy, prevZ + duz,
                    x     + dux, y     + duy, z     + duz,
                    x     - dux, y     - duy, z     - duz
                );
            }
            prevX = x; prevY = y; prevZ = z;
        }
    }

    /** Appends one opaque quad in the given color. */
    private static void quad(
        VertexConsumer vc,
        PoseStack.Pose p, int light, int r, int g, int b,
        float ax, float ay, float az,
        float bx, float by, float bz,
        float cx, float cy, float cz,
        float dx, float dy, float dz
    )
    {
        Matrix4f m = p.pose();
        // The UV is the middle of a plain white texture, so color comes only from the vertex
        // color; the normal is always straight up.
        vc.addVertex(m, ax, ay, az).setColor(r, g, b, 255).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
        vc.addVertex(m, bx, by, bz).setColor(r, g, b, 255).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
        vc.addVertex(m, cx, cy, cz).setColor(r, g, b, 255).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
        vc.addVertex(m, dx, dy, dz).setColor(r, g, b, 255).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
    }

    // === Tweakable constants ===

    private static final int IRON_R = 46, IRON_G = 43, IRON_B = 56;   // main links
    private static final int AURA_R = 26, AURA_G = 84, AURA_B = 30;   // aura rim, wall and arms
    private static final int AURA_DIM_R = 10, AURA_DIM_G = 34, AURA_DIM_B = 12;   // aura inner disc

    /**
     * Green ground aura: a dim inner disc, a brighter rim with a short wall fading
     * upward, and two brighter arms drifting around in opposite directions.
     * Brightness pulses over time.
     */
    private static void aura(Mob mob, PoseStack pose, DrawBuffers buffers, float time, float phase, float w, int light) {
        // Never below 0.55; a mob 0.6 wide gets 0.66.
        float radius = Math.max(0.55f, w * 0.85f + 0.15f);
        // Glow swings between 0.6 and 1.0.
        float glow = 0.80f + 0.20f * (float) Math.sin(time * 0.09f + phase);

        VertexConsumer flat = buffers.getBuffer(GlowLayers.entityTranslucent(WHITE));
        PoseStack.Pose p = pose.last();

        int segs = 28;
        float step = (float) Math.PI * 2.0f / segs;

        // At glow 1.0 the disc alpha runs from 72 at the center to 120 at its edge, the rim is 205
        // and the wall base 95; at glow 0.6 all are 60 percent of that.
        int newG = (int) (120 * glow), brightG = (int) (205 * glow);
        int wallGreen = (int) (95 * glow);

        for (int i = 0; i < segs; i++) {
            float a0 = i * step, a1 = a0 + step;
            // Disc at height 0.16, rim at 0.17 and arms at 0.18, so the arms, which lie over the
            // disc, never share its plane.
            flat(flat, p, light, a0, a1, 0.0f, radius * 0.85f, 0.16f, AURA_DIM_R, AURA_DIM_G, AURA_DIM_B, (int) (newG * 0.6f), newG);
            flat(flat, p, light, a0, a1, radius * 0.86f, radius, 0.17f, AURA_R, AURA_G, AURA_B, brightG, brightG);
            // Low wall at the rim, fading out toward its top.
            wall(flat, p, light, a0, a1, radius * 0.985f, 0.16f, 0.28f, AURA_R, AURA_G, AURA_B, wallGreen);
        }

        // Two brighter arms on opposite sides, drifting in opposite directions.
        for (int k = 0; k < 2; k++) {
            // The arms start pi apart but turn at 0.020 and -0.016 per tick, so their relative
            // angle changes by 0.036 radians each tick.
            float arm = (k == 0 ? time * 0.020f : -time * 0.016f) + phase + k * (float) Math.PI;
            int armGreen = (int) (170 * glow);
            int n = 7;
            // Each arm covers about 1.38 radians in 7 pieces of about 0.197 radians.
            float span = 1.3823009f;
            for (int s = 0; s < n; s++) {
                float a0 = arm + span * s / n, a1 = a0 + span / n;
                flat(flat, p, light, a0, a1, radius * 0.60f, radius * 0.72f, 0.17999999f, AURA_R, AURA_G, AURA_B, armGreen, armGreen);
            }
        }
    }

    /** One flat ring segment between angles {@code a0} and {@code a1} at height {@code y}, from radius
     * {@code rIn} (alpha {@code aIn}) to {@code rOut} (alpha {@code aOut}), drawn from both sides. */
    private static void flat(VertexConsumer vc, PoseStack.Pose p, int light, float a0, float a1, float rIn, float rOut, float y, int r, int g, int b, int aIn, int aOut) {
        // A fully transparent segment adds no vertices.
        if (aIn <= 0 && aOut <= 0) return;
        float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
        float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
        float ix0 = c0 * rIn,  iz0 = s0 * rIn;
        float ix1 = c1 * rIn,  iz1 = s1 * rIn;
        float ox0 = c0 * rOut, oz0 = s0 * rOut;
        float ox1 = c1 * rOut, oz1 = s1 * rOut;
        entityVert(vc, p, light, ix0, y, iz0, r, g, b, aIn);
        entityVert(vc, p, light, ix1, y, iz1, r, g, b, aIn);
        entityVert(vc, p, light, ox1, y, oz1, r, g, b, aOut);
        entityVert(vc, p, light, ox0, y, oz0, r, g, b, aOut);
        // Same quad with reversed winding for the other side.
        entityVert(vc, p, light, ox0, y, oz0, r, g, b, aOut);
        entityVert(vc, p, light, ox1, y, oz1, r, g, b, aOut);
        entityVert(vc, p, light, ix1, y, iz1, r, g, b, aIn);
        entityVert(vc, p, light, ix0, y, iz0, r, g, b, aIn);
    }

    /** One vertical wall segment at radius {@code aIn}, from {@code yLo} (alpha {@code aL}) up by
     * {@code dy} to full transparency, drawn from both sides. */
    private static void wall(VertexConsumer vc, PoseStack.Pose p, int light, float a0, float a1, float aIn, float yLo, float dy, int r, int g, int b, int aL) {
        // The top edge always has alpha 0, so only aL decides whether anything shows.
        if (aL <= 0) return;
        float a0c = (float) Math.cos(a0), a0s = (float) Math.sin(a0);
        float a1c = (float) Math.cos(a1), a1s = (float) Math.sin(a1);
        float x0 = a0c * aIn, z0 = a0s * aIn;
        float x1 = a1c * aIn, z1 = a1s * aIn;
        float yHi = yLo + dy;
        entityVert(vc, p, light, x0, yLo, z0, r, g, b, aL);
        entityVert(vc, p, light, x1, yLo, z1, r, g, b, aL);
        entityVert(vc, p, light, x1, yHi, z1, r, g, b, 0);
        entityVert(vc, p, light, x0, yHi, z0, r, g, b, 0);
        entityVert(vc, p, light, x0, yHi, z0, r, g, b, 0);
        entityVert(vc, p, light, x1, yHi, z1, r, g, b, 0);
        entityVert(vc, p, light, x1, yLo, z1, r, g, b, aL);
        entityVert(vc, p, light, x0, yLo, z0, r, g, b, aL);
    }

    private static void entityVert(VertexConsumer vc, PoseStack.Pose p, int light, float x, float y, float z, int r, int g, int b, int a) {
        vc.addVertex(p.pose(), x, y, z).setColor(r, g, b, a).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
    }

}
