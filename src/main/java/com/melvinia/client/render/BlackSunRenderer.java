/*
 * Draws the sunstone's dark sun as flat shapes on a plane facing the camera. render first checks
 * the level, coverage, weather, sky view and sun height, then places a pose along the sun's
 * direction and turns it toward the viewer. fan, annulus and beam break each shape into quads and
 * hand them to emit, which doubles every quad so it shows from both sides. vert writes each corner
 * with clamped alpha. The dark disc goes to one buffer and every glow shape to the dragon-rays
 * buffer, and all sizes scale with rr, so the whole sign grows and fades with coverage.
 */
package com.melvinia.client.render;

import com.melvinia.client.SunstoneClientState;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Powered Sunstone's visible signature: a dark disc drawn at the sun's
 * position in the sky, with a warm bloom, a bright ring, a bead and rays,
 * all sized and faded by the sunstone's coverage. Skipped when the dimension
 * has no sky light, it is raining, the player can't see the sky or the sun
 * is below the horizon.
 */
public final class BlackSunRenderer {
    private BlackSunRenderer() {}

    /**
     * Distance along the sun direction at which the shapes are placed; the translation is a fixed
     * offset from the camera.
     */
    private static final float SKY_DIST = 140f;

    /**
     * Disc radius at full coverage; at coverage 1 the ring reaches 15 * 1.22 = 18.3 and the bloom
     * 15 * 7 = 105.
     */
    private static final float DISC_R = 15f;
    private static final float RING_OUT = 1.22f;
    private static final float BLOOM_OUT = 7f;
    private static final float BEAD_ANGLE = 2.3f; // rad
    private static final int RAYS = 9;           // 2 long rays + 7 shorter

    private static final float DARK_R = 0.043f, DARK_G = 0.027f, DARK_B = 0.055f;
    private static final float RING_R = 1f, RING_G = 0.93f, RING_B = 0.78f;
    private static final float BLOOM_R = 1f, BLOOM_G = 0.52f, BLOOM_B = 0.20f;
    private static final float BEAD_R = 1f, BEAD_G = 0.97f, BEAD_B = 0.90f;

    private static final int FULL_LIGHT = 15728880;
    /**
     * Each circle is split into 48 wedges of 7.5 degrees.
     */
    private static final int SEGMENTS = 48;

    @SuppressWarnings("UnstableApiUsage")
    public static void render(WorldRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (level == null || client.player == null) {
            return;
        }
        float coverage = SunstoneClientState.blackSunCoverage(level);
        // The same 0.004 cutoff is applied to alpha in fan, annulus and beam, so faint pieces emit
        // nothing.
        if (coverage <= 0.004f) {
            return;
        }
        if (!level.dimensionType().hasSkyLight() || level.isRaining()) {
            return;
        }
        // Sky view is tested at the block containing the player's eye.
        if (!level.canSeeSky(BlockPos.containing(client.player.getEyePosition()))) {
            return;
        }

        float partialTick = context.tickCounter().getGameTimeDeltaPartialTick(false);
        // The attribute is in degrees; at 0 the direction below is (0, 1, 0), straight up, and at
        // 90 it is (-1, 0, 0), on the horizon.
        float angle = context.camera().attributeProbe()
                .getValue(EnvironmentAttributes.SUN_ANGLE, partialTick)
                * Mth.DEG_TO_RAD;
        Vec3 sunDir = new Vec3(-Mth.sin(angle), Mth.cos(angle), 0.0D);
        if (sunDir.y < 0.02D) {
            return; // below the horizon
        }

        PoseStack stack = context.matrixStack();
        Camera camera = context.camera();
        // Any missing context piece ends the call before pushPose, so push and pop stay paired.
        if (stack == null || context.consumers() == null || camera == null) {
            return;
        }
        Vec3 camPos = camera.position();
        Vec3 sunPos = camPos.add(sunDir.scale(SKY_DIST));

        stack.pushPose();
        // Adding camPos and then subtracting it again leaves the translation as sunDir * 140.
        stack.translate(sunPos.x - camPos.x, sunPos.y - camPos.y, sunPos.z - camPos.z);
        // The camera rotation turns the local x/y plane toward the viewer, so every shape below is
        // built with z = 0.
        stack.rotate(camera.rotation());

        Matrix4f m = stack.last().pose();
        // Example: coverage 0.5 gives rr = 7.5, a ring out to 9.15 and a bloom out to 52.5.
        float rr = DISC_R * coverage;

        // With edge 1 and inner 1 the disc has uniform full alpha, and it is the only shape drawn
        // on the opaque path that sets light.
        fan(context.consumers().getBuffer(GlowLayers.textBackgroundSeeThrough()), m,
                0f, 0f, rr, DARK_R, DARK_G, DARK_B, 1f, 1f, true);

        VertexConsumer ray = context.consumers().getBuffer(RenderTypes.dragonRays());

        // The warm bloom: full alpha at the disc's edge, fading to nothing at
        // the outer radius.
        annulus(ray, m, rr, rr * BLOOM_OUT, BLOOM_R, BLOOM_G, BLOOM_B, 0.42f * coverage, 0f);

        // Bright thin ring around the disc.
        annulus(ray, m, rr, rr * RING_OUT, RING_R, RING_G, RING_B, 0.85f * coverage, 0.6f);
        // The bead centre sits just outside the disc rim, 1.06 * rr from the origin along
        // BEAD_ANGLE; with rr 15 that is 15.9 units out.
        float bx = Mth.cos(BEAD_ANGLE) * rr * 1.06f;
        float by = Mth.sin(BEAD_ANGLE) * rr * 1.06f;
        fan(ray, m, bx, by, rr * 0.30f, BEAD_R, BEAD_G, BEAD_B, 0.95f * coverage, 0f, false);
        fan(ray, m, bx, by, rr * 0.12f, 1f, 1f, 1f, coverage, 1f, false); // white core of the bead

        for (int i = 0; i < RAYS; i++) {
            boolean top = i < 2;
            // Ray 0 points along +x and ray 1 along -x; rays 2 to 8 step 0.83 rad apart, starting
            // 0.9 rad past the bead angle, so from 3.2 to 8.18 rad.
            float rot = top ? (i == 0 ? 0f : (float) Math.PI) : BEAD_ANGLE + 0.9f + (i - 2) * 0.83f;
            // Short lengths cycle with i % 3: i = 2 gives 4.4 * rr, i = 3 gives 2.2 * rr and i = 4
            // gives 3.3 * rr.
            float len = top ? 13f : 2.2f + (i % 3) * 1.1f;
            float wid = top ? 0.075f : 0.045f;
            float alpha = (top ? 0.78f : 0.45f) * coverage;
            // Every ray starts 0.2 * rr from the bead centre, inside the bead's 0.3 * rr radius.
            beam(ray, m, bx, by, rot, rr * 0.20f, rr * len, rr * wid, RING_R, RING_G, RING_B, alpha);
        }

        stack.popPose();
    }

    /** Radial fan disc: {@code edge} alpha at the center, {@code edge * inner} at the rim. */
    private static void fan(VertexConsumer consumer, Matrix4f m, float cx, float cy, float r,
                            float red, float green, float blue, float edge, float inner, boolean opaque) {
        // Also skips fans with no radius.
        if (edge <= 0.004f || r <= 0.001f) {
            return;
        }
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = (Math.PI * 2.0) * i / SEGMENTS;
            double a1 = (Math.PI * 2.0) * (i + 1) / SEGMENTS;
            // Both first corners are the centre, so the quad folds into one triangle from the
            // centre to two rim points.
            emit(consumer, m,
                    cx, cy, edge,
                    cx, cy, edge,
                    cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r, edge * inner,
                    cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r, edge * inner,
                    red, green, blue, opaque);
        }
    }

    private static void annulus(VertexConsumer consumer, Matrix4f m, float r0, float r1,
                                float red, float green, float blue, float edge, float inner) {
        // A band needs r1 greater than r0; otherwise nothing is emitted.
        if (edge <= 0.004f || r1 <= r0) {
            return;
        }
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = (Math.PI * 2.0) * i / SEGMENTS;
            double a1 = (Math.PI * 2.0) * (i + 1) / SEGMENTS;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            // Inner corners carry edge alpha and outer corners edge * inner, so inner 0 fades the
            // band to nothing at r1 and inner 0.6 leaves 60 percent at the rim.
            emit(consumer, m,
                    c0 * r0, s0 * r0, edge,
                    c1 * r0, s1 * r0, edge,
                    c1 * r1, s1 * r1, edge * inner,
                    c0 * r1, s0 * r1, edge * inner,
                    red, green, blue, false);
        }
    }

    private static void beam(VertexConsumer consumer, Matrix4f m, float cx, float cy, float rot,
                             float r0, float r1, float halfWidth,
                             float red, float green, float blue, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }
        float ca = Mth.cos(rot);
        float sa = Mth.sin(rot);
        // The direction's perpendicular, scaled by halfWidth, offsets the two long edges from the
        // centre line.
        float nx = -sa * halfWidth;
        float ny = ca * halfWidth;
        float ax = cx + ca * r0;
        float ay = cy + sa * r0;
        float bx = cx + ca * r1;
        float by = cy + sa * r1;
        // Two quads, one on each side of the centre line; only the start of that line carries
        // alpha, so the ray fades across its width and toward its tip.
        emit(consumer, m,
                ax + nx, ay + ny, 0f,
                ax, ay, alpha,
                bx, by, 0f,
                bx + nx, by + ny, 0f,
                red, green, blue, false);
        emit(consumer, m,
                ax, ay, alpha,
                ax - nx, ay - ny, 0f,
                bx - nx, by - ny, 0f,
                bx, by, 0f,
                red, green, blue, false);
    }

    /**
     * Emits one quad, visible from both sides: as front and back quads for the
     * opaque layer, as two triangles per side otherwise.
     */
    private static void emit(VertexConsumer consumer, Matrix4f m,
                             float ax, float ay, float aa, float bx, float by, float ba,
                             float cx, float cy, float ca2, float dx, float dy, float da,
                             float red, float green, float blue, boolean opaque) {
        // The quad is written once as a, b, c, d and once reversed, giving a front face and a back
        // face of opposite winding.
        if (opaque) {
            vert(consumer, m, ax, ay, red, green, blue, aa, true);
            vert(consumer, m, bx, by, red, green, blue, ba, true);
            vert(consumer, m, cx, cy, red, green, blue, ca2, true);
            vert(consumer, m, dx, dy, red, green, blue, da, true);
            vert(consumer, m, dx, dy, red, green, blue, da, true);
            vert(consumer, m, cx, cy, red, green, blue, ca2, true);
            vert(consumer, m, bx, by, red, green, blue, ba, true);
            vert(consumer, m, ax, ay, red, green, blue, aa, true);
            return;
        }
        // Triangles a-b-c and a-c-d make the front; the last six corners repeat them with reversed
        // winding for the back.
        vert(consumer, m, ax, ay, red, green, blue, aa, false);
        vert(consumer, m, bx, by, red, green, blue, ba, false);
        vert(consumer, m, cx, cy, red, green, blue, ca2, false);
        vert(consumer, m, ax, ay, red, green, blue, aa, false);
        vert(consumer, m, cx, cy, red, green, blue, ca2, false);
        vert(consumer, m, dx, dy, red, green, blue, da, false);
        vert(consumer, m, cx, cy, red, green, blue, ca2, false);
        vert(consumer, m, bx, by, red, green, blue, ba, false);
        vert(consumer, m, ax, ay, red, green, blue, aa, false);
        vert(consumer, m, dx, dy, red, green, blue, da, false);
        vert(consumer, m, cx, cy, red, green, blue, ca2, false);
        vert(consumer, m, ax, ay, red, green, blue, aa, false);
    }

    private static void vert(VertexConsumer consumer, Matrix4f m, float x, float y,
                             float red, float green, float blue, float alpha, boolean opaque) {
        // Alpha is clamped into 0..1 before writing, and only vertices on the opaque path receive
        // FULL_LIGHT.
        VertexConsumer v = consumer.addVertex(m, x, y, 0f).setColor(red, green, blue, Mth.clamp(alpha, 0f, 1f));
        if (opaque) {
            v.setLight(FULL_LIGHT);
        }
    }
}
