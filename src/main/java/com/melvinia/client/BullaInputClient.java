/*
 * Routes a client input to a bulla. When no screen is open, it casts the player's look ray against
 * the current bulla positions from BullaClientState. On a hit it sends an ActPayload with the
 * chosen id and the input kind, then swings the main hand; otherwise tryAct returns false so the
 * input falls through.
 */
package com.melvinia.client;

import com.melvinia.network.BullaPayloads;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Client-side bulla input routing: picks the nearest bulla whose sphere the look ray passes
 *  through, within reach and in front of any targeted block. */
public final class BullaInputClient {
    private BullaInputClient() {}

    private static final double REACH = 4.5;
    private static final double BUBBLE_RADIUS = 0.55;

    /** @return true to consume the input; false passes through to vanilla handling. */
    public static boolean tryAct(byte kind) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null) return false;
        Long targetId = targetedBulla(mc);
        if (targetId == null) return false;
        ClientPlayNetworking.send(new BullaPayloads.ActPayload(targetId, kind));
        mc.player.swing(InteractionHand.MAIN_HAND, mc.player.getMainHandItem().getAttackAnimation(), false);
        return true;
    }

    private static Long targetedBulla(Minecraft mc) {
        List<BullaClientState.VisBulla> visible = BullaClientState.bullae(mc.level.getGameTime());
        if (visible.isEmpty()) return null;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1f);
        double reach = REACH;
        // A targeted block closer than REACH shortens the range, so a bulla behind that block
        // cannot be picked.
        if (mc.hitResult instanceof BlockHitResult bhr && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            reach = Math.min(reach, eye.distanceTo(bhr.getLocation()));
        }
        Long best = null;
        double bestDist = reach;
        for (BullaClientState.VisBulla b : visible) {
            // Raw extrapolated position at this tick.
            Vec3 c = b.position(mc.level.getGameTime(), 0f);
            Vec3 oc = c.subtract(eye);
            double t = oc.dot(look);
            // t is the distance along the look ray. bestDist starts at reach and shrinks to each
            // hit, so a later bulla must be nearer to win. Example: with the eye at the origin
            // looking along +x, a bulla at (3, 0.4, 0) gives t 3 and a side distance of 0.4, which
            // is inside 0.55, so it is taken.
            if (t < 0 || t > bestDist) continue;
            Vec3 closest = look.scale(t);
            if (oc.subtract(closest).length() <= BUBBLE_RADIUS) {
                bestDist = t;
                best = b.id();
            }
        }
        return best;
    }
}
