/*
 * Draws billboarded glows, rays and motes at sky distance whenever the local player is using a
 * RevealingItem, and clears its state once they stop. render runs per frame: it advances a shared
 * tick clock, eases the sun crown, moon crown and drinking strengths toward targets from gaze and
 * sky visibility, detects the moment the held light becomes full, then calls the draw helpers.
 * Every helper pushes a pose translated camera-relative to its anchor and rotated by the camera,
 * so it draws flat shapes facing the viewer on the local x-y plane. All animation reads the static
 * clock, so reset must run before a fresh session.
 */
package com.melvinia.client.render;

import com.melvinia.client.SunstoneClientState;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.RevealTier;
import com.melvinia.reveal.RevealingItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Sky effects drawn while a revealing item is in use: a crown of rays over the sun, a calmer mirror
 * of it over the moon, motes streaming from the sun toward the player while staring at it, and a
 * flash when the held light reaches its maximum.
 */
public final class SunStareRenderer {
    private SunStareRenderer() {}

    /**
     * Effects are anchored this many blocks from the camera along the sun or moon direction, and
     * CORE_R is the base radius every size is a multiple of.
     */
    private static final float SKY_DIST = 140f;
    private static final float CORE_R = 7f;
    /**
     * Per-tick easing rates: rising strengths move 12% of the remaining gap per tick, falling ones
     * 20%.
     */
    private static final float RAMP_IN = 0.12f;
    private static final float RAMP_OUT = 0.2f;

    /**
     * Outer rays are spread evenly around the core and inner rays sit between them with a fixed
     * angular offset.
     */
    private static final int RAYS_OUTER = 12;
    private static final int RAYS_INNER = 8;
    /**
     * Radians per tick; the opposite signs make the two ray sets turn in opposite directions.
     */
    private static final float ROT_OUTER = 0.006f;
    private static final float ROT_INNER = -0.0038f;

    /**
     * Each strand is a helix of motes; a mote's cycle is STREAM_CYCLE plus up to 15 extra ticks,
     * so the motes drift out of step.
     */
    private static final int STRANDS = 3;
    private static final int MOTES_PER_STRAND = 7;
    private static final float STREAM_CYCLE = 52f;
    private static final float HELIX_COILS = 2.5f;

    /**
     * The finale ring lasts FLASH_TICKS and the echo ring starts ECHO_DELAY ticks after it.
     */
    private static final float FLASH_TICKS = 18f;
    private static final float ECHO_DELAY = 6f;

    // Sparks scattered by the finale flash.
    private static final int RAIN_SPARKS = 10;
    private static final float RAIN_TICKS = 26f;

    // Warm gold for the rays, outer glows and motes
    private static final float SUN_R = 1.0f, SUN_G = 0.88f, SUN_B = 0.55f;
    // White-gold for the cores
    private static final float SUN_CR = 1.0f, SUN_CG = 0.97f, SUN_CB = 0.86f;
    // Pale blue for the moon glows
    private static final float MOON_R = 0.7f, MOON_G = 0.77f, MOON_B = 1.0f;
    // Near-white blue for the moon core and sparks
    private static final float MOON_CR = 0.9f, MOON_CG = 0.94f, MOON_CB = 1.0f;

    /**
     * Ticks accumulated since the last reset, including partial ticks; drives every pulse,
     * rotation and timeline.
     */
    private static float clock = 0f;
    /**
     * Long.MIN_VALUE marks that no frame has been timed yet, so the next frame uses a delta of one
     * tick.
     */
    private static long lastDtTick = Long.MIN_VALUE;
    private static float lastDtDelta = 0f;
    /**
     * Smoothed strengths in the range 0 to 1, eased each frame toward targets computed in render.
     */
    private static float sunCrown = 0f;
    private static float moonCrown = 0f;
    private static float drinking = 0f;
    // Whether the light was full last frame; the finale starts when it becomes full
    private static boolean wasFull = false;
    /**
     * Clock value when the finale began; negative infinity means no finale has run since the last
     * reset.
     */
    private static float flashStart = Float.NEGATIVE_INFINITY;

    // Clears all animation state
    public static void reset() {
        clock = 0f;
        lastDtTick = Long.MIN_VALUE;
        lastDtDelta = 0f;
        sunCrown = 0f;
        moonCrown = 0f;
        drinking = 0f;
        wasFull = false;
        flashStart = Float.NEGATIVE_INFINITY;
    }

    /**
     * Must be called once per rendered frame, since each call advances the clock by the elapsed
     * frame time.
     */
    public static void render(WorldRenderContext context) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) return;

        ItemStack using = player.getUseItem();
        boolean drawing = player.isUsingItem() && using.getItem() instanceof RevealingItem;
        // Only clears when something is still visible, so idle frames cost nothing while keeping
        // the reset a one-time event.
        if (!drawing) {
            if (sunCrown > 0f || moonCrown > 0f || drinking > 0f) reset();
            return;
        }

        long gameTime = level.getGameTime();
        // Frame delta in ticks, including partial tick progress, capped at 4
        float partial = context.tickCounter().getGameTimeDeltaPartialTick(false);
        float dt = 1f;
        // Example: last frame at tick 100 with partial 0.8, now tick 101 with partial 0.3, gives 1
        // + (0.3 - 0.8) = 0.5 ticks. A game time that went backwards keeps dt at 1.
        if (lastDtTick != Long.MIN_VALUE && gameTime >= lastDtTick) {
            dt = Mth.clamp(gameTime - lastDtTick + (partial - lastDtDelta), 0f, 4f);
        }
        // Timing is recorded before the early return below, so skipped frames still keep the clock
        // continuous.
        lastDtTick = gameTime;
        lastDtDelta = partial;
        clock += dt;

        PoseStack pose = context.matrixStack();
        if (pose == null || context.consumers() == null) return;

        Camera camera = context.camera();
        Vec3 cam = camera.position();
        Vec3 look = player.getViewVector(partial);

        // The sun direction lies in the x-y plane: an angle of 0 points straight up and 90 degrees
        // points toward negative x.
        float a = camera.attributeProbe().getValue(EnvironmentAttributes.SUN_ANGLE, partial)
                * Mth.DEG_TO_RAD;
        Vec3 sunDir = new Vec3(-Math.sin(a), Math.cos(a), 0.0);
        // The moon sits opposite the sun
        Vec3 moonDir = sunDir.scale(-1.0);
        RevealingItem revealer = (RevealingItem) using.getItem();
        RevealTier tier = revealer.revealTier();
        // Powered sunstone brightens every effect by 15%; moon strength is multiplied by it as
        // well.
        float tierBrightness = tier == RevealTier.POWERED_SUNSTONE ? 1.15f : 1f;

        // All effects share this one buffer, so draw order inside this method decides layering.
        VertexConsumer crownBuffer = context.consumers().getBuffer(GlowLayers.textBackgroundSeeThrough());

        boolean openSky = !level.isRaining()
                && level.canSeeSky(BlockPos.containing(player.getEyePosition()));

        boolean sunVisible = openSky
                && level.isBrightOutside()
                && sunDir.y > 0.06
                && !SunstoneClientState.blackSunUp(level);
        // Maps gaze alignment linearly: a dot product of 0.25 or less gives 0, 0.70 or more gives
        // 1, and 0.5 gives about 0.56.
        float sunTarget = sunVisible
                ? Mth.clamp(((float) look.dot(sunDir) - 0.25f) / 0.45f, 0f, 1f) : 0f;
        // Exponential approach toward the target; dt is capped at 4, so the factor stays below 1
        // and the strength cannot overshoot.
        sunCrown += (sunTarget - sunCrown)
                * Math.min(1f, dt * (sunTarget > sunCrown ? RAMP_IN : RAMP_OUT));

        boolean staring = Clarity.staringAtSun(level, player);
        drinking += ((staring ? 1f : 0f) - drinking) * Math.min(1f, dt * (staring ? RAMP_IN : RAMP_OUT));

        // wasFull is updated whether or not the player is staring, so a light that fills while
        // looking away starts no finale later.
        boolean full = SunstoneClientState.liveLight() >= Clarity.max(tier);
        // Rising edge only: a finale starts on the first frame the light is full while staring.
        if (staring && full && !wasFull) flashStart = clock;
        wasFull = full;

        float flash = 0f;
        if (flashStart != Float.NEGATIVE_INFINITY) {
            float flashAge = clock - flashStart;
            // flash falls linearly from 1 at the start to 0 after FLASH_TICKS and then stays 0
            // until the window closes.
            if (flashAge <= FLASH_TICKS + ECHO_DELAY) {
                flash = 1f - Mth.clamp((clock - flashStart) / FLASH_TICKS, 0f, 1f);
            }
        }

        if (sunCrown > 0.01f) {
            Vec3 center = cam.add(sunDir.scale(SKY_DIST));
            // The boost lengthens the outer rays and inner rays: up to 1.35 while drinking, and up
            // to 2.45 at the instant of a flash.
            drawCrown(pose, camera, crownBuffer, cam, center,
                    SUN_CR, SUN_CG, SUN_CB, SUN_R, SUN_G, SUN_B,
                    sunCrown * tierBrightness, 1f + 0.35f * drinking + 1.1f * flash);
            if (flashStart != Float.NEGATIVE_INFINITY) drawFinale(pose, camera, crownBuffer, cam, center);
        }

        if (drinking > 0.01f) {
            Vec3 sunCenter = cam.add(sunDir.scale(SKY_DIST));
            drawDrinking(pose, camera, crownBuffer, cam, sunCenter, look, partial, player);
        }

        boolean moonVisible = openSky && moonDir.y > 0.06;
        float moonTarget = moonVisible
                ? Mth.clamp(((float) look.dot(moonDir) - 0.25f) / 0.45f, 0f, 1f) : 0f;
        moonCrown += (moonTarget - moonCrown)
                * Math.min(1f, dt * (moonTarget > moonCrown ? RAMP_IN : RAMP_OUT));

        if (moonCrown > 0.01f) {
            // Moon energy ranges from 0.75 at a phase brightness of 1 down to 0.2625 at a
            // brightness of 0.
            float phase = DimensionType.MOON_BRIGHTNESS_PER_PHASE[level
                    .environmentAttributes().getValue(EnvironmentAttributes.MOON_PHASE, cam)
                    .index()];
            // Dimmer than the sun and scaled by the moon phase brightness
            float moonEnergy = (0.35f + 0.65f * phase) * 0.75f;
            Vec3 center = cam.add(moonDir.scale(SKY_DIST));
            drawMoonMirror(pose, camera, crownBuffer, cam, center, moonCrown * moonEnergy * tierBrightness);
        }
    }

    /**
     * s scales every alpha and boost scales ray lengths; the core colour paints inner discs and
     * inner rays, the ray colour the outer glows and outer rays.
     */
    private static void drawCrown(PoseStack pose, Camera camera, VertexConsumer consumer,
                                  Vec3 cam, Vec3 center,
                                  float coreR, float coreG, float coreB,
                                  float rayR, float rayG, float rayB,
                                  float s, float boost) {
        // Both pulses swing between 0.8 and 1.0 with different periods, so the core and the glow
        // do not breathe in step.
        float pulse = 0.9f + 0.1f * Mth.sin(clock * 0.055f);
        float pulse2 = 0.9f + 0.1f * Mth.sin(clock * 0.037f + 1.7f);

        // Translating by the offset from the camera draws in camera-relative space; the camera
        // rotation turns the local plane to face the viewer.
        pose.pushPose();
        pose.translate(center.x - cam.x, center.y - cam.y, center.z - cam.z);
        pose.rotate(camera.rotation());
        Matrix4f m = pose.last().pose();

        // Bright core with wider, fainter glows around it
        SunstoneRevealRenderer.ghostDisc(consumer, m, 0f, 0f, CORE_R * 0.85f * pulse,
                coreR, coreG, coreB, 0.62f * s);
        SunstoneRevealRenderer.ghostDisc(consumer, m, 0f, 0f, CORE_R * 1.9f * pulse2,
                rayR, rayG, rayB, 0.3f * s);
        SunstoneRevealRenderer.ghostDisc(consumer, m, 0f, 0f, CORE_R * 3.4f,
                rayR, rayG, rayB, 0.12f * s);
        // Halo ring
        SunstoneRevealRenderer.ghostRing(consumer, m, CORE_R * 2.7f * pulse2, 0.63f,
                rayR, rayG, rayB, 0.2f * s);

        for (int i = 0; i < RAYS_OUTER; i++) {
            float angle = clock * ROT_OUTER + Mth.TWO_PI * i / RAYS_OUTER;
            // The fract term gives each ray a fixed length factor between 0.75 and 1.25. For
            // example, ray 0 with boost 1 is 7 * (1.6 + 1.5 * 0.75) = 19.075 before the 0.82 to
            // 1.0 wobble.
            float length = CORE_R * (1.6f + 1.5f
                    * (0.75f + 0.5f * fract(i * 0.618034f)) * boost)
                    * (0.82f + 0.18f * Mth.sin(clock * 0.045f + i * 2.1f));
            ray(consumer, m, angle, CORE_R * 1.02f, CORE_R * 1.02f + length, 1.015f,
                    rayR, rayG, rayB, 0.34f * s);
        }

        // Inner rays turn the other way, use the core colour and are narrower, starting just
        // inside the core edge.
        for (int i = 0; i < RAYS_INNER; i++) {
            float angle = clock * ROT_INNER + Mth.TWO_PI * i / RAYS_INNER + 0.35f;
            float length = CORE_R * (1.0f + 0.5f * boost)
                    * (0.85f + 0.15f * Mth.sin(clock * 0.058f + i * 1.3f));
            ray(consumer, m, angle, CORE_R * 0.95f, CORE_R * 0.95f + length, 0.7f,
                    coreR, coreG, coreB, 0.26f * s);
        }

        pose.popPose();
    }

    // Cooler, calmer counterpart of the crown, drawn over the moon
    private static void drawMoonMirror(PoseStack pose, Camera camera, VertexConsumer consumer,
                                       Vec3 cam, Vec3 center, float s) {
        float pulse = 0.93f + 0.07f * Mth.sin(clock * 0.028f);

        pose.pushPose();
        pose.translate(center.x - cam.x, center.y - cam.y, center.z - cam.z);
        pose.rotate(camera.rotation());
        Matrix4f m = pose.last().pose();

        SunstoneRevealRenderer.ghostDisc(consumer, m, 0f, 0f, CORE_R * 0.8f * pulse,
                MOON_CR, MOON_CG, MOON_CB, 0.55f * s);
        SunstoneRevealRenderer.ghostDisc(consumer, m, 0f, 0f, CORE_R * 1.7f,
                MOON_R, MOON_G, MOON_B, 0.26f * s);
        SunstoneRevealRenderer.ghostDisc(consumer, m, 0f, 0f, CORE_R * 3f,
                MOON_R, MOON_G, MOON_B, 0.1f * s);
        SunstoneRevealRenderer.ghostRing(consumer, m, CORE_R * 4.6f
                        * (0.97f + 0.03f * Mth.sin(clock * 0.021f)), 0.49f,
                MOON_R, MOON_G, MOON_B, 0.16f * s);

        // Rings that keep expanding outward and fading
        int sheets = 3;
        for (int i = 0; i < sheets; i++) {
            // Each ring's phase loops every 95 ticks and the rings are offset by a third of a
            // loop, so one is always partway out.
            float phase = (clock / 95f + i / (float) sheets) % 1f;
            float radius = Mth.lerp(phase, CORE_R * 1.05f, CORE_R * 4.2f);
            // Alpha ramps in over the first 20% of the loop, then fades as (1 - phase). At phase
            // 0.2 that gives 0.2 * 0.8 = 0.16 times s.
            SunstoneRevealRenderer.ghostRing(consumer, m, radius, 0.7f,
                    MOON_R, MOON_G, MOON_B,
                    0.2f * (Mth.clamp(phase * 5f, 0f, 1f) * (1f - phase)) * s);
        }

        // A slowly orbiting ring of twinkling sparks
        int sparks = 8;
        // Each spark's brightness swings between 0.1 and 1.0 times s with its own offset, so the
        // sparks twinkle independently.
        for (int i = 0; i < sparks; i++) {
            float angle = clock * 0.004f + Mth.TWO_PI * i / sparks;
            float radius = CORE_R * 2.35f;
            float alpha = (0.55f + 0.45f * Mth.sin(clock * 0.085f + i * 2.4f)) * s;
            SunstoneRevealRenderer.ghostDisc(consumer, m,
                    Mth.cos(angle) * radius, Mth.sin(angle) * radius,
                    CORE_R * 0.09f, MOON_CR, MOON_CG, MOON_CB, 0.5f * alpha);
        }

        pose.popPose();
    }

    // Motes spiral along helical strands from the sun to a point in front of the player, where a
    // small glow gathers.
    private static void drawDrinking(PoseStack pose, Camera camera, VertexConsumer consumer,
                                     Vec3 cam, Vec3 sun, Vec3 look, float partial,
                                     LocalPlayer player) {
        // The gathering point is 1.35 blocks in front of the camera along the view direction.
        Vec3 hand = cam.add(look.scale(1.35));
        Vec3 axis = hand.subtract(sun);
        double dist = axis.length();
        if (dist < 1e-3) return;
        Vec3 along = axis.scale(1.0 / dist);
        // side and up form a frame perpendicular to the sun-to-hand axis, and each helix is built
        // from them.
        Vec3 side = along.cross(new Vec3(0, 0, 1)).normalize();
        Vec3 up = along.cross(side).normalize();

        for (int s = 0; s < STRANDS; s++) {
            float phase = Mth.TWO_PI * s / STRANDS;
            for (int m = 0; m < MOTES_PER_STRAND; m++) {
                // Integer multiplication wraps, and the seed only depends on the strand and mote
                // indices, so each mote's timing is the same every frame.
                int seed = (s * 31 + m) * 0x9E3779B1;
                // Bits of the seed pick an extra cycle length from 0 to 15 ticks and a start
                // offset from 0 to 255 ticks.
                float cycle = STREAM_CYCLE + ((seed >>> 8) & 0xf);
                float t = ((clock + ((seed >>> 16) & 0xff)) % cycle) / cycle;
                // Quadratic ease: slow near the sun, fast near the hand
                float ease = t * t;
                float angle = phase + t * HELIX_COILS * Mth.TWO_PI + clock * 0.02f;
                float radius = Mth.lerp(ease, 2.3f, 0.12f);
                // Each mote is at the eased point on the sun-to-hand line plus a circular offset
                // in the side/up plane. Its radius shrinks from 2.3 to 0.12, so the helix narrows
                // toward the hand.
                double x = Mth.lerp(ease, sun.x, hand.x) + (side.x * Mth.cos(angle) + up.x * Mth.sin(angle)) * radius;
                double y = Mth.lerp(ease, sun.y, hand.y) + (side.y * Mth.cos(angle) + up.y * Mth.sin(angle)) * radius;
                double z = Mth.lerp(ease, sun.z, hand.z) + (side.z * Mth.cos(angle) + up.z * Mth.sin(angle)) * radius;
                // This factor is 0 at both ends of the trip and 1 halfway, so motes appear and
                // vanish without popping.
                float fade = Mth.sin(Mth.PI * t);
                float blink = 0.65f + 0.35f * Mth.sin(t * 12.56637f - clock * 0.14f + phase);
                // Motes shrink as they approach
                float size = Mth.lerp(ease, 1.0f, 0.1f);
                // Each mote gets its own billboard transform and restores the pose afterwards, so
                // the translations do not stack.
                pose.pushPose();
                pose.translate(x - cam.x, y - cam.y, z - cam.z);
                pose.rotate(camera.rotation());
                SunstoneRevealRenderer.ghostDisc(consumer, pose.last().pose(), 0f, 0f,
                        size, SUN_R, SUN_G, SUN_B, 0.55f * fade * blink * drinking);
                pose.popPose();
            }
        }

        // Small glow at the gathering point
        pose.pushPose();
        pose.translate(hand.x - cam.x, hand.y - cam.y, hand.z - cam.z);
        pose.rotate(camera.rotation());
        Matrix4f m = pose.last().pose();
        SunstoneRevealRenderer.ghostDisc(consumer, m, 0f, 0f, 0.34f * (0.85f + 0.15f * Mth.sin(clock * 0.11f)),
                SUN_CR, SUN_CG, SUN_CB, 0.55f * drinking);
        SunstoneRevealRenderer.ghostDisc(consumer, m, 0f, 0f, 0.75f,
                SUN_R, SUN_G, SUN_B, 0.2f * drinking);
        // Four specks orbit the gathering glow at a radius that breathes between 0.38 and 0.62.
        for (int i = 0; i < 4; i++) {
            float angle = clock * 0.05f + Mth.TWO_PI * i / 4f;
            float r = 0.5f + 0.12f * Mth.sin(clock * 0.09f + i * 1.9f);
            SunstoneRevealRenderer.ghostDisc(consumer, m, Mth.cos(angle) * r, Mth.sin(angle) * r,
                    0.07f, SUN_CR, SUN_CG, SUN_CB, 0.45f * drinking);
        }
        pose.popPose();
    }

    // Flash when the light becomes full: an expanding ring, a delayed echo ring, and falling sparks
    private static void drawFinale(PoseStack pose, Camera camera, VertexConsumer consumer,
                                   Vec3 cam, Vec3 center) {
        // total is 26 ticks here, because the rain outlasts the ring plus its echo (24). After
        // that nothing is drawn, though flashStart stays set until the next reset.
        float age = clock - flashStart;
        float total = Math.max(FLASH_TICKS + ECHO_DELAY, RAIN_TICKS);
        if (age > total) return;

        pose.pushPose();
        pose.translate(center.x - cam.x, center.y - cam.y, center.z - cam.z);
        pose.rotate(camera.rotation());
        Matrix4f m = pose.last().pose();

        if (age <= FLASH_TICKS) {
            float t = age / FLASH_TICKS;
            // Ease-out radius: at t = 0.5 the eased value is 0.75, giving 7 * (1.1 + 0.75 * 5.9) ≈
            // 38.7.
            float r = Mth.lerp(1f - (1f - t) * (1f - t), CORE_R * 1.1f, CORE_R * 7f);
            SunstoneRevealRenderer.ghostRing(consumer, m, r, CORE_R * 0.32f, 1f, 0.97f, 0.86f, 0.75f * (1f - t));
        }
        // The echo ring repeats the same curve six ticks later, smaller, thinner and in the warm
        // ray colour.
        float echo = age - ECHO_DELAY;
        if (echo >= 0f && echo <= FLASH_TICKS) {
            float t = echo / FLASH_TICKS;
            float r = Mth.lerp(1f - (1f - t) * (1f - t), CORE_R * 1.1f, CORE_R * 5.2f);
            SunstoneRevealRenderer.ghostRing(consumer, m, r, CORE_R * 0.18f, 1f, 0.88f, 0.55f, 0.45f * (1f - t));
        }
        // Sparks flying outward from the crown and falling
        if (age <= RAIN_TICKS) {
            float t = age / RAIN_TICKS;
            for (int i = 0; i < RAIN_SPARKS; i++) {
                // Seeds depend only on the spark index, so each finale throws the same pattern of
                // angles and speeds.
                int seed = i * 0x9E3779B1;
                float angle = ((seed >>> 8) & 0xff) / 255f * Mth.TWO_PI;
                float speed = CORE_R * (0.09f + 0.05f * ((seed >>> 16) & 0xff) / 255f);
                // Sparks move out at a constant speed while the drop grows with age squared. At
                // age 26 the drop is 0.012 * 676 * 7 ≈ 56.8 units below the straight path.
                float dist = CORE_R * 1.2f + speed * age;
                float drop = 0.012f * age * age;
                float fade = Mth.sin(Mth.PI * t);
                SunstoneRevealRenderer.ghostDisc(consumer, m,
                        Mth.cos(angle) * dist, Mth.sin(angle) * dist - drop * CORE_R,
                        0.06f * CORE_R, 1f, 0.97f, 0.86f, 0.55f * fade);
            }
        }

        pose.popPose();
    }

    /**
     * Builds one ray from six quads: a central strip and two side strips, each split at mid into
     * an inner part and a part tapering to the point at r2.
     */
    private static void ray(VertexConsumer consumer, Matrix4f m,
                            float angle, float r1, float r2, float w,
                            float cr, float cg, float cb, float layerAlpha) {
        float ca = Mth.cos(angle);
        float sa = Mth.sin(angle);
        float tx = -sa;
        float ty = ca;
        // mid sits 30% of the way from r1 to r2; layerAlpha is passed only at mid-line corners,
        // and 0 at the inner end, the tip and the outer edges.
        float mid = r1 + (r2 - r1) * 0.3f;

        float ax = ca * r1, ay = sa * r1;
        float oax = ca * mid, oay = sa * mid;
        float bx = ca * r2, by = sa * r2;
        float thx = tx * w;
        float thy = ty * w;

        // Central strip, half of w wide, from the root to mid; the next quad narrows it to the tip
        // by repeating the tip vertex.
        RenderVerts.alphaQuad(consumer, m,
                ax - thx * 0.5f, ay - thy * 0.5f, 0f,
                ax + thx * 0.5f, ay + thy * 0.5f, 0f,
                oax + thx * 0.5f, oay + thy * 0.5f, layerAlpha,
                oax - thx * 0.5f, oay - thy * 0.5f, layerAlpha,
                cr, cg, cb);
        RenderVerts.alphaQuad(consumer, m,
                oax - thx * 0.5f, oay - thy * 0.5f, layerAlpha,
                oax + thx * 0.5f, oay + thy * 0.5f, layerAlpha,
                bx, by, 0f,
                bx, by, 0f,
                cr, cg, cb);

        // Side strips span from half width to full width on each side, giving 0 at the outer edge
        // for a soft border.
        RenderVerts.alphaQuad(consumer, m,
                ax + thx * 0.5f, ay + thy * 0.5f, 0f,
                ax + thx, ay + thy, 0f,
                oax + thx, oay + thy, 0f,
                oax + thx * 0.5f, oay + thy * 0.5f, layerAlpha,
                cr, cg, cb);
        RenderVerts.alphaQuad(consumer, m,
                oax + thx * 0.5f, oay + thy * 0.5f, layerAlpha,
                oax + thx, oay + thy, 0f,
                bx, by, 0f,
                bx, by, 0f,
                cr, cg, cb);

        RenderVerts.alphaQuad(consumer, m,
                ax - thx, ay - thy, 0f,
                ax - thx * 0.5f, ay - thy * 0.5f, 0f,
                oax - thx * 0.5f, oay - thy * 0.5f, layerAlpha,
                oax - thx, oay - thy, 0f,
                cr, cg, cb);
        RenderVerts.alphaQuad(consumer, m,
                oax - thx, oay - thy, 0f,
                oax - thx * 0.5f, oay - thy * 0.5f, layerAlpha,
                bx, by, 0f,
                bx, by, 0f,
                cr, cg, cb);
    }

    /**
     * Fractional part in [0, 1), also for negative inputs, because floor rounds down.
     */
    private static float fract(float v) {
        return v - (float) Math.floor(v);
    }
}
