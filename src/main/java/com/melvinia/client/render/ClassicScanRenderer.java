/*
 * Draws a camera-facing targeting sight around the focus target named by NumenBarClientState, plus
 * a short burst of spreading brackets after release() is called. render() first plays any pending
 * burst. It then turns the focus key into an entity or block centre and records it as the last
 * target. Next it draws a progress ring, dial marks, a scan line or post-lock ring, spinning
 * brackets and four rows of glyphs, all into one see-through buffer. Static fields carry the last
 * target and the burst timing between frames, so release() does nothing until a frame has drawn a
 * target, and reset() clears that target.
 */
package com.melvinia.client.render;

import com.melvinia.client.NumenBarClientState;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ClassicScanRenderer {
    private ClassicScanRenderer() {}

    // The "alt" glyph font used for the scan readout.
    private static final Style GLYPHS = Style.EMPTY
            .withFont(new FontDescription.Resource(Identifier.withDefaultNamespace("alt")));
    // The sight's teal.
    private static final float TEAL_R = 0.22F;
    private static final float TEAL_G = 0.86F;
    private static final float TEAL_B = 0.88F;

    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * Sentinels for releaseStart. Real stamps come from render's time, which is game time mod
     * 24000 plus a partial tick and so never negative, so neither sentinel can clash with a real
     * stamp.
     */
    private static final double IDLE = -1.0;

    // last drawn target, kept for the release burst
    private static Vec3 lastCenter;
    private static float lastBase;
    /**
     * Holds a stamp in the same units as render's time, or IDLE or ARMED.
     */
    private static double releaseStart = IDLE;
    private static Vec3 releaseCenter;
    private static float releaseBase;
    private static final double ARMED = -2.0; // release requested; the next drawn frame stamps the start time

    /**
     * Clearing lastCenter makes release() a no-op until render() resolves a target again. The
     * stale lastBase and releaseBase are only read after a centre is set.
     */
    public static void reset() {
        lastCenter = null;
        releaseStart = IDLE;
        releaseCenter = null;
    }

    // starts the release burst at the last drawn target
    public static void release() {
        if (lastCenter == null) return;
        releaseCenter = lastCenter;
        releaseBase = lastBase;
        // release() has no frame time, so drawRelease stamps the start on its next call.
        releaseStart = ARMED;
    }

    public static void render(WorldRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        PoseStack matrix = context.matrixStack();
        DrawBuffers source = context.consumers();
        Camera camera = context.camera();
        ClientLevel level = minecraft.level;
        // Any missing piece skips the whole frame, including a pending burst.
        if (minecraft.player == null || level == null || matrix == null || source == null || camera == null) return;
        DrawBuffers glow = AfterPackGlow.or(source);
        float tickDelta = context.tickCounter().getGameTimeDeltaPartialTick(false);
        // Wraps every 24000 ticks: game time 24005 with a partial tick of 0.5 gives 5.5.
        float time = (level.getGameTime() % 24000L) + tickDelta;

        // Drawn before the focus check, so the burst keeps playing after the focus key clears.
        drawRelease(matrix, glow, camera, time);

        String key = NumenBarClientState.currentFocusKey();
        if (key == null) return;
        float progress = NumenBarClientState.currentFocusProgress(); // below 1 while locking, 1 and above once locked

        // anchor the sight at the target: entities by id, blocks by packed position
        Vec3 center;
        float base;
        // An "e:" key carries a decimal entity id after the prefix, which must parse as an int.
        if (key.startsWith("e:")) {
            Entity entity = level.getEntity(Integer.parseInt(key.substring(2)));
            if (entity == null || entity.isRemoved()) return;
            center = entity.getPosition(tickDelta).add(0, entity.getBbHeight() / 2.0, 0);
            // A 0.6-wide, 1.8-tall entity gives 1.8 * 0.68 + 0.28 = 1.504.
            base = Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.68f + 0.28f;
        } else {
            if (!key.startsWith("b:")) return;
            // The suffix is a packed BlockPos long, and the sight centres on that block's middle.
            center = Vec3.atCenterOf(BlockPos.of(Long.parseLong(key.substring(2))));
            base = 0.85f;
        }
        // Stored only once the target has resolved, so a later release() bursts from the last
        // target actually drawn.
        lastCenter = center;
        lastBase = base;

        Vec3 cam = camera.position();
        VertexConsumer flat = glow.getBuffer(GlowLayers.textBackgroundSeeThrough());
        matrix.pushPose();
        // Poses are camera-relative, so the target is placed at its offset from the camera.
        // Rotating by the camera's rotation then turns local XY toward the viewer.
        matrix.translate(center.x - cam.x, center.y - cam.y, center.z - cam.z);
        matrix.rotate(camera.rotation());
        Matrix4f pose = matrix.last().pose();
        boolean held = progress >= 1f;

        // the sight shrinks in over the lock, then pulses while held
        float frac = Math.min(progress, 1f);
        // Cubic ease-out. At frac 0.5 ease is 0.875, so size is base * 1.081.
        float ease = 1f - (float) Math.pow(1f - frac, 3.0);
        float size = base * (1.65f - 0.65f * ease); // opens 1.65x, settles to 1x
        // While held, alpha swings between 0.5 and 1.0.
        float pulse = held ? 0.75f + 0.25f * Mth.sin(time * 0.9f) : 1f;
        // arm multiplies the alpha of most strokes and rises from 0.78 to 1 as the lock eases in.
        float arm = (0.78f + 0.22f * ease) * pulse;
        float bandRadius = size * 0.8f;
        // Half the stroke thickness shared by the scan line, dial marks and brackets.
        float bandHalf = base * 0.065f + 0.014f;

        // progress ring and dial marks, then a scan line while locking or a flash once locked
        ringArc(matrix, flat, bandRadius, base * 0.065f + 0.016f, held ? 1f : progress, arm * 0.95f, held, Math.min(progress, 1f));
        drawDialMarks(matrix, flat, bandRadius, bandHalf, arm);
        if (!held) {
            // the scan line sweeps bottom to top across the ring
            float through = (time % 20f) / 20f;
            // through runs from 0 to 1 every 20 ticks, so sy climbs from -R to +R. At time 25,
            // through is 0.25 and sy is -0.5R.
            float sy = -bandRadius + 2f * bandRadius * through;
            // Half the chord of the circle at height sy, so the line stays inside the ring. At sy
            // = -0.5R it is about 0.866R.
            float half = (float) Math.sqrt(Math.max(0.0, bandRadius * bandRadius - sy * sy));
            // Rises from 0 to 1 over the first quarter of the sweep and falls over the last. At
            // through 0.1 it is 0.4.
            float cleanness = Mth.clamp(4f * Math.min(through, 1f - through), 0f, 1f);
            if (half > 0.01f) quad(flat, pose, -half, sy - bandHalf * 0.5f, half, sy + bandHalf * 0.5f, arm * 0.65f * cleanness, false);
        } else {
            // Progress past 1, scaled by focusRequired(). The inner ring's alpha falls linearly
            // from 0.55 to 0 as this goes from 0 to 4.
            float afterSighting = (progress - 1f) * NumenBarClientState.focusRequired();
            if (afterSighting < 4f) // a fading inner ring right after the lock completes
                ringArc(matrix, flat, bandRadius * 0.5f, bandHalf, 1f, (1f - afterSighting / 4f) * 0.55f, true, 1f);
        }

        // rotating corner brackets
        matrix.pushPose();
        // Spins 1.6 degrees per tick. The push and pop keep this spin off the glyph rows.
        matrix.rotate(Axis.ZP.rotationDegrees(time * 1.6f));
        drawBrackets(matrix, flat, size, size * 0.42f, bandHalf, arm, held);
        matrix.popPose();

        // four rows of three glyphs; a row reads stable once its quarter of the
        // lock is done, otherwise it scrambles over time
        Font font = minecraft.font;
        matrix.pushPose();
        // The negative Y scale flips the font's downward Y axis to world up.
        matrix.scale(0.022f, -0.022f, 0.022f);
        // Resolved rows come from the key's hash, so the same target always shows the same
        // letters.
        int seed = key.hashCode();
        float letterAlpha = Mth.clamp(arm, 0f, 1f);
        for (int side = 0; side < 4; side++) {
            // Row side resolves once progress reaches (side + 1) / 4: row 0 at 0.25, row 3 at 1.
            boolean resolved = held || (Math.min(progress, 1f) >= (side + 1) / 4f);
            // Unresolved rows change value every 2 ticks.
            int shown = resolved ? seed + side * 101 : (int) (time / 2f) * 31 + side * 7;
            StringBuilder letters = new StringBuilder();
            for (int letter = 0; letter < 3; letter++) {
                // floorMod keeps the index in 0..25 even when the product overflows to a negative,
                // giving 'a' to 'z'.
                letters.append((char) ('a' + Math.floorMod(shown * (17 + letter * 13) + letter * 5, 26)));
            }
            // The y offsets -16.5, -5.5, 5.5 and 16.5 centre the four rows. At 0.022 scale, x =
            // size * 48 puts them about 1.06 * size to the right.
            Draws.text(glow, font, Component.literal(letters.toString()).setStyle(GLYPHS),
                    size * 48f, (side - 1.5f) * 11f,
                    ((int) (letterAlpha * (resolved ? 255 : 205)) << 24) | (resolved ? 0xCFF6F7 : 0x49E4E8),
                    false, matrix.last().pose(), Font.DisplayMode.SEE_THROUGH,
                    ((int) (letterAlpha * (resolved ? 150 : 95)) << 24) | 0x41012, FULL_LIGHT);
        }
        // Undoes the text scale. The next pop undoes the anchor pushed before drawing began.
        matrix.popPose();

        matrix.popPose();
    }

    /**
     * Draws one L per corner, each turned a further 90 degrees. t is the stroke thickness and arm
     * the alpha.
     */
    private static void drawBrackets(PoseStack matrix, VertexConsumer flat, float outer, float notch, float t, float arm, boolean quiet) {
        for (int corner = 0; corner < 4; corner++) {
            matrix.pushPose();
            matrix.rotate(Axis.ZP.rotationDegrees(corner * 90f));
            Matrix4f pose = matrix.last().pose();
            float far = outer;
            // The two bars share no area, so the corner square is not drawn twice.
            quad(flat, pose, far - notch, far - t, far, far, arm, quiet);
            quad(flat, pose, far - t, far - notch, far, far - t, arm, quiet);
            matrix.popPose();
        }
    }

    // the release burst: the brackets spin outward and fade over 8 ticks
    private static void drawRelease(PoseStack matrix, DrawBuffers source, Camera camera, float time) {
        if (releaseStart == IDLE) return;
        if (releaseStart == ARMED) releaseStart = time; // first drawn frame stamps the start
        // Fraction of the 8-tick burst. Two ticks in gives 0.25.
        float through = (time - (float) releaseStart) / 8f;
        // A finished burst, or one whose time went backwards (as at the 24000 wrap), returns to
        // IDLE.
        if (through < 0f || through >= 1f || releaseCenter == null) {
            releaseStart = IDLE;
            return;
        }
        VertexConsumer flat = source.getBuffer(GlowLayers.textBackgroundSeeThrough());
        Vec3 cam = camera.position();
        matrix.pushPose();
        matrix.translate(releaseCenter.x - cam.x, releaseCenter.y - cam.y, releaseCenter.z - cam.z);
        matrix.rotate(camera.rotation());
        // The same spin as the live brackets, plus an extra 40 degrees over the burst.
        matrix.rotate(Axis.ZP.rotationDegrees(time * 1.6f + through * 40f));
        // Grows quadratically to 2.1x base. Halfway it is 1.275x.
        float size = releaseBase * (1f + 1.1f * through * through);
        // Alpha fades linearly from 0.9 to 0, in the bleached colour.
        drawBrackets(matrix, flat, size, size * 0.42f, releaseBase * 0.065f + 0.014f, (1f - through) * 0.9f, true);
        matrix.popPose();
    }

    /**
     * Splits a full circle into 40 segments and draws ceil(40 * fraction) of them, so fraction 0.3
     * draws 12. want sets the colour. grow selects the held look: no hot front, bleached 35%
     * toward white.
     */
    private static void ringArc(PoseStack matrix, VertexConsumer flat, float radius, float halfWidth, float fraction, float intensity, boolean grow, float want) {
        Matrix4f pose = matrix.last().pose();
        int steps = (int) Math.ceil(40f * Mth.clamp(fraction, 0f, 1f));
        // Quadratic ease-out. want 0.5 gives fit 0.75.
        float fit = 1f - (float) Math.pow(1f - Mth.clamp(want, 0f, 1f), 2.0); // colour warms from dim to teal with progress
        float baseR = Mth.lerp(fit, 0.13f, 0.22f);
        float baseG = Mth.lerp(fit, 0.45f, 0.86f);
        float baseB = Mth.lerp(fit, 0.47f, 0.88f);
        for (int i = 0; i < steps; i++) {
            // starts at 12 o'clock and runs clockwise
            float a0 = (float) (Math.PI / 2.0 - (i / 40.0) * Math.PI * 2.0);
            float a1 = (float) (Math.PI / 2.0 - ((i + 1) / 40.0) * Math.PI * 2.0);
            // Ramps over the last six drawn segments. With 20 steps, segment 16 gets 3/6 = 0.5.
            float heat = grow ? 0f : Mth.clamp((i - (steps - 7)) / 6f, 0f, 1f); // the sweep front burns whiter
            float r = Mth.lerp(heat, baseR, 0.98f);
            float g = Mth.lerp(heat, baseG, 0.99f);
            float b = Mth.lerp(heat, baseB, 1.0f);
            float arc = grow ? 0.35f : 0f; // held rings bleach toward white
            r += (1f - r) * arc;
            g += (1f - g) * arc;
            b += (1f - b) * arc;
            // Hot segments widen to as much as 1.5x halfWidth on each side.
            float inner = radius - halfWidth * (1f + 0.5f * heat);
            float outer = radius + halfWidth * (1f + 0.5f * heat);
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            // Corners go inner then outer at a0, then outer then inner at a1.
            colorQuad4(flat, pose, c0 * inner, s0 * inner, c0 * outer, s0 * outer, c1 * outer, s1 * outer, c1 * inner, s1 * inner,
                    r, g, b, intensity * (1f + 0.15f * heat));
        }
    }

    // radial ticks at the four quarter points outside the ring
    private static void drawDialMarks(PoseStack matrix, VertexConsumer flat, float bandRadius, float bandHalf, float arm) {
        for (int i = 0; i < 4; i++) {
            matrix.pushPose();
            matrix.rotate(Axis.ZP.rotationDegrees(i * 90f));
            // Each tick runs outward from bandRadius + 1.4 * bandHalf to bandRadius + 3 *
            // bandHalf, 0.8 * bandHalf wide, at half of arm. The first tick sits at +Y.
            colorQuad(flat, matrix.last().pose(), -bandHalf * 0.4f, bandRadius + bandHalf * 1.4f,
                    bandHalf * 0.4f, bandRadius + bandHalf * 3f, TEAL_R, TEAL_G, TEAL_B, arm * 0.5f);
            matrix.popPose();
        }
    }

    private static void colorQuad(VertexConsumer flat, Matrix4f pose, float innerX, float innerY, float outerX, float outerY,
                                  float r, float g, float b, float a) {
        // Expands two opposite corners into an axis-aligned rectangle.
        colorQuad4(flat, pose, innerX, innerY, innerX, outerY, outerX, outerY, outerX, innerY, r, g, b, a);
    }

    private static void colorQuad4(VertexConsumer flat, Matrix4f pose, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
                                   float r, float g, float b, float a) {
        // Clamped because callers pass intensities that can exceed 1, such as intensity * (1 +
        // 0.15 * heat).
        float alpha = Mth.clamp(a, 0f, 1f);
        // emitted in both windings so the quad shows from either side
        flat.addVertex(pose, x1, y1, 0f).setColor(r, g, b, alpha).setLight(FULL_LIGHT);
        flat.addVertex(pose, x2, y2, 0f).setColor(r, g, b, alpha).setLight(FULL_LIGHT);
        flat.addVertex(pose, x3, y3, 0f).setColor(r, g, b, alpha).setLight(FULL_LIGHT);
        flat.addVertex(pose, x4, y4, 0f).setColor(r, g, b, alpha).setLight(FULL_LIGHT);
        flat.addVertex(pose, x4, y4, 0f).setColor(r, g, b, alpha).setLight(FULL_LIGHT);
        flat.addVertex(pose, x3, y3, 0f).setColor(r, g, b, alpha).setLight(FULL_LIGHT);
        flat.addVertex(pose, x2, y2, 0f).setColor(r, g, b, alpha).setLight(FULL_LIGHT);
        flat.addVertex(pose, x1, y1, 0f).setColor(r, g, b, alpha).setLight(FULL_LIGHT);
    }

    /**
     * An axis-aligned rectangle in teal, bleached when quiet is true.
     */
    private static void quad(VertexConsumer flat, Matrix4f pose, float x1, float y1, float x2, float y2,
                             float alpha, boolean quiet) {
        vertex(flat, pose, x1, y1, alpha, quiet);
        vertex(flat, pose, x1, y2, alpha, quiet);
        vertex(flat, pose, x2, y2, alpha, quiet);
        vertex(flat, pose, x2, y1, alpha, quiet);
        vertex(flat, pose, x2, y1, alpha, quiet); // reverse winding for the back face
        vertex(flat, pose, x2, y2, alpha, quiet);
        vertex(flat, pose, x1, y2, alpha, quiet);
        vertex(flat, pose, x1, y1, alpha, quiet);
    }

    private static void vertex(VertexConsumer flat, Matrix4f pose, float x, float y, float alpha, boolean trailing) {
        // held sights bleach toward white-teal
        float bleach = trailing ? 0.35f : 0f;
        // A 35% bleach takes red from 0.22 to 0.493.
        float r = TEAL_R + (1f - TEAL_R) * bleach;
        float g = TEAL_G + (1f - TEAL_G) * bleach;
        float b = TEAL_B + (1f - TEAL_B) * bleach;
        flat.addVertex(pose, x, y, 0f).setColor(r, g, b, Mth.clamp(alpha, 0f, 1f)).setLight(FULL_LIGHT);
    }
}
