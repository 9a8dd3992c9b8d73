/*
 * Draws a pulsing glow at mob spawners near the camera. refresh scans loaded chunks for spawner
 * blocks and caches their block centres in SPAWNERS, and any reports whether that list has
 * entries. draw emits three layered soft discs and two expanding rings for each cached spawner.
 * The two share only that list and ENABLED, so refresh must run before draw shows anything. The
 * cycle position comes from the seconds passed to draw plus a per-spawner offset.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A heartbeat glow around nearby mob spawners: a main beat and a weaker second beat DUB_AT after
 * it, each drawn as stacked soft discs plus an expanding ring. Every spawner runs on its own phase
 * offset, and the effect fades out toward the edge of the range.
 */
final class SpawnerPulse {
    private SpawnerPulse() {
    }

    static boolean ENABLED = true;

    static double RANGE = 16;
    static double FULL = 12;

    /**
     * Cycle length in the units of draw's seconds; the main ring lives for ages 0 to 22 and the
     * second for ages 9 to 31, so both end before the cycle wraps.
     */
    static double PERIOD = 46;
    static double DUB_AT = 9;
    static double DUB_SHARE = 0.6;
    static double ATTACK = 2.5;
    static double DECAY = 8;

    static double RING_LIFE = 22;
    static double RING_REACH = 4.4;
    static double RING_A = 0.36;
    static double RING_BAND = 0.8;

    static double HALO_R = 3.0;
    static double HALO_GROW = 1.2;
    static double HALO_A = 0.07;
    static double HALO_BEAT = 0.2;

    static double CORE_R = 1.1;
    static double CORE_GROW = 0.45;
    static double CORE_A = 0.14;
    static double CORE_BEAT = 0.55;

    static double HOT_R = 0.42;
    static double HOT_GROW = 0.22;
    static double HOT_A = 0.07;
    static double HOT_BEAT = 0.45;

    static int SEGMENTS = 16;
    static int RING_SEGMENTS = 28;

    private static final double TAU = Math.PI * 2;

    private static final List<Vec3> SPAWNERS = new ArrayList<>();
    /**
     * Negative infinity makes the first refresh see an infinite gap since the last scan, so it
     * scans.
     */
    private static double scanAt = Double.NEGATIVE_INFINITY;
    private static Vec3 scanFrom = Vec3.ZERO;
    private static WeakReference<ClientLevel> scanWorld = new WeakReference<>(null);

    /** 0 right after the ping, 1 at the brightest, back toward 0 as it bleeds out. */
    private static double beat(double age) {
        if (age < 0) return 0;
        // After ATTACK the beat decays exponentially from 1: with ATTACK 2.5 and DECAY 8, age 10.5
        // gives exp(-1.1), about 0.33.
        return age < ATTACK
            ? RenderVerts.smooth(age / ATTACK)
            : Math.exp(-(age - ATTACK) / DECAY * 1.1);
    }

    /**
     * The cached list is kept unless the world changed, the clock ran backwards, 20 or more units
     * passed since the last scan, or the center moved at least 3 blocks (squared distance 9); a
     * change of range alone does not trigger a rescan.
     */
    static void refresh(ClientLevel level, Vec3 center, double now, double range) {
        if (!ENABLED) {
            SPAWNERS.clear();
            return;
        }
        double radius = Math.min(RANGE, range);
        if (scanWorld.get() == level
            && now >= scanAt
            && now - scanAt < 20
            && center.distanceToSqr(scanFrom) < 9) return;

        scanWorld = new WeakReference<>(level);
        scanAt = now;
        scanFrom = center;
        SPAWNERS.clear();

        int reach = (int) Math.ceil(radius);
        // An arithmetic shift by 4 floor-divides into 16-block chunk coordinates, negatives
        // included: center x -3.2 with reach 16 gives blocks -20 and 12, which are chunks -2 to 0.
        int minX = ((int) Math.floor(center.x) - reach) >> 4;
        int maxX = ((int) Math.floor(center.x) + reach) >> 4;
        int minZ = ((int) Math.floor(center.z) - reach) >> 4;
        int maxZ = ((int) Math.floor(center.z) + reach) >> 4;
        // Only chunks already loaded on the client.
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                    Vec3 at = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                    if (at.distanceToSqr(center) <= radius * radius
                        && chunk.getBlockState(pos).is(Blocks.SPAWNER)) {
                        SPAWNERS.add(at);
                    }
                }
            }
        }
    }

    static boolean any() {
        return ENABLED && !SPAWNERS.isEmpty();
    }

    static void draw(
        VertexConsumer vc, PoseStack poses, Vec3 camera, Quaternionf face,
        double seconds, double range
    ) {
        if (!ENABLED) return;
        double radius = Math.min(RANGE, range);

        for (Vec3 center : SPAWNERS) {
            double dx = center.x - camera.x;
            double dy = center.y - camera.y;
            double dz = center.z - camera.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Opacity is 1 out to min(FULL, radius - 0.5) and falls linearly to 0 at radius, and
            // the fade span is never below 0.5. With radius 16, a spawner 14 away gets (16 - 14) /
            // 4 = 0.5; with range 8 the fade runs from 7.5 to 8.
            double fade = RenderVerts.clamp01((radius - dist) / Math.max(0.5, radius - Math.min(FULL, radius - 0.5)));
            if (fade <= 0.01) continue;

            // The stored centre is the block position plus 0.5, so containing recovers the
            // spawner's own block, whose packed long seeds the offset.
            long id = BlockPos.containing(center).asLong();
            // Each spawner gets its own phase offset, derived from its position.
            double age = (seconds + RenderVerts.unit(id, 5, 0, 0) * PERIOD) % PERIOD;
            double heartbeat = beat(age);
            // The brighter of the main beat and the weaker second beat.
            double echo = Math.max(heartbeat, DUB_SHARE * beat(age - DUB_AT));

            poses.pushPose();
            poses.translate(dx, dy, dz);
            poses.rotate(face);
            Matrix4f pose = poses.last().pose();

            // Discs are drawn from largest and faintest to smallest; radius and alpha grow
            // linearly with echo, so at echo 1 the radii are 4.2, 1.55 and 0.64.
            NumenBarWorldRenderer.softDisc(
                vc, pose, HALO_R + HALO_GROW * echo, 120, 4, 10,
                RenderVerts.to255((HALO_A + HALO_BEAT * echo) * fade),
                120, 4, 10, SEGMENTS
            );
            NumenBarWorldRenderer.softDisc(
                vc, pose, CORE_R + CORE_GROW * echo, 170, 10, 18,
                RenderVerts.to255((CORE_A + CORE_BEAT * echo) * fade),
                255, 40, 30, SEGMENTS
            );
            NumenBarWorldRenderer.softDisc(
                vc, pose, HOT_R + HOT_GROW * echo, 255, 70, 50,
                RenderVerts.to255((HOT_A + HOT_BEAT * echo) * fade),
                255, 150, 120, SEGMENTS
            );

            ring(vc, pose, age, 1.0, fade);
            ring(vc, pose, age - DUB_AT, DUB_SHARE, fade);
            poses.popPose();
        }
    }

    /** An expanding band for one beat, widening and fading as it grows. */
    private static void ring(VertexConsumer vc, Matrix4f pose, double age, double scale, double fade) {
        if (age < 0 || age >= RING_LIFE) return;
        double t = age / RING_LIFE;
        // The ease-out moves the ring fast at first, then slows it: t 0.5 gives ease 0.75, so at
        // full scale r is 0.7 + 4.4 * 0.75 = 4.0, with half-width 0.51 and edges at 3.49 and 4.51.
        double ease = 1 - (1 - t) * (1 - t);
        double r = 0.7 + RING_REACH * scale * ease;
        double half = 0.22 + (RING_BAND - 0.22) * t;
        int a = RenderVerts.to255(RING_A * scale * Math.pow(1 - t, 1.6) * fade);
        // Rings with alpha 1 or less emit no vertices.
        if (a <= 1) return;

        double inner = Math.max(0.01, r - half);
        double outer = r + half;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a0 = TAU * i / RING_SEGMENTS;
            double a1 = TAU * (i + 1) / RING_SEGMENTS;
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);

            // Each segment is two quads meeting at r: alpha goes from 0 at the inner edge up to a
            // at r, then back to 0 at the outer edge, so the band is brightest along r.
            RenderVerts.flowVertex(vc, pose, c0 * inner, s0 * inner, 0, 200, 20, 26, 0);
            RenderVerts.flowVertex(vc, pose, c0 * r, s0 * r, 0, 200, 20, 26, a);
            RenderVerts.flowVertex(vc, pose, c1 * r, s1 * r, 0, 200, 20, 26, a);
            RenderVerts.flowVertex(vc, pose, c1 * inner, s1 * inner, 0, 200, 20, 26, 0);

            RenderVerts.flowVertex(vc, pose, c0 * r, s0 * r, 0, 200, 20, 26, a);
            RenderVerts.flowVertex(vc, pose, c0 * outer, s0 * outer, 0, 200, 20, 26, 0);
            RenderVerts.flowVertex(vc, pose, c1 * outer, s1 * outer, 0, 200, 20, 26, 0);
            RenderVerts.flowVertex(vc, pose, c1 * r, s1 * r, 0, 200, 20, 26, a);
        }
    }
}
