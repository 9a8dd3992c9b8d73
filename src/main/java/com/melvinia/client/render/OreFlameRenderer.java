package com.melvinia.client.render;

import com.melvinia.client.GlassLine;
import com.melvinia.client.SunstoneClientState;
import com.melvinia.client.TerrainIndex;
import com.melvinia.config.ClientState;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.reveal.OreSightTable;
import com.melvinia.reveal.RevealTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws a pulsing, camera-facing flame over each nearby ore cluster found by
 * {@link TerrainIndex} while ore sight is active. Flames are tinted from a
 * neutral colour towards the gem's own colour as the player comes closer,
 * scale with the ore's power and fade out at the edge of the sight radius.
 */
public final class OreFlameRenderer {
    private OreFlameRenderer() {
    }

    private static final int MAX_FLAMES = 24;
    private static final double IDENTITY_NEAR = 6.0;
    private static final double EDGE_FADE = 6.0;
    private static final float FLAME_ALPHA = 0.46F;
    // Flame size grows with the logarithm of the ore's power between these bounds.
    private static final float ORE_MIN_POWER = 10.0F;
    private static final float ORE_MAX_POWER = 600.0F;
    private static final float ORE_BASE_MIN = 0.62F;
    private static final float ORE_BASE_MAX = 1.15F;

    private record Flame(Vec3 center, OreSightTable.Entry gem, int count, float phase) {
    }

    // Frame clock: game time and partial tick of the previous frame.
    private static long lastDtTick = Long.MIN_VALUE;
    private static float lastDtDelta;
    // Animation clock in ticks, wrapped to keep float precision.
    private static float beatClock;
    /**
     * The sine period is 2π / 0.115 ≈ 54.64 ticks. Wrapping on whole periods keeps both the pulse
     * and the ring phase continuous.
     */
    private static final float BEAT_WRAP = 5463.639F; // 100 beat periods at 0.115 rad per tick
    /**
     * A negative value means unset, so the next frame takes the clarity target directly.
     */
    private static float clarityVis = -1.0F;
    private static RevealTier activeTier;
    // Ore radius of the active tier, used for the edge fade.
    private static int flamesRadius = 25;

    /**
     * Resets the frame clock, the animation clock, the eased visibility and the
     * radius to their initial state.
     */
    public static void reset() {
        // After a reset the next frame advances the clock by exactly 1 and takes the clarity
        // target at once.
        lastDtTick = Long.MIN_VALUE;
        lastDtDelta = 0.0F;
        beatClock = 0.0F;
        clarityVis = -1.0F;
        activeTier = null;
        flamesRadius = 25;
    }

    public static void render(WorldRenderContext ctx) {
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        var stack = ctx.matrixStack();
        Camera camera = ctx.camera();
        if (mc.player == null || level == null || stack == null || ctx.consumers() == null || camera == null) return;
        Vec3 playerPos = mc.player.position();
        RevealTier t = SunstoneClientState.oreSightTier();
        if (t == null) return;
        if (activeTier != null && activeTier != t) {
            activeTier = t;
        }
        activeTier = t;
        // Ticks elapsed since the last frame, capped at 4; 1 on the first frame or after time went back.
        long tick = level.getGameTime();
        float pt = ctx.tickCounter().getGameTimeDeltaPartialTick(false);
        // Example: the tick advances by 1 while the partial tick drops from 0.8 to 0.3, giving
        // 0.5. A long stall advances the clock by at most 4 ticks.
        float interp = lastDtTick == Long.MIN_VALUE || tick < lastDtTick
                ? 1.0F
                : Mth.clamp((tick - lastDtTick) + (pt - lastDtDelta), 0.0F, 4.0F);
        lastDtTick = tick;
        lastDtDelta = pt;
        beatClock += interp;
        if (beatClock >= BEAT_WRAP) {
            beatClock -= BEAT_WRAP;
        }

        List<Flame> flames = new ArrayList<>();
        List<OreSightTable.Entry> gems = OreSightTable.entries();
        boolean powered = t == RevealTier.POWERED_SUNSTONE;
        for (var c : TerrainIndex.clusters(playerPos, t.oreRadius(), MAX_FLAMES, powered)) {
            if (c.gemIndex() < 0 || c.gemIndex() >= gems.size()) continue; // unknown gem
            flames.add(new Flame(c.center(),
                    gems.get(c.gemIndex()),
                    c.count(),
                    (float) ((c.center().hashCode() & 0xFFFF) * 0.003)));
        }
        // The radius is kept up to date even when no flame is drawn this frame.
        flamesRadius = t.oreRadius();
        if (flames.isEmpty()) return;
        // One-time hint the first time flames are shown.
        if (!ClientState.INSTANCE.oreFlamesHintShown()) {
            // The hint is marked shown before the messages go out, so it is not repeated.
            ClientState.INSTANCE.setOreFlamesHintShown();
            GlassLine.oreBurns(t.oreRadius());
            if (mc.player != null) {
                mc.player.sendSystemMessage(
                        Component.literal("Ore burns for you within " + t.oreRadius() + " blocks.")
                                .withStyle(ChatFormatting.GRAY));
            }
        }
        // Ease the visibility towards the clarity target; jump to it on the first frame.
        float tgt = SunstoneClientState.clarityMul();
        // With interp 1 the gap closes by 35% per tick. From about 2.86 ticks on it closes fully.
        clarityVis = clarityVis < 0.0F ? tgt : clarityVis + (tgt - clarityVis) * Math.min(1.0F, interp * 0.35F);
        float vis = clarityVis;
        // The eased value is still stored, so fading resumes from it next frame.
        if (vis <= 0.02F) return; // practically invisible

        Vec3 cam = camera.position();
        VertexConsumer vc = ctx.consumers().getBuffer(GlowLayers.textBackgroundSeeThrough());
        for (Flame f : flames) {
            drawFlame(stack, vc, camera, f, cam, playerPos, beatClock, vis);
        }
    }

    private static void drawFlame(PoseStack stack, VertexConsumer vc, Camera camera,
                                   Flame f, Vec3 cam, Vec3 player, float time, float vis) {
        double d = player.distanceTo(f.center());
        // Fade out over the last blocks before the sight radius.
        float edge = (float) Mth.clamp((flamesRadius + 1 - d) / EDGE_FADE, 0, 1);
        if (edge <= 0.01F) return;
        // Blend from the neutral colour to the gem's colour between identityFar and IDENTITY_NEAR.
        double far = f.gem().identityFar();
        // The blend is 0 at identityFar or beyond and 1 within 6 blocks, and squaring holds the
        // neutral colour longer. identityFar has to exceed IDENTITY_NEAR for this range to hold.
        float farT = (float) Mth.clamp((far - d) / (far - IDENTITY_NEAR), 0, 1);
        float kg = farT * farT;
        float r = Mth.lerpInt(kg, 0x3FE0E4 >> 16 & 0xFF, f.gem().rgb() >> 16 & 0xFF) / 255F;
        float g = Mth.lerpInt(kg, 0x3FE0E4 >> 8 & 0xFF, f.gem().rgb() >> 8 & 0xFF) / 255F;
        float b = Mth.lerpInt(kg, 0x3FE0E4 & 0xFF, f.gem().rgb() & 0xFF) / 255F;
        // Power 600 or more gives full alpha weight, and power 0 keeps 55%.
        float powerShare = Mth.clamp(f.gem().power() / ORE_MAX_POWER, 0F, 1F);
        // Power 10 or less gives 0.62, 600 or more gives 1.15, and about 77.5 gives 0.885. Each
        // block in the cluster adds 4%, up to 6 blocks, so at most ×1.24.
        float base = Mth.lerp(
                (float) Mth.clamp(
                        Math.log(Math.max(1F, f.gem().power()) / ORE_MIN_POWER)
                                / Math.log(ORE_MAX_POWER / ORE_MIN_POWER),
                        0.0,
                        1.0),
                ORE_BASE_MIN,
                ORE_BASE_MAX)
                * (1F + Math.min(f.count(), 6) * 0.04F)
                * f.gem().sizeMul();
        // Pulse: two sharp sine lobes per period, offset by each flame's own phase.
        float phase = f.phase();
        // The 8th power narrows each lobe. The second lobe follows 0.75 rad later at 60% weight,
        // so basePulse swings upward from 0.8.
        double lobe1 = Math.pow(Math.max(0.0, Math.sin(time * 0.115F + phase)), 8.0);
        double lobe2 = Math.pow(Math.max(0.0, Math.sin(time * 0.115F + phase - 0.75F)), 8.0);
        float pulse = (float) (lobe1 + 0.6 * lobe2);
        float basePulse = 0.8F + 0.28F * pulse;
        float alpha = FLAME_ALPHA * basePulse * (0.55F + 0.45F * powerShare) * edge * vis;

        stack.pushPose();
        stack.translate(f.center().x - cam.x, f.center().y - cam.y, f.center().z - cam.z);
        // Rotating by the camera turns the discs and the ring to face the viewer.
        stack.rotate(camera.rotation());

        Matrix4f pose = stack.last().pose();
        // Core, middle and outer glow discs.
        float r0 = base * (0.34F + 0.05F * pulse);
        SunstoneRevealRenderer.ghostDisc(vc, pose, 0, 0, r0, r, g, b, Math.min(1.0F, alpha * 1.25F));
        SunstoneRevealRenderer.ghostDisc(vc, pose, 0, 0, base * 0.85F, r, g, b, alpha * 0.55F);
        SunstoneRevealRenderer.ghostDisc(vc, pose, 0, 0, base * 1.45F, r, g, b, alpha * 0.22F);

        // A ring expanding outward once per pulse period, fading as it grows.
        float ringProgress = (float) ((time * 0.115F + phase) / Math.PI % 1.0);
        if (ringProgress > 0) {
            // The ring starts at r0 at full visibility and nearer base × 1.1 as visibility drops,
            // then grows to base × 1.8. Its alpha rises over the first eighth and then falls
            // linearly, scaled by edge but not by vis.
            SunstoneRevealRenderer.ghostRing(vc, pose, Mth.lerp(ringProgress, Mth.lerp(1.0F - vis, r0, base * 1.1F), base * 1.8F), base * 0.15F,
                    r, g, b, 0.161F * Mth.clamp(ringProgress * 8.0F, 0.0F, 1.0F) * (1.0F - ringProgress) * edge);
        }

        stack.popPose();
    }
}
