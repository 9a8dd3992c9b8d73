/*
 * Draws short-lived combat effects entirely from coloured vertices. render picks one routine by
 * the effect's type number, and each routine derives its shapes from the effect's age (tickCount
 * plus partialTick), variant, scale and yaw, and for many types from an anchor entity looked up by
 * id. The routines build everything from a few helpers that emit strips, discs, annuli and ground
 * sectors; several helpers write each quad twice in opposite winding order. Jitter comes from a
 * Random seeded with the entity id, so shapes stay stable from frame to frame. The only state kept
 * between frames is the static whirl-trail map of recent anchor positions, keyed by effect id.
 */
package com.melvinia.client.render;

import com.melvinia.entity.CombatFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Dispatches on {@code CombatFxEntity.getFxType()} to draw one of the
 * code-rendered combat effects.
 */
public class CombatFxEntityRenderer extends LiveEntityRenderer<CombatFxEntity> {

    /**
     * Holds no state of its own; the effect entity supplies every input each frame.
     */
    public CombatFxEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void render(CombatFxEntity fx, float yaw, float partialTick, PoseStack poseStack, DrawBuffers buffers, int packedLight) {
        // Types with no case, including any new number, fall to default and draw nothing. Types 0,
        // 4 and 7 share renderCut and differ only in angle, direction, size and colours.
        switch (fx.getFxType()) {
            default -> { }
            case 0 -> {
                int variant = fx.getVariant();
                // Parity of the variant picks the sweep direction: 0 and 2 give 218° with
                // chirality -1, 1 gives 322° with +1. Java's remainder keeps the sign, so -1 % 2
                // is -1 and a negative odd variant also takes the 322° branch.
                boolean leftToRight = (variant % 2 == 0);
                // These core and glow colours equal the CORE_* and GLOW_* constants, passed as
                // literals.
                renderCut(fx, partialTick, poseStack, buffers, leftToRight ? 218F : 322F, leftToRight ? -1 : 1, 1.0F, 1.0F, 250, 250, 255, 150, 185, 255);
            }
            // Same sweep as an even-variant type 0, but 25% wider and drawn 35% larger, with the
            // CRIT_EDGE core and RED_GLOW glow colours.
            case 4 -> renderCut(fx, partialTick, poseStack, buffers, 218F, -1, 1.25F, 1.35F, 255, 205, 195, 220, 25, 40);
            // A fixed 190° cut with the GOLD core and glow colours and no variant-based direction.
            case 7 -> renderCut(fx, partialTick, poseStack, buffers, 190F, -1, 1.0F, 1.0F, 255, 245, 210, 255, 180, 60);
            case 1 -> renderParry(fx, partialTick, poseStack, buffers);
            case 3 -> renderImpact(fx, partialTick, poseStack, buffers);
            case 13 -> renderDodge(fx, partialTick, poseStack, buffers);
            case 5 -> renderShatter(fx, partialTick, poseStack, buffers);
            case 6 -> renderGlint(fx, partialTick, poseStack, buffers);
            case 2 -> renderPowerup(fx, partialTick, poseStack, buffers);
            case 14 -> BlockWard.draw(fx, partialTick, poseStack, buffers);
            case 12 -> renderSummon(fx, partialTick, poseStack, buffers);
            case 15 -> renderDaze(fx, partialTick, poseStack, buffers);
            case 16 -> renderThorns(fx, partialTick, poseStack, buffers);
            case 17 -> renderPack(fx, partialTick, poseStack, buffers);
            case 8 -> renderSiphon(fx, partialTick, poseStack, buffers);
            case 18 -> renderLifesteal(fx, partialTick, poseStack, buffers);
            case 9 -> renderSurgeMark(fx, partialTick, poseStack, buffers);
            case 10 -> renderSurgeBurst(fx, partialTick, poseStack, buffers);
            case 11 -> renderWhirlTrail(fx, partialTick, poseStack, buffers);
        }
    }

    // Whirlwind afterimages: per-effect trail of {x, y, z, gameTime}
    // samples, ~5 ticks long. Client-side only; stale trails are pruned once
    // the map grows past 64 entries.
    private static final Map<Integer, ArrayDeque<double[]>> TRAILS = new HashMap<>();
    /**
     * Sample window in ticks. It also sets the alpha falloff along the trail (a sample this old
     * reaches alpha 0), and eight times it (40 ticks) is the staleness limit when the map is
     * pruned.
     */
    private static final float TRAIL_TICKS = 5.0F;

    /**
     * Colours for the whirl-trail bands: CORE_* for the bright middle band and GLOW_* for the
     * blades above and below it.
     */
    private static final int CORE_R = 250, CORE_G = 250, CORE_B = 255;
    private static final int GLOW_R = 150, GLOW_G = 185, GLOW_B = 255;

    private static final int FAN_CORE_R = 255, FAN_CORE_G = 255, FAN_CORE_B = 255;
    private static final int FAN_GLOW_R = 195, FAN_GLOW_G = 205, FAN_GLOW_B = 220;

    private static final int RED_CORE_R = 255, RED_CORE_G = 130, RED_CORE_B = 115;
    private static final int RED_GLOW_R = 220, RED_GLOW_G = 25, RED_GLOW_B = 40;

    private static final int CRIT_EDGE_R = 255, CRIT_EDGE_G = 205, CRIT_EDGE_B = 195;

    private static final int GOLD_CORE_R = 255, GOLD_CORE_G = 245, GOLD_CORE_B = 210;
    private static final int GOLD_GLOW_R = 255, GOLD_GLOW_G = 180, GOLD_GLOW_B = 60;

    private static final int VIOLET_CORE_R = 245, VIOLET_CORE_G = 220, VIOLET_CORE_B = 255;
    private static final int VIOLET_GLOW_R = 170, VIOLET_GLOW_G = 70, VIOLET_GLOW_B = 255;

    private static final int WIND_CORE_R = 240, WIND_CORE_G = 250, WIND_CORE_B = 255;
    private static final int WIND_GLOW_R = 150, WIND_GLOW_G = 210, WIND_GLOW_B = 255;

    private static final int DAZE_CORE_R = 255, DAZE_CORE_G = 250, DAZE_CORE_B = 215;
    private static final int DAZE_GLOW_R = 255, DAZE_GLOW_G = 200, DAZE_GLOW_B = 70;

    private static final int THORN_CORE_R = 225, THORN_CORE_G = 255, THORN_CORE_B = 150;
    private static final int THORN_GLOW_R = 70, THORN_GLOW_G = 170, THORN_GLOW_B = 30;

    private static final int PACK_CORE_R = 205, PACK_CORE_G = 255, PACK_CORE_B = 195;
    private static final int PACK_GLOW_R = 60, PACK_GLOW_G = 220, PACK_GLOW_B = 90;

    private static final int BLOOD_CORE_R = 255, BLOOD_CORE_G = 120, BLOOD_CORE_B = 115;
    private static final int BLOOD_GLOW_R = 190, BLOOD_GLOW_G = 10, BLOOD_GLOW_B = 22;

    /** Element tints for the summon eruption: {coreR,coreG,coreB,glowR,glowG,glowB}. */
    private static final int[][] ELEMENT_COLORS = {
        {255, 240, 150, 230, 120, 20},
        {200, 250, 255, 40, 150, 230},
        {255, 255, 200, 220, 210, 120},
        {235, 205, 160, 190, 150, 90},
        {240, 245, 250, 170, 185, 205}
    };

    // ================= power-up wave =================

    private static void renderPowerup(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Fractional age in ticks, so the animation moves smoothly between game ticks; every
        // routine below derives its timing from this sum.
        float age = fx.tickCount + partialTick;
        float lifetime = 13.0F;
        float progress = Math.min(1.0F, age / lifetime);
        // A half sine over the 13-tick lifetime: 0 at age 0, peak 1 at age 6.5, back to 0 at age
        // 13 and after, since progress is clamped to 1.
        float intensity = (float) Math.sin(Math.PI * progress);  // grow out, fade back in
        // Skips the first and last fraction of a tick, when intensity is near zero at both ends of
        // the sine.
        if (intensity <= 0.02F) {
            return;
        }
        // Variants below 1 act as level 1. Level 1 gives 8 streaks and level 5 gives 16; above 5
        // the count stays capped at 16.
        int level = Math.max(1, fx.getVariant());
        int count = Math.min(16, 6 + 2 * level);
        // Scales the alphas, not the geometry: level 1 gives 0.88 and level 5 gives 1.2.
        float streakScale = 0.8F + 0.08F * level;
        Vec3 self = fx.getPosition(partialTick);
        Entity anchor = fx.level().getEntity(fx.getAnchorId());
        // Without a live anchor the offset collapses to zero, and the wave rises around the
        // effect's own position.
        Vec3 anchorAt = anchor != null ? anchor.getPosition(partialTick) : self;
        // Offsets from the effect to the anchor, so all streak vertices are placed around the
        // anchor while drawing in the effect's frame.
        float dx = (float) (anchorAt.x - self.x);
        float dy = (float) (anchorAt.y - self.y);
        float dz = (float) (anchorAt.z - self.z);
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();
        float streakGap = 0.75F;
        // The wave's base climbs from -0.2 at spawn to 1.9 at the end of the lifetime.
        float yRise = -0.2F + 2.1F * progress;
        // Seeding from the entity id makes every frame draw the same angles and lengths, so the
        // streaks do not flicker.
        Random random = new Random(fx.getId() * 173L);
        for (int i = 0; i < count; i++) {
            // Rising streaks around the anchor, each drawn as two crossed strips.
            float angle = (float) (Math.PI * 2) * i / count + (random.nextFloat() - 0.5F) * 0.4F;
            // Shifts each streak's start by up to 0.5 above the wave base, so the streaks do not
            // start level.
            float jitter = random.nextFloat();
            float length = 0.9F + 0.5F * random.nextFloat();
            float y0 = yRise - 0.5F + 0.5F * jitter;
            float y1 = y0 + length;
            // Each streak stands 0.75 out from the anchor's vertical axis, in the direction of its
            // angle.
            float rx = (float) Math.cos(angle) * streakGap;
            float rz = (float) Math.sin(angle) * streakGap;
            // Passed as leanQuad's (nx, nz): the tangential direction. The fwd pair is the radial
            // direction. The two crossed strips keep the streak visible from any horizontal view.
            float perpX = (float) -Math.sin(angle);
            float perpY = (float) Math.cos(angle);
            float fwdX = (float) Math.cos(angle);
            float fwdZ = (float) Math.sin(angle);
            // With streakScale above 1 (level 4 and up) these alphas rise past the base 95 and
            // 205.
            int glowA = (int) (95 * intensity * streakScale);
            int coreA = (int) (205 * intensity * streakScale);
            // Wide glow strip, half-width 0.11, fading from glowA at the bottom to 0 at the top.
            leanQuad(solid, mat,
                    dx + rx, dy + y0, dz + rz,
                    dx + rx, dy + y1, dz + rz,
                    perpX, perpY, 0.11F, 220, 25, 40, glowA, 0);
            leanQuad(solid, mat,
                    dx + rx, dy + y0, dz + rz,
                    dx + rx, dy + y1, dz + rz,
                    fwdX, fwdZ, 0.11F, 220, 25, 40, glowA, 0);
            // Narrow core strips, half-width 0.04, drawn over the glow in the brighter core
            // colour.
            leanQuad(solid, mat,
                    dx + rx, dy + y0, dz + rz,
                    dx + rx, dy + y1, dz + rz,
                    perpX, perpY, 0.04F, 255, 130, 115, coreA, 0);
            leanQuad(solid, mat,
                    dx + rx, dy + y0, dz + rz,
                    dx + rx, dy + y1, dz + rz,
                    fwdX, fwdZ, 0.04F, 255, 130, 115, coreA, 0);
        }
        // A flat ring around the anchor at the wave's current height.
        float fanRadius = Math.max(0.05F, yRise);
        // Shares the wave's intensity and the level scale with the streaks.
        int fanAlpha = (int) (110 * intensity * streakScale);
        int segments = 24;
        float step = (float) (Math.PI * 2) / segments;
        poseStack.pushPose();
        // Moves the origin to the anchor so the fan sectors, which are built around the origin,
        // centre on it.
        poseStack.translate(dx, dy, dz);
        Matrix4f fanMat = poseStack.last().pose();
        for (int i = 0; i < segments; i++) {
            // fanRadius goes in fanSeg's height slot, so the ring rises with the wave; its radii
            // stay fixed at 0.67 to 0.83.
            fanSeg(solid, fanMat, i * step, (i + 1) * step,
                    0.67F, 0.83F, fanRadius, 255, 130, 115, fanAlpha, fanAlpha);
        }
        poseStack.popPose();
    }

    /** A strip between two points, widened along (nx, nz), with bottom and top alpha. */
    private static void leanQuad(VertexConsumer out, Matrix4f mat,
                                 float x0, float y0, float z0,
                                 float x1, float y1, float z1,
                                 float nx, float nz, float half,
                                 int r, int g, int b, int aBottom, int aTop) {
        // Returns early when the strip would be fully transparent at both ends.
        if (aBottom <= 0 && aTop <= 0) return;
        // The strip spans ±half along (nx, nz) at both ends; the y of each end comes from the
        // endpoints, so the strip stays upright.
        float ox = nx * half;
        float oz = nz * half;
        RenderVerts.quadAdd(out, mat,
                x0 - ox, y0, z0 - oz, r, g, b, aBottom,
                x0 + ox, y0, z0 + oz, r, g, b, aBottom,
                x1 + ox, y1, z1 + oz, r, g, b, aTop,
                x1 - ox, y1, z1 - oz, r, g, b, aTop);
    }

    // ================= dodge dash burst =================

    private static float easeOut(float t) {
        // Clamps t to [0, 1], so a negative delayed time gives 0 and any time past the end gives
        // 1.
        float u = Math.max(0, Math.min(1, t));
        // Quadratic ease-out: t = 0.5 gives 0.75 and t = 1 gives 1, so motion is fast early and
        // slows near the end.
        return 1 - (1 - u) * (1 - u);
    }

    /**
     * Two opposite arcs sweep around the anchor's body at two heights, with a ground ring
     * expanding beneath them, over 10 ticks.
     */
    private static void renderDodge(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        float age = fx.tickCount + partialTick;
        float lifetime = 10.0F;
        // Unlike the power-up, this effect stops outright at the end of its lifetime rather than
        // fading through a curve.
        if (age >= lifetime) {
            return;
        }
        Entity anchor = fx.level().getEntity(fx.getAnchorId());
        // Without an anchor the arcs use a standard 0.6-wide, 1.8-tall body centred on the effect
        // itself.
        float width = anchor != null ? anchor.getBbWidth() : 0.6F;
        float height = anchor != null ? anchor.getBbHeight() : 1.8F;
        Vec3 focus = anchor != null ? relative(fx, anchor, partialTick) : Vec3.ZERO;
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();
        // Arc angles are measured from the effect's own yaw, so the sweep starts in the dash
        // direction.
        float yawRad = (float) Math.toRadians(fx.getYRot());
        // Keeps the arcs 0.32 outside half the body width.
        float radius = width * 0.5F + 0.32F;
        // Full strength for 6 ticks, then a linear fall to 0 at tick 10; at age 8 it is 0.5.
        float contract = age < 6.0F ? 1.0F : 1.0F - (age - 6.0F) / 4.0F;
        // Two swept arcs turning in opposite directions, one at waist height
        // and one slightly above; the tail lags the head by 2 ticks and the
        // strip fades toward the tail. 14 segments each.
        for (int i = 0; i < 2; i++) {
            // The first arc sits at 30% of body height and the second at 62%.
            float dashY = (float) focus.y + height * (i == 0 ? 0.3F : 0.62F);
            // Sign of the angular sweep: the first arc turns one way and the second the other.
            float side = (i == 0) ? 1.0F : -1.0F;
            float span = 2.3F;
            // The head angle eases out to 2.3 rad over 5 ticks.
            float p = easeOut(age / 5.0F) * span;
            // The tail starts 2 ticks later and eases over 6 ticks; easeOut clamps its negative
            // input, so the tail stays at 0 until then. At age 3 the head is at 1.93 rad and the
            // tail at 0.70.
            float lag = easeOut((age - 2.0F) / 6.0F) * span;
            int segs = 14;
            for (int s = 0; s < segs; s++) {
                // Splits the head-to-tail span into 14 equal angular pieces.
                float u0 = lag + (p - lag) * s / segs;
                float u1 = lag + (p - lag) * (s + 1) / segs;
                // At age 0 the head and tail coincide, so the segments have no length and are
                // skipped.
                if (u1 - u0 < 0.0001F) continue;
                float a0 = yawRad + side * u0;
                float a1 = yawRad + side * u1;
                // Uses sin for x and cos for z, the same angle convention as fanSeg, so these arcs
                // line up with the ground ring.
                float x0 = (float) focus.x + (float) Math.sin(a0) * radius;
                float z0 = (float) focus.z + (float) Math.cos(a0) * radius;
                float x1 = (float) focus.x + (float) Math.sin(a1) * radius;
                float z1 = (float) focus.z + (float) Math.cos(a1) * radius;
                // Alpha rises from 0 at the tail segment to contract at the head, which makes the
                // trail fade behind the head.
                float fade0 = contract * s / segs;
                float fade1 = contract * (s + 1) / segs;
                // Glow band ±0.07 around dashY; the alpha order follows band's (aL0, aL1, aH1,
                // aH0) layout, keeping both edges of each end equal.
                band(solid, mat, x0, dashY, z0, x1, dashY, z1, -0.07F, 0.07F,
                        150, 210, 255, (int) (60 * fade0), (int) (60 * fade1), (int) (60 * fade1), (int) (60 * fade0));
                // Thin core band ±0.018, drawn after the glow so it sits on top.
                band(solid, mat, x0, dashY, z0, x1, dashY, z1, -0.018F, 0.018F,
                        240, 250, 255, (int) (230 * fade0), (int) (230 * fade1), (int) (230 * fade1), (int) (230 * fade0));
            }
        }
        // Expanding, fading ring of energy hugging the ground.
        float ringRadius = width * 0.5F + 0.15F + 0.75F * easeOut(age / 8.0F);
        // Linear fade from 80 at spawn to 0 at tick 10; the radius eases out to 0.75 wider by tick
        // 8.
        int ringAlpha = (int) (80 * (1.0F - age / 10.0F));
        poseStack.pushPose();
        // The 0.04 lift keeps the ring just above the anchor's feet, and fanSeg is then called at
        // height 0.
        poseStack.translate(focus.x, focus.y + 0.04, focus.z);
        Matrix4f ringMat = poseStack.last().pose();
        int ringSegs = 28;
        for (int i = 0; i < ringSegs; i++) {
            // Each of the 28 sectors is only 0.1 deep, giving a thin band at ringRadius.
            fanSeg(solid, ringMat, i * (float) (Math.PI * 2) / ringSegs, (i + 1) * (float) (Math.PI * 2) / ringSegs,
                    ringRadius - 0.05F, ringRadius + 0.05F, 0, 150, 210, 255, ringAlpha, ringAlpha);
        }
        poseStack.popPose();
    }

    /** A four-pointed star of streaks in the XY plane. */
    private static void sparkle(VertexConsumer out, Matrix4f mat,
                                float length, float half, float angle,
                                int r, int g, int b, int a) {
        // Four arms 90° apart, all turned by angle, so the star spins as the caller advances
        // angle.
        for (int k = 0; k < 4; k++) {
            float d = angle + k * (float) (Math.PI / 2.0);
            float cos = (float) Math.cos(d);
            float sin = (float) Math.sin(d);
            float nx = -sin;
            float ny = cos;
            // Inner half of each arm at full half-width.
            streakSeg(out, mat, cos, sin, nx, ny, 0, length * 0.5F, half, r, g, b, a);
            // Outer half at 40% width, giving each point a stepped taper.
            streakSeg(out, mat, cos, sin, nx, ny, length * 0.5F, length, half * 0.4F, r, g, b, a);
        }
    }

    // ================= daze: star orbit ring + small slow sparkles =================

    private void renderDaze(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Draws nothing while the stunned entity is not loaded on the client.
        Entity stunned = fx.level().getEntity(fx.getAnchorId());
        if (stunned == null) {
            return;
        }
        float age = fx.tickCount + partialTick;
        // The stun length comes from the entity when it is positive; otherwise 30 ticks is
        // assumed.
        float stunLen = fx.getLength() > 0 ? fx.getLength() : 30.0F;
        // Grows in over the first 4 ticks.
        float contract = Math.min(1.0F, age / 4.0F);
        if (age > stunLen - 5.0F) {                      // shrinks with expiry
            // In the last 5 ticks the factor shrinks linearly: with stunLen 30 at age 27.5 it
            // becomes 0.501. The +0.001 leaves a sliver until the very end, and past stunLen the
            // max clamps the factor to 0.
            contract *= Math.max(0, (stunLen - age) / 5.0F + 0.001F);
        }
        // Also ends the effect once contract has collapsed at expiry.
        if (contract <= 0.01F) {
            return;
        }
        Vec3 focus = relative(fx, stunned, partialTick);
        // The orbit radius follows the stunned entity's width, so larger entities get a wider
        // ring.
        float radius = stunned.getBbWidth() * 0.45F + 0.22F;
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);

        poseStack.pushPose();
        // Centres everything 0.22 above the top of the entity's bounding box.
        poseStack.translate(focus.x, focus.y + stunned.getBbHeight() + 0.22F, focus.z);
        Matrix4f mat = poseStack.last().pose();
        int segments = 28;
        for (int i = 0; i < segments; i++) {         // faint halo ring
            // Faint 0.04-wide ground-plane ring at the orbit radius, in the horizontal plane of
            // the translated frame.
            fanSeg(solid, mat, i * (float) (Math.PI * 2) / segments, (i + 1) * (float) (Math.PI * 2) / segments,
                    radius - 0.02F, radius + 0.02F,
                    0, DAZE_GLOW_R, DAZE_GLOW_G, DAZE_GLOW_B,
                    (int) (55 * contract), (int) (55 * contract));
        }
        // Stars in a slow orbit around the stunned entity's head, with bobbing.
        for (int i = 0; i < 4; i++) {
            // Four stars 90° apart, orbiting at 0.26 rad per tick, one turn about every 24 ticks.
            float angle = age * 0.26F + i * (float) (Math.PI * 2.0 / 4);
            // Per-star phase offsets of 1.7 rad keep the stars from bobbing in step.
            float bob = 0.05F * (float) Math.sin(age * 0.35F + i * 1.7F);
            // Star size varies between 0.7 and 1.0 of 0.13.
            float twinkle = 0.85F + 0.15F * (float) Math.sin(age * 0.9F + i);
            poseStack.pushPose();
            poseStack.translate(Math.sin(angle) * radius, bob, Math.cos(angle) * radius);
            // Turns the star's XY plane to face the camera, so the flat star reads the same from
            // any angle.
            poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
            Matrix4f starMat = poseStack.last().pose();
            // Soft disc behind each star: alpha 110 at the centre fading to 0 at radius 0.09.
            ringXY(solid, starMat, 0, 0.09F, 12, DAZE_GLOW_R, DAZE_GLOW_G, DAZE_GLOW_B, (int) (110 * contract), 0);
            // The star's own rotation advances at 0.05 rad per tick.
            sparkle(solid, starMat, 0.13F * twinkle, 0.028F, age * 0.05F,
                    DAZE_CORE_R, DAZE_CORE_G, DAZE_CORE_B, (int) (235 * contract));
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    // ================= thorns: radial barbs =================

    /** Radial barbs bursting outward with a short central flash ring. */
    private static void renderThorns(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Lasts 9 ticks and ends with a hard cutoff after the fade reaches 0.
        float age = fx.tickCount + partialTick;
        float lifetime = 9.0F;
        if (age >= lifetime) {
            return;
        }
        // Scales barb length and the flash ring, but not barb width.
        float scale = fx.getFxScale();
        // Barbs reach full length within 1.6 ticks.
        float emit = easeOut(age / 1.6F);
        // Full alpha for 4 ticks, then linear to 0 at tick 9.
        float fade = age < 4.0F ? 1.0F : Math.max(0, 1.0F - (age - 4.0F) / 5.0F);
        poseStack.pushPose();
        // Turning by the negated yaw about Y sets the XY plane of the barbs to face along the
        // effect's yaw.
        poseStack.rotate(Axis.YP.rotationDegrees(-fx.getYRot()));
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();
        int count = 7;
        // Id-seeded so the angle and length jitter stay the same every frame.
        Random random = new Random(fx.getId() * 523L);
        for (int i = 0; i < count; i++) {
            float angle = (float) (Math.PI * 2) * i / count + (random.nextFloat() - 0.5F) * 0.45F;
            // Each barb is 0.28 to 0.48 long at full growth. Early on, for example length 0.066 at
            // age 0.2, half the length is below the 0.05 start, so streakSeg skips the inner piece
            // and only the outer one shows.
            float length = (0.28F + 0.2F * random.nextFloat()) * scale * emit;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float nx = -sin;
            float ny = cos;
            int glowA = (int) (130 * fade);
            int coreA = (int) (235 * fade);
            // Each barb is four pieces: a wide then thin glow, and a narrower then thinner core,
            // so it tapers from root to tip.
            streakSeg(solid, mat, cos, sin, nx, ny, 0.05F, length * 0.5F, 0.05F,
                    THORN_GLOW_R, THORN_GLOW_G, THORN_GLOW_B, glowA);
            streakSeg(solid, mat, cos, sin, nx, ny, length * 0.5F, length, 0.018F,
                    THORN_GLOW_R, THORN_GLOW_G, THORN_GLOW_B, glowA);
            streakSeg(solid, mat, cos, sin, nx, ny, 0.05F, length * 0.5F, 0.022F,
                    THORN_CORE_R, THORN_CORE_G, THORN_CORE_B, coreA);
            streakSeg(solid, mat, cos, sin, nx, ny, length * 0.5F, length, 0.008F,
                    THORN_CORE_R, THORN_CORE_G, THORN_CORE_B, coreA);
        }
        // The central flash ring lasts only 2 ticks.
        float ringFade = Math.max(0, 1.0F - age / 2.0F);
        if (ringFade > 0.02F) {
            ringXY(solid, mat, 0, 0.12F * scale, 16, THORN_CORE_R, THORN_CORE_G, THORN_CORE_B, (int) (200 * ringFade), 0);
        }
        poseStack.popPose();
    }

    // ================= pack resonance: field + orbiters =================

    /** A rising pulse around the anchor plus five orbiting wisps. */
    private void renderPack(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Draws nothing while the anchor is not loaded. There is no lifetime check here, so the
        // effect shows for as long as the entity exists.
        Entity killer = fx.level().getEntity(fx.getAnchorId());
        if (killer == null) {
            return;
        }
        float age = fx.tickCount + partialTick;
        // Fades in over 10 ticks and then stays at 1.
        float appear = Math.min(1.0F, age / 10.0F);   // eases in
        Vec3 focus = relative(fx, killer, partialTick);
        float width = killer.getBbWidth();
        float height = killer.getBbHeight();
        float radius = width * 0.6F + 0.2F;
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);

        poseStack.pushPose();
        poseStack.translate(focus.x, focus.y + 0.04, focus.z);
        Matrix4f mat = poseStack.last().pose();
        // Slow rotation of 0.03 rad per tick; the wisps turn at twice this.
        float spin = age * 0.03F;
        // A recurring energy pulse that climbs the anchor while bright wisps
        // orbit it.
        float pulse = (age % 40.0F) / 40.0F;   // period ~2s
        // The pulse ring widens by up to 0.35 with ease-out over each 40-tick cycle.
        float pr = width * 0.55F + 0.05F + 0.35F * easeOut(pulse);
        // The wall's top climbs from 55% to 80% of the anchor's height over each cycle.
        float py = height * (0.55F + 0.25F * pulse);
        // Quadratic fade over the cycle: 48 at the start of a pulse, 12 at its midpoint, 0 at the
        // end.
        int pa = (int) (48 * (1 - pulse) * (1 - pulse) * appear);
        if (pa > 0) {
            int segs = 28;
            for (int i = 0; i < segs; i++) {
                float a0 = i * (float) (Math.PI * 2) / segs, a1 = (i + 1) * (float) (Math.PI * 2) / segs;
                float x0 = (float) Math.sin(a0) * pr, z0 = (float) Math.cos(a0) * pr;
                float x1 = (float) Math.sin(a1) * pr, z1 = (float) Math.cos(a1) * pr;
                // One wall quad per sector: alpha pa at the base and 0 at height py, giving a
                // cylinder that fades upward.
                RenderVerts.quadAdd(solid, mat,
                        x0, 0, z0, 60, 220, 90, pa, x1, 0, z1, 60, 220, 90, pa,
                        x1, py, z1, 60, 220, 90, 0, x0, py, z0, 60, 220, 90, 0);
            }
        }
        // wisps orbiting the anchor
        int wisps = 5;
        for (int i = 0; i < wisps; i++) {
            // Each wisp runs a 30-tick rise and the five are offset by 6 ticks, so one starts
            // every 6 ticks.
            float p = ((age + i * 6.0F) % 30.0F) / 30.0F;   // 1.5s lifecycle
            // Wisps are spaced evenly and orbit at twice the base spin.
            float a = i * (float) (Math.PI * 2) / wisps + spin * 2.0F;
            // Each wisp spirals inward as it rises, ending at 65% of the radius.
            float r = radius * (1.0F - 0.35F * p);
            float y = 0.1F + p * height * 0.9F;
            // Half-sine alpha: transparent at the start and end of each rise, brightest halfway.
            int wa = (int) (170 * (float) Math.sin(Math.PI * p) * appear);
            poseStack.pushPose();
            poseStack.translate(Math.sin(a) * r, y, Math.cos(a) * r);
            poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
            Matrix4f wm = poseStack.last().pose();
            // Soft glow disc at 60% of the wisp alpha, fading out to radius 0.07.
            ringXY(solid, wm, 0, 0.07F, 10, PACK_GLOW_R, PACK_GLOW_G, PACK_GLOW_B, (int) (wa * 0.6F), 0);
            // Solid bright core of radius 0.025.
            ringXY(solid, wm, 0, 0.025F, 8, 205, 255, 195, wa, wa);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    // ================= hit shockwave =================

    /** Shockwave star with a flash and an expanding ring. */
    private static void renderImpact(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Lasts 7 ticks with a linear fade.
        float age = (float) fx.tickCount + partialTick;
        float lifetime = 7.0F;
        // The fade check below only ends drawing in the last 0.14 ticks; the streaks, flash and
        // ring all share this fade.
        float progress = Math.min(1.0F, age / lifetime);
        float fade = 1.0F - progress;
        if (fade <= 0.02F) {
            return;
        }
        // Variants below 1 act as level 1; the level sets spoke count, spoke length, flash size
        // and ring reach.
        int level = Math.max(1, fx.getVariant());
        poseStack.pushPose();
        // Turning by the negated yaw puts the burst in a vertical plane facing the effect's yaw.
        poseStack.rotate(Axis.YP.rotationDegrees(-fx.getYRot()));
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();

        // Streaks bursting from the impact point.
        int spokes = Math.min(18, 6 + 2 * level);
        // Spokes are 6 + 2·level, capped at 18; each is 0.8 + 0.25·level long before jitter.
        float spokeLength = 0.8F + 0.25F * level;
        // Spokes reach full length within 1.5 ticks.
        float streakGrow = Math.min(1.0F, age / 1.5F);
        // Id-seeded so the spoke jitter stays the same every frame.
        Random random = new Random(fx.getId() * 911L);
        for (int i = 0; i < spokes; i++) {
            // Jitter of up to ±0.125 rad around evenly spaced angles.
            float angle = (float) (Math.PI * 2) * i / spokes + (random.nextFloat() - 0.5F) * 0.25F;
            float length = spokeLength * (0.75F + 0.5F * random.nextFloat()) * streakGrow;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float nx = -sin;
            float ny = cos;
            int glowA = (int) (120 * fade);
            int coreA = (int) (235 * fade);
            // Four pieces per spoke: wide glow to 55% of the length, thin glow to the tip, then
            // narrower core pieces over them.
            streakSeg(solid, mat, cos, sin, nx, ny, 0.12F, length * 0.55F, 0.10F, RED_GLOW_R, RED_GLOW_G, RED_GLOW_B, glowA);
            streakSeg(solid, mat, cos, sin, nx, ny, length * 0.55F, length, 0.04F, RED_GLOW_R, RED_GLOW_G, RED_GLOW_B, glowA);
            streakSeg(solid, mat, cos, sin, nx, ny, 0.12F, length * 0.55F, 0.05F, RED_CORE_R, RED_CORE_G, RED_CORE_B, coreA);
            streakSeg(solid, mat, cos, sin, nx, ny, length * 0.55F, length, 0.02F, RED_CORE_R, RED_CORE_G, RED_CORE_B, coreA);
        }

        // Inner flash.
        float flashFade = Math.max(0, 1.0F - age / 2.5F);
        // The flash disc fades out over 2.5 ticks.
        if (flashFade > 0.02F) {
            // Disc radius 0.28 + 0.08·level, bright at the centre and dimmer at the rim.
            ringXY(solid, mat, 0, 0.28F + 0.08F * level, 20, RED_CORE_R, RED_CORE_G, RED_CORE_B, (int) (240 * flashFade), (int) (60 * flashFade));
        }

        // Shockwave ring expanding outward.
        float ringRadius = 0.2F + (1.1F + 0.3F * level) * (1.0F - (1.0F - progress) * (1.0F - progress));
        // The ring expands with quadratic ease-out: at level 1 and half-life the radius is 0.2 +
        // 1.4·0.75 = 1.25.
        int ringAlpha = (int) (170 * fade);
        // Bright core band ±0.10 at the ring radius.
        ringXY(solid, mat, ringRadius - 0.10F, ringRadius + 0.10F, 28, RED_CORE_R, RED_CORE_G, RED_CORE_B, ringAlpha, ringAlpha);
        // Wider, dimmer glow band ±0.24 behind the core band.
        ringXY(solid, mat, ringRadius - 0.24F, ringRadius + 0.24F, 28, RED_GLOW_R, RED_GLOW_G, RED_GLOW_B, (int) (90 * fade), (int) (90 * fade));

        poseStack.popPose();
    }

    /**
     * Quad in the z = 0 plane along direction (cos, sin) from distance s0 to s1, spread ±w along
     * (nx, ny). Callers pass (nx, ny) = (-sin, cos), the direction's perpendicular.
     */
    private static void streakSeg(VertexConsumer out, Matrix4f mat,
                                  float cos, float sin, float nx, float ny,
                                  float s0, float s1, float w,
                                  int r, int g, int b, int a) {
        // A non-positive alpha, or s1 not beyond s0, draws nothing; callers rely on this when a
        // streak is too short.
        if (a <= 0 || s1 <= s0) return;
        // Endpoints of the centre line at distances s0 and s1 from the origin.
        float ax0 = cos * s0, ay0 = sin * s0;
        float ax1 = cos * s1, ay1 = sin * s1;
        float px = nx * w, py = ny * w;
        RenderVerts.colorVertex(out, mat, ax0 - px, ay0 - py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, ax0 + px, ay0 + py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, ax1 + px, ay1 + py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, ax1 - px, ay1 - py, 0, r, g, b, a);
        // The last four vertices repeat the quad in reverse winding order, so it has a front face
        // from either side.
        RenderVerts.colorVertex(out, mat, ax1 - px, ay1 - py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, ax1 + px, ay1 + py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, ax0 + px, ay0 + py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, ax0 - px, ay0 - py, 0, r, g, b, a);
    }

    /**
     * Draws one curved blade stroke in the yaw-facing XY plane: an arc of radius 0.92 sweeping
     * 110° that extends from one end, then fades, with sparks and a centre flash. angle is the cut
     * direction in degrees and chirality (±1) picks which side the arc bows to. cr/cg/cb colour
     * the core and gr/gg/gb the glow.
     */
    private static void renderCut(CombatFxEntity fx, float partialTick, PoseStack poseStack,
                                  DrawBuffers buffers, float angle, int chirality,
                                  float baseWidth, float coreScale,
                                  int cr, int cg, int cb, int gr, int gg, int gb) {
        // Base half-width of the blade body is 0.27 times baseWidth.
        float width = 0.27F * baseWidth;
        // The start delay shifts the whole animation: nothing draws until it has passed, and the
        // 6-tick duration counts from then.
        float timeAge = (float) fx.tickCount + partialTick - fx.getStartDelay();
        if (timeAge <= 0.0F) {
            return;
        }
        float duration = 6.0F;
        if (timeAge >= duration) {
            return;
        }
        poseStack.pushPose();
        // Face the effect's yaw.
        poseStack.rotate(Axis.YP.rotationDegrees(-fx.getYRot()));
        // Combines the entity's scale with the per-type core scale; an exact 1 skips the scale
        // call.
        float scale = fx.getFxScale() * coreScale;
        if (scale != 1.0F) {
            poseStack.scale(scale, scale, scale);
        }
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();

        // Base direction of the cut in the XY plane.
        double baseRad = Math.toRadians(angle);
        // The arc's midpoint direction, 90° from the base direction, on the side chirality picks.
        // For type 0 with an even variant, 218° with chirality -1 gives 128°.
        double mid = baseRad + chirality * Math.PI / 2;
        double sweepSpan = Math.toRadians(110);
        // Over the duration the arc drifts up to 0.14 along the cut direction.
        float lunge = 0.14F * Math.min(1.0F, timeAge / duration);
        // With width 0.27 this is -0.785, placing the arc centre behind the origin; the arc's
        // midpoint then lies 0.92 - 0.785 = 0.135 (half the width) from the origin along mid.
        double passCore = width / 2.0 - 0.92F;
        double ccx = passCore * Math.cos(mid) + lunge * Math.cos(baseRad);
        double ccy = passCore * Math.sin(mid) + lunge * Math.sin(baseRad);

        // The blade extends over the first 1.6 ticks with quadratic ease-out into head, the arc
        // fraction drawn so far.
        float t = Math.min(1.0F, timeAge / 1.6F);              // blade extends
        float head = 1.0F - (1.0F - t) * (1.0F - t);
        // Full until 2.6 ticks, then linear to 0 at 6.0, the end of the duration.
        float fountainOut = timeAge < 2.6F ? 1.0F : Math.max(0, 1.0F - (timeAge - 2.6F) / 3.4F);
        // The body thins as it fades but keeps 35% of its width until the end.
        float bodyBright = 0.35F + 0.65F * fountainOut;

        // Order the arc so it sweeps along the cut direction.
        double a0 = mid - sweepSpan / 2;
        // Before the ordering check, a0 and a1 are the ends of a 110° arc centred on mid.
        double a1 = mid + sweepSpan / 2;
        // Dots the chord from the a0 end to the a1 end with the cut direction; a negative result
        // swaps the ends, so the blade always grows from the end the cut starts at.
        if ((Math.cos(a1) - Math.cos(a0)) * Math.cos(baseRad) + (Math.sin(a1) - Math.sin(a0)) * Math.sin(baseRad) < 0) {
            double swap = a0;
            a0 = a1;
            a1 = swap;
        }

        // 28 segments across the arc; each is cut against the extending head.
        int segments = 28;
        for (int i = 0; i < segments; i++) {
            float u0 = i / (float) segments;
            float u1 = (i + 1) / (float) segments;
            // Segments starting beyond the head are not drawn yet, and neither is anything after
            // them.
            if (u0 >= head) {
                break;                                          // not extended yet
            }
            // The segment holding the head is cut off exactly at it, so the blade's leading edge
            // moves smoothly.
            float clipU1 = Math.min(u1, head);
            double aa = a0 + (a1 - a0) * u0;
            double ab = a0 + (a1 - a0) * clipU1;
            float cosA = (float) Math.cos(aa);
            float sinA = (float) Math.sin(aa);
            float cosB = (float) Math.cos(ab);
            float sinB = (float) Math.sin(ab);
            // Profile sin(πu)^0.7: zero width at both ends of the arc, widest in the middle.
            float halfA = width * (float) Math.pow(Math.sin(Math.PI * u0), 0.7) * bodyBright;
            float halfB = width * (float) Math.pow(Math.sin(Math.PI * clipU1), 0.7) * bodyBright;
            // While extending, brightness is 1 at the head and falls to 0.55 far behind it; 0.22
            // behind the head it is about 0.72. Once the head has arrived, only fountainOut
            // applies.
            float trailA = head < 1.0F ? (0.55F + 0.45F * (float) Math.exp(-(head - u0) / 0.22F)) * fountainOut : fountainOut;
            float trailB = head < 1.0F ? (0.55F + 0.45F * (float) Math.exp(-(head - clipU1) / 0.22F)) * fountainOut : fountainOut;
            // Arc points at radius 0.92 from the arc centre.
            float ax = (float) ccx + cosA * 0.92F;
            float ay = (float) ccy + sinA * 0.92F;
            float bx = (float) ccx + cosB * 0.92F;
            float by = (float) ccy + sinB * 0.92F;
            // The bright core band is 30% of the half-width, capped at 0.05.
            float inA = Math.min(0.05F, halfA * 0.3F);          // thin cut edges
            float inB = Math.min(0.05F, halfB * 0.3F);
            // Each segment: soft glow on the inner side, bright core band,
            // and a thin glow fringe past the outer edge.
            float spur = 0.1F * (halfA / width + 0.2F);
            // The outer fringe grows with the local width and keeps at least 0.02 at the thin
            // ends.
            float spurB = 0.1F * (halfB / width + 0.2F);
            // Inner glow from the full half-width, at alpha 0, to the core edge at 170 times the
            // trail, so it fades toward the arc centre.
            quad4(solid, mat,
                    ax - cosA * halfA, ay - sinA * halfA, bx - cosB * halfB, by - sinB * halfB,
                    bx - cosB * inB, by - sinB * inB, ax - cosA * inA, ay - sinA * inA,
                    gr, gg, gb, 0, 0, (int) (170 * trailB), (int) (170 * trailA));
            // Core band from the core edge to the arc line at 250 times the trail.
            quad4(solid, mat,
                    ax - cosA * inA, ay - sinA * inA, bx - cosB * inB, by - sinB * inB,
                    bx, by, ax, ay,
                    cr, cg, cb, (int) (250 * trailA), (int) (250 * trailB), (int) (250 * trailB), (int) (250 * trailA));
            // Outer fringe from the arc line, at 110 times the trail, outward to alpha 0.
            quad4(solid, mat,
                    ax, ay, bx, by,
                    bx + cosB * spurB, by + sinB * spurB, ax + cosA * spur, ay + sinA * spur,
                    gr, gg, gb, (int) (110 * trailA), (int) (110 * trailB), 0, 0);
        }

        // Radial sparks after the cut lands.
        if (timeAge > 0.7F && timeAge < 5.5F) {
            // Spark time counts from 0.7 ticks after the delay; sparks stop at 5.5.
            float u = timeAge - 0.7F;
            // Sparks fade linearly over 4.8 ticks.
            float sparkFade = Math.max(0, 1.0F - u / 4.8F);
            // Id-seeded so the six spark directions stay fixed while they grow.
            Random random = new Random(fx.getId() * 7919L);
            for (int i = 0; i < 6; i++) {
                float ang = random.nextFloat() * (float) (Math.PI * 2);
                // Each spark's outer end moves out at 0.11 to 0.19 per tick from a start of 0.1.
                float len = 0.1F + (0.11F + 0.08F * random.nextFloat()) * u;
                // The inner end trails by up to about 0.29 while bright; as sparkFade falls the
                // spark lengthens toward the whole span. It never starts closer than 0.05.
                float l0 = Math.max(0.05F, len - 0.22F * (0.7F + 0.6F * random.nextFloat()) * sparkFade);
                float cos = (float) Math.cos(ang);
                float sin = (float) Math.sin(ang);
                // Wide glow spark, then a narrower core spark over it.
                spark(solid, mat, cos, sin, l0, len, 0.035F, gr, gg, gb, (int) (120 * sparkFade));
                spark(solid, mat, cos, sin, l0, len, 0.014F, cr, cg, cb, (int) (240 * sparkFade));
            }
        }

        // Quick four-point flash at the center.
        float flashFade = Math.max(0, 1.0F - Math.abs(timeAge - 1.2F) / 1.6F);
        // Triangular pulse peaking at 1.2 ticks and gone by 2.8.
        if (flashFade > 0.02F) {
            // The flash arms shrink from 0.52 at the peak to 0.1 as it fades.
            float flashLen = 0.42F * flashFade + 0.1F;
            float flashHalf = 0.045F;
            int flashAlpha = (int) (255 * flashFade);
            // A diamond with zero alpha at its long points and full alpha at its short sides; the
            // second call crosses it vertically.
            quad4(solid, mat,
                    -flashLen, 0, 0, flashHalf, flashLen, 0, 0, -flashHalf,
                    cr, cg, cb, 0, flashAlpha, 0, flashAlpha);
            quad4(solid, mat,
                    0, -flashLen, flashHalf, 0, 0, flashLen, -flashHalf, 0,
                    cr, cg, cb, 0, flashAlpha, 0, flashAlpha);
        }
        poseStack.popPose();
    }

    /** One radial spark, tapering toward its tip. */
    private static void spark(VertexConsumer out, Matrix4f mat,
                              float cos, float sin, float l0, float l1, float core,
                              int fr, int fg, int fb, int aFringe) {
        // A non-positive alpha, or an end not beyond the start, draws nothing.
        if (aFringe <= 0 || l1 <= l0) return;
        float nx = -sin, ny = cos;
        // Full core width at the inner end narrowing to 30% at the tip; all four corners share one
        // alpha.
        quad4(out, mat,
                cos * l0 - nx * core, sin * l0 - ny * core,
                cos * l0 + nx * core, sin * l0 + ny * core,
                cos * l1 + nx * core * 0.3F, sin * l1 + ny * core * 0.3F,
                cos * l1 - nx * core * 0.3F, sin * l1 - ny * core * 0.3F,
                fr, fg, fb, aFringe, aFringe, aFringe, aFringe);
    }

    /** Quad with per-vertex alpha (x,y per vertex). */
    private static void quad4(VertexConsumer out, Matrix4f mat,
                              float x0, float y0, float x1, float y1,
                              float x2, float y2, float x3, float y3,
                              int r, int g, int b, int a0, int a1, int a2, int a3) {
        // All four corners transparent means nothing to draw.
        if (a0 <= 0 && a1 <= 0 && a2 <= 0 && a3 <= 0) return;
        // The quad lies in the local XY plane; callers orient that plane with the pose.
        float z = 0;
        RenderVerts.colorVertex(out, mat, x0, y0, z, r, g, b, a0);
        RenderVerts.colorVertex(out, mat, x1, y1, z, r, g, b, a1);
        RenderVerts.colorVertex(out, mat, x2, y2, z, r, g, b, a2);
        RenderVerts.colorVertex(out, mat, x3, y3, z, r, g, b, a3);
        // Reverse-order repeat so the quad has a front face from either side.
        RenderVerts.colorVertex(out, mat, x3, y3, z, r, g, b, a3);
        RenderVerts.colorVertex(out, mat, x2, y2, z, r, g, b, a2);
        RenderVerts.colorVertex(out, mat, x1, y1, z, r, g, b, a1);
        RenderVerts.colorVertex(out, mat, x0, y0, z, r, g, b, a0);
    }

    // ================= glint =================

    private void renderGlint(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Camera-facing burst over 6 ticks: a swelling flash, outward streaks and a spreading
        // ring.
        float age = fx.tickCount + partialTick;
        float lifetime = 6.0F;
        if (age >= lifetime) {
            return;
        }
        float progress = age / lifetime;
        float fade = 1.0F - progress;
        // After the lifetime check this only skips the final 0.12 ticks.
        if (fade <= 0.02F) {
            return;
        }
        // Variants below 1 act as level 1. The level sets the flash size and adds one streak per
        // level, with no cap.
        int level = Math.max(1, fx.getVariant());
        float scale = fx.getFxScale();
        poseStack.pushPose();
        // The camera's rotation turns the XY plane to face the viewer; the scale then applies
        // within that facing plane.
        poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
        poseStack.scale(scale, scale, scale);
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();

        // Quick central flash that swells, then shrinks.
        float flashFade = Math.max(0, 1.0F - age / 3.0F);
        // The flash lasts 3 ticks.
        if (flashFade > 0.02F) {
            float coreR = 0.3F + 0.05F * level;
            // The flash radius grows from 45% to full over the first tick, then shrinks by 0.09
            // per tick, to 82% at tick 3.
            float grow = age < 1.0F ? 0.45F + 0.55F * age : 1.0F - 0.45F * ((age - 1.0F) / 5.0F);
            ringXY(solid, mat, 0, coreR * grow, 16, RED_CORE_R, RED_CORE_G, RED_CORE_B,
                    (int) (235 * flashFade), (int) (55 * flashFade));
        }
        // Streaks flying outward.
        int spokes = 7 + level;
        // Id-seeded so each streak's angle, speed and tail stay the same every frame.
        Random random = new Random(fx.getId() * 811L);
        for (int i = 0; i < spokes; i++) {
            float angle = (float) (Math.PI * 2) * i / spokes + (random.nextFloat() - 0.5F) * 0.6F;
            // Each streak tip travels outward at 0.1 to 0.2 per tick.
            float speed = 0.1F + 0.1F * random.nextFloat();
            // Tail length 0.14 to 0.26, shortening to 40% of that by the end.
            float tail = 0.2F * (0.7F + 0.6F * random.nextFloat()) * (1.0F - 0.6F * progress);
            float s1 = 0.14F + speed * age;
            // The tail never reaches inside 0.1 of the centre.
            float s0 = Math.max(0.1F, s1 - tail);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float nx = -sin;
            float ny = cos;
            streakSeg(solid, mat, cos, sin, nx, ny, s0, s1, 0.055F, RED_GLOW_R, RED_GLOW_G, RED_GLOW_B, (int) (85 * fade));
            streakSeg(solid, mat, cos, sin, nx, ny, s0, s1, 0.025F, RED_CORE_R, RED_CORE_G, RED_CORE_B, (int) (210 * fade));
        }
        // Spreading ring.
        float ringRadius = 0.16F + 0.55F * (1.0F - (1.0F - progress) * (1.0F - progress));
        // Ring radius eases from 0.16 to 0.71 with a quadratic ease-out; the band is 0.07 wide.
        ringXY(solid, mat, ringRadius - 0.035F, ringRadius + 0.035F, 20, RED_CORE_R, RED_CORE_G, RED_CORE_B,
                (int) (150 * fade), (int) (150 * fade));
        poseStack.popPose();
    }

    // ================= shatter =================

    /** Segment quad for the crack web. */
    private static void crackSeg(VertexConsumer out, Matrix4f mat,
                                 float ax, float ay, float bx, float by, float w,
                                 int r, int g, int b, int a) {
        // Quad of half-width w between two arbitrary points in the XY plane, with alpha a;
        // double-sided like streakSeg.
        if (a <= 0) return;
        // A near-zero length would make the normalised perpendicular undefined, so such segments
        // are skipped.
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.0001F) return;
        // Perpendicular to the segment, normalised and scaled to w.
        float px = -dy / len * w, py = dx / len * w;
        RenderVerts.colorVertex(out, mat, ax - px, ay - py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, ax + px, ay + py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, bx + px, by + py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, bx - px, by - py, 0, r, g, b, a);
        // Reverse-order repeat for the other face.
        RenderVerts.colorVertex(out, mat, bx - px, by - py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, bx + px, by + py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, ax + px, ay + py, 0, r, g, b, a);
        RenderVerts.colorVertex(out, mat, ax - px, ay - py, 0, r, g, b, a);
    }

    /** A crack web spreads, fragments fly out, a flash pops. */
    private static void renderShatter(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // A crack web grows, fragments drift out and a flash pops, all in the yaw-facing XY plane
        // over 6 ticks.
        float age = fx.tickCount + partialTick;
        float lifetime = 6.0F;
        float progress = Math.min(1.0F, age / lifetime);
        float fade = 1.0F - progress;
        if (fade <= 0.02F) {
            return;
        }
        // Variants below 1 act as level 1. The level adds cracks, crack length, fragments and
        // flash size.
        int level = Math.max(1, fx.getVariant());
        poseStack.pushPose();
        poseStack.rotate(Axis.YP.rotationDegrees(-fx.getYRot()));
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();

        // Crack web: radial cracks that bend and taper over up to three segments.
        float crackGrow = Math.min(1.0F, age / 1.2F);
        // 5 + level cracks, capped at 9; level 1 gives 6 cracks of base length 0.67.
        int cracks = Math.min(9, 5 + level);
        float crackLen = 0.55F + 0.12F * level;
        // One generator serves both the cracks and the fragments after them, so fragment positions
        // depend on how many numbers the crack loop consumed. Changing the crack loop moves the
        // fragments.
        Random random = new Random(fx.getId() * 577L);
        for (int i = 0; i < cracks; i++) {
            float angle = (float) (Math.PI * 2) * i / cracks + (random.nextFloat() - 0.5F) * 0.5F;
            // Each crack is 70% to 130% of the base length, grown in over 1.2 ticks.
            float length = crackLen * (0.7F + 0.6F * random.nextFloat()) * crackGrow;
            float x = 0, y = 0;
            float a = angle;
            float remaining = length;
            // At age 0 the length is 0, so the loop body never runs and draws no numbers for that
            // crack.
            for (int seg = 0; seg < 3 && remaining > 0.01F; seg++) {
                // The first two pieces each take 40% to 60% of what remains and the third takes
                // all of it. For a 0.67 crack: about 0.33, then 0.17, then the last 0.17.
                float seglen = seg == 2 ? remaining : remaining * (0.4F + 0.2F * random.nextFloat());
                float nx = x + (float) Math.cos(a) * seglen;
                float ny = y + (float) Math.sin(a) * seglen;
                // Piece widths taper to 1, 2/3 and 1/3 of the base.
                float widthScale = 1.0F - seg / 3.0F;
                crackSeg(solid, mat, x, y, nx, ny, 0.055F * widthScale, RED_GLOW_R, RED_GLOW_G, RED_GLOW_B, (int) (105 * fade));
                crackSeg(solid, mat, x, y, nx, ny, 0.022F * widthScale, 255, 235, 230, (int) (240 * fade));
                x = nx;
                y = ny;
                // After each piece the direction bends by up to ±0.55 rad, so cracks zigzag.
                a += (random.nextFloat() - 0.5F) * 1.1F;
                remaining -= seglen;
            }
        }
        // Debris fragments flying outward (deterministic per frame).
        int fragments = 5 + level;
        // 5 + level fragments, uncapped.
        for (int i = 0; i < fragments; i++) {
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            // Fragments start 0.2 to 0.55 out and drift a further 0.3 over the lifetime.
            float dist = 0.2F + 0.35F * random.nextFloat() + 0.3F * progress;
            float fx2 = (float) Math.cos(angle) * dist;
            float fy = (float) Math.sin(angle) * dist;
            float spin = 0.05F * (random.nextFloat() - 0.5F);
            float fsize = 0.05F + 0.03F * random.nextFloat();
            // Each fragment is a short 0.03-wide diagonal crackSeg; spin shifts only its start x,
            // skewing it slightly.
            crackSeg(solid, mat, fx2 - fsize + spin, fy - fsize, fx2 + fsize, fy + fsize, 0.03F,
                    255, 235, 230, (int) (170 * fade));
        }
        // Central flash.
        float flashFade = Math.max(0, 1.0F - age / 1.6F);
        // The central flash lasts 1.6 ticks, with radius 0.14 + 0.03·level.
        if (flashFade > 0.02F) {
            float flashR = 0.14F + 0.03F * level;
            ringXY(solid, mat, 0, flashR, 14, 255, 240, 235, (int) (230 * flashFade), (int) (50 * flashFade));
        }
        poseStack.popPose();
    }

    // ================= summon pillar eruption =================

    /** Element-tinted flares, rising tongues, and a ground shockwave. */
    private static void renderSummon(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Pillar eruption over 13 ticks: vertical flares, climbing tongues and a ground shockwave,
        // tinted by the variant's row in ELEMENT_COLORS. It draws in the effect's unrotated frame.
        float age = fx.tickCount + partialTick;
        float lifetime = 13.0F;
        if (age >= lifetime) {
            return;
        }
        // The variant is clamped to a valid row, so 9 uses the last row and -1 the first.
        int[] tint = ELEMENT_COLORS[Math.max(0, Math.min(ELEMENT_COLORS.length - 1, fx.getVariant()))];
        float progress = age / lifetime;
        float fade = 1.0F - progress;
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();

        // Flares fanning up from the base.
        float shockFade = Math.max(0, 1.0F - age / 7.0F);
        // The flares fade over 7 ticks.
        if (shockFade > 0.02F) {
            // Flare width narrows from 0.40 to 0.18 as they fade.
            float width = 0.18F + 0.22F * shockFade;
            int rings = 3;
            for (int i = 0; i < rings; i++) {
                // Three upright planes at 0°, 60° and 120°. Each spans both sides of the axis, so
                // together they form a six-pointed star seen from above.
                float angle = i * (float) (Math.PI * 2) / 6.0F;
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                // Glow plane 0 to 2.6 high and core plane 0 to 2.2, both fading to transparent at
                // the top.
                verticalQuad(solid, mat, 0, 0, cos, sin, width * 1.8F, 0, 2.6F,
                        tint[3], tint[4], tint[5], (int) (120 * shockFade), 0);
                verticalQuad(solid, mat, 0, 0, cos, sin, width * 0.5F, 0, 2.2F,
                        tint[0], tint[1], tint[2], (int) (230 * shockFade), 0);
            }
        }
        // Tongues climbing the column.
        float columnTop = -0.2F + 2.4F * progress;
        // Half-sine that rises to a peak near age 5.4 and reaches zero near 10.8. The clamp holds
        // the angle at π, so the tongues stay invisible after that.
        float columnAlive = (float) Math.sin(Math.PI * Math.min(1.0F, progress * 1.2F));
        Random random = new Random(fx.getId() * 331L);
        int tongues = 8;
        for (int t = 0; t < tongues; t++) {
            float angle = (float) (Math.PI * 2) * t / tongues + (random.nextFloat() - 0.5F) * 0.5F;
            float orbit = 0.55F + 0.2F * random.nextFloat();
            // Each tongue's base lies up to 0.4 below the column's current top; the top rises from
            // -0.2 to 2.2 over the lifetime.
            float base = columnTop - 0.4F + random.nextFloat() * 0.4F;
            float tipHeight = base + 0.7F + 0.4F * random.nextFloat();
            float ox = (float) Math.cos(angle) * orbit;
            float oz = (float) Math.sin(angle) * orbit;
            // Tongues spread tangentially, perpendicular to their radial direction, so each faces
            // outward from the column.
            float perpX = (float) -Math.sin(angle), perpZ = (float) Math.cos(angle);
            // The base is clamped at ground level so tongues never draw below 0.
            verticalQuad(solid, mat, ox, oz, perpX, perpZ, 0.08F, Math.max(0, base), tipHeight,
                    tint[3], tint[4], tint[5], (int) (110 * columnAlive), 0);
            verticalQuad(solid, mat, ox, oz, perpX, perpZ, 0.03F, Math.max(0, base), tipHeight,
                    tint[0], tint[1], tint[2], (int) (220 * columnAlive), 0);
        }
        // Ground shockwave ring.
        float ringRadius = 0.3F + 1.4F * (1.0F - (1.0F - progress) * (1.0F - progress));
        // 36 sectors; the ring radius eases from 0.3 to 1.7.
        int pts = 36;
        for (int i = 0; i < pts; i++) {
            float a0 = (float) (Math.PI * 2) * i / pts, a1 = (float) (Math.PI * 2) * (i + 1) / pts;
            // Bright band just inside and outside the radius, at height 0.05.
            fanSeg(solid, mat, a0, a1, ringRadius - 0.08F, ringRadius + 0.04F, 0.05F,
                    tint[0], tint[1], tint[2], (int) (210 * fade), (int) (210 * fade));
            // Inner glow 0.4 deep that fades toward the centre.
            fanSeg(solid, mat, a0, a1, ringRadius - 0.4F, ringRadius - 0.08F, 0.05F,
                    tint[3], tint[4], tint[5], 0, (int) (110 * fade));
        }
    }

    /**
     * Upright strip centred at (ax, az), spread ±half along (cos, sin), from height start to end.
     * Alpha goes from aLow at the bottom to aHigh at the top; double-sided.
     */
    private static void verticalQuad(VertexConsumer out, Matrix4f mat,
                                     float ax, float az, float cos, float sin, float half, float start, float end,
                                     int r, int g, int b, int aLow, int aHigh) {
        // Fully transparent at both ends means nothing to draw.
        if (aLow <= 0 && aHigh <= 0) return;
        float px = cos * half, pz = sin * half;
        RenderVerts.colorVertex(out, mat, ax - px, start, az - pz, r, g, b, aLow);
        RenderVerts.colorVertex(out, mat, ax + px, start, az + pz, r, g, b, aLow);
        RenderVerts.colorVertex(out, mat, ax + px, end, az + pz, r, g, b, aHigh);
        RenderVerts.colorVertex(out, mat, ax - px, end, az - pz, r, g, b, aHigh);
        // Reverse-order repeat for the other face.
        RenderVerts.colorVertex(out, mat, ax - px, end, az - pz, r, g, b, aHigh);
        RenderVerts.colorVertex(out, mat, ax + px, end, az + pz, r, g, b, aHigh);
        RenderVerts.colorVertex(out, mat, ax + px, start, az + pz, r, g, b, aLow);
        RenderVerts.colorVertex(out, mat, ax - px, start, az - pz, r, g, b, aLow);
    }

    /**
     * Annulus in the local XY plane from radius r0 to r1 in segments pieces, with aInner at r0 and
     * aOuter at r1. r0 = 0 gives a filled disc, and alpha falling outward gives a soft edge.
     */
    private static void ringXY(VertexConsumer out, Matrix4f mat,
                               float r0, float r1, int segments,
                               int r, int g, int b, int aInner, int aOuter) {
        // Fully transparent at both radii means nothing to draw.
        if (aInner <= 0 && aOuter <= 0) return;
        // Angles run with cos on x, unlike fanSeg.
        float step = (float) (Math.PI * 2) / segments;
        for (int i = 0; i < segments; i++) {
            float a0 = i * step;
            float a1 = a0 + step;
            float cos0 = (float) Math.cos(a0);
            float sin0 = (float) Math.sin(a0);
            float cos1 = (float) Math.cos(a1);
            float sin1 = (float) Math.sin(a1);
            RenderVerts.colorVertex(out, mat, cos0 * r0, sin0 * r0, 0, r, g, b, aInner);
            RenderVerts.colorVertex(out, mat, cos1 * r0, sin1 * r0, 0, r, g, b, aInner);
            RenderVerts.colorVertex(out, mat, cos1 * r1, sin1 * r1, 0, r, g, b, aOuter);
            RenderVerts.colorVertex(out, mat, cos0 * r1, sin0 * r1, 0, r, g, b, aOuter);
            // Each sector is also written in reverse order for the other face.
            RenderVerts.colorVertex(out, mat, cos0 * r1, sin0 * r1, 0, r, g, b, aOuter);
            RenderVerts.colorVertex(out, mat, cos1 * r1, sin1 * r1, 0, r, g, b, aOuter);
            RenderVerts.colorVertex(out, mat, cos1 * r0, sin1 * r0, 0, r, g, b, aInner);
            RenderVerts.colorVertex(out, mat, cos0 * r0, sin0 * r0, 0, r, g, b, aInner);
        }
    }

    /**
     * One horizontal annular sector at height y between angles a0 and a1 and radii r0 and r1, with
     * aInner at r0 and aOuter at r1; double-sided.
     */
    private static void fanSeg(VertexConsumer out, Matrix4f mat,
                               float a0, float a1, float r0, float r1, float y,
                               int r, int g, int b, int aInner, int aOuter) {
        if (aInner <= 0 && aOuter <= 0) return;
        // Angles map with sin to x and cos to z, the same convention as the dodge arcs.
        float ai0 = (float) Math.sin(a0) * r0, bi0 = (float) Math.cos(a0) * r0;
        float ai1 = (float) Math.sin(a1) * r0, bi1 = (float) Math.cos(a1) * r0;
        float ao0 = (float) Math.sin(a0) * r1, bo0 = (float) Math.cos(a0) * r1;
        float ao1 = (float) Math.sin(a1) * r1, bo1 = (float) Math.cos(a1) * r1;
        RenderVerts.colorVertex(out, mat, ai0, y, bi0, r, g, b, aInner);
        RenderVerts.colorVertex(out, mat, ai1, y, bi1, r, g, b, aInner);
        RenderVerts.colorVertex(out, mat, ao1, y, bo1, r, g, b, aOuter);
        RenderVerts.colorVertex(out, mat, ao0, y, bo0, r, g, b, aOuter);
        RenderVerts.colorVertex(out, mat, ao0, y, bo0, r, g, b, aOuter);
        RenderVerts.colorVertex(out, mat, ao1, y, bo1, r, g, b, aOuter);
        RenderVerts.colorVertex(out, mat, ai1, y, bi1, r, g, b, aInner);
        RenderVerts.colorVertex(out, mat, ai0, y, bi0, r, g, b, aInner);
    }

    // ================= parry: ward stroke =================

    private void renderParry(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Gold camera-facing burst: crossed flash streaks, a glow bar, a halo and an expanding
        // ring.
        float timeAge = fx.tickCount + partialTick;
        float lifetime = 6.0F;
        if (timeAge >= lifetime) {
            return;
        }
        // Triangular pulse peaking at 0.8 ticks. It reaches zero at 3.4 ticks, and the check below
        // stops drawing there, before the 6-tick lifetime.
        float intensity = Math.max(0, 1.0F - Math.abs(timeAge - 0.8F) / 2.6F);
        if (intensity <= 0.02F) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 pos = fx.getPosition(partialTick);
        // Uses the camera's world position, not the player's, to judge whether the viewer sits on
        // the effect.
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        // True only in first-person view with the camera within 0.6 horizontally of the effect
        // (0.36 is 0.6 squared) and less than 2.2 above it.
        boolean firstPerson = mc.options.getCameraType().isFirstPerson()
                && (camera.x - pos.x) * (camera.x - pos.x) + (camera.z - pos.z) * (camera.z - pos.z) < 0.36
                && camera.y - pos.y < 2.2;
        poseStack.pushPose();
        float weaponScale = 1.0F;
        if (firstPerson) {
            // Viewer is on the effect: draw it smaller, in front along the
            // effect's yaw and just below eye height.
            double rad = Math.toRadians(fx.getYRot());
            // Using Minecraft's yaw convention, forward is (-sin, cos); this places the effect 1.1
            // ahead along the effect's yaw and 0.35 below the camera's height.
            poseStack.translate(-Math.sin(rad) * 1.1, camera.y - pos.y - 0.35, Math.cos(rad) * 1.1);
            weaponScale = 0.45F;
        } else {
            // Otherwise the burst hangs 1.25 above the effect's position.
            poseStack.translate(0, 1.25, 0);
        }
        // Billboards the flat geometry toward the camera; the scale then shrinks it in first
        // person.
        poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
        poseStack.scale(weaponScale, weaponScale, weaponScale);
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();
        // Crossed flash streaks that peak shortly after the parry.
        float strike = 0.62F * intensity + 0.18F;
        // Arms reach 0.80 at the peak and 0.18 as the pulse dies.
        float half = 0.065F;
        int a = (int) (255 * intensity);
        // Two crossed diamonds with transparent tips and bright short sides.
        quad4(solid, mat,
                -strike, 0, 0, half, strike, 0, 0, -half,
                GOLD_CORE_R, GOLD_CORE_G, GOLD_CORE_B, 0, a, 0, a);
        quad4(solid, mat,
                0, -strike, half, 0, 0, strike, -half, 0,
                GOLD_CORE_R, GOLD_CORE_G, GOLD_CORE_B, 0, a, 0, a);
        // Amber glow bar across the cross.
        float sparkLen = strike * 0.55F;
        // Horizontal bar 2·sparkLen long and 0.5·sparkLen tall at a constant low alpha.
        quad4(solid, mat,
                -sparkLen, -sparkLen * 0.25F, sparkLen, -sparkLen * 0.25F, sparkLen, sparkLen * 0.25F, -sparkLen, sparkLen * 0.25F,
                GOLD_GLOW_R, GOLD_GLOW_G, GOLD_GLOW_B, (int) (60 * intensity), (int) (60 * intensity), (int) (60 * intensity), (int) (60 * intensity));
        // Halo, then a ring expanding from the center.
        float haloRadius = 0.26F * intensity + 0.06F;
        // Halo disc from 0.32 at the peak down to 0.06.
        ringXY(solid, mat, 0, haloRadius, 18, GOLD_CORE_R, GOLD_CORE_G, GOLD_CORE_B, (int) (220 * intensity), 0);
        // The ring's growth counts over the full 6 ticks, so by the 3.4-tick cutoff grow is only
        // about 0.57.
        float grow = Math.min(1.0F, timeAge / 6.0F);
        // Quadratic ease-out from 0.25 toward 1.0.
        float ringRadius = 0.25F + 0.75F * (1.0F - (1.0F - grow) * (1.0F - grow));
        // The ring dims as it grows, independent of intensity.
        int ringAlpha = (int) (150 * (1.0F - grow));
        ringXY(solid, mat, ringRadius - 0.03F, ringRadius + 0.03F, 28, GOLD_CORE_R, GOLD_CORE_G, GOLD_CORE_B, ringAlpha, ringAlpha);
        ringXY(solid, mat, ringRadius + 0.03F, ringRadius + 0.14F, 28, GOLD_GLOW_R, GOLD_GLOW_G, GOLD_GLOW_B, (int) (ringAlpha * 0.6F), 0);
        poseStack.popPose();
    }

    // ================= siphon and life-steal tendrils =================

    private static Vec3 relative(CombatFxEntity fx, Entity anchor, float partialTick) {
        // Anchor position minus effect position, both interpolated, giving the anchor's offset in
        // the frame the effect draws in.
        return anchor.getPosition(partialTick).subtract(fx.getPosition(partialTick));
    }

    /** Tendrils curling from the effect into the anchor, with an arrival ring and a burst at the source. */
    private void renderSiphon(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Violet tendrils curve from the effect to the anchor's upper body over 14 ticks, with a
        // glow as they arrive and a burst at the source.
        float age = fx.tickCount + partialTick;
        float lifetime = 14.0F;
        if (age >= lifetime) {
            return;
        }
        // Without a loaded anchor only the source burst at the end draws.
        Entity anchor = fx.level().getEntity(fx.getAnchorId());
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        if (anchor != null) {
            // Aims at 60% of the anchor's height.
            Vec3 target = relative(fx, anchor, partialTick).add(0, anchor.getBbHeight() * 0.6, 0);
            double length = target.length();
            // Skips the tendrils when the anchor is within 0.2, where the direction would be
            // unreliable.
            if (length > 0.2) {
                Matrix4f mat = poseStack.last().pose();
                Vec3 dir = target.scale(1.0 / length);
                // The reference axis switches to x when the direction is within about 18° of
                // vertical, which keeps the cross product from vanishing.
                Vec3 side = dir.cross(Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
                // side, up and dir form an orthonormal frame around the path, used for the curve
                // offsets and the tube widths.
                Vec3 up = dir.cross(side).normalize();
                // Id-seeded so every tendril's curve stays the same each frame.
                Random random = new Random(fx.getId() * 613L);
                for (int i = 0; i < 5; i++) {
                    // All four random draws happen before the skip checks below, so each tendril's
                    // shape stays the same whether or not earlier ones are drawn.
                    double a0 = random.nextDouble() * Math.PI * 2;
                    double a1 = a0 + (random.nextDouble() - 0.5) * 2;
                    double r0 = 0.35 + 0.45 * random.nextDouble();
                    double r1 = 0.2 + 0.35 * random.nextDouble();
                    // Control points sit at 30% and 70% along the path, pushed off sideways by
                    // 0.35 to 0.8 and 0.2 to 0.55.
                    Vec3 c1 = target.scale(0.3).add(side.scale(Math.cos(a0) * r0)).add(up.scale(Math.sin(a0) * r0));
                    Vec3 c2 = target.scale(0.7).add(side.scale(Math.cos(a1) * r1)).add(up.scale(Math.sin(a1) * r1));
                    // Tendril i starts 0.9·i ticks late; the fifth begins at 3.6.
                    float local = age - i * 0.9F;                // staggered start per tendril
                    if (local <= 0) continue;
                    // The head accelerates along the curve and arrives at local 6.5; at local 4 it
                    // is at about 0.46.
                    float head = Math.min(1.0F, (float) Math.pow(local / 6.5F, 1.6));
                    // The tail trails 0.5 behind the head, then after arrival sweeps to the end
                    // over 3 ticks. At local 6.5 it is at 0.5; it reaches 1 at local 8, and the
                    // tendril disappears.
                    float tail = Math.max(0, head - 0.5F) + Math.max(0, (local - 6.5F) / 3.0F);
                    if (tail >= 1.0F) continue;
                    Vec3 prev = null;
                    // 17 sample points give 16 tube pieces between the tail and the head.
                    for (int s = 0; s <= 16; s++) {
                        Vec3 p = bezier(target, c1, c2, tail + (head - tail) * s / 16.0F);
                        if (prev != null) {
                            // Alpha rises from tail to head, so the head is the brightest part.
                            float fade = s / 16.0F;
                            tube(solid, mat, prev, p, side, up, 0.075F, VIOLET_GLOW_R, VIOLET_GLOW_G, VIOLET_GLOW_B,
                                    (int) (110 * fade));
                            tube(solid, mat, prev, p, side, up, 0.022F, VIOLET_CORE_R, VIOLET_CORE_G, VIOLET_CORE_B,
                                    (int) (235 * fade));
                        }
                        prev = p;
                    }
                    // A glowing tip marks the head only while it is still travelling.
                    if (head < 1.0F) {
                        Vec3 tip = bezier(target, c1, c2, head);
                        poseStack.pushPose();
                        poseStack.translate(tip.x, tip.y, tip.z);
                        poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
                        ringXY(solid, poseStack.last().pose(), 0, 0.13F, 12, 200, 120, 255, 210, 0);
                        poseStack.popPose();
                    }
                }
                // Glow at the anchor as the tendrils arrive.
                float arrive = Math.max(0, 1.0F - Math.abs(age - 8.5F) / 4.5F);
                // Triangular glow peaking at age 8.5, visible from age 4 to 13.
                if (arrive > 0.02F) {
                    poseStack.pushPose();
                    poseStack.translate(target.x, target.y, target.z);
                    poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
                    ringXY(solid, poseStack.last().pose(), 0, 0.35F, 16, VIOLET_GLOW_R, VIOLET_GLOW_G, VIOLET_GLOW_B,
                            (int) (120 * arrive), 0);
                    poseStack.popPose();
                }
            }
        }
        // Burst at the source.
        float burst = Math.max(0, 1.0F - age / 4.0F);
        // The source burst fades over 4 ticks while its disc and ring widen.
        if (burst > 0.02F) {
            poseStack.pushPose();
            poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
            Matrix4f mat = poseStack.last().pose();
            // The disc grows from 0.25 to 0.60 in radius.
            ringXY(solid, mat, 0, 0.25F + 0.35F * (1.0F - burst), 16, VIOLET_GLOW_R, VIOLET_GLOW_G, VIOLET_GLOW_B,
                    (int) (170 * burst), 0);
            float ringRadius = 0.2F + 0.5F * (1.0F - burst);
            ringXY(solid, mat, ringRadius, ringRadius + 0.06F, 20, 230, 190, 255, (int) (200 * burst), (int) (200 * burst));
            poseStack.popPose();
        }
    }

    /** Blood tendrils with trailing droplets flowing into the anchor. */
    private void renderLifesteal(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Red version of the siphon with three tendrils and droplets trailing each head.
        float age = fx.tickCount + partialTick;
        float lifetime = 14.0F;
        if (age >= lifetime) {
            return;
        }
        Entity anchor = fx.level().getEntity(fx.getAnchorId());
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        if (anchor != null) {
            Vec3 target = relative(fx, anchor, partialTick).add(0, anchor.getBbHeight() * 0.6, 0);
            double length = target.length();
            if (length > 0.2) {
                Matrix4f mat = poseStack.last().pose();
                Vec3 dir = target.scale(1.0 / length);
                Vec3 side = dir.cross(Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
                Vec3 up = dir.cross(side).normalize();
                Random random = new Random(fx.getId() * 877L);
                // Three tendrils with slightly tighter control offsets than the siphon's.
                for (int i = 0; i < 3; i++) {
                    double a0 = random.nextDouble() * Math.PI * 2;
                    double a1 = a0 + (random.nextDouble() - 0.5) * 2;
                    double r0 = 0.3 + 0.35 * random.nextDouble();
                    double r1 = 0.18 + 0.3 * random.nextDouble();
                    Vec3 c1 = target.scale(0.3).add(side.scale(Math.cos(a0) * r0)).add(up.scale(Math.sin(a0) * r0));
                    Vec3 c2 = target.scale(0.7).add(side.scale(Math.cos(a1) * r1)).add(up.scale(Math.sin(a1) * r1));
                    // Tendril i starts 1.1·i ticks late.
                    float local = age - i * 1.1F;                // staggered start per tendril
                    if (local <= 0) continue;
                    float head = Math.min(1.0F, (float) Math.pow(local / 6.5F, 1.6));
                    // The tail trails 0.45 behind; at local 6.5 it is at 0.55 and it reaches 1
                    // near local 7.85.
                    float tail = Math.max(0, head - 0.45F) + Math.max(0, (local - 6.5F) / 3.0F);
                    if (tail >= 1.0F) continue;
                    Vec3 prev = null;
                    for (int s = 0; s <= 16; s++) {
                        Vec3 p = bezier(target, c1, c2, tail + (head - tail) * s / 16.0F);
                        if (prev != null) {
                            float fade = s / 16.0F;
                            tube(solid, mat, prev, p, side, up, 0.06F, BLOOD_GLOW_R, BLOOD_GLOW_G, BLOOD_GLOW_B,
                                    (int) (105 * fade));
                            tube(solid, mat, prev, p, side, up, 0.018F, BLOOD_CORE_R, BLOOD_CORE_G, BLOOD_CORE_B,
                                    (int) (225 * fade));
                        }
                        prev = p;
                    }
                    // Droplets trailing behind the head.
                    for (int d = 0; d < 3; d++) {
                        // Three droplets at 0.09, 0.18 and 0.27 behind the head; any at or behind
                        // the tail, or before the curve's start, are skipped.
                        float at = head - 0.09F * (d + 1);
                        if (at <= tail || at <= 0) continue;
                        Vec3 drop = bezier(target, c1, c2, at);
                        // Droplets fade in over the first 0.12 of curve past the tail.
                        int dropAlpha = (int) (170 * Math.min(1.0F, (at - tail) / 0.12F));
                        poseStack.pushPose();
                        poseStack.translate(drop.x, drop.y, drop.z);
                        poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
                        Matrix4f dropMat = poseStack.last().pose();
                        ringXY(solid, dropMat, 0, 0.07F, 10, BLOOD_GLOW_R, BLOOD_GLOW_G, BLOOD_GLOW_B,
                                (int) (dropAlpha * 0.6F), 0);
                        ringXY(solid, dropMat, 0, 0.025F, 8, BLOOD_CORE_R, BLOOD_CORE_G, BLOOD_CORE_B, dropAlpha, dropAlpha);
                        poseStack.popPose();
                    }
                    if (head < 1.0F) {
                        Vec3 tip = bezier(target, c1, c2, head);
                        poseStack.pushPose();
                        poseStack.translate(tip.x, tip.y, tip.z);
                        poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
                        ringXY(solid, poseStack.last().pose(), 0, 0.11F, 12, 255, 110, 105, 210, 0);
                        poseStack.popPose();
                    }
                }
                // Glow at the anchor as the tendrils arrive.
                float arrive = Math.max(0, 1.0F - Math.abs(age - 8.5F) / 4.5F);
                if (arrive > 0.02F) {
                    poseStack.pushPose();
                    poseStack.translate(target.x, target.y, target.z);
                    poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
                    ringXY(solid, poseStack.last().pose(), 0, 0.32F, 16, BLOOD_GLOW_R, BLOOD_GLOW_G, BLOOD_GLOW_B,
                            (int) (115 * arrive), 0);
                    poseStack.popPose();
                }
            }
        }
        // Burst at the source.
        float burst = Math.max(0, 1.0F - age / 4.0F);
        if (burst > 0.02F) {
            poseStack.pushPose();
            poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
            Matrix4f mat = poseStack.last().pose();
            ringXY(solid, mat, 0, 0.22F + 0.3F * (1.0F - burst), 16, BLOOD_GLOW_R, BLOOD_GLOW_G, BLOOD_GLOW_B,
                    (int) (165 * burst), 0);
            float ringRadius = 0.18F + 0.45F * (1.0F - burst);
            ringXY(solid, mat, ringRadius, ringRadius + 0.05F, 20, 255, 150, 140, (int) (190 * burst), (int) (190 * burst));
            poseStack.popPose();
        }
    }

    /** Cubic curve from the origin through c1 and c2 to end. */
    private static Vec3 bezier(Vec3 end, Vec3 c1, Vec3 c2, double t) {
        // Cubic Bézier with the first point at the origin, so that term vanishes and only c1, c2
        // and end contribute. t = 0 gives the origin and t = 1 gives end.
        double u = 1 - t;
        return c1.scale(3 * u * u * t)
                .add(c2.scale(3 * u * t * t))
                .add(end.scale(t * t * t));
    }

    /** Tube approximated by two perpendicular quads. */
    private static void tube(VertexConsumer out, Matrix4f mat, Vec3 a, Vec3 b, Vec3 side, Vec3 up, float radius, int r, int g, int blue, int alpha) {
        // Tendrils pass alpha 0 at their tail end, and those pieces are skipped.
        if (alpha <= 0) {
            return;
        }
        // Two strips crossed along side and up, so the tube keeps width from most view angles.
        Vec3[] faces = {side, up};
        for (Vec3 axis : faces) {
            Vec3 offset = axis.scale(radius);
            RenderVerts.quadAdd(out, mat,
                    (float) (a.x - offset.x), (float) (a.y - offset.y), (float) (a.z - offset.z), r, g, blue, alpha,
                    (float) (a.x + offset.x), (float) (a.y + offset.y), (float) (a.z + offset.z), r, g, blue, alpha,
                    (float) (b.x + offset.x), (float) (b.y + offset.y), (float) (b.z + offset.z), r, g, blue, alpha,
                    (float) (b.x - offset.x), (float) (b.y - offset.y), (float) (b.z - offset.z), r, g, blue, alpha);
        }
    }

    /**
     * Two tilted rings spinning around the anchor's middle; brightness and
     * spin speed scale with the variant (0-100).
     */
    private static void renderSurgeMark(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // Two tilted rings spin around the anchor's middle for as long as the anchor is loaded;
        // there is no lifetime check here.
        Entity anchor = fx.level().getEntity(fx.getAnchorId());
        if (anchor == null) return;
        float age = fx.tickCount + partialTick;
        // The variant is clamped to 0..100 and mapped to 0..1.
        float level = Math.max(0, Math.min(100, fx.getVariant())) / 100.0F;
        // Brightness runs from 0.45 to 1.0; variant 50 gives 0.725.
        float power = 0.45F + 0.55F * level;
        // Fades in over 4 ticks, then holds.
        float alive = power * Math.min(1.0F, age / 4.0F);
        // The rings sit 0.42 outside half the anchor's width.
        float radius = anchor.getBbWidth() * 0.5F + 0.42F;
        // Spin rate runs from 0.10 to 0.22 rad per tick; variant 50 gives 0.16.
        float spin = age * (0.1F + 0.12F * level);
        Vec3 focus = relative(fx, anchor, partialTick);
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        for (int ring = 0; ring < 2; ring++) {
            // The two rings are a quarter turn apart and tilted opposite ways.
            float tilt = ring == 0 ? 62F : -62F;
            // Each ring gets its own pose, because the two rotations differ.
            poseStack.pushPose();
            poseStack.translate(focus.x, focus.y + anchor.getBbHeight() * 0.5, focus.z);
            // The second ring spins a quarter turn ahead.
            poseStack.rotate(Axis.YP.rotation(spin + ring * 1.5707964F));
            // Tilting about X by ±62° turns fanSeg's horizontal sector into a steep ring.
            poseStack.rotate(Axis.XP.rotationDegrees(tilt));
            Matrix4f mat = poseStack.last().pose();
            int segments = 40;
            for (int j = 0; j < segments; j++) {
                float a0 = (float) (Math.PI * 2 * j / segments);
                float a1 = (float) (Math.PI * 2 * (j + 1) / segments);
                // A bright highlight travelling around the ring.
                float tooth = 0.55F + 0.45F * (float) Math.pow(0.5 + 0.5 * Math.cos((a0 + a1) * 0.5F - age * 0.35F - ring * Math.PI), 3);
                // tooth runs 0.55 to 1 and peaks where the sector's mid-angle matches age·0.35,
                // half a turn apart on the two rings.
                int coreA = (int) (230 * alive * tooth);
                int glowA = (int) (110 * alive * tooth);
                // Inner hot white band, outer plasma halo.
                fanSeg(solid, mat, a0, a1, radius - 0.018F, radius + 0.018F, 0, 245, 220, 255, coreA, coreA);
                // Outer glow fading to 0 outward, and inner glow fading to 0 inward.
                fanSeg(solid, mat, a0, a1, radius + 0.018F, radius + 0.09F, 0, 170, 70, 255, glowA, 0);
                fanSeg(solid, mat, a0, a1, radius - 0.09F, radius - 0.018F, 0, 170, 70, 255, 0, glowA);
            }
            poseStack.popPose();
        }
    }

    /** Expanding rings plus a glowing nova with flung motes. */
    private void renderSurgeBurst(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        // The ring and the nova draw from the same age and scale but through different buffers.
        renderSurgeRing(fx, partialTick, poseStack, buffers);
        renderSurgeNova(fx, partialTick, poseStack, buffers);
    }

    /**
     * Violet flash, expanding shockwave ring and ground ring over 10 ticks.
     */
    private void renderSurgeRing(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        float age = fx.tickCount + partialTick;
        float lifetime = 10.0F;
        if (age >= lifetime) return;
        float progress = age / lifetime;
        float fade = 1.0F - progress;
        float scale = fx.getFxScale();
        VertexConsumer solid = buffers.getBuffer(GlowLayers.LIGHT);
        // Camera-facing flash and expanding ring.
        poseStack.pushPose();
        // Billboarded and scaled, so the flash and shockwave face the camera at the effect's
        // scale.
        poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
        poseStack.scale(scale, scale, scale);
        Matrix4f boltMat = poseStack.last().pose();
        // The central flash lasts 3 ticks, its core disc widening from 0.55 to 0.80.
        float ringFade = Math.max(0, 1.0F - age / 3.0F);
        if (ringFade > 0.02F) {
            // Central flash: bright core disc inside a broad dim glow.
            ringXY(solid, boltMat, 0, 0.55F + 0.25F * (1 - ringFade), 20, VIOLET_CORE_R, VIOLET_CORE_G, VIOLET_CORE_B,
                    (int) (240 * ringFade), 0);
            // Wide dim glow disc of radius 1.0 behind the core.
            ringXY(solid, boltMat, 0, 1.0F, 24, VIOLET_GLOW_R, VIOLET_GLOW_G, VIOLET_GLOW_B, (int) (120 * ringFade), 0);
        }
        // Expanding shockwave ring.
        float spread = 1.0F - (1.0F - progress) * (1.0F - progress) * (1.0F - progress);
        // Cubic ease-out: at half-life spread is 0.875 and the radius 0.3 + 1.6·0.875 = 1.7.
        float r1 = 0.3F + 1.6F * spread;
        // Bright band ±0.06 with an outer glow beyond it fading to nothing.
        ringXY(solid, boltMat, r1 - 0.06F, r1 + 0.06F, 32, 230, 190, 255, (int) (220 * fade), (int) (220 * fade));
        ringXY(solid, boltMat, r1 + 0.06F, r1 + 0.26F, 32, VIOLET_GLOW_R, VIOLET_GLOW_G, VIOLET_GLOW_B, (int) (110 * fade), 0);
        poseStack.popPose();
        // Flat ring spreading on the ground below.
        poseStack.pushPose();
        // A fresh pose with no camera rotation, dropped about 0.95 scaled units, so this ring lies
        // flat below the effect.
        poseStack.translate(0, -0.95 * scale + 0.05, 0);
        Matrix4f matrix4f = poseStack.last().pose();
        // The ground radius grows from 0.4 to 2.6 times the scale.
        float d0 = (0.4F + 2.2F * spread) * scale;
        int segs = 40;
        for (int j = 0; j < segs; j++) {
            float a0 = (float) (Math.PI * 2 * j / segs);
            float a1 = (float) (Math.PI * 2 * (j + 1) / segs);
            // Bright band just around d0 and a glow 0.35 deep inside it, fading inward.
            fanSeg(solid, matrix4f, a0, a1, d0 - 0.10F, d0 + 0.05F, 0, 230, 190, 255, (int) (200 * fade), (int) (200 * fade));
            fanSeg(solid, matrix4f, a0, a1, d0 - 0.45F, d0 - 0.10F, 0, VIOLET_GLOW_R, VIOLET_GLOW_G, VIOLET_GLOW_B, 0, (int) (110 * fade));
        }
        poseStack.popPose();
    }

    /**
     * Texture for the additive bell quads of the nova.
     */
    private static final Identifier SOFT_GLOW = Identifier.fromNamespaceAndPath("melvinia", "textures/fx/mote.png");

    /**
     * Additive textured glow over 16 ticks: a flash core, a violet shell, a lavender body, and 18
     * motes with trailing ghosts.
     */
    private void renderSurgeNova(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        float age = fx.tickCount + partialTick;
        float lifetime = 16.0F;
        if (age >= lifetime) return;
        float scale = fx.getFxScale();
        // The only routine here that draws into an additive textured layer; its colours are floats
        // from 0 to 1.
        VertexConsumer glow = buffers.getBuffer(GlowLayers.ADDITIVE.apply(SOFT_GLOW));
        // Flash core: a tight white-hot bloom that pops and fades.
        float flash = Math.max(0, 1.0F - age / 5.0F);
        // The flash core fades over 5 ticks as it swells from 0.7 to 1.5 times the scale.
        bell(glow, poseStack, 0, 0, 0, scale * (0.7F + 0.8F * (1.0F - flash)), 1.0F, 0.95F, 1.0F, 0.95F * flash);
        // Shock shell: a violet glow racing outward.
        float grow = Math.min(1.0F, age / 12.0F);
        // Cubic ease-out over 12 ticks for the shell and the body.
        float ease = 1.0F - (1.0F - grow) * (1.0F - grow) * (1.0F - grow);
        float shellFade = Math.max(0, 1.0F - age / 12.0F);
        // The shell grows to 3.6 times the scale while fading out over 12 ticks.
        bell(glow, poseStack, 0, 0, 0, scale * (1.0F + 2.6F * ease), 0.6666667F, 0.27450982F, 1.0F, 0.85F * shellFade);
        // Energy body: a soft lavender cloud under the shell.
        bell(glow, poseStack, 0, 0, 0, scale * (0.6F + 1.4F * ease), 0.9607843F, 0.8627451F, 1.0F, 0.6F * shellFade);
        // Motes flung outward over a sphere, each trailed by fainter ghosts.
        Random random = new Random(fx.getId() * 131L);
        // 18 mote directions over a sphere.
        int ropes = 18;
        for (int i = 0; i < ropes; i++) {
            // Heights from near +1 to near -1 in equal steps, so the directions cover the sphere
            // evenly top to bottom.
            double y = 1.0 - (i + 0.5) * 2.0 / ropes;
            double ring = Math.sqrt(1.0 - y * y);
            // A fixed angular step plus jitter spirals successive directions around the sphere.
            double theta = i * 2.39996 + random.nextDouble() * 0.6;
            float hx = (float) (Math.cos(theta) * ring), hy = (float) y, hz = (float) (Math.sin(theta) * ring);
            // The scale applies to reach here and again through bell's radius below.
            float reach = (0.32F + 0.18F * random.nextFloat()) * scale;
            // Each mote lives 9 to 14 ticks.
            float end = 9.0F + 5.0F * random.nextFloat();
            // The skip comes after the mote's random draws, so the draws for later motes stay the
            // same whatever age it is.
            if (age > end) continue;
            // Ghosts 3 to 1 draw before the head, each 0.7 ticks further behind in time.
            for (int ghost = 3; ghost >= 0; ghost--) {
                float along = Math.max(0, age - ghost * 0.7F);
                // Fling with a soft drag: ease-out reach plus a slight drop.
                float drag = 1.0F - (float) Math.pow(0.8, along);
                // Distance eases toward 5·reach: after 5 ticks, 0.8^5 ≈ 0.33 gives drag 0.67 and a
                // distance of 3.36·reach.
                float dist = reach * drag / 0.2F;
                float px = hx * dist;
                // A small drop that grows with the square of time bends the path downward.
                float py = hy * dist - 0.004F * along * along;
                float pz = hz * dist;
                // Each ghost is 22% dimmer than the one before, and all fade to 0 at the mote's
                // end time.
                float ghostFade = (1.0F - age / end) * (1.0F - 0.22F * ghost);
                boolean isHead = ghost == 0;
                bell(glow, poseStack, px, py, pz, scale * (isHead ? 0.11F : 0.09F),
                        isHead ? 1.0F : 0.6666667F, isHead ? 0.9F : 0.27450982F, 1.0F, ghostFade);
            }
        }
    }

    /**
     * Camera-facing textured square of half-size radius at (x, y, z), with the full texture mapped
     * from corner to corner.
     */
    private void bell(VertexConsumer out, PoseStack poseStack, float x, float y, float z,
                      float radius, float r, float g, float b, float alpha) {
        // Skips near-invisible or near-zero-size quads, including faded ghosts and motes.
        if (alpha <= 0.01F || radius <= 0.001F) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
        Matrix4f mat = poseStack.last().pose();
        // Four vertices, each with UV coordinates at a texture corner.
        RenderVerts.glowVertex(out, mat, -radius, -radius, 0, 0, 0, r, g, b, alpha);
        RenderVerts.glowVertex(out, mat, radius, -radius, 0, 1, 0, r, g, b, alpha);
        RenderVerts.glowVertex(out, mat, radius, radius, 0, 1, 1, r, g, b, alpha);
        RenderVerts.glowVertex(out, mat, -radius, radius, 0, 0, 1, r, g, b, alpha);
        poseStack.popPose();
    }

    /**
     * Draws a trail of the anchor's recent positions as wind blades. The samples persist in TRAILS
     * between frames, keyed by effect id.
     */
    private static void renderWhirlTrail(CombatFxEntity fx, float partialTick, PoseStack poseStack, DrawBuffers buffers) {
        Entity anchor = fx.level().getEntity(fx.getAnchorId());
        if (anchor == null) return;
        // World game time plus partialTick is the clock for samples, rather than the effect's age.
        double gameTime = fx.level().getGameTime() + partialTick;
        // Creates the deque on the effect's first trail frame; nothing else in this class removes
        // an entry except the pruning below.
        ArrayDeque<double[]> trail = TRAILS.computeIfAbsent(fx.getId(), k -> new ArrayDeque<>());
        Vec3 pos = anchor.getPosition(partialTick);
        // Appends only when time has moved on, so repeated renders within one frame add no
        // duplicate samples.
        if (trail.isEmpty() || gameTime - trail.peekLast()[3] > 0.001) {
            trail.addLast(new double[] {pos.x, pos.y, pos.z, gameTime});
        }
        // Drops samples older than 5 ticks from the front; the deque stays in time order.
        while (!trail.isEmpty() && gameTime - trail.peekFirst()[3] > TRAIL_TICKS) {
            trail.removeFirst();
        }
        // Pruning runs only after the map exceeds 64 entries, removing any trail that is empty or
        // whose newest sample is over 40 ticks old.
        if (TRAILS.size() > 64) {       // prune stale trails
            TRAILS.entrySet().removeIf(e -> e.getValue().isEmpty() || gameTime - e.getValue().peekLast()[3] > TRAIL_TICKS * 8);
        }
        // At least two samples are needed to draw a segment.
        if (trail.size() < 2) return;
        // Brightness pulses around ticks 20, 40 and 60 of the effect.
        float age = (float) fx.tickCount + partialTick;
        // Triangular pulses, each 10 ticks wide at the base, peaking at ages 20, 40 and 60; pulse
        // takes the largest.
        float pulse = 0;
        for (int i = 1; i <= 3; i++) {
            pulse = Math.max(pulse, 1.0F - Math.abs(age - i * 20.0F) / 5.0F);
        }
        // Fades in over 3 ticks.
        float fadeIn = Math.min(1.0F, age / 3.0F);

        // Sample positions are stored in world space and turned into offsets from the effect's
        // current position.
        Vec3 origin = fx.getPosition(partialTick);
        double cx = origin.x, cy = origin.y, cz = origin.z;
        VertexConsumer out = buffers.getBuffer(GlowLayers.LIGHT);
        Matrix4f mat = poseStack.last().pose();
        double[] prev = null;
        for (double[] p : trail) {
            if (prev != null) {
                // Alpha for each sample falls with its age: 1 for a sample taken now, 0.6 at 2
                // ticks old, 0 at 5.
                float a0 = (float) Math.max(0, 1.0 - (gameTime - prev[3]) / TRAIL_TICKS);
                float a1 = (float) Math.max(0, 1.0 - (gameTime - p[3]) / TRAIL_TICKS);
                float x0 = (float) (prev[0] - cx), y0 = (float) (prev[1] - cy), z0 = (float) (prev[2] - cz);
                float x1 = (float) (p[0] - cx), y1 = (float) (p[1] - cy), z1 = (float) (p[2] - cz);
                float bright = fadeIn * (1 + 0.9F * pulse);
                // A pulse raises brightness up to 1.9 times; the result is clamped to 255. A new
                // sample at the peak gives 240·1.9 = 456, capped to 255.
                int gAlpha0 = (int) Math.min(255, 150 * a0 * bright);
                int gAlpha1 = (int) Math.min(255, 150 * a1 * bright);
                int cAlpha0 = (int) Math.min(255, 240 * a0 * bright);
                int cAlpha1 = (int) Math.min(255, 240 * a1 * bright);
                // Blue wind blades above and below the streamline, white-hot core.
                band(out, mat, x0, y0, z0, x1, y1, z1, 0.05F, 0.38F, GLOW_R, GLOW_G, GLOW_B, gAlpha0, gAlpha1, 0, 0);
                // The blades run from 0.05 to 0.38 above and below the path, fading to transparent
                // at their outer edges.
                band(out, mat, x0, y0, z0, x1, y1, z1, -0.05F, -0.38F, GLOW_R, GLOW_G, GLOW_B, gAlpha0, gAlpha1, 0, 0);
                // Core band ±0.05 around the path, the same alpha at top and bottom.
                band(out, mat, x0, y0, z0, x1, y1, z1, -0.05F, 0.05F, CORE_R, CORE_G, CORE_B, cAlpha0, cAlpha1, cAlpha1, cAlpha0);
            }
            prev = p;
        }
    }

    /** Vertical strip between two relative points: per-vertex alpha at both ends. */
    private static void band(VertexConsumer out, Matrix4f mat,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float lo, float hi, int r, int g, int b, int aL0, int aL1, int aH1, int aH0) {
        // Upright strip between two points from height offset lo to hi, with its own alpha at each
        // of the four corners (low and high edges at each end).
        if (aL0 <= 0 && aL1 <= 0 && aH0 <= 0 && aH1 <= 0) return;
        // Corner order: low at start, low at end, high at end, high at start.
        RenderVerts.quadAdd(out, mat,
                x0, y0 + lo, z0, r, g, b, aL0,
                x1, y1 + lo, z1, r, g, b, aL1,
                x1, y1 + hi, z1, r, g, b, aH1,
                x0, y0 + hi, z0, r, g, b, aH0);
    }

    /**
     * Returns false for every effect. Tendrils to a distant anchor, trails and rings reach well
     * beyond the effect's own position.
     */
    @Override
    protected boolean affectedByCulling(CombatFxEntity entity) {
        return false;
    }
}
