package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * An occasional pair of eyes, placed in an unlit spot ahead of the viewer, that shut when stared
 * at or approached. The clock is in ticks, and all state is static, so at most one glimpse exists
 * at a time.
 */
final class DarkEyes {
    private DarkEyes() {}

    static boolean ENABLED = true;          // the pair of eyes, somewhere out there
    static double RANGE_MIN = 12.0;         // how far out the eyes appear
    static double RANGE_MAX = 16.0;
    static int WAIT_MIN = 700;              // quiet between glimpses (35-95 s)
    static int WAIT_MAX = 1900;
    static int TRY_EVERY = 20;              // a dice roll once a second
    static double CHANCE = 0.30;            // ...a 30% chance each roll
    static int LIFE_MIN = 100;              // the glimpse itself, 5-9 s
    static int LIFE_MAX = 180;
    static int OPEN_TICKS = 26;             // slow open
    static int SHUT_TICKS = 8;              // shuts in a blink if it catches your eye
    static int END_TICKS = 16;              // a slow shut when its time is up
    static double GAZE_DEGREES = 4.0;       // stare this dead at it...
    static double CLOSE_DIST = 9.0;         // ...or just walk to it
    static int GAZE_TICKS = 8;              // held that long, and it closes
    static double APART = 0.6;              // how far apart the pair sits, out there
    static double TILT = 12.0;              // the slant of each eye, in degrees
    static double EYE_W = 0.165;            // eye half-width,   out there
    static double EYE_H = 0.072;            // eye half-height,  out there
    static double HALO = 1.5;               // the glow's spread over the eye
    static double PEAK = 0.80;
    static double HALO_A = 0.2;
    static int SEGMENTS = 10;

        private static boolean live;
        private static double eyeX, eyeY, eyeZ;
        private static double bornTick, lifeTicks;
        private static double blinkAt;          // a slow blink, once, mid-life
        private static double shutAt = -1, shutLen;
        /**
         * Because lastClock starts at negative infinity, the first frame resets through the world
         * check and gets dt capped at 4.
         */
        private static double gaze, lastClock = Double.NEGATIVE_INFINITY;
        private static double nextTry, quietUntil;
        private static long seq;
        private static WeakReference<ClientLevel> lastWorld = new WeakReference<>(null);

    private static double roll() {
            // Every call advances seq, so successive rolls differ. seq is never reset, so the
            // sequence carries on across worlds.
            return RenderVerts.unit(seq++, 7, 3, 1);
        }

    static void draw(VertexConsumer buffer, PoseStack matrix, ClientLevel level, Entity host, Vec3 cam, Vec3 view, Quaternionf bbRot, double clock) {
            if (!ENABLED) return;

            // a new world or a clock step back of more than 40 ticks drops the glimpse and re-arms the rolls
            if (lastWorld.get() != level || clock < lastClock - 40) {
                lastWorld = new WeakReference<>(level);
                live = false;
                nextTry = 0;
                quietUntil = 0;
            }
            // elapsed ticks since the last drawn frame, capped at 4
            double dt = Math.min(4, Math.max(0, clock - lastClock));
            lastClock = clock;

            if (!live) {
                if (clock >= nextTry) {
                    // The next try moves forward whether or not the roll or placement succeeds, so
                    // there is at most one attempt per TRY_EVERY.
                    nextTry = clock + TRY_EVERY;
                    if (clock >= quietUntil && roll() < CHANCE) place(level, host, cam, view, clock);
                }
                // All eight placement attempts can fail, leaving no glimpse this try.
                if (!live) return;
            }

            double age = clock - bornTick;
            double dx = eyeX - cam.x, dy = eyeY - cam.y, dz = eyeZ - cam.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            if (shutAt < 0) {
                // staring straight at the eyes for a moment, or walking close,
                // shuts them quickly; otherwise they shut slowly once their
                // randomized lifetime runs out
                double dot = (view.x * dx + view.y * dy + view.z * dz) / Math.max(dist, 1.0E-6);
                // Gaze only accumulates once the eyes are fully open, and it drains at half rate
                // when the viewer looks away. For example, 4 ticks away removes 2 of the 8 needed.
                if (dot >= Math.cos(Math.toRadians(GAZE_DEGREES)) && age > OPEN_TICKS) gaze += dt;
                else gaze = Math.max(0, gaze - dt * 0.5);
                if (gaze >= GAZE_TICKS || dist < CLOSE_DIST) {
                    shutAt = clock;
                    shutLen = SHUT_TICKS;
                } else if (age >= lifeTicks) {
                    // The shut is backdated to the end of life, so a late frame resumes partway
                    // through the slow shut.
                    shutAt = bornTick + lifeTicks;
                    shutLen = END_TICKS;
                }
            }

            if (shutAt >= 0 && clock - shutAt >= shutLen) {
                live = false;
                // a randomized quiet follows before the next glimpse can start
                quietUntil = clock + WAIT_MIN + (WAIT_MAX - WAIT_MIN) * roll();
                return;
            }

            double shutP = shutAt < 0 ? 0 : RenderVerts.smooth((clock - shutAt) / shutLen);
            double grow = RenderVerts.smooth(age / OPEN_TICKS);          // drawn out: it has weight
            double water = RenderVerts.smooth((age - 5) / OPEN_TICKS);   // the glow trails the lids slightly
            // one slow blink mid-life
            double blink = RenderVerts.clamp01(1 - Math.abs(age - blinkAt) / 3.5);
            double flicker = 0.92 + 0.08 * Math.sin(clock * 0.37 + 2.1); // a slow flicker
            double open = grow * (1 - 0.92 * blink) * (1 - shutP);
            double bright = water * (1 - 0.7 * blink) * (1 - shutP) * flicker;
            if (bright <= 0.01) return;

            // EYE_H / EYE_W is about 0.44, so a fully open eye becomes EYE_H tall, and a
            // just-opening one 12% of that.
            double vScale = (EYE_H / EYE_W) * (0.12 + 0.88 * open); // a sliver at first

            matrix.pushPose();
            matrix.translate(dx, dy, dz);
            matrix.rotate(bbRot);
            for (int side = -1; side <= 1; side += 2) {
                matrix.pushPose();
                matrix.translate(side * APART * 0.5, 0, 0);
                matrix.rotate(Axis.ZP.rotationDegrees((float) (side * TILT)));
                // The halo is drawn before the vertical squash, so it stays round.
                NumenBarWorldRenderer.softDisc(buffer, matrix.last().pose(), HALO * 0.5, 190, 14, 10, RenderVerts.to255(HALO_A * bright), 190, 14, 10, 12);
                matrix.scale(1f, (float) vScale, 1f);
                NumenBarWorldRenderer.softDisc(buffer, matrix.last().pose(), EYE_W, 255, 38, 24, RenderVerts.to255(PEAK * bright), 255, 120, 80, SEGMENTS);
                NumenBarWorldRenderer.softDisc(buffer, matrix.last().pose(), EYE_W * 0.5, 255, 170, 120, RenderVerts.to255(PEAK * 0.9 * bright), 255, 225, 190, SEGMENTS);
                matrix.popPose();
            }
            matrix.popPose();
        }

        private static void place(ClientLevel level, Entity host, Vec3 cam, Vec3 view, double clock) {
            double baseYaw = Math.toDegrees(Math.atan2(-view.x, view.z));
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            for (int attempt = 0; attempt < 8; attempt++) {
                // Candidates spread 40 degrees either side of the view's yaw and 7 degrees of
                // pitch.
                double yawDeg = baseYaw + (roll() - 0.5) * 80.0;
                double pitchDeg = (roll() - 0.5) * 14.0;
                Vec3 dir = Vec3.directionFromRotation((float) pitchDeg, (float) yawDeg);
                // a nearer solid block caps how far out the spot can be
                HitResult ray = level.clip(new ClipContext(cam, cam.add(dir.scale(RANGE_MAX)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, host));
                double hitDist = ray.getType() == HitResult.Type.MISS ? RANGE_MAX : cam.distanceTo(ray.getLocation());
                // The spot stays 0.8 short of any block hit. If that leaves less than RANGE_MIN,
                // the attempt is skipped.
                double farDist = Math.min(RANGE_MAX, hitDist - 0.8);
                if (farDist < RANGE_MIN) continue;
                double along = RANGE_MIN + (farDist - RANGE_MIN) * roll();
                Vec3 spot = cam.add(dir.scale(along));

                // find a full-block floor with two air blocks above it, scanning
                // down from two blocks above the spot
                int x = (int) Math.floor(spot.x), z = (int) Math.floor(spot.z);
                // Positions in unloaded chunks are skipped before any block is read.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                int floorY = Integer.MIN_VALUE;
                for (int y = (int) Math.floor(spot.y) + 2; y >= (int) Math.floor(spot.y) - 5; y--) {
                    if (level.getBlockState(probe.set(x, y - 1, z)).isCollisionShapeFullBlock(level, probe)
                            && level.getBlockState(probe.set(x, y, z)).isAir()
                            && level.getBlockState(probe.set(x, y + 1, z)).isAir()) {
                        floorY = y - 1;
                        break;
                    }
                }
                if (floorY == Integer.MIN_VALUE) continue;
                // both air blocks must have neither block nor sky light
                if (!unlit(level, probe.set(x, floorY + 1, z))
                        || !unlit(level, probe.set(x, floorY + 2, z))) continue;

                // This is the middle of the upper of the two air blocks.
                double ey = floorY + 2.5; // a head's height over that floor
                Vec3 eye = new Vec3(spot.x, ey, spot.z);
                // a block clearly in front of the eyes rejects the spot
                HitResult seen = level.clip(new ClipContext(cam, eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, host));
                // The 0.4 margin ignores hits at the eye's own cell.
                if (seen.getType() != HitResult.Type.MISS && cam.distanceTo(seen.getLocation()) < cam.distanceTo(eye) - 0.4) continue;
                double d = cam.distanceTo(eye);      // keep the final distance within range
                // One block of slack either side, since the floor search can move the height.
                if (d < RANGE_MIN - 1 || d > RANGE_MAX + 1) continue;

                live = true;
                eyeX = spot.x;
                eyeY = ey;
                eyeZ = spot.z;
                bornTick = clock;
                lifeTicks = LIFE_MIN + (LIFE_MAX - LIFE_MIN) * roll();
                // The blink falls between 35% and 65% of the life after opening. For example, a
                // life of 140 places it between 75 and 117.
                blinkAt = OPEN_TICKS + lifeTicks * (0.35 + 0.3 * roll());
                shutAt = -1;
                gaze = 0;
                return;
            }
        }

        private static boolean unlit(ClientLevel level, BlockPos pos) {
            return level.getBrightness(LightLayer.BLOCK, pos) == 0 && level.getBrightness(LightLayer.SKY, pos) == 0;
        }

}
