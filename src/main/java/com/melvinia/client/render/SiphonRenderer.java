/*
 * Draws one camera-facing progress ring for each entry in SiphonClientState.links(), all into a
 * single additive glow buffer. render turns each link into a centre and a base radius, taken from
 * an entity's interpolated bounding box or from a block centre. It then smooths the link's
 * remaining fraction and passes it to ring. ring builds a plane facing the camera and emits a
 * faint full track, a brighter partial arc and a pulsing head, using arc and billboard to write
 * quads through RenderVerts.
 */
package com.melvinia.client.render;

import com.melvinia.client.SiphonClientState;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws an energy ring around each live siphon link's target, an entity or a block, facing the camera.
 * The ring fills with the smoothed fraction of work left, with a pulsing glow at its head.
 */
public final class SiphonRenderer {

    private SiphonRenderer() {}

    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("melvinia", "textures/fx/magic_glow.png");

    public static void render(WorldRenderContext context) {
        ClientLevel level = Minecraft.getInstance().level;
        // These returns happen before the profiler push, so push and pop stay balanced.
        if (level == null) return;
        Map<Integer, SiphonClientState.Link> links = SiphonClientState.links();
        if (links.isEmpty()) return;

        Profiler.get().push("melvinia_ring");
        Vec3 cam = context.camera().position();
        float pt = context.tickCounter().getGameTimeDeltaPartialTick(false);
        double tSeconds = Util.getMillis() / 1000.0;

        PoseStack poseStack = context.matrixStack();
        poseStack.pushPose();
        // Shifting by the camera makes the world-space positions later passed to RenderVerts
        // camera-relative.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vc = context.consumers().getBuffer(GlowLayers.ADDITIVE_OVERLAY.apply(GLOW));

        for (var entry : links.entrySet()) {
            int key = entry.getKey();
            SiphonClientState.Link link = entry.getValue();
            Vec3 center;
            double r;
            // Kind 1 targets an entity, and any other kind is read as a packed block position.
            if (link.kind() == 1) {
                Entity e = level.getEntity(link.entity());
                if (e == null) continue;
                // Centre at half height of the partial-tick position, with radius half the larger
                // box dimension; for example, width 0.6 and height 1.8 give 0.9.
                center = e.getPosition(pt).add(0, e.getBbHeight() * 0.5, 0);
                r = Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5;
            } else {
                center = Vec3.atCenterOf(BlockPos.of(link.pos()));
                // A block gets radius 0.5, which ring turns into a ring radius of 0.725.
                r = 0.5;
            }
            float left = SiphonClientState.smoothLeft(key, link.left());
            ring(vc, pose, cam, center, r, left, tSeconds);
        }
        poseStack.popPose();
        Profiler.get().pop();
    }

    /**
     * A camera-facing ring around {@code center}, sized from {@code r}: a faint full track, a brighter arc
     * from the top covering {@code leftFraction} of the circle, and a pulsing glow at the arc's end.
     */
    private static void ring(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vec3 center, double r,
            float leftFraction, double tSeconds) {
        Vec3 toCam = cam.subtract(center).normalize();
        // When the camera is nearly straight above or below the centre, the cross product with
        // world up collapses, so the x axis stands in.
        Vec3 side = toCam.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
        Vec3 u = side.normalize();
        // u and v are unit vectors spanning the plane facing the camera, and angle θ maps to
        // center + cosθ·u + sinθ·v.
        Vec3 v = u.cross(toCam).normalize();

        // Keeps the ring outside the target: r 0.9 gives 1.225.
        double ringRadius = r * 1.25 + 0.1;
        // Both arcs start at angle −π/2, the −v direction, so the fill begins where the track
        // does.
        double baseStart = -Math.PI / 2;
        int baseSegs = 40;
        arc(vc, pose, center, u, v, ringRadius, baseStart, baseStart + 2 * Math.PI, baseSegs, 0.022,
                FxSprites.DEEP_R * 1.4f, FxSprites.DEEP_G * 2.0f, FxSprites.DEEP_B * 1.4f, 0.22f);
        // A fill below 0.005 draws no arc and no head.
        float left = Mth.clamp(leftFraction, 0f, 1f);
        if (left > 0.005f) {
            double end = baseStart + 2 * Math.PI * left;
            // Segment count scales with the fill, with a floor of two: left 0.5 gives 20 segments
            // over half the circle, and left 0.03 gives 2.
            arc(vc, pose, center, u, v, ringRadius, baseStart, end, Math.max(2, (int) (baseSegs * left)), 0.03,
                    0.70980394f, 0.62352943f, 0.68235296f, 0.85f);
            Vec3 head = center.add(u.scale(Math.cos(end) * ringRadius)).add(v.scale(Math.sin(end) * ringRadius));
            // The head's half-size swings between 0.03 and 0.07, with a period of about 0.52 s
            // (2π/12).
            double pulse = 0.05 + 0.02 * Math.sin(tSeconds * 12.0);
            billboard(vc, pose, cam, head, pulse, 1.0f, 0.94f, 0.99f, 0.95f);
        }
    }

    /**
     * A ribbon of quads along an arc of radius {@code radius} in the plane {@code u}/{@code v}, each quad
     * extending {@code width} inward and outward from the arc.
     */
    private static void arc(VertexConsumer vc, Matrix4f pose, Vec3 center, Vec3 u, Vec3 v,
            double radius, double startAngle, double endAngle, int segments, double width,
            float r, float g, float b, float a) {
        // Each segment is its own four-vertex quad, so neighbouring segments repeat the shared
        // edge.
        for (int i = 0; i < segments; i++) {
            double a0 = startAngle + (endAngle - startAngle) * i / segments;
            double a1 = startAngle + (endAngle - startAngle) * (i + 1) / segments;
            Vec3 p0 = center.add(u.scale(Math.cos(a0) * radius)).add(v.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(u.scale(Math.cos(a1) * radius)).add(v.scale(Math.sin(a1) * radius));
            // Radial offsets make the ribbon span radius−width to radius+width; for example,
            // radius 0.725 and width 0.03 give 0.695 to 0.755.
            Vec3 d0 = p0.subtract(center).normalize().scale(width);
            Vec3 d1 = p1.subtract(center).normalize().scale(width);
            // Texture u stays at the 0.5 column, while v runs from 0 on the outer edge to 1 on the
            // inner edge across the ribbon.
            RenderVerts.texturedVertex(vc, pose, p0.add(d0), 0.5f, 0.0f, r, g, b, a);
            RenderVerts.texturedVertex(vc, pose, p0.subtract(d0), 0.5f, 1.0f, r, g, b, a);
            RenderVerts.texturedVertex(vc, pose, p1.subtract(d1), 0.5f, 1.0f, r, g, b, a);
            RenderVerts.texturedVertex(vc, pose, p1.add(d1), 0.5f, 0.0f, r, g, b, a);
        }
    }

    private static void billboard(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vec3 pos, double size,
            float r, float g, float b, float a) {
        Vec3 toCam = cam.subtract(pos);
        if (toCam.lengthSqr() < 1.0e-6) return;
        Vec3 forward = toCam.normalize();
        // World x replaces world up within about 18 degrees of vertical, keeping the cross product
        // from collapsing.
        Vec3 up = Math.abs(forward.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // right and up2 have length size, so the quad measures twice size along each side.
        Vec3 right = forward.cross(up).normalize().scale(size);
        Vec3 up2 = right.cross(forward).normalize().scale(size);
        RenderVerts.texturedVertex(vc, pose, pos.subtract(right).subtract(up2), 0, 0, r, g, b, a);
        RenderVerts.texturedVertex(vc, pose, pos.subtract(right).add(up2), 0, 1, r, g, b, a);
        RenderVerts.texturedVertex(vc, pose, pos.add(right).add(up2), 1, 1, r, g, b, a);
        RenderVerts.texturedVertex(vc, pose, pos.add(right).subtract(up2), 1, 0, r, g, b, a);
    }

}
