package com.melvinia.client.book;

import com.melvinia.client.render.Draws;
import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.GuiStage;
import com.melvinia.client.render.StageInk;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// Animated book illustrations, looked up by name ("torch_rite" and
// "torch_rite_setup"). height() tells the page how much room one takes.
public final class BookDiorama {
    private BookDiorama() {}

    public static final int HEIGHT = 84;
    private static final int RITE_BASE = 0xFF761A1A; // dark red of the rite lines
    private static final int RITE_CORE = 0xFFE04C4C; // bright red the lines pulse towards
    private static final float LOOP = 300f; // length of one full rite cycle
    private static final float SETUP_LOOP = 160f; // length of one setup cycle
    private static final float SETUP_HOLD = 105f; // the setup stops here, before the torches lift
    private static final float SETUP_FADE_AT = 140f; // the setup fades out from here to the loop's end

    // 0 for names we don't know.
    public static int height(String name) {
        // Any other name has height 0, and draw() renders nothing for it.
        return "torch_rite".equals(name) || "torch_rite_setup".equals(name) ? HEIGHT : 0;
    }

    public static void draw(GuiGraphicsExtractor g, String name, int x, int y, int width, int height, float time) {
        if ("torch_rite".equals(name)) {
            // The full rite, fading out over the last 18 ticks of its loop.
            float t = time % LOOP;
            // 282 is LOOP minus 18: full alpha until then, 0 at the loop's end. t=291 gives 0.5.
            torchRite(g, x, y, width, height, t, time, 1f - Mth.clamp((t - 282f) / 18f, 0f, 1f));
        } else if ("torch_rite_setup".equals(name)) {
            // Only the torches being placed: progress is held, then fades out.
            float t = time % SETUP_LOOP;
            // The fade runs from 140 to SETUP_LOOP's end (160): t=150 gives 0.5.
            float fade = 1f - Mth.clamp((t - SETUP_FADE_AT) / 20f, 0f, 1f);
            // Holding at 105 lets all three torches land (the last at 80+8=88) but stops before
            // the lift at 110. The triangle never starts.
            torchRite(g, x, y, width, height, Math.min(t, SETUP_HOLD), time, fade);
        }
    }

    // t drives the build's progress; time drives the continuous effects
    // (flicker, pulse, sparks); fade scales every alpha.
    private static void torchRite(GuiGraphicsExtractor g, int x, int y, int width, int height, float t, float time,
            float fade) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        g.fill(x, y, x + width, y + height, 0xFF080604);
        g.outline(x, y, width, height, 0xFF2A2214);
        g.fillGradient(x + 1, y + height - 26, x + width - 1, y + height - 1, 0, 0x2E1E1408); // ground shading
        // The on-screen size of one block. Every size below scales with it.
        float px = 9f;

        // Timeline: torches drop in at 20/50/80, rise 110..145, the triangle's
        // three sides grow one after another 150..200, and the ring opens 200..215.
        float lift = Mth.clamp((t - 110f) / 35f, 0f, 1f);   // the torches rise
        float rFill = Mth.clamp((t - 150f) / 17f, 0f, 1f);
        float eFill = Mth.clamp((t - 167f) / 17f, 0f, 1f);
        float sFill = Mth.clamp((t - 184f) / 16f, 0f, 1f);
        float kick = Mth.clamp((t - 200f) / 15f, 0f, 1f); // the ring opens
        GuiStage.gui(g, x + 1, y + 1, x + width - 1, y + height - 1, s -> {
            PoseStack pose = s.pose();
            pose.pushPose();
            pose.translate(x + width / 2f, y + height * 0.62f, 60f);
            // These two angles must match the rotation inverted for inv below, or the dots stop
            // facing the viewer.
            pose.rotate(Axis.XP.rotationDegrees(-24));
            pose.rotate(Axis.YP.rotationDegrees(38));
            floor(s, pose, px);
            s.flush(); // grass first, THEN the ink laid over it: transparent geometry depth-tests whatever was baked before it
            pose.translate(0, -0.6f, 0); // the ink plane sits a whisker above the top faces: coplanar quads z-fight
            Matrix4f m = pose.last().pose();
            VertexConsumer ink = s.buffers().getBuffer(GlowLayers.STAGE_INK);

            // This is the circumradius of an equilateral triangle with 3.5-block sides (side/√3):
            // about 18.2 at px 9.
            float rin = (float) (3.5 / Math.sqrt(3)) * px; // circumradius of the triangle
            // The flicker keeps alpha between 0.80 and 1.00.
            float breathe = 0.90f + 0.06f * Mth.sin(time * 0.31f) + 0.04f * Mth.sin(time * 0.113f); // slow flicker
            if (kick > 0f) {
                // A ring opens around the finished triangle.
                StageInk.ringStrip(ink, m,  rin * 0.88f, 1f, 0.30f * rin, 0f, kick, StageInk.fade(0x14E84A38, fade));
                StageInk.ringStrip(ink, m, rin,          1f, 1.10f, -0.06f, kick, StageInk.fade(RITE_BASE, fade * breathe));
            }
            if (rFill > 0f) groundTriangle(ink, m, rin, 1.10f, -0.12f, rFill, eFill, sFill, StageInk.fade(mix(RITE_BASE, RITE_CORE, 0.5f + 0.5f * Mth.sin(time * 0.06f)), fade * breathe));

            // Once complete, a wide bright flash of the triangle every 100 ticks.
            float pulse = (time % 100f) / 100f;
            if (sFill >= 1f && pulse < 0.16f) groundTriangle(ink, m, rin, 3.2f, -0.18f, 1f, 1f, 1f,
                (int) (120 * (1f - pulse / 0.16f) * fade) << 24 | 0xE04C4C);

            float[][] tips = new float[3][]; // flame position of each torch once it has landed
            for (int i = 0; i < 3; i++) {
                float st = 20f + i * 30f;
                if (t < st) continue;
                // Starting at -π/2 and stepping 120° puts each torch on a vertex of
                // groundTriangle.
                double a = -Math.PI / 2 + i * Math.PI * 2 / 3;
                float tx = (float) Math.cos(a) * rin, tz = (float) Math.sin(a) * rin;
                float stubIn = 1f - Mth.clamp((t - st) / 8f, 0f, 1f); // 1 while the torch drops in, 0 once landed
                // Negative y is up. A torch drops in from 14 units above and later rises by 3.2
                // blocks' worth of px/9.
                float ry = -(lift * 3.2f * px / 9f) - stubIn * 14f;
                // Drawn once per landed torch, so up to three of these glows stack at the centre.
                StageInk.groundDisc(ink, m, 6.5f * px / 9f, -0.05f, StageInk.fade(0x46E0A03E, fade * (1f - stubIn))); // glow at the centre
                // A diamond marker under each torch, red once the triangle starts.
                StageInk.flatDiamond(ink, m, tx, tz, 1.9f, -0.17f, StageInk.fade(rFill > 0f ? RITE_BASE : 0x8A5A3A30, fade));
                s.flush(); // draw the ink so far before the torch block
                torchBlock(s, pose, tx, ry, tz, px);
                // The ink buffer is fetched again after the torch's flush rather than reusing the
                // earlier consumer.
                ink = s.buffers().getBuffer(GlowLayers.STAGE_INK);
                m = pose.last().pose();
                // Only a torch that has finished landing gets sparks and a halo.
                if (stubIn <= 0f) tips[i] = new float[] {tx, ry - torchTip(px), tz};
            }
            // Inverse camera rotation: its axes give the screen-facing right, up and toward-viewer directions for the dots.
            Quaternionf inv = new Quaternionf().rotationX((float) Math.toRadians(-24)).rotateY((float) Math.toRadians(38)).conjugate();
            Vector3f right = inv.transform(new Vector3f(1, 0, 0));
            Vector3f up    = inv.transform(new Vector3f(0, 1, 0));
            Vector3f toward = inv.transform(new Vector3f(0, 0, 1));

            if (sFill >= 1f) for (int i = 0; i < 3; i++) {
                // Sparks rising from each corner of the finished triangle.
                float fp = (time * 0.008f + i * 0.33f) % 1f;
                double a = -Math.PI / 2 + i * Math.PI * 2 / 3;
                float ix = (float) Math.cos(a) * rin, iz = (float) Math.sin(a) * rin;
                softDot(ink, m, right, up, ix, -0.2f - 13f * fp, iz, 1.10f, (int) (110 * (1f - fp) * fade) << 24 | 0xE0552E);
            }
            for (int i = 0; i < 3; i++) { // sparks rising above each lit torch
                if (tips[i] == null) continue;
                for (int k = 0; k < 2; k++) {
                    // A 40-tick cycle, with the two sparks of a torch half a cycle apart.
                    float fp = (time / 40f + i * 0.37f + k * 0.5f) % 1f;
                    float sway = Mth.sin(time * 0.07f + i * 2.1f + k * 3.3f) * 0.8f;
                    softDot(ink, m, right, up, tips[i][0] + right.x * sway, tips[i][1] - 1.2f - 6f * fp, tips[i][2] + right.z * sway, 0.55f, (int) (200 * (1f - fp) * fade) << 24 | 0xFFD27A);
                }
            }
            for (int i = 0; i < 3; i++) { // lantern halo
                if (tips[i] == null) continue;
                // The halo is pushed 3 units toward the viewer so it sits in front of the torch's
                // flame.
                float fx = tips[i][0] + toward.x * 3f, fy = tips[i][1] - 0.4f + toward.y * 3f, fz = tips[i][2] + toward.z * 3f;
                softDot(ink, m, right, up, fx, fy, fz, 4.6f * px / 9f, StageInk.fade(0x3CE0A03E, fade * breathe));
                softDot(ink, m, right, up, fx, fy, fz, 1.8f * px / 9f, StageInk.fade(0x5AFFE0A0, fade * breathe));
            }
            pose.popPose();
        });
    }

    // Height of a torch's flame above its base at this scale.
    private static float torchTip(float px) {
        return px * 0.62f;
    }

    /**
     * A 7x7 floor of grass blocks over dirt, lit full bright.
     */
    private static void floor(GuiStage s, PoseStack pose, float px) {
        s.lighting(Lighting.Entry.ITEMS_FLAT);
        // Sky and block light both at 15, packed.
        int light = 15728880; // full bright
        for (int gx = -3; gx <= 3; gx++) for (int gz = -3; gz <= 3; gz++) {
            blockAt(s, pose, Blocks.GRASS_BLOCK.defaultBlockState(), gx,  px, gz, px, light);
            // Turned by blockAt, a block rises px from wy. Grass fills 0..px with its top face at
            // y 0, and dirt fills the layer below it.
            blockAt(s, pose, Blocks.DIRT.defaultBlockState(),        gx, 2 * px, gz, px, light);
        }
        s.flush();
        s.lighting(Lighting.Entry.ITEMS_3D); // restore
    }

    /** A full-bright torch block standing at the given point. */
    private static void torchBlock(GuiStage s, PoseStack pose, float tipX, float tipY, float tipZ, float px) {
        s.lighting(Lighting.Entry.ITEMS_FLAT);
        pose.pushPose();
        pose.translate(tipX, tipY, tipZ);
        pose.rotate(Axis.ZP.rotationDegrees(180f));
        // Flipped upright and mirrored along z to match the GUI's y-down space.
        pose.scale(px, px, -px);
        // This centres the block's footprint on the given point.
        pose.translate(-0.5f, 0f, -0.5f);
        Draws.block(Blocks.TORCH.defaultBlockState(), pose, s.buffers(), 15728880, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        s.flush();
        s.lighting(Lighting.Entry.ITEMS_3D);
    }

    private static void blockAt(GuiStage s, PoseStack pose, BlockState block, float gx, float wy, float gz, float px, int light) {
        pose.pushPose();
        pose.translate(gx * px, wy, gz * px);
        pose.rotate(Axis.ZP.rotationDegrees(180f));
        pose.scale(px, px, -px);
        pose.translate(-0.5f, 0f, -0.5f);
        Draws.block(block, pose, s.buffers(), light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /** A camera-facing dot of 16 segments, full colour at the centre fading to transparent at the rim. */
    private static void softDot(VertexConsumer b, Matrix4f m, Vector3f r, Vector3f u, float x, float y, float z, float radius, int argb) {
        // A fully transparent dot adds nothing, so no geometry is emitted.
        if ((argb >>> 24) == 0) return;
        int rgb = argb & 0xFFFFFF;
        int n = 16;
        for (int i = 0; i < n; i++) {
            double a0 = (double) i / n * Math.PI * 2, a1 = (double) (i + 1) / n * Math.PI * 2;
            float c0x = (float) Math.cos(a0) * radius, s0x = (float) Math.sin(a0) * radius;
            float c1x = (float) Math.cos(a1) * radius, s1x = (float) Math.sin(a1) * radius;
            // Two vertices sit at the centre, so each quad is a pie slice. The rim takes rgb with
            // alpha 0, so the dot fades outward.
            StageInk.cquad(b, m,
                x,                     y,                     z,                     argb,
                x,                     y,                     z,                     argb,
                x + r.x * c1x + u.x * s1x, y + r.y * c1x + u.y * s1x, z + r.z * c1x + u.z * s1x, rgb,
                x + r.x * c0x + u.x * s0x, y + r.y * c0x + u.y * s0x, z + r.z * c0x + u.z * s0x, rgb);
        }
    }

    /**
     * The triangle on the ground, its vertices on a circle of radius rin. Each
     * side grows from its vertex towards the next one; t0..t2 are the sides'
     * progress (nothing at 0 or below, complete at 1). A side still growing
     * gets a diamond at its tip.
     */
    private static void groundTriangle(VertexConsumer b, Matrix4f m, float rin, float width, float yy, float t0, float t1, float t2, int argb) {
        float[] prog = {t0, t1, t2};
        float[] vx = new float[3], vz = new float[3];
        for (int i = 0; i < 3; i++) {
            double a = -Math.PI / 2 + i * Math.PI * 2 / 3;
            vx[i] = (float) Math.cos(a) * rin;
            vz[i] = (float) Math.sin(a) * rin;
        }
        for (int i = 0; i < 3; i++) {
            if (prog[i] <= 0f) continue;
            float ex = Mth.lerp(prog[i], vx[i], vx[(i + 1) % 3]);
            float ez = Mth.lerp(prog[i], vz[i], vz[(i + 1) % 3]);
            // Each later side sits 0.012 higher, so sides overlapping at a corner do not z-fight.
            StageInk.ribbon(b, m, vx[i], vz[i], ex, ez, width, 0.9f, yy - i * 0.012f, argb);
            // The tip marker sits 0.02 above its own side.
            if (prog[i] < 1f) StageInk.flatDiamond(b, m, ex, ez, 1.8f, yy - 0.02f - i * 0.012f, 0xFFF6E2A8);
        }
    }

    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Every channel, alpha included, is blended separately. At t=0.5 the red of RITE_BASE and
        // RITE_CORE (0x76, 0xE0) gives 0xAB.
        return Mth.lerpInt(t, a >>> 24, b >>> 24) << 24
            | Mth.lerpInt(t, a >> 16 & 0xFF, b >> 16 & 0xFF) << 16
            | Mth.lerpInt(t, a >> 8 & 0xFF, b >> 8 & 0xFF) << 8
            | Mth.lerpInt(t, a & 0xFF, b & 0xFF);
    }
}
