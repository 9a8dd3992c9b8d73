package com.melvinia.client;

import com.melvinia.client.render.FlowRenderClient;
import com.melvinia.item.ModItems;
import com.melvinia.network.StylusSeverPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.transport.StylusMode;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * Break mode's pick and fire. While the local player holds the Stylus in break mode,
 * the link nearest their view ray within reach is picked and a sever request for it
 * is sent to the server.
 */
public final class StylusBreakClient {
    private StylusBreakClient() {}

    private static final double REACH = 14.0;
    // How far the view ray may pass from a link for it to count as struck.
    private static final double GRAZE = 1.5;

    /** Attempts a sever at the crosshair; true if a strike was sent. */
    public static boolean tryBreak() {
        Minecraft mc = Minecraft.getInstance();
        // No pick while any screen is open.
        if (mc.player == null || mc.level == null || mc.gui.screen() != null) return false;
        if (!mc.player.getMainHandItem().is(ModItems.STYLUS)) return false;
        if (StylusMode.of(mc.player.getMainHandItem()) != StylusMode.BREAK) return false;

        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1f);
        FlowRenderClient.PickEdge best = null;
        double bestT = Double.MAX_VALUE;
        for (FlowRenderClient.PickEdge pe : FlowRenderClient.picks()) {
            Vec3[] pts = pe.pts();
            // Each pair of adjacent points is one segment. An entry with fewer than two points is
            // never picked.
            for (int i = 0; i + 1 < pts.length; i++) {
                Vec3 a = pts[i], b = pts[i + 1];
                // Closest approach between the view ray and the polyline segment.
                Vec3 d1 = look, d2 = b.subtract(a), r = eye.subtract(a);
                double aa = d1.dot(d1), ee = d2.dot(d2), ff = d2.dot(r);
                double cc = d1.dot(r), bb = d1.dot(d2);
                double den = aa * ee - bb * bb;
                // Ray parameter for the infinite lines, then the segment point clamped to its ends.
                double lineT = den < 1e-9 ? 0 : (bb * ff - ee * cc) / den;
                // A zero-length segment collapses to its start point.
                double s = Math.max(0, Math.min(1, ee < 1e-9 ? 0 : (lineT * bb + ff) / ee));
                // The ray parameter is recomputed for the clamped segment point, and points behind
                // the eye are held at the eye.
                double t = Math.max(0, (bb * s - cc) / aa);
                // Beyond 14 view-vector lengths along the ray is out of reach.
                if (t > REACH) continue;
                Vec3 rayPt = eye.add(look.scale(t));
                Vec3 segPt = a.add(d2.scale(s));
                // Squared distances are compared: within 2.25, i.e. 1.5 blocks.
                if (rayPt.distanceToSqr(segPt) > GRAZE * GRAZE) continue;
                // The hit nearest along the ray wins, not the one closest to the ray.
                if (t < bestT) { bestT = t; best = pe; }
            }
        }
        if (best == null) return false;
        // The request carries the picked link's sender and its raw end point.
        Vec3 a = best.rawEnd();
        // The end point is narrowed to floats for the request.
        ClientPlayNetworking.send(
                new StylusSeverPayload(best.sender().asLong(),
                        (float) a.x, (float) a.y, (float) a.z));
        // The swing plays only once a request has been sent.
        mc.player.swing(InteractionHand.MAIN_HAND,
                mc.player.getMainHandItem().getAttackAnimation(), false);
        return true;
    }
}
