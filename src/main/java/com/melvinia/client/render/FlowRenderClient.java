package com.melvinia.client.render;

import com.melvinia.client.FlowNetClientState;
import com.melvinia.network.FlowNetPayload;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws every synced flow link as a sagging thread from its sender to its end: violet for numen,
 * gold for items. A flowing link carries bright packets toward its end, a paused one holds a
 * steady dimmer light and an idle one is faint. The polylines drawn are kept for break mode's
 * pick ({@link #picks()}).
 */
public final class FlowRenderClient {

    private FlowRenderClient() {}

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");
    private static final int SEGMENTS = 16;
    private static final double WIDTH = 0.07;
    /** Packets repeat every this many blocks along a flowing thread. */
    private static final double PACKET_SPACING = 1.6;

    /** One drawn link: its sender, the polyline as drawn, and the edge's unmoved end point. */
    public record PickEdge(BlockPos sender, Vec3[] pts, Vec3 rawEnd) {}

    private static final List<PickEdge> PICKS = new ArrayList<>();

    /** The links drawn in the last frame. */
    public static List<PickEdge> picks() {
        return PICKS;
    }

    public static void render(WorldRenderContext context) {
        // Cleared first, so nothing stale can be picked once the links stop being drawn.
        PICKS.clear();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        List<FlowNetClientState.VisEdge> edges = FlowNetClientState.edges();
        if (edges.isEmpty()) return;

        Vec3 cam = context.camera().position();
        float time = RenderClock.now(level, context.tickCounter().getGameTimeDeltaPartialTick(false));
        PoseStack poseStack = context.matrixStack();
        poseStack.pushPose();
        // With the camera subtracted in the pose, every vertex below is given in world coordinates.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f m = poseStack.last().pose();
        VertexConsumer vc = context.consumers().getBuffer(GlowLayers.ADDITIVE.apply(WHITE));

        for (FlowNetClientState.VisEdge edge : edges) {
            Vec3[] pts = thread(edge);
            PICKS.add(new PickEdge(edge.sender(), pts, edge.end()));
            int r = edge.kindItem() ? 0xE8 : RenderVerts.to255(FxSprites.DEEP_R * 1.4);
            int g = edge.kindItem() ? 0xB0 : RenderVerts.to255(FxSprites.DEEP_G * 2.0);
            int b = edge.kindItem() ? 0x48 : RenderVerts.to255(FxSprites.DEEP_B * 1.4);
            // Faster packets for a higher rate, capped so a huge rate does not strobe.
            double phase = time * (0.04 + 0.01 * Math.min(edge.rate(), 10.0f));
            double along = 0;
            for (int i = 0; i < SEGMENTS; i++) {
                double step = pts[i].distanceTo(pts[i + 1]);
                int aA = alpha(edge.state(), along, phase);
                int aB = alpha(edge.state(), along + step, phase);
                segment(vc, m, cam, pts[i], pts[i + 1], aA, aB, r, g, b);
                along += step;
            }
        }
        poseStack.popPose();
    }

    /**
     * The thread's points from start to end, sagging under its own weight. An end that is not raw
     * is a block centre, so it is pulled half a block toward the other end to leave the block.
     */
    private static Vec3[] thread(FlowNetClientState.VisEdge edge) {
        Vec3 a = edge.start(), b = edge.end();
        Vec3 dir = b.subtract(a);
        double len = dir.length();
        if (len > 1.0) {
            Vec3 half = dir.scale(0.5 / len);
            if (!edge.rawStart()) a = a.add(half);
            if (!edge.rawEnd()) b = b.subtract(half);
        }
        // The sag grows with length, up to a block and a half at the middle.
        double sag = Math.min(1.5, len * 0.06);
        Vec3[] pts = new Vec3[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            double t = (double) i / SEGMENTS;
            pts[i] = a.add(b.subtract(a).scale(t)).add(0, -sag * 4 * t * (1 - t), 0);
        }
        return pts;
    }

    /** Brightness at {@code along} blocks from the start for the link's state. */
    private static int alpha(byte state, double along, double phase) {
        if (state == FlowNetPayload.STATE_FLOWING) {
            float train = (float) (0.5 + 0.5 * Math.sin((along / PACKET_SPACING - phase) * Math.PI * 2));
            return 70 + (int) (170 * train * train * train);
        }
        return state == FlowNetPayload.STATE_PAUSED ? 90 : 40;
    }

    /** One camera-facing ribbon segment: bright along its spine, fading to nothing at its edges. */
    private static void segment(VertexConsumer vc, Matrix4f m, Vec3 cam, Vec3 a, Vec3 b,
                                int aAlpha, int bAlpha, int r, int g, int bl) {
        Vec3 tangent = b.subtract(a);
        Vec3 side = tangent.cross(cam.subtract(a.add(b).scale(0.5)));
        // Seen end-on the segment has no width to show.
        if (side.lengthSqr() < 1e-12) return;
        Vec3 w = side.normalize().scale(WIDTH * 0.5);
        RenderVerts.flowVertex(vc, m, a.x - w.x, a.y - w.y, a.z - w.z, r, g, bl, 0);
        RenderVerts.flowVertex(vc, m, a.x, a.y, a.z, r, g, bl, aAlpha);
        RenderVerts.flowVertex(vc, m, b.x, b.y, b.z, r, g, bl, bAlpha);
        RenderVerts.flowVertex(vc, m, b.x - w.x, b.y - w.y, b.z - w.z, r, g, bl, 0);
        RenderVerts.flowVertex(vc, m, a.x, a.y, a.z, r, g, bl, aAlpha);
        RenderVerts.flowVertex(vc, m, a.x + w.x, a.y + w.y, a.z + w.z, r, g, bl, 0);
        RenderVerts.flowVertex(vc, m, b.x + w.x, b.y + w.y, b.z + w.z, r, g, bl, 0);
        RenderVerts.flowVertex(vc, m, b.x, b.y, b.z, r, g, bl, bAlpha);
    }
}
