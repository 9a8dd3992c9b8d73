package com.melvinia.client.render;

import com.melvinia.client.TreeScan;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * A small flock of glowing fairies near the viewer. The flock flies
 * along a planned Catmull-Rom path that circles trees in sight or
 * swings through open air in front of the viewer, and now and then a
 * full flock forms a heart facing the viewer.
 *
 * Each fairy reads the same path FOLLOW_DELAY behind the one before
 * it, and its tail reads where its head was a little earlier.
 */
public final class FairyFlock {

    /** Path speed, blocks per unit of path time. */
    private static final double SPEED = 2.7 / 20.0;
    /** Path time between consecutive fairies. */
    private static final double FOLLOW_DELAY = 6.0;
    /** How far past the clock the path is planned, and how far from
     *  the viewer a node may be before the path turns back. */
    private static final double LOOKAHEAD = 34.0;
    /** Nodes spent circling a tree before moving on. */
    private static final int ORBIT_NODES_MIN = 4, ORBIT_NODES_MAX = 6;
    private static final double ORBIT_ARC = 1.15; // rad per node
    /** Distance range, from the current node, of trees worth flying to. */
    private static final double TARGET_MIN_HOP = 5.0;
    private static final double TARGET_MAX_HOP = 26.0;
    /** Preferred distance of a target tree from the viewer. */
    private static final double IDEAL_VIEW_DIST = 13.0;
    private static final double WOOD_RADIUS = 18.0;
    private static final int WOOD_ARRIVE = 5, WOOD_LEAVE = 3;

    private static final double TAIL_SPACING = 0.9;
    private static final int TAIL = 6;

    private FairyFlock() {}

    static final float[][] HUES = {
        {1.0f, 0.94f, 0.62f},
        {0.72f, 0.96f, 1.0f},
        {1.0f, 0.7f, 0.88f},
        {0.66f, 1.0f, 0.76f},
        {0.84f, 0.76f, 1.0f},
    };

    /** The heart: only a flock of HEART_COUNT forms it. It lasts
     *  HEART_TICKS, is HEART_SCALE blocks in size, and the fairies
     *  lap its outline once every HEART_LAP. */
    private static final int HEART_COUNT = 5;
    private static final double HEART_TICKS = 62.0;
    private static final double HEART_SCALE = 1.7;
    private static final double HEART_LAP = 46.0;
    private static final int HEART_TAIL = 26;
    /** A heart is wanted with 1-in-HEART_CHANCE odds when the flock
     *  picks a new tree. The flock then flies to a waypoint ahead of
     *  the viewer and the heart starts once its centre is seen within
     *  HEART_NEAR..HEART_FAR blocks; unseen for HEART_PATIENCE, the
     *  want is dropped. */
    private static final int HEART_CHANCE = 4;
    private static final double HEART_FACING = 0.86; // cos ~30 degrees
    private static final double HEART_NEAR = 5.0, HEART_FAR = 20.0;
    private static final double HEART_PATIENCE = 260.0;
    private static final double HEART_STAGE_DIST = 9.0,
        HEART_STAGE_RISE = 0.8;

    /** Heart curve (16 sin^3 a, 13 cos a - 5 cos 2a - 2 cos 3a - cos 4a)
     *  for u in [0,1], normalized and scaled to HEART_SCALE. */
    private static double[] heartXY(double u) {
        double a = u * Math.PI * 2.0;
        double sa = Math.sin(a);
        double hx = 16.0 * sa * sa * sa;
        double hy = 13.0 * Math.cos(a) - 5.0 * Math.cos(2.0 * a)
            - 2.0 * Math.cos(3.0 * a) - Math.cos(4.0 * a);
        // Dividing by 16 brings x into [-1, 1] before scaling. The 0.16 shift moves the shape down
        // about the centre. At u = 0 the notch is at y = (5/16 - 0.16) * 1.7 ≈ 0.26, and at u =
        // 0.5 the tip is at (-17/16 - 0.16) * 1.7 ≈ -2.08.
        return new double[]{hx / 16.0 * HEART_SCALE, (hy / 16.0 - 0.16) * HEART_SCALE};
    }

    private static final int ARC_SAMPLES = 4096;
    private static final double[] ARC_TO_PARAM = new double[ARC_SAMPLES + 1];
    static {
        // Arc-length table, so the fairies move along the heart at
        // constant speed.
        double[] cum = new double[ARC_SAMPLES * 2 + 1];
        double px = 0, py = 0;
        // The running length is sampled at twice the output resolution, so each output entry
        // interpolates within a short chord.
        for (int i = 0; i <= ARC_SAMPLES * 2; i++) {
            double[] c = heartXY(i / (double) (ARC_SAMPLES * 2));
            if (i > 0) cum[i] = cum[i - 1] + Math.hypot(c[0] - px, c[1] - py);
            px = c[0];
            py = c[1];
        }
        double total = cum[ARC_SAMPLES * 2];
        // Inverts the running length. Entry i holds the curve parameter at which i/ARC_SAMPLES of
        // the full length has been covered. j only moves forward, so the whole table is filled in
        // one pass over cum.
        for (int i = 0, j = 0; i <= ARC_SAMPLES; i++) {
            double target = total * i / (double) ARC_SAMPLES;
            while (j < ARC_SAMPLES * 2 && cum[j + 1] < target) j++;
            double seg = cum[j + 1] - cum[j];
            // A zero-length chord would divide by zero, so it falls back to the chord's start.
            double f = seg < 1e-12 ? 0 : (target - cum[j]) / seg;
            ARC_TO_PARAM[i] = (j + f) / (ARC_SAMPLES * 2);
        }
    }
    private static double byArc(double fraction) {
        double x = (fraction - Math.floor(fraction)) * ARC_SAMPLES;
        int i = (int) x;
        // Rounding can make the wrapped fraction come out as exactly 1.0, for example for a tiny
        // negative input, which would give i = ARC_SAMPLES. Clamping keeps i + 1 inside the table,
        // and the lerp weight then reaches 1 instead. A normal case: -0.25 wraps to 0.75, so x =
        // 3072.
        if (i >= ARC_SAMPLES) i = ARC_SAMPLES - 1;
        return net.minecraft.util.Mth.lerp(x - i,
            ARC_TO_PARAM[i], ARC_TO_PARAM[i + 1]);
    }

    private record Node(double x, double y, double z, double t) {}

    private static final List<Node> PATH = new ArrayList<>();
    private static final Random RNG = new Random();
    private static WeakReference<ClientLevel> lastWorld = new WeakReference<>(null);

    /** Number of fairies in the flock. */
    private static int count;
    private static int orbitLeft;
    private static double orbitCx, orbitCy, orbitCz, orbitR, orbitAngle, orbitDir = 1.0;
    private static double heartFrom = Double.NEGATIVE_INFINITY;
    /** A heart has been rolled and waits to be seen; staged once its
     *  waypoint is on the path. */
    private static boolean heartWanted, heartStaged;
    private static double heartWantedAt = Double.NEGATIVE_INFINITY;
    /** Visibility: a fade factor that follows the trees near the viewer. */
    private static float presence;
    private static double presenceClock = Double.NaN;

    /**
     * While the flock is showing, re-roll its size; otherwise start
     * again with the full HEART_COUNT.
     */
    public static void onLensRaised() {
        // With the flock hidden or no path yet, the next appearance starts with a full flock.
        if (presence <= 0.001f || PATH.isEmpty()) {
            count = HEART_COUNT;
            return;
        }
        count = rollCount();
        // Only a full flock can form the heart, so a smaller roll drops any pending one.
        if (count != HEART_COUNT) {
            heartWanted = heartStaged = false;
        }
    }

    /** Four or five fairies, at random. */
    private static int rollCount() {
        // nextInt(2) gives 0 or 1, so the count is 4 or 5.
        return HEART_COUNT - 1 + RNG.nextInt(2);
    }

    /** Forget the path, the fade and any pending heart. */
    public static void reset() {
        PATH.clear();
        orbitLeft = 0;
        presence = 0;
        presenceClock = Double.NaN;
        heartFrom = Double.NEGATIVE_INFINITY;
        heartWanted = heartStaged = false;
        heartWantedAt = Double.NEGATIVE_INFINITY;
    }

    public static void render(VertexConsumer bump, PoseStack pose,
                              ClientLevel level, Vec3 eye, Vec3 look,
                              Quaternionf faceCamera,
                              List<TreeScan.Tree> nearbyTrees,
                              double time) {
        // The weak reference lets an old world be collected. Comparison is by identity.
        if (lastWorld.get() != level) {
            // a new world starts from scratch
            lastWorld = new WeakReference<>(level);
            reset();
        }
        // No count latched yet: use the full flock.
        if (count <= 0) count = HEART_COUNT;

        // Count trees within 18 blocks horizontally, up to five.
        int nearbyTreeCount = 0;
        for (TreeScan.Tree t : nearbyTrees) {
            double dx = t.cx() - eye.x;
            double dz = t.cz() - eye.z;
            // Counting stops at HEART_COUNT, which is as high as either threshold needs.
            if (dx * dx + dz * dz <= WOOD_RADIUS * WOOD_RADIUS && ++nearbyTreeCount >= HEART_COUNT) break;
        }
        // Hysteresis: WOOD_ARRIVE trees to appear, WOOD_LEAVE to stay.
        boolean shouldShow = nearbyTreeCount >= (presence > 0.01f ? WOOD_LEAVE : WOOD_ARRIVE);
        // The first frame counts as one unit. Gaps are capped at 6, so a pause does not snap the
        // fade.
        double dt = Double.isNaN(presenceClock) ? 1.0 : Mth.clamp(time - presenceClock, 0.0, 6.0);
        presenceClock = time;
        // Fading in from 0 to 1 takes about 45 units, and fading out about 22.
        presence = Mth.clamp(presence + (float) (dt * (shouldShow ? 0.022 : -0.045)), 0f, 1f);
        if (presence <= 0.001f) {
            // Reaching zero while trees still qualify, as with a zero time step, keeps the path.
            if (!shouldShow) PATH.clear();
            return;
        }
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        // When looking straight up or down the cross product vanishes, so the world x axis is used
        // as the side instead.
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();

        extend(eye, look, side, nearbyTrees, time);
        // Fewer than four nodes cannot be sampled. The trim below keeps at least seven nodes, and
        // it keeps two older nodes before the first one still needed as spline neighbours. With
        // five fairies it keeps 30 + 5.4 + 6 = 41.4 units plus the sparkle life.
        if (PATH.size() < 4) return;
        // Keep only the nodes the trailing fairies and sparkles can still reach.
        double trim = time - (count * FOLLOW_DELAY
            + TAIL * TAIL_SPACING + FOLLOW_DELAY + FairySparkles.maxLife());
        while (PATH.size() > 6 && PATH.get(2).t() < trim) PATH.remove(0);

        // A wanted heart starts once the flock's centre is in view:
        // nearly in the look direction and HEART_NEAR..HEART_FAR away.
        // Unseen for HEART_PATIENCE, the want is dropped.
        if (heartWanted)
            if (time - heartFrom < HEART_TICKS) {
                // Previous heart still showing; hold the want.
            } else if (time - heartWantedAt > HEART_PATIENCE) {
                heartWanted = heartStaged = false;
            } else {
                // Where the flock's centre is right now.
                double[] c = sample(time, -1);
                if (c != null) {
                    double cx = c[0] - eye.x, cy = c[1] - eye.y, cz = c[2] - eye.z;
                    double cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
                    double fd = cl > 1.0e-3
                        ? (cx * look.x + cy * look.y + cz * look.z) / cl : 0;
                    // 0.86 keeps the centre within about 30 degrees of the look direction.
                    if (fd >= HEART_FACING && cl >= HEART_NEAR && cl <= HEART_FAR) {
                        heartFrom = time;
                        heartWanted = heartStaged = false;
                    }
                }
            }
        boolean heartActive = time >= heartFrom && time - heartFrom < HEART_TICKS;
        // Ease the heart in and out over the first and last fifth of its life.
        double switchU = heartActive ? (time - heartFrom) / HEART_TICKS : 0;
        // With u/0.2 the blend ramps over the first 12.4 and last 12.4 of the 62 ticks. This has
        // to match heartMixAt.
        float heartMix = heartActive
            ? Mth.clamp((float) Math.min(switchU / 0.2, (1 - switchU) / 0.2), 0f, 1f)
            : 0f;
        // Smoothstep removes the kink at the ramp ends.
        heartMix = heartMix * heartMix * (3f - 2f * heartMix);
        boolean targetHeart = heartMix > 0.001f;
        // The heart gets a longer tail so the outline closes.
        int tailLen = targetHeart ? HEART_TAIL : TAIL;

        // Each fairy reads the path FOLLOW_DELAY behind the one before
        // it; its tail samples further back along the same path.
        double[] target = targetHeart ? sample(time, -1) : null;
        for (int i = 0; i < count; i++) {
            // More fairies than hues would wrap around to the first colours.
            float[] color = HUES[i % HUES.length];
            double lagged = time - i * FOLLOW_DELAY;
            // Drawing from the tail end down to the head puts the head last.
            for (int seg = tailLen; seg >= 0; seg--) {
                float q = 1f - (float) seg / (tailLen + 1);
                double[] pos;
                float size;
                double scale;
                // Segments past TAIL exist only in the heart and draw nothing outside it.
                if (seg > TAIL) {
                    // Extra tail segments that exist only in the heart.
                    pos = heartPoint(i, time, eye, seg, target);
                    if (pos == null) continue;
                    size = 200f * q * heartMix * presence;
                    scale = 0.055 + 0.085 * q;
                } else {
                    pos = sample(lagged - seg * TAIL_SPACING, i);
                    if (pos == null) continue;
                    float fade = 1f - seg / (float) (TAIL + 1);
                    size = seg == 0 ? 250f : 165f * fade * fade;
                    scale = seg == 0 ? 0.2 : 0.025 + 0.105 * fade;
                    if (targetHeart) {
                        double[] m = heartPoint(i, time, eye, seg, target);
                        if (m != null) {
                            pos[0] = Mth.lerp(heartMix, pos[0], m[0]);
                            pos[1] = Mth.lerp(heartMix, pos[1], m[1]);
                            pos[2] = Mth.lerp(heartMix, pos[2], m[2]);
                        }
                        size = Mth.lerp(heartMix, size,
                            seg == 0 ? 250f : 200f * q);
                        scale = Mth.lerp(heartMix, scale,
                            seg == 0 ? 0.2 : 0.055 + 0.085 * q);
                    }
                    size *= presence;
                }
                // Near-invisible discs are skipped to save draw work.
                if (size < 3) continue;
                pose.pushPose();
                pose.translate(
                    pos[0] - eye.x, pos[1] - eye.y, pos[2] - eye.z);
                pose.rotate(faceCamera);
                // Only the head gets a wide faint halo at 20% of its alpha. The main disc alpha is
                // capped at 255.
                if (seg == 0) disc(bump, pose, 0.58, color,
                    (int) (size * 0.2f));
                disc(bump, pose, scale, color, (int) Math.min(255, size));
                pose.popPose();
            }
        }
        // Sparkles draw after the discs.
        FairySparkles.draw(bump, pose, eye, faceCamera, time,
            count, presence, HUES);
    }

    /**
     * The fairy's head position at the given time, blended into the
     * heart while one is showing. strand = -1 is the path's own
     * unwobbled centre.
     */
    static double[] headAt(int strand, double time, Vec3 eye) {
        // The centre has no wobble and no follow delay.
        if (strand < 0) return sample(time, -1);
        double[] base = sample(time - strand * FOLLOW_DELAY, strand);
        if (base == null) return null;
        float m = heartMixAt(time);
        if (m <= 0.001f) return base;
        double[] c = sample(time, -1);
        double[] h = c == null ? null : heartPoint(strand, time, eye, 0, c);
        if (h == null) return base;
        return new double[]{
            Mth.lerp(m, base[0], h[0]),
            Mth.lerp(m, base[1], h[1]),
            Mth.lerp(m, base[2], h[2])};
    }

    /** Strength of the heart blend at the given instant. */
    private static float heartMixAt(double time) {
        // heartFrom starting at negative infinity makes this 0 until a heart begins.
        if (time < heartFrom || time - heartFrom >= HEART_TICKS) return 0f;
        double u = (time - heartFrom) / HEART_TICKS;
        float m = Mth.clamp((float) Math.min(u / 0.2, (1 - u) / 0.2), 0f, 1f);
        return m * m * (3f - 2f * m);
    }

    /**
     * Grow the planned path, at most ten nodes per call, until it
     * reaches LOOKAHEAD past `needUntil`: circle a tree for a few
     * nodes, then fly on to the next, or through open air in front of
     * the viewer when no tree suits.
     */
    private static void extend(Vec3 eye, Vec3 look, Vec3 side,
                               List<TreeScan.Tree> trees, double needUntil) {
        // The path is rebuilt when the clock has run more than 60 past its end, or has gone back
        // before its start.
        if (!PATH.isEmpty() && (PATH.get(PATH.size() - 1).t() < needUntil - 60
            || PATH.get(0).t() > needUntil + 5)) {
            PATH.clear();
        }
        if (PATH.isEmpty()) {
            // Start behind the viewer, a little above eye height.
            Vec3 start = eye.add(look.scale(-10.0)).add(0, 1.5, 0);
            // Three coincident seed nodes, 2 apart in time, make the path sampleable after one
            // more node is appended.
            PATH.add(new Node(start.x, start.y, start.z, needUntil - 4.0));
            PATH.add(new Node(start.x, start.y, start.z, needUntil - 2.0));
            PATH.add(new Node(start.x, start.y, start.z, needUntil));
        }
        for (int guard = 0; guard < 10; guard++) {
            Node last = PATH.get(PATH.size() - 1);
            // sample() clamps to the second-to-last node, so the last node is only a control
            // point. Planning therefore stops once that earlier node covers the lookahead.
            if (PATH.get(PATH.size() - 2).t() >= needUntil + LOOKAHEAD) return;
            double nx, ny, nz;

            if (orbitLeft > 0) {
                orbitLeft--;
                orbitAngle += orbitDir * ORBIT_ARC;
                nx = orbitCx + Math.cos(orbitAngle) * orbitR;
                nz = orbitCz + Math.sin(orbitAngle) * orbitR;
                ny = orbitCy + Math.sin(orbitAngle * 0.5) * 0.9;   // lazy bob
            } else {
                double dx = last.x() - eye.x, dy = last.y() - eye.y, dz = last.z() - eye.z;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A node beyond LOOKAHEAD or behind the viewer (cosine below -0.15) forces an
                // open-air waypoint, which pulls the path back in front.
                boolean forward = dist > LOOKAHEAD
                    || (dist > 1.0e-3 && (dx * look.x + dy * look.y + dz * look.z) / dist < -0.15);

                // A wanted heart first flies to a waypoint ahead of the
                // viewer, slightly to one side.
                if (heartWanted && !heartStaged) {
                    heartStaged = true;
                    double which = RNG.nextBoolean() ? 1.0 : -1.0;
                    Vec3 stage = eye.add(look.scale(HEART_STAGE_DIST))
                        .add(side.scale(which * 1.6))
                        .add(0, HEART_STAGE_RISE, 0);
                    double sd = Math.sqrt(sq(stage.x - last.x())
                        + sq(stage.y - last.y()) + sq(stage.z - last.z()));
                    PATH.add(new Node(stage.x, stage.y, stage.z,
                        last.t() + Math.max(3.0, sd / SPEED)));
                    // The waypoint uses up one of the ten iterations and leaves any orbit count
                    // unchanged.
                    continue;
                }
                TreeScan.Tree target = forward ? null : pickTarget(eye, look, side, last, trees);
                if (target == null) {                    // no wood worth flying to: corridor
                    double slalom = RNG.nextBoolean() ? 1.0 : -1.0;
                    // The waypoint is 10 to 16 blocks ahead, 3 to 8 to a random side, and 0.6 to
                    // 2.2 above the eye.
                    Vec3 w = eye.add(look.scale(10 + RNG.nextDouble() * 6))
                        .add(side.scale(slalom * (3 + RNG.nextDouble() * 5)))
                        .add(0, 0.6 + RNG.nextDouble() * 1.6, 0);
                    nx = w.x; ny = w.y; nz = w.z;
                } else {
                    double height = Math.max(1.0, target.maxY() + 1 - target.minY());
                    orbitCx = target.cx();
                    orbitCz = target.cz();
                    // Somewhere in the lower middle of the tree.
                    orbitCy = target.minY() + height * (0.35 + RNG.nextDouble() * 0.35);
                    orbitR = target.girth() + 1.1 + RNG.nextDouble() * 0.9;
                    // The orbit starts at the bearing of the previous node, so entering the circle
                    // does not cause a jump.
                    orbitAngle = Math.atan2(last.z() - orbitCz, last.x() - orbitCx);
                    orbitDir = RNG.nextBoolean() ? 1.0 : -1.0;
                    // 4 to 6 nodes at 1.15 rad each is 4.6 to 6.9 rad, about three quarters of a
                    // turn to just over one turn.
                    orbitLeft = ORBIT_NODES_MIN
                        + RNG.nextInt(ORBIT_NODES_MAX - ORBIT_NODES_MIN + 1);
                    nx = orbitCx + Math.cos(orbitAngle) * orbitR;
                    nz = orbitCz + Math.sin(orbitAngle) * orbitR;
                    ny = orbitCy;
                    // Now and then a full flock, well after the last
                    // heart, is picked to form the next one.
                    if (!heartWanted && count == HEART_COUNT
                        && needUntil - heartFrom > 3 * HEART_TICKS
                        && RNG.nextInt(HEART_CHANCE) == 0) {
                        // A heart is rolled only with a full flock and more than 3 * 62 = 186
                        // after the last heart began.
                        heartWanted = true;
                        heartWantedAt = needUntil;
                        // Stage the waypoint afresh for this want.
                        heartStaged = false;
                    }
                }
            }
            double seg = Math.sqrt(sq(nx - last.x()) + sq(ny - last.y()) + sq(nz - last.z()));
            // The time step follows the distance at SPEED, so 10 blocks take about 74 units. The
            // 3.0 floor keeps very short hops from giving near-zero spans.
            PATH.add(new Node(nx, ny, nz, last.t() + Math.max(3.0, seg / SPEED)));
        }
    }

    /**
     * Scores the trees within hop range of the current node, preferring
     * ones ahead of the viewer, about IDEAL_VIEW_DIST away and on the
     * other side of the view from the node, with a little random jitter.
     */
    private static TreeScan.Tree pickTarget(Vec3 eye, Vec3 look, Vec3 side, Node at,
                                            List<TreeScan.Tree> trees) {
        TreeScan.Tree best = null, second = null, third = null;
        double bestScore = -1e9, secondScore = -1e9, thirdScore = -1e9;
        // This is the side of the view the current node is on. It is 0 when the node lies on the
        // view line, which disables the crossing bonus.
        double side0 = Math.signum((at.x() - eye.x) * side.x + (at.z() - eye.z) * side.z);
        for (TreeScan.Tree tree : trees) {
            double height = Math.max(1.0, tree.maxY() + 1 - tree.minY());
            double cy = tree.minY() + height * 0.5;
            double dFromPath = Math.sqrt(sq(tree.cx() - at.x()) + sq(cy - at.y()) + sq(tree.cz() - at.z()));
            if (dFromPath < TARGET_MIN_HOP || dFromPath > TARGET_MAX_HOP) continue;
            double fx = tree.cx() - eye.x, fy = cy - eye.y, fz = tree.cz() - eye.z;
            double dEye = Math.sqrt(fx * fx + fy * fy + fz * fz);
            if (dEye < 4) continue;
            double ahead = (fx * look.x + fy * look.y + fz * look.z) / dEye;
            double tree0 = Math.signum(fx * side.x + fz * side.z);
            double score = (side0 != 0 && tree0 != 0 && tree0 != side0 ? 2.6 : 0)
                + ahead * 2.0
                - Math.abs(dEye - IDEAL_VIEW_DIST) * 0.09
                - dFromPath * 0.02
                + RNG.nextDouble() * 0.35;
            // Trees level with or behind the viewer are pushed down hard but are still eligible.
            if (ahead < 0.1) score -= 3.0;
            if (score > bestScore) {
                third = second; thirdScore = secondScore;
                second = best; secondScore = bestScore;
                best = tree; bestScore = score;
            } else if (score > secondScore) {
                third = second; thirdScore = secondScore;
                second = tree; secondScore = score;
            } else if (score > thirdScore) {
                third = tree; thirdScore = score;
            }
        }
        // A runner-up is a choice, not a consolation prize: the
        // second or third best tree out of the top three wins about
        // as often as the best.
        int matches = 0;
        if (best != null) matches++;
        if (second != null) matches++;
        if (third != null) matches++;
        if (matches == 0) return null;
        // A uniform pick among up to three leaders gives each a 1/3 chance when three exist.
        int choice = RNG.nextInt(matches);
        return choice == 0 ? best : choice == 1 ? second : third;
    }

    /**
     * The path position at time `t` through a Catmull-Rom spline,
     * clamped to the planned span, plus a per-strand wobble
     * (strand = -1 is the unwobbled centre).
     */
    private static double[] sample(double t, int strand) {
        int n = PATH.size();
        if (n < 4) return null;
        // Catmull-Rom needs a neighbour on each side, so time is held between the second and
        // second-to-last nodes.
        if (t <= PATH.get(1).t()) t = PATH.get(1).t();
        if (t >= PATH.get(n - 2).t()) t = PATH.get(n - 2).t();
        int index = 1;
        while (index < n - 2 && PATH.get(index + 1).t() < t) index++;
        Node p0 = PATH.get(index - 1), p1 = PATH.get(index), p2 = PATH.get(index + 1), p3 = PATH.get(index + 2);
        double span = p2.t() - p1.t();
        double u = span < 1.0e-6 ? 0 : (t - p1.t()) / span;
        double x = catmull(p0.x(), p1.x(), p2.x(), p3.x(), u);
        double y = catmull(p0.y(), p1.y(), p2.y(), p3.y(), u);
        double z = catmull(p0.z(), p1.z(), p2.z(), p3.z(), u);
        if (strand < 0) return new double[]{x, y, z};
        // Each strand gets its own wobble frequency and phase, so fairies do not move in lockstep.
        double gain = 0.9 + strand * 1.7;                 // groups wander differently
        x += Math.sin(t * 0.052 * gain + strand) * 0.42;
        y += Math.sin(t * 0.041 * gain + strand * 2.1) * 0.30;
        z += Math.cos(t * 0.047 * gain + strand * 1.3) * 0.42;
        return new double[]{x, y, z};
    }

    /** Catmull-Rom interpolation between p1 and p2. */
    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t, t3 = t2 * t;
        return 0.5 * ((2 * p1) + (-p0 + p2) * t
            + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
            + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    /**
     * Where the fairy sits in the heart formation: the outline is
     * centred on `center` and faces the viewer; the fairies are spaced
     * evenly along it and slide around it over the life of the form.
     */
    private static double[] heartPoint(int strand, double time, Vec3 eye,
                                       int seg, double[] center) {
        if (center == null) return null;
        // Each fairy has its own phase; tail segments trail slightly behind.
        double arclength = (time - heartFrom) / HEART_LAP
            + strand / (double) HEART_COUNT - seg / 130.0;
        double[] s = heartXY(byArc(arclength));
        double hx = s[0], hy = s[1];
        double vx = eye.x - center[0], vy = eye.y - center[1], vz = eye.z - center[2];
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // With the viewer at the centre, this returns the caller's own center array, so callers
        // must not write to the result.
        if (vl < 1.0e-6) return center;
        vx /= vl; vy /= vl; vz /= vl;
        // right = normalize(world-up x toEye), up = toEye x right.
        double wx = vz, wz = -vx;
        double wl = Math.sqrt(wx * wx + wz * wz);
        if (wl < 1.0e-6) { wx = 1; wz = 0; wl = 1; }
        double rx = wx / wl, ry = 0, rz = wz / wl;
        // The direction to the eye and right are unit length and perpendicular, so up comes out
        // unit length without normalizing.
        double ux = vy * rz - vz * ry, uy = vz * rx - vx * rz, uz = vx * ry - vy * rx;
        return new double[]{
            center[0] + rx * hx + ux * hy,
            center[1] + ry * hx + uy * hy,
            center[2] + rz * hx + uz * hy};
    }

    private static void disc(VertexConsumer bump, PoseStack pose, double radius,
                             float[] color, int alpha) {
        // An alpha of 0 or 1 draws nothing and is skipped.
        if (alpha <= 1) return;
        NumenBarWorldRenderer.softDisc(bump, pose.last().pose(), radius,
            (int) (color[0] * 255), (int) (color[1] * 255), (int) (color[2] * 255),
            alpha, 9);
    }

    private static double sq(double v) {
        return v * v;
    }
}
