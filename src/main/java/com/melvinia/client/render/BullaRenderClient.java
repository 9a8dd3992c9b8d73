/*
 * Draws the bubble-like bullae and their bursts each frame as camera-facing sprites. `render`
 * reads the current bullae and bursts for the level's game time. It turns each bulla into a
 * `Bubble` snapshot through `frame`, which holds the position, a camera-facing basis, fade and
 * scale. It then draws all snapshots in ordered passes, one vertex consumer per sprite layer, with
 * `shards` and `spray` handling the burst effects. Billboards are drawn in world space under a
 * single camera-translated pose. That pose is popped before the cargo items, which each push their
 * own camera-relative pose. The static `lastFrameTime` is shared between calls to measure the
 * wall-clock gap between frames.
 */
package com.melvinia.client.render;

import com.melvinia.client.BullaClientState;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the client-side bullas from {@link BullaClientState}: layered film, rim,
 * sheen, glint, stream, arc and mote billboards for each bubble, shards, spray and
 * ripples for bursts, and the carried item stack spinning inside the shell.
 */
public final class BullaRenderClient {

    /**
     * Base size of a fully grown bubble, multiplied by `birthScale`; it also sets how far glints,
     * flow bands and shards sit from the centre.
     */
    private static final float RADIUS = 0.32F;
    /**
     * `frame` drops a bulla when its bobbed centre is farther than this from the camera.
     */
    private static final double RENDER_RANGE = 96.0;
    /**
     * Cargo items are only drawn when the bubble is within this distance, which is much shorter
     * than the sprite range.
     */
    private static final double CARGO_RANGE = 24.0;

    private BullaRenderClient() {
    }

    /**
     * Per-frame snapshot of one bulla. `side` and `up` span the plane facing the camera. `ghost`
     * multiplies alpha: it is 0.25 inside a non-air block and 1 otherwise. Because most passes
     * skip `ghost` below 0.9, a cramped bubble only gets film, rim and trailing motes.
     */
    private static final class Bubble {
        Vec3 at, side, up;
        float ghost;
        float sheenPhase;
        float birthScale;
        float sway;
        boolean wet;
        long id;
        BullaClientState.VisBulla vis;
    }

    /**
     * Wall-clock nanoseconds of the previous `render` call; zero means no frame has been drawn
     * yet.
     */
    private static long lastFrameTime = 0L;

    public static void render(WorldRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        long gameTime = minecraft.level.getGameTime();
        List<BullaClientState.VisBulla> bullae = BullaClientState.bullae(gameTime);
        List<BullaClientState.Burst> bursts = BullaClientState.bursts(gameTime);
        // Nothing to draw, so the frame returns before touching the render context.
        if (bullae.isEmpty() && bursts.isEmpty()) {
            return;
        }
        PoseStack poseStack = context.matrixStack();
        DrawBuffers buffers = context.consumers();
        if (poseStack == null || buffers == null) {
            return;
        }
        float partialTick = context.tickCounter().getGameTimeDeltaPartialTick(false);
        Vec3 camera = context.camera().position();
        // Game time wraps every 24000 ticks to keep the float small enough for smooth sine phases.
        // For example, tick 48005 with partial 0.5 gives 5.5.
        float time = (gameTime % 24000L) + partialTick;
        long nowNs = System.nanoTime();
        // The first call assumes 0.016 s. Later gaps are clamped to 0.1 s, so a 0.5 s stall counts
        // as 0.1 and a 20 ms frame as 0.02.
        float frameDt = lastFrameTime == 0L ? 0.016F : Math.min(0.1F, (nowNs - lastFrameTime) / 1.0e9F);
        lastFrameTime = nowNs;

        // Keeps the bullae order and leaves out any bulla that `frame` culled.
        List<Bubble> frames = new ArrayList<>(bullae.size());
        for (BullaClientState.VisBulla vis : bullae) {
            Bubble bubble = frame(minecraft, vis, gameTime, partialTick, frameDt, time, camera);
            if (bubble != null) {
                frames.add(bubble);
            }
        }

        poseStack.pushPose();
        // Moving the pose by the negative camera position lets every pass below pass absolute
        // world coordinates. `matrix4f` is read after this translate for that reason.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix4f = poseStack.last().pose();

        // Pass 1: film body.
        VertexConsumer film = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(FxSprites.FILM_HEART));
        // Each bubble gets three film layers. The outer one turns with `sway`. A 0.78-size layer
        // is pushed 0.07 farther from the camera and turns the other way. A small bright core sits
        // on top.
        for (Bubble bubble : frames) {
            float size = RADIUS * bubble.birthScale;
            FxSprites.billboard(film, matrix4f, bubble.at, bubble.side, bubble.up, size, size,
                bubble.sway, 0.70980394F, 0.62352943F, 0.68235296F, 0.42F * bubble.ghost);
            // Points from the camera through the bubble, so adding it places the second layer
            // behind the first.
            Vec3 offset = bubble.at.subtract(camera).normalize().scale(0.07);
            FxSprites.billboard(film, matrix4f, bubble.at.add(offset), bubble.side, bubble.up, size * 0.78F, size * 0.78F,
                -bubble.sway, FxSprites.DEEP_R, FxSprites.DEEP_G, FxSprites.DEEP_B, 0.30F * bubble.ghost);
            FxSprites.billboard(film, matrix4f, bubble.at, bubble.side, bubble.up, size * 0.42F, size * 0.42F,
                -bubble.sway * 0.5F, 1.0F, 0.94F, 0.99F, 0.30F * bubble.ghost);
        }

        // Pass 2: fresnel rim (wet = brighter rim).
        VertexConsumer rim = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(FxSprites.FILM_RIM));
        for (Bubble bubble : frames) {
            float size = RADIUS * bubble.birthScale;
            // `beat` swings between 0 and 1 with a per-id phase. The second rim uses 1 minus
            // `beat`, so the two rims pulse in turn. For a wet bubble at full beat, 0.92 times 1.3
            // gives 1.196, which is clamped to 1.
            float beat = 0.5F + 0.5F * (float) Math.sin(time * 0.08 + bubble.id * 1.3);
            float thickness = bubble.wet ? 1.3F : 1.0F;
            FxSprites.billboard(rim, matrix4f, bubble.at, bubble.side, bubble.up, size, size,
                bubble.sway, 0.70980394F, 0.62352943F, 0.68235296F,
                Math.min(1.0F, (0.52F + 0.4F * beat) * thickness) * bubble.ghost);
            FxSprites.billboard(rim, matrix4f, bubble.at, bubble.side, bubble.up, size * 1.04F, size * 1.04F,
                bubble.sway, 1.0F, 0.94F, 0.99F, 0.34F * (1.0F - beat) * bubble.ghost);
            // A flattened rim at 0.35 height lies across the middle as a band.
            FxSprites.billboard(rim, matrix4f, bubble.at, bubble.side, bubble.up, size, size * 0.35F,
                bubble.sway, 0.70980394F, 0.62352943F, 0.68235296F, 0.15F * bubble.ghost);
        }

        // Pass 3: sheen wings drift across the dome, near full opacity only.
        VertexConsumer sheen = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(FxSprites.SHEEN));
        for (Bubble bubble : frames) {
            // Sheen, glints, flow bands and arcs are drawn only for uncramped bubbles.
            if (bubble.ghost < 0.9F) {
                continue;
            }
            float size = RADIUS * bubble.birthScale;
            FxSprites.billboard(sheen, matrix4f, bubble.at, bubble.side, bubble.up, size, size,
                bubble.sheenPhase, 1.0F, 0.94F, 0.99F, 0.42F);
            FxSprites.billboard(sheen, matrix4f, bubble.at, bubble.side, bubble.up, size * 1.12F, size * 1.12F,
                bubble.sheenPhase * 0.6F + 2.1F, 0.70980394F, 0.62352943F, 0.68235296F, 0.26F);
        }

        // Pass 4: pinned glints.
        VertexConsumer glint = buffers.getBuffer(GlowLayers.EMISSIVE.apply(FxSprites.GLINT));
        for (Bubble bubble : frames) {
            if (bubble.ghost < 0.9F) {
                continue;
            }
            // Varies the glint size between 0.5 and 1 times its base of 0.07.
            float twinkle = 0.75F + 0.25F * (float) Math.sin(time * 0.23 + bubble.id * 2.1);
            // Pins the glint up and to one side of the centre within the camera-facing plane, so
            // it keeps its place while the bubble turns.
            FxSprites.billboard(glint, matrix4f,
                bubble.at.add(bubble.side.scale(RADIUS * 0.45)).add(bubble.up.scale(RADIUS * 0.55)),
                bubble.side, bubble.up, 0.07F * twinkle, 0.07F * twinkle, 0.0F,
                1.0F, 0.94F, 0.99F, 0.85F);
        }

        // Pass 5: surface flow bands sweeping up the shell.
        VertexConsumer stream = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(FxSprites.STREAM));
        for (Bubble bubble : frames) {
            if (bubble.ghost < 0.9F) {
                continue;
            }
            // A band shows only during the first quarter of each 90-tick cycle, offset per bubble
            // by the id hash. At cycle 0.125, `progress` is 0.5, so the band sits at the centre
            // with its peak alpha of 0.35. It sweeps from -0.7 to +0.7 radius along `up`.
            float cycle = FxSprites.fract(time / 90.0F + FxSprites.hash((int) bubble.id) * 0.7F);
            if (cycle > 0.25F) {
                continue;
            }
            float progress = cycle / 0.25F;
            FxSprites.billboard(stream, matrix4f, bubble.at.add(bubble.up.scale((progress * 2.0F - 1.0F) * RADIUS * 0.7)),
                bubble.side, bubble.up, RADIUS * 0.8F, 0.05F, 0.0F,
                1.0F, 0.94F, 0.99F, 0.35F * (float) Math.sin(progress * Math.PI));
        }

        // Pass 5b: interior energy arcs.
        VertexConsumer arc = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(FxSprites.ARC));
        for (Bubble bubble : frames) {
            if (bubble.ghost < 0.9F) {
                continue;
            }
            // Travel direction from start to end. Arcs slide up to 0.3 back along it as their life
            // runs out.
            Vec3 normal = bubble.vis.end().subtract(bubble.vis.start()).normalize();
            for (int k = 0; k < 3; k++) {
                // Three arcs are staggered a third of a 55-tick cycle apart, so they appear one
                // after another.
                float life = FxSprites.fract(time / 55.0F + k / 3.0F + FxSprites.hash((int) bubble.id + k));
                double spin = time * 0.03 + k * 2.1 + bubble.id;
                Vec3 at = bubble.at
                    .add(bubble.side.scale(Math.cos(spin) * 0.5))
                    .add(bubble.up.scale(Math.sin(spin) * 0.35))
                    .add(normal.scale(-0.3 * life));
                // The sine makes each arc fade in and out, with zero alpha at life 0 and life 1.
                float fade = 0.30F * (float) Math.sin(life * Math.PI);
                float size = 0.14F + 0.10F * life;
                FxSprites.billboard(arc, matrix4f, at, bubble.side, bubble.up, size, size,
                    (float) spin, 0.70980394F, 0.62352943F, 0.68235296F, fade);
            }
        }

        // Pass 6: trailing motes + a droplet sliding over the shell.
        VertexConsumer mote = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(FxSprites.MOTE));
        for (Bubble bubble : frames) {
            // Points opposite the travel direction, so the motes trail behind the bubble.
            Vec3 tail = bubble.vis.end().subtract(bubble.vis.start()).normalize().scale(-1.0);
            for (int k = 0; k < 2; k++) {
                float life = FxSprites.fract(time / 30.0F + k * 0.5F + FxSprites.hash((int) bubble.id * 3 + k));
                // Each mote starts 0.35 behind the centre, moves out to 1.15 and sinks 0.25 over
                // its life, fading linearly.
                Vec3 moteAt = bubble.at.add(tail.scale(0.35 + life * 0.8)).add(0.0, -life * 0.25, 0.0);
                FxSprites.billboard(mote, matrix4f, moteAt, bubble.side, bubble.up, 0.07F, 0.07F, 0.0F,
                    0.70980394F, 0.62352943F, 0.68235296F, 0.35F * (1.0F - life) * bubble.ghost);
            }
            if (bubble.ghost > 0.9F) {
                float breath = FxSprites.fract(time / 130.0F + FxSprites.hash((int) bubble.id) * 0.9F);
                // A droplet runs during the first 22% of a 130-tick cycle.
                if (breath < 0.22F) {
                    float t = breath / 0.22F;
                    float radius = RADIUS * bubble.birthScale;
                    // The angle runs from pi/2 to -pi/2, so the droplet goes from the top (t=0) to
                    // the side (t=0.5) to the bottom (t=1) along the shell.
                    double angle = Math.PI / 2 - t * Math.PI;
                    Vec3 at = bubble.at.add(bubble.side.scale(Math.cos(angle) * radius))
                        .add(bubble.up.scale(Math.sin(angle) * radius));
                    // After t=0.8 it falls off the shell, up to an extra 0.32 down at t=1.
                    if (t > 0.8F) {
                        at = at.add(0.0, -(t - 0.8F) * 1.6F, 0.0);
                    }
                    FxSprites.billboard(mote, matrix4f, at, bubble.side, bubble.up, 0.05F, 0.05F, 0.0F,
                        1.0F, 0.94F, 0.99F, 0.60F * (1.0F - t * 0.5F));
                }
            }
        }

        // Pass 7: burst theater.
        if (!bursts.isEmpty()) {
            // Bursts with `fx` 2 only get a ripple; every other burst gets shards and spray.
            VertexConsumer shard = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(FxSprites.SHARD));
            for (BullaClientState.Burst burst : bursts) {
                if (burst.fx() == 2) {
                    continue;
                }
                shards(shard, matrix4f, burst, gameTime, partialTick, camera);
            }
            VertexConsumer sparks = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(FxSprites.MOTE));
            for (BullaClientState.Burst burst : bursts) {
                if (burst.fx() == 2) {
                    continue;
                }
                spray(sparks, matrix4f, burst, gameTime, partialTick, camera);
            }
            VertexConsumer ripple = buffers.getBuffer(GlowLayers.TRANSLUCENT.apply(FxSprites.RIPPLE));
            for (BullaClientState.Burst burst : bursts) {
                if (burst.fx() != 2) {
                    continue;
                }
                // A ripple lasts 12 ticks, grows from size 0.14 to 0.52 with easing and fades
                // linearly.
                float progress = (gameTime - burst.startedAt() + partialTick) / 12.0F;
                if (progress > 1.0F) {
                    continue;
                }
                Vec3 toCamera = camera.subtract(burst.at());
                Vec3 side = new Vec3(0, 1, 0).cross(toCamera).normalize();
                // When the camera is straight above or below, the cross product is near zero, so a
                // fixed x axis is used instead.
                if (side.lengthSqr() < 1.0e-6) {
                    side = new Vec3(1, 0, 0);
                }
                Vec3 up = toCamera.cross(side).normalize();
                float size = 0.14F + FxSprites.easeOutCubic(progress) * 0.38F;
                FxSprites.billboard(ripple, matrix4f, burst.at(), side, up, size, size, 0.0F,
                    0.70980394F, 0.62352943F, 0.68235296F, 0.55F * (1.0F - progress));
            }
        }
        // Popped before the cargo because each item applies its own camera-relative translation.
        poseStack.popPose();

        // Cargo: spinning item stack inside the shell (within range).
        for (Bubble bubble : frames) {
            if (bubble.ghost < 0.9F || camera.distanceTo(bubble.at) > CARGO_RANGE) {
                continue;
            }
            ItemStack cargo = bubble.vis.stack();
            if (cargo.isEmpty()) {
                continue;
            }
            poseStack.pushPose();
            // Items are placed relative to the camera, because this pose no longer carries the
            // camera offset.
            poseStack.translate(bubble.at.x - camera.x, bubble.at.y - camera.y, bubble.at.z - camera.z);
            // The item turns 1.2 degrees per tick, and each id is offset 40 degrees so
            // neighbouring items do not spin in step.
            poseStack.rotate(Axis.YP.rotationDegrees(time * 1.2F + bubble.id * 40.0F));
            float cargoScale = 0.42F * bubble.birthScale;
            poseStack.scale(cargoScale, cargoScale, cargoScale);
            Draws.item(cargo, ItemDisplayContext.GROUND, 15728880,
                OverlayTexture.NO_OVERLAY, poseStack, buffers, minecraft.level, 0);
            poseStack.popPose();
        }
    }

    /**
     * Builds a bulla's snapshot for this frame, or returns null when its bobbed centre is beyond
     * `RENDER_RANGE`.
     */
    private static Bubble frame(Minecraft minecraft, BullaClientState.VisBulla vis, long gameTime, float partialTick,
        float frameDt, float time, Vec3 camera) {
        Vec3 center;
        // A waiting bulla circles at radius 0.4 around its end point instead of following its
        // interpolated path.
        if (vis.waiting(gameTime, partialTick)) {
            // Waiting: slow circle plus a bob around the end point.
            double wander = time * 0.02 + vis.id();
            center = vis.end().add(Math.cos(wander) * 0.4, 0.1 * Math.sin(time * 0.05 + vis.id()),
                Math.sin(wander) * 0.4);
        } else {
            center = vis.smoothPosition(gameTime, partialTick, frameDt);
        }
        // Two sines add a vertical bob of up to about 0.11 blocks. The main term uses the same
        // phase as `sway`.
        double bob = Math.sin(time * 0.045 + vis.id() * 1.7) * 0.09 + Math.sin(time * 0.19 + vis.id()) * 0.02;
        center = center.add(0.0, bob, 0.0);
        if (camera.distanceTo(center) > RENDER_RANGE) {
            return null;
        }
        Bubble bubble = new Bubble();
        bubble.vis = vis;
        bubble.id = vis.id();
        // Tests the block at the bobbed centre. If it is not air, the centre jitters by up to 0.01
        // on x and y. The jitter is seeded with `gameTime`, so it changes every tick.
        boolean cramped = !minecraft.level.getBlockState(BlockPos.containing(center)).isAir();
        if (cramped) {
            center = center.add((FxSprites.hash((int) (vis.id() + gameTime)) - 0.5) * 0.02,
                (FxSprites.hash((int) (vis.id() * 3L + gameTime)) - 0.5) * 0.02, 0.0);
        }
        bubble.at = center;
        bubble.ghost = cramped ? 0.25F : 1.0F;
        // `wet` reads the fluid at the centre after any jitter; it only makes the rim brighter.
        bubble.wet = !minecraft.level.getFluidState(BlockPos.containing(center)).isEmpty();

        Vec3 toCamera = camera.subtract(center);
        // World up crossed with the view vector gives a horizontal side axis. Crossing the view
        // vector with that side gives the matching up axis.
        Vec3 side = new Vec3(0, 1, 0).cross(toCamera).normalize();
        if (side.lengthSqr() < 1.0e-6) {
            side = new Vec3(1, 0, 0);
        }
        bubble.side = side;
        bubble.up = toCamera.cross(side).normalize();
        bubble.sheenPhase = time * 0.012F + vis.id() * 0.9F;

        float age = vis.age(gameTime, partialTick);
        // For the first 14 ticks, the size eases in over 12 ticks and is multiplied by a damped
        // wobble. After that it is fixed at 1.
        bubble.birthScale = age > 14.0F ? 1.0F : FxSprites.easeOutCubic(age / 12.0F) * FxSprites.dampedWobble(age / 14.0F);
        bubble.sway = 0.06F * (float) Math.sin(time * 0.045 + vis.id() * 1.7);
        return bubble;
    }

    /**
     * Six shards spin over 10 ticks with alpha falling to zero.
     */
    private static void shards(VertexConsumer consumer, Matrix4f matrix4f, BullaClientState.Burst burst, long gameTime,
        float partialTick, Vec3 camera) {
        float progress = (gameTime - burst.startedAt() + partialTick) / 10.0F;
        if (progress > 1.0F) {
            return;
        }
        // A burst with `fx` 1 pulls its shards inward from 0.85 toward the centre. The others push
        // them outward from `RADIUS`. With `eased` at 0.85, a heal shard reaches distance 0.
        boolean heal = burst.fx() == 1;
        Vec3 toCamera = camera.subtract(burst.at());
        Vec3 side = new Vec3(0, 1, 0).cross(toCamera).normalize();
        if (side.lengthSqr() < 1.0e-6) {
            side = new Vec3(1, 0, 0);
        }
        Vec3 up = toCamera.cross(side).normalize();
        int shardCount = 6;
        for (int k = 0; k < shardCount; k++) {
            // The shards are spread 60 degrees apart plus up to 0.8 radians of jitter. The hash
            // uses only `k`, so every burst has the same layout.
            double pointAngle = k * Math.PI * 2.0 / shardCount + FxSprites.hash(k) * 0.8;
            float eased = FxSprites.easeOutCubic(progress) * 0.85F;
            float distance = heal ? (0.85F - eased) : (RADIUS + eased);
            // Even shards spin one way and odd shards the other.
            FxSprites.billboard(consumer, matrix4f,
                burst.at().add(side.scale(Math.cos(pointAngle) * distance)).add(up.scale(Math.sin(pointAngle) * distance)),
                side, up, RADIUS * 0.5F, RADIUS * 0.5F, (float) (pointAngle + progress * 9.0F * (k % 2 == 0 ? 1 : -1)),
                0.70980394F, 0.62352943F, 0.68235296F, 0.80F * (1.0F - progress));
        }
    }

    private static void spray(VertexConsumer consumer, Matrix4f matrix4f, BullaClientState.Burst burst, long gameTime,
        float partialTick, Vec3 camera) {
        // The spray lasts 14 ticks and starts once 15% has passed, about 2.1 ticks.
        float progress = (gameTime - burst.startedAt() + partialTick) / 14.0F;
        if (progress < 0.15F || progress > 1.0F) {
            return;
        }
        // Remaps progress from 0.15 to 1 onto 0 to 1 for the falling motion.
        float fall = (progress - 0.15F) / 0.85F;
        Vec3 toCamera = camera.subtract(burst.at());
        Vec3 side = new Vec3(0, 1, 0).cross(toCamera).normalize();
        if (side.lengthSqr() < 1.0e-6) {
            side = new Vec3(1, 0, 0);
        }
        Vec3 up = toCamera.cross(side).normalize();
        for (int k = 0; k < 8; k++) {
            double pointAngle = FxSprites.hash(k * 5) * Math.PI * 2;
            double reach = 0.2 + FxSprites.easeOutCubic(fall) * 0.6 * FxSprites.hash(k * 7 + 1);
            // The eight drops spread in world x and z rather than the camera plane. They fall
            // quadratically from 0.15 above the burst to 0.75 below it at the end.
            FxSprites.billboard(consumer, matrix4f,
                burst.at().add(Math.cos(pointAngle) * reach, 0.15 - fall * fall * 0.9, Math.sin(pointAngle) * reach),
                side, up, 0.06F, 0.06F, 0.0F, FxSprites.DEEP_R, FxSprites.DEEP_G, FxSprites.DEEP_B,
                0.70F * (1.0F - fall));
        }
    }
}
