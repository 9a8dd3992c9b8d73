package com.melvinia.client.render;

import com.melvinia.entity.ChainLightningBeamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Electric beam along the entity's offset: a jittered, branching bolt that flashes in bursts rather than
 * holding steady. The dark variant is brightened and widened by the entity's summon energy. Runs on the
 * client.
 */
public class ChainLightningBeamEntityRenderer extends LiveEntityRenderer<ChainLightningBeamEntity> {

    // Palette for the regular bolt.
    private static final int CORE_R = 235, CORE_G = 245, CORE_B = 255; // searing white-cyan core
    private static final int GLOW_R = 70, GLOW_G = 140, GLOW_B = 255; // electric-blue halo

    public ChainLightningBeamEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void render(ChainLightningBeamEntity entity, float frameTime, float partialTick, PoseStack pose,
            DrawBuffers buffers, int packedLight) {
        Vec3 offset = entity.getOffset();
        double length = offset.length();
        // Shorter beams would divide by near zero when normalizing dir and give a degenerate
        // basis.
        if (length < 0.001) {
            return;
        }
        // The dark variant uses its own flash timing, so it branches off before arcFlash is
        // consulted.
        if (entity.isDark()) {
            renderDark(entity, partialTick, pose, buffers, offset, length);
            return;
        }

        float time = entity.tickCount + partialTick;
        float flash = arcFlash(time);
        if (flash <= 0.03f) {
            return; // faded out: nothing drawn at all
        }

        // The jag pattern re-forms every two ticks, not every frame—rapid but legible strikes.
        Random rng = new Random(entity.getId() * 977L + ((long)(int) time >> 1) * 7919L);

        // Perpendicular basis around the beam direction.
        Vec3 dir = offset.scale(1.0 / length);
        // When the beam is nearly vertical, crossing with world up would give a near-zero vector,
        // so world X is used instead. The basis stays orthonormal: up = dir × right is unit length
        // because dir and right are perpendicular unit vectors.
        Vec3 right = dir.cross(Math.abs(dir.y) > 0.98 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = dir.cross(right).normalize();

        // The bolt's path: segments walking forward with random perpendicular jitter, pulled back so it
        // still ends exactly at the offset, rebuilt each strike.
        int segments = Math.max(6, (int)(length / 0.3));
        // Jitter grows with length and caps at 0.22, reached at about 3.7 blocks. A 2-block beam
        // gets 0.12.
        double jitter = Math.min(0.22, length * 0.06);
        Vec3[] path = walkPath(offset, right, up, segments, jitter, rng);

        Matrix4f mat = pose.last().pose();
        VertexConsumer glow = buffers.getBuffer(GlowLayers.LIGHT);
        // Three widening electric-blue halo layers over a searing white core, all on the same path.
        for (int w = 0; w < 3; w++) {
            // Halo half-widths are 0.05, 0.12 and 0.19, each at alpha 70*flash.
            drawBolt(glow, mat, path, right, up, 0.05f + w * 0.07f, GLOW_R, GLOW_G, GLOW_B, (int)(70 * flash));
        }
        drawBolt(glow, mat, path, right, up, 0.028f, CORE_R, CORE_G, CORE_B, (int)(240 * flash));

        // Arcing forks: bright thin branches off the main bolt—the part that reads as voltage rather
        // than a light tube. Two branches on beams longer than two blocks, otherwise one.
        int branches = length > 2 ? 2 : 1;
        for (int b = 0; b < branches; b++) {
            // The anchor index runs from 1 to max(1, (int)(segments*0.8)). With 6 segments that is
            // 1..4, so a fork never starts at the origin and the index stays inside path.
            int anchor = 1 + rng.nextInt(Math.max(1, (int)(segments * 0.8)));
            // Half of dir plus perpendicular noise can never sum to zero, so normalize is defined.
            // The fork length is 20–40% of the beam, capped at 1.2 blocks.
            Vec3 fork = dir.scale(0.5)
                    .add(right.scale(rng.nextDouble() * 2 - 1))
                    .add(up.scale(rng.nextDouble() * 2 - 1)).normalize().scale(Math.min(1.2, length * (0.2 + rng.nextDouble() * 0.2)));
            // Feeding the fork tip to walkPath keeps the arc rooted at zero and ending exactly at
            // the tip. The points are relative until shifted onto path[anchor].
            Vec3[] arc = walkPath(fork, right, up, 4, jitter * 1.3, rng);
            for (int i = 0; i < arc.length; i++) {
                arc[i] = arc[i].add(path[anchor]);
            }
            drawBolt(glow, mat, arc, right, up, 0.09f, GLOW_R, GLOW_G, GLOW_B, (int)(60 * flash));
            drawBolt(glow, mat, arc, right, up, 0.018f, 220, 235, 255, (int)(170 * flash));
        }

        // Both ends of the beam glow: camera-facing discs, nudged slightly toward the camera, mark
        // where the arc starts and terminates.
        Vec3 toCam = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(entity.getPosition(partialTick));
        // toCam is relative to the entity's interpolated position, so ZERO is the beam's start and
        // offset its end.
        Vec3[] contacts = { Vec3.ZERO, offset };
        for (Vec3 contact : contacts) {
            Vec3 toContact = toCam.subtract(contact);
            double d = toContact.length();
            // A camera exactly on the contact would make the division below undefined, so that
            // disc is skipped.
            if (d < 0.001) {
                continue;
            }
            // Halo + white core built from two camera-facing litEnd discs.
            Vec3 anchorPos = contact.add(toContact.scale(Math.min(0.45, d * 0.5) / d));
            // The radius pulses between 0.22 and 0.42. Adding contact.x puts the two ends out of
            // phase.
            float pulse = 0.32f + 0.1f * (float) Math.sin(time * 2.1f + contact.x);
            // Push/pop keeps this disc's translate and rotate from leaking into the next contact
            // or the caller.
            pose.pushPose();
            pose.translate(anchorPos.x, anchorPos.y, anchorPos.z);
            // Applying the camera rotation turns the disc's XY plane to face the viewer.
            pose.rotate(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
            Matrix4f contactMat = pose.last().pose();
            litEnd(glow, contactMat, pulse, 120, 170, 255, (int)(150 * flash));
            litEnd(glow, contactMat, pulse * 0.35f, 235, 245, 255, (int)(230 * flash));
            pose.popPose();
        }
    }

    /** Brightness over the beam's lifetime in ticks: full, a brief dip, steady, then a linear fade to zero. */
    private static float arcFlash(float time) {
        // Flash runs 1 until tick 2.5, then 0.35, then 0.85 from 3.5 to 5.5, then a linear fade
        // reaching 0 at tick 10. For example, at tick 7.75 it is 0.425.
        if (time < 2.5f) {
            return 1f;
        }
        if (time < 3.5f) {
            return 0.35f;
        }
        if (time < 5.5f) {
            return 0.85f;
        }
        return Math.max(0f, 0.85f * (1f - (time - 5.5f) / 4.5f)); // fades out over 4.5 ticks
    }

    /** A disc in the current pose's XY plane, opaque at the center and fading to transparent at the rim. */
    private static void litEnd(VertexConsumer consumer, Matrix4f mat, float radius, int r, int g, int b, int a) {
        if (a <= 0) {
            return;
        }
        final int sides = 16;
        for (int i = 0; i < sides; i++) {
            float a1 = (float)(Math.PI * 2 * i / sides);
            float a2 = (float)(Math.PI * 2 * (i + 1) / sides);
            float x1 = (float) Math.cos(a1) * radius, y1 = (float) Math.sin(a1) * radius;
            float x2 = (float) Math.cos(a2) * radius, y2 = (float) Math.sin(a2) * radius;
            // Each wedge is sent twice with opposite winding, four vertices per face with the
            // centre repeated. The rim vertices carry alpha 0, giving the fade.
            vert(consumer, mat, Vec3.ZERO, r, g, b, a);
            vert(consumer, mat, Vec3.ZERO, r, g, b, a);
            vert(consumer, mat, new Vec3(x2, y2, 0), r, g, b, 0);
            vert(consumer, mat, new Vec3(x1, y1, 0), r, g, b, 0);
            vert(consumer, mat, new Vec3(x1, y1, 0), r, g, b, 0);
            vert(consumer, mat, new Vec3(x2, y2, 0), r, g, b, 0);
            vert(consumer, mat, Vec3.ZERO, r, g, b, a);
            vert(consumer, mat, Vec3.ZERO, r, g, b, a);
        }
    }

    // --- Dark variant: sudden void bolt ---------------------------------------------------------

    private static void renderDark(ChainLightningBeamEntity entity, float partialTick, PoseStack pose,
            DrawBuffers buffers, Vec3 offset, double length) {
        float time = entity.tickCount + partialTick;
        float flash = ChainLightningBeamEntity.darkFlashIntensity(time);
        if (flash <= 0.03f) {
            return; // between discharges: no bolt
        }
        int epoch = ChainLightningBeamEntity.darkFlashEpoch(time);
        Random rng = new Random(entity.getId() * 977L + epoch * 7919L); // fresh zag each discharge
        // Summon energy, clamped to [0,1], boosts the discharge's brightness and halo width.
        float energy = Math.max(0f, Math.min(1f, entity.getSummonEnergy()));
        float surge = 1f + 0.55f * energy; // overall brightness/glare
        float bulk = 1f + 0.25f * energy;  // halo thickness
        Vec3 dir = offset.scale(1.0 / length);
        Vec3 right = dir.cross(Math.abs(dir.y) > 0.98 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = dir.cross(right).normalize();
        // The dark bolt uses coarser 0.55-block steps. For example, a 5.5-block beam gets 10
        // segments.
        int segments = Math.max(6, (int)(length / 0.55));
        // Jitter caps at 0.5, reached at 10 blocks.
        double jitter = Math.min(0.5, length * 0.05);
        Vec3[] path = walkPath(offset, right, up, segments, jitter, rng);
        PoseStack.Pose pose3 = pose.last();
        Matrix4f mat = pose3.pose();
        // Full-bright light so the dark core doesn't vanish in shadow.
        int fb = LightCoordsUtil.pack(15, 15);
        // Dark core drawn on the translucent entity layer with a plain white texture.
        VertexConsumer glow = buffers.getBuffer(GlowLayers.entityTranslucent(Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png")));
        // The dark layer gets its OWN copy of the path, eased slightly toward the camera so it doesn't
        // z-fight with the glow layers.
        Vec3 toCam = Minecraft.getInstance().gameRenderer.mainCamera().position()
                .subtract(entity.position().add(offset.scale(0.5)));
        // The offset is measured from the beam midpoint. If the camera sits there, toCam cannot be
        // normalized, so a small sideways nudge is used instead.
        Vec3 ease = toCam.lengthSqr() < 1.0e-4 ? right.scale(0.03) : toCam.normalize().scale(0.03);
        Vec3[] easedPath = new Vec3[path.length];
        for (int k = 0; k < path.length; k++) easedPath[k] = path[k].add(ease);
        // The near-black core (5, 0, 10) is drawn on the eased copy. The glow layers below use the
        // uneased path.
        drawBoltTrans(glow, pose3, mat, easedPath, right, up, 0.075f, 5, 0, 10, (int)(215 * flash), fb);
        VertexConsumer bloom = buffers.getBuffer(GlowLayers.LIGHT);
        // Violet glare halo with a white-hot core inside it.
        for (int w = 0; w < 4; w++) {
            // Halo half-widths run 0.07 to 0.46, scaled by bulk up to 1.25×. Alpha is capped
            // because flash*surge can push it past 255.
            drawBolt(bloom, mat, path, right, up, (0.07f + w * 0.13f) * bulk, 150, 55, 235, (int) Math.min(255, 78 * flash * surge));
        }
        // At full flash and energy, 215 * 1.55 ≈ 333, which clamps to 255.
        drawBolt(bloom, mat, path, right, up, 0.03f, 248, 228, 255, (int) Math.min(255, 215 * flash * surge));
        // Arcing forks: three on the first discharge, two on later ones.
        int branches = epoch == 0 ? 3 : 2;
        for (int b = 0; b < branches; b++) {
            // The anchor index runs from 1 to (int)(segments*0.7), which is 1..4 for 6 segments.
            Vec3 anchor = path[1 + rng.nextInt(Math.max(1, (int)(segments * 0.7)))];
            Vec3 dirB = dir.scale(0.45).add(right.scale(rng.nextDouble() * 2 - 1)).add(up.scale(rng.nextDouble() * 2 - 1)).normalize();
            double lenB = Math.min(4.0, length * (0.25 + rng.nextDouble() * 0.25));
            int segs = 4;
            Vec3[] arc = new Vec3[segs + 1];
            // Unlike walkPath, this drift is not pulled back, so a dark fork's tip wanders freely.
            // Jitter is added after each point, so arc[0] is exactly the anchor.
            double jr = 0, jup = 0;
            for (int i = 0; i <= segs; i++) {
                arc[i] = anchor.add(dirB.scale(lenB * i / segs)).add(right.scale(jr)).add(up.scale(jup));
                jr += (rng.nextDouble() * 2 - 1) * jitter * 1.6;
                jup += (rng.nextDouble() * 2 - 1) * jitter * 1.6;
            }
            drawBolt(bloom, mat, arc, right, up, 0.15f * bulk, 150, 55, 235, (int) Math.min(255, 55 * flash * surge));
            drawBolt(bloom, mat, arc, right, up, 0.045f, 200, 120, 255, (int) Math.min(255, 140 * flash * surge));
        }
    }

    /** Jitter path from the origin to the offset (zero jitter at both ends so the bolt stays rooted). */
    private static Vec3[] walkPath(Vec3 offset, Vec3 right, Vec3 up, int segments, double jitter, Random rng) {
        double jr = 0, jup = 0;
        // Segments must be at least 1, or t below becomes 0/0. Callers pass 4 or more. Index 0 is
        // left at zero jitter, so the path starts exactly at the origin.
        double[] offRight = new double[segments + 1];
        double[] offUp = new double[segments + 1];
        for (int i = 1; i <= segments; i++) {
            jr += (rng.nextDouble() * 2 - 1) * jitter;
            jup += (rng.nextDouble() * 2 - 1) * jitter;
            offRight[i] = jr;
            offUp[i] = jup;
        }
        // End exactly on the offset: subtract a linear ramp so the bolt converges to zero jitter.
        Vec3[] path = new Vec3[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // Subtracting a linear ramp of the final drift gives zero at both ends. For example,
            // if offRight[segments] = 0.6, the midpoint (t = 0.5) loses 0.3.
            double r = offRight[i] - offRight[segments] * t;
            double u = offUp[i] - offUp[segments] * t;
            path[i] = new Vec3(offset.x * t, offset.y * t, offset.z * t).add(right.scale(r)).add(up.scale(u));
        }
        return path;
    }

    /** Like drawBolt, but with full entity vertex data (UV, overlay, light, normal) for the translucent layer. */
    private static void drawBoltTrans(VertexConsumer consumer, PoseStack.Pose pose, Matrix4f mat, Vec3[] path, Vec3 right, Vec3 up, float halfWidth, int r, int g, int b, int a, int light) {
        Vec3 wr = right.scale(halfWidth);
        Vec3 wu = up.scale(halfWidth);
        // n path points give n−1 segments, each drawn as two crossed ribbons.
        for (int i = 0; i < path.length - 1; i++) {
            ribbonTrans(consumer, pose, mat, path[i], path[i + 1], wr, r, g, b, a, light);
            ribbonTrans(consumer, pose, mat, path[i], path[i + 1], wu, r, g, b, a, light);
        }
    }

    private static void ribbonTrans(VertexConsumer consumer, PoseStack.Pose pose, Matrix4f mat, Vec3 a, Vec3 b, Vec3 offset, int r, int g, int bl, int alpha, int light) {
        tVert(consumer, pose, mat, a.subtract(offset), r, g, bl, alpha, light);
        tVert(consumer, pose, mat, a.add(offset), r, g, bl, alpha, light);
        tVert(consumer, pose, mat, b.add(offset), r, g, bl, alpha, light);
        tVert(consumer, pose, mat, b.subtract(offset), r, g, bl, alpha, light);
    }

    private static void tVert(VertexConsumer consumer, PoseStack.Pose pose, Matrix4f mat, Vec3 p, int r, int g, int b, int a, int light) {
        // Fixed mid-texture UV and a constant up normal. Only colour and light vary.
        consumer.addVertex(mat, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 1, 0);
    }

    /** The bolt as flat ribbons along RIGHT and UP (crossed ribbons = readable from any view angle). */
    private static void drawBolt(VertexConsumer consumer, Matrix4f mat, Vec3[] path, Vec3 right, Vec3 up, float halfWidth, int r, int g, int b, int a) {
        Vec3 wr = right.scale(halfWidth);
        Vec3 wu = up.scale(halfWidth);
        for (int i = 0; i < path.length - 1; i++) {
            ribbon(consumer, mat, path[i], path[i + 1], wr, r, g, b, a);
            ribbon(consumer, mat, path[i], path[i + 1], wu, r, g, b, a);
        }
    }

    /**
     * One quad from a to b, widened by ±offset.
     */
    private static void ribbon(VertexConsumer consumer, Matrix4f mat, Vec3 a, Vec3 b, Vec3 offset, int r, int g, int bl, int alpha) {
        vert(consumer, mat, a.subtract(offset), r, g, bl, alpha);
        vert(consumer, mat, a.add(offset), r, g, bl, alpha);
        vert(consumer, mat, b.add(offset), r, g, bl, alpha);
        vert(consumer, mat, b.subtract(offset), r, g, bl, alpha);
        // Reverse-winding copies so single-sided culling can never eat the bolt from any camera angle.
        vert(consumer, mat, b.subtract(offset), r, g, bl, alpha);
        vert(consumer, mat, b.add(offset), r, g, bl, alpha);
        vert(consumer, mat, a.add(offset), r, g, bl, alpha);
        vert(consumer, mat, a.subtract(offset), r, g, bl, alpha);
    }

    private static void vert(VertexConsumer consumer, Matrix4f mat, Vec3 p, int r, int g, int b, int a) {
        consumer.addVertex(mat, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }

    @Override
    protected boolean affectedByCulling(final ChainLightningBeamEntity entity) {
        // The beam extends far beyond the entity's own bounds, so bounds-based culling would drop it.
        return false;
    }
}
