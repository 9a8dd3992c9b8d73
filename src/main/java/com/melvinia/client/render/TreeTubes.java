package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The tree's glowing strands: curved helical tubes with a bright core and a soft glow
 * band, travelling beads, and filaments woven around the tube at close range. All the
 * tuning values live in this one place.
 */
final class TreeTubes {
    private TreeTubes() {}

    // ==================================================================
    // THE TUNING BLOCK
    // ==================================================================

    // ---- 0. Master, distance fade, and quality ----------------------
    static boolean ENABLED   = true;
    static double HOLD       = 24.0;  // fully visible out to here
    static double GONE       = 32.0;  // gone by here
    static double MID_FROM   = 7.0;   // below this: near detail; up to FAR_FROM: mid detail
    static double FAR_FROM   = 16.0;  // beyond this: far detail
    /**
     * Minimum tube radius per block of camera distance, so a distant tube doesn't
     * thin to a hairline. It only thickens, never thins.
     */
    static double PX_FLOOR      = 0.004;
    /** Radius multiplier for elder strands. */
    static double ELDER_THICK   = 1.25;

    // ---- A. Radius, taper, swell ------------------------------------
    static double RADIUS      = 0.105; // base tube radius in blocks
    static double SWELL       = 0.45;  // beads this much fatter than the tube
    static double TAPER       = 0.9;   // blocks over which the strand ends taper

    // ---- B. Brightness, hot cores -----------------------------------
    static double BASE_A      = 0.5;  // opacity between the beads
    static double HOT_BASE    = 0.3;  // hot core between the beads
    static double HOT_BEAD    = 0.85; // hot core at a bead
    static double WALL_A      = 0.3;  // the outer wall's opacity
    static double GLOW_R      = 2.4;  // the glow band's outer edge, in tube radii
    static double SHOULDER    = 0.62; // where the wall's opaque body starts to fade

    // ---- C. Colour, depth and the ripple ----------------------------
    static double RIM_DARK    = 0.3;  // the wall's edge rows this much dimmer
    static double WHITE_R     = 1.0;
    static double WHITE_G     = 1.0;
    static double WHITE_B     = 0.93;
    static double DAY_DARK    = 0.3;  // in daylight, colours dim by up to this share
    static double DAY_ALPHA   = 0.2;  // the opacity added in daylight
    /** +/- travelling wave over brightness and opacity. */
    static double RIPPLE      = 0.16;
    static double RIPPLE_K    = 1.3;
    static double RIPPLE_PACE = 0.55;
    /**
     * Brightness offset between the two halves of the tube; which half gets it follows
     * the side direction against the camera's screen-space up and right.
     */
    static double LIT_SIDE    = 0.4;

    // ---- D. Filaments woven around the tube -------------------------
    /** Strands woven around the tube at near detail. */
    static int FILAMENTS      = 2;
    /** Lateral wander, as a fraction of the tube radius. */
    static double FIL_AMP      = 0.52;
    /** Filament cycles per block along the length. */
    static double FIL_K        = 0.65;
    /** Filament scroll speed. */
    static double FIL_PACE     = 0.55;
    /** Half-width of each strand, as a fraction of the tube radius. */
    static double FIL_W        = 0.12;
    static double FIL_A        = 0.85;

    // ---- E. The beads: bright lumps travelling along the threads ----
    static double BEAD_SPACING = 2.8;
    static double TAIL         = 0.8;
    static double LEAD         = 0.18;
    static double BEAD_R       = 1.9;
    static double BEAD_A       = 1.0;
    static double BEAD_WARM_R  = 1.0;
    static double BEAD_WARM_G  = 0.96;
    static double BEAD_WARM_B  = 0.74;
    static double BEAD_LIFT    = 0.03;

    // ---- F. Tessellation budget -------------------------------------
    /** Samples per block of strand length at the near, mid and far tiers. */
    static double SAMPLES_NEAR = 5.0;
    static double SAMPLES_MID  = 3.0;
    static double SAMPLES_FAR  = 2.0;

    /** Samples along a strand of this length at this camera distance, never fewer than five. */
    static int samples(double length, double dist) {
        // For example, a 2-block strand at distance 10 (mid tier) gets max(5, 6) = 6 samples.
        return Math.max(5, (int) (length * (dist < MID_FROM
            ? SAMPLES_NEAR : dist < FAR_FROM ? SAMPLES_MID : SAMPLES_FAR)));
    }

    // ---- Tuning-revision guard: the tables rebuild when this changes --
    static int tuneVersion = 0;

    // Camera basis, set once per frame.
    private static int builtFor = -1;
    private static float rightX, rightY, rightZ, upX, upY, upZ;

    static void beginFrame(Quaternionf camRotation) {
        // The camera's right and up axes in world space.
        Vector3f right = camRotation.transform(1f, 0f, 0f, new Vector3f());
        rightX = right.x; rightY = right.y; rightZ = right.z;
        Vector3f up = camRotation.transform(0f, 1f, 0f, new Vector3f());
        upX = up.x; upY = up.y; upZ = up.z;
        // This keeps the reference, not a copy; the bead discs are rotated by it so they face the
        // camera.
        camRot = camRotation;
        if (builtFor != tuneVersion) build();
    }

    private static Quaternionf camRot = new Quaternionf();

    /** Distance fade: 1 up to {@link #HOLD}, a smooth falloff to 0 at {@link #GONE}. */
    static float weight(double distance) {
        if (!ENABLED || distance >= GONE) return 0f;
        if (distance <= HOLD) return 1f;
        double t = (GONE - distance) / (GONE - HOLD);
        // This is a smoothstep: at distance 28, t = 0.5 and the weight is 0.5.
        return (float) (t * t * (3 - 2 * t));
    }

    // ==================================================================
    // PROFILES & DERIVED TABLES
    // ==================================================================

    /** Cross-section offsets per detail tier, in tube radii, outermost first. */
    private static final double[] S_NEAR = {2.2, 1.0, 0.8, 0.45, 0.0};
    private static final double[] S_MID  = {2.0, 1.0, 0.5, 0.0};
    private static final double[] S_FAR  = {1.8, 0.9, 0.0};

    private static final float[][] alphaTables = new float[3][];
    // Hot-core brightness per offset.
    private static final float[][] hotTables   = new float[3][];
    /** Rim darkening per offset. */
    private static final float[][] dayTables   = new float[3][];
    /**
     * The order must match tableIndex: 0 near, 1 mid, 2 far.
     */
    private static final double[][] offsetTables = {S_NEAR, S_MID, S_FAR};

    /**
     * Each ring holds one row of 2 * offsets.length - 1 vertices; the near tier needs 9, so no
     * offset table may have more than 8 entries.
     */
    private static final int MAXC = 16;

    private static void build() {
        for (int i = 0; i < 3; i++) {
            double[] offsets = offsetTables[i];
            alphaTables[i] = new float[offsets.length];
            hotTables[i] = new float[offsets.length];
            dayTables[i] = new float[offsets.length];
            for (int k = 0; k < offsets.length; k++) {
                alphaTables[i][k] = (float) alphaAt(offsets[k]);
                // The hot core is a Gaussian of width 0.38 radii: 1 at the centre, about 0.25 at
                // 0.45, and about 0.001 at 1.0.
                hotTables[i][k] = (float) Math.exp(-(offsets[k] / 0.38) * (offsets[k] / 0.38));
                // The rim darkening is a Gaussian centred at 0.92 radii. At offset 1.0, t = 0.5
                // and the factor is 1 - 0.3 * exp(-0.25), about 0.77; past 1.15 there is none.
                double t = (offsets[k] - 0.92) / 0.16;
                dayTables[i][k] = (float) (offsets[k] <= 1.15
                    ? 1.0 - RIM_DARK * Math.exp(-t * t) : 1.0);
            }
        }
        // builtFor starts at -1, so the first call always builds. Raising tuneVersion forces a
        // rebuild on the next frame or strand.
        builtFor = tuneVersion;
    }

    private static double alphaAt(double offset) {
        double a = Math.abs(offset);
        if (a <= 1.0) {
            // Smooth-stepped shoulder, not a hard dome.
            double u = RenderVerts.clamp01((a - SHOULDER) / (1.0 - SHOULDER));
            // Opacity is 1 up to SHOULDER, then smoothsteps down to WALL_A at the wall. The glow
            // branch below also starts at WALL_A, so the curve stays continuous for any WALL_A.
            return 1.0 - u * u * (3 - 2 * u) * (1.0 - WALL_A);
        }
        double u = RenderVerts.clamp01((a - 1.0) / (GLOW_R - 1.0));
        double e = 1.0 - u * u * (3 - 2 * u);
        // The glow falls to exactly 0 at GLOW_R radii. Squaring e makes it drop early: near's 2.2
        // gives about 0.0009.
        return WALL_A * e * e;
    }

    // ==================================================================
    // THE VERTEX PATH (no per-vertex allocation; SoA ring scratch)
    // ==================================================================

    /** Per-tangent-ring vertex scratch (struct-of-arrays). */
    private static final class Ring {
        final float[] x = new float[MAXC], y = new float[MAXC], z = new float[MAXC];
        final int[] r = new int[MAXC], g = new int[MAXC], b = new int[MAXC], a = new int[MAXC];
    }

    /**
     * All scratch in this class is static and shared, so strands must be drawn one at a time.
     */
    private static Ring ringA = new Ring(), ringB = new Ring();

    /** Helix turn rate, radians per block of height. */
    private static final double HELIX = 1.05;
    private static final double TWO_PI = 6.2831853;

    /**
     * Fills {@code out} with the point at height {@code s} on a helix of the given radius
     * around the vertical axis, leaning sideways quadratically over the length, followed
     * by its unit tangent.
     */
    private static void pointAt(double s, double angle, double radius, double lean,
                                double len, double[] out) {
        double a = angle + s * HELIX;
        pointAtCS(s, Math.cos(a), Math.sin(a), radius, lean, len, out);
    }

    /** pointAt with the angle's cos/sin supplied, so a caller can step the rotation
     *  incrementally. */
    private static void pointAtCS(double s, double cosA, double sinA, double radius,
                                  double lean, double len, double[] out) {
        double helix = HELIX;
        double t = s / len;
        // The sideways swing is lean * (s / len)^2, so its slope is 2 * lean * s / len^2. The
        // tangent below is the normalised derivative of the position, and its y component is
        // always 1 before normalising.
        double bx = lean * t * t; // sideways swing along the length
        double tx = lean * 2.0 * s / (len * len); // derivative of the swing
        out[0] = cosA * radius + bx;
        out[1] = s;
        out[2] = sinA * radius + bx * 0.6;
        double ddx = -sinA * radius * helix + tx;
        double ddz = cosA * radius * helix + tx * 0.6;
        double n = Math.sqrt(ddx * ddx + 1.0 + ddz * ddz);
        out[3] = ddx / n; out[4] = 1.0 / n; out[5] = ddz / n;
    }

    // Scratch for the resampled spine (position, tangent) and the per-sample scalars,
    // grown on demand.
    /** Scratch for pointAt -> position(3) + unit tangent(3). */
    private static final double[] pointOut = new double[6];
    private static double[] spineX = new double[256];
    private static double[] spineY = new double[256];
    private static double[] spineZ = new double[256];
    private static double[] tangX = new double[256];
    private static double[] tangY = new double[256];
    private static double[] tangZ = new double[256];
    private static double[] alphas = new double[256];
    private static double[] radii = new double[256];
    private static double[] hots = new double[256];
    /** Per-sample side direction (across the tube, facing the camera); haveSide[s] is
     *  false where none could be found and that sample is skipped. */
    private static double[] sideX = new double[256];
    private static double[] sideY = new double[256];
    private static double[] sideZ = new double[256];
    private static boolean[] haveSide = new boolean[256];

    private static void ensure(int samples) {
        if (spineX.length >= samples) return;
        // Growth at least doubles. Old contents are dropped, which is fine because every slot is
        // written before it is read.
        int size = Math.max(samples, spineX.length * 2);
        spineX = new double[size]; spineY = new double[size]; spineZ = new double[size];
        tangX = new double[size]; tangY = new double[size]; tangZ = new double[size];
        alphas = new double[size]; radii = new double[size]; hots = new double[size];
        sideX = new double[size]; sideY = new double[size]; sideZ = new double[size];
        haveSide = new boolean[size];
    }

    private static int tableIndex(double dist) {
        return dist < MID_FROM ? 0 : dist < FAR_FROM ? 1 : 2;
    }

    // Bead brightness at distance s along the strand, for beads starting at phase.
    private static double lumpAt(double s, double phase) {
        // l is the distance past the most recent bead, in [0, BEAD_SPACING). The lead falls from 1
        // at the bead to 0 at l = 2 * LEAD = 0.36; the tail rises from 0 at l = 2.8 - 1.6 = 1.2 to
        // 1 just before the next bead.
        double m = (s - phase) / BEAD_SPACING;
        double l = (m - Math.floor(m)) * BEAD_SPACING;
        double trail = Math.max(0, 1.0 - (BEAD_SPACING - l) / (TAIL * 2));
        double front = Math.max(0, 1.0 - l / (LEAD * 2));
        return Math.max(trail * trail, front * front);
    }

    /** Resamples one strand, then draws its tube, filaments and beads. */
    static void strand(VertexConsumer consumer, Matrix4f matrix4f, double camX, double camY, double camZ,
            double angle, double radius, double lean, double length, int segments, double time,
            float phase, float speed, double dist, float r, float g, float b, float alpha,
            float dayness, boolean elder) {
        // This rebuilds here as well, in case strand runs before any beginFrame after a tuning
        // change.
        if (builtFor != tuneVersion) build();
        // The distance floor wins past RADIUS / PX_FLOOR, about 26 blocks: at 30 blocks the radius
        // is 0.12, not 0.105.
        double width = Math.max(RADIUS * (elder ? ELDER_THICK : 1.0), dist * PX_FLOOR);
        double step = length / segments;
        double flow = time * 0.08500000089406967 * speed;
        double ripplePhase = flow * RIPPLE_PACE * RIPPLE_K;
        double beadCycle = flow / BEAD_SPACING + phase;
        // beadPhase wraps into [0, BEAD_SPACING). The bead loop below starts here, so bead centres
        // match the lumps' peaks.
        double beadPhase = (beadCycle - Math.floor(beadCycle)) * BEAD_SPACING;
        ensure(segments + 1);
        double turn = step * HELIX;
        double cosStep = Math.cos(turn), sinStep = Math.sin(turn);
        double cosA = Math.cos(angle), sinA = Math.sin(angle);
        // Each sample uses the current cos/sin and then rotates them by step * HELIX, so sample k
        // sits at angle + k * step * HELIX, the same angle pointAt would compute directly.
        for (int k = 0; k <= segments; k++) {
            double s = k * step;
            pointAtCS(s, cosA, sinA, radius, lean, length, pointOut);
            // Step the helix angle by one sample.
            double nextCos = cosA * cosStep - sinA * sinStep;
            sinA = sinA * cosStep + cosA * sinStep;
            cosA = nextCos;
            spineX[k] = pointOut[0]; spineY[k] = pointOut[1]; spineZ[k] = pointOut[2];
            tangX[k] = pointOut[3]; tangY[k] = pointOut[4]; tangZ[k] = pointOut[5];
            double lump = lumpAt(s, beadPhase);
            // Both ends smoothstep in over TAPER blocks. At s = 0.45, u = 0.5, giving taper 0.5;
            // the ends have zero opacity and a quarter of the radius.
            double u = RenderVerts.clamp01(Math.min(s, length - s) / TAPER);
            double taper = u * u * (3.0 - 2.0 * u);
            double wave = Math.sin(TWO_PI * (s * RIPPLE_K - ripplePhase));
            // The ripple moves opacity only 0.6 as much as it moves the hot core.
            alphas[k] = (BASE_A + (1.0 - BASE_A) * lump) * (1.0 + 0.6 * RIPPLE * wave) * taper * alpha;
            radii[k] = width * (1.0 + SWELL * lump) * (0.25 + 0.75 * taper);
            hots[k] = (HOT_BASE + (HOT_BEAD - HOT_BASE) * lump) * (1.0 + RIPPLE * wave);
        }
        int table = tableIndex(dist);
        // The filaments read the sideX/sideY/sideZ and haveSide values that ribbon writes, so they
        // can only be drawn from inside ribbon and only after it. They appear at the near tier
        // only.
        ribbon(consumer, matrix4f, camX, camY, camZ, segments + 1, table, r, g, b, dayness,
            table == 0 ? FILAMENTS : 0, flow * FIL_PACE * FIL_K);
        int discSegments = dist < MID_FROM ? 6 : dist < FAR_FROM ? 5 : 4;
        double beadSize = width * BEAD_R;
        int cr = RenderVerts.to255(r);
        int cg = RenderVerts.to255(g);
        int cb = RenderVerts.to255(b);
        // The bead tint is the strand colour moved 92% of the way towards the warm colour.
        int wr = RenderVerts.to255(r + (BEAD_WARM_R - r) * 0.92);
        int wg = RenderVerts.to255(g + (BEAD_WARM_G - g) * 0.92);
        int wb = RenderVerts.to255(b + (BEAD_WARM_B - b) * 0.92);
        for (double s = beadPhase; s < length; s += BEAD_SPACING) {
            double u = RenderVerts.clamp01(Math.min(s, length - s) / TAPER);
            // Beads within about 2% of the taper length of either end are not drawn.
            if (u <= 0.02) continue;
            pointAt(s, angle, radius, lean, length, pointOut);
            double dx = camX - pointOut[0];
            double dy = camY - s;
            double dz = camZ - pointOut[2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Beads closer than 0.3 blocks are skipped; this also keeps the lift division below
            // away from a near-zero d.
            if (d < 0.3) continue;
            // Nudge the bead slightly towards the camera so it sits in front of the tube.
            double lift = BEAD_LIFT / d;
            int a = RenderVerts.to255(BEAD_A * u * alpha);
            if (a > 1) {
                NumenBarWorldRenderer.softDisc(consumer,
                    new Matrix4f(matrix4f)
                        .translate((float) (pointOut[0] + dx * lift), (float) (s + dy * lift),
                            (float) (pointOut[2] + dz * lift)).rotate(camRot),
                    beadSize * (0.55 + 0.45 * u), cr, cg, cb, a, wr, wg, wb, discSegments);
            }
        }
    }

    /**
     * Builds the tube as one camera-facing row of vertices per sample, stitched between
     * neighbouring samples, then draws the filaments over it.
     */
    private static void ribbon(VertexConsumer consumer, Matrix4f matrix4f, double ox,
                double oy, double oz, int n, int index, float r, float g, float b,
                float dayness, int filaments, double phase) {
        double[] offsets = offsetTables[index];
        float[] profile = alphaTables[index], heat = hotTables[index], lit = dayTables[index];
        // The row runs from one glow edge through the centre to the other.
        int count = offsets.length * 2 - 1;
        // Hoisted matrix components for inline transform (avoids per-vertex method call overhead)
        float m00 = matrix4f.m00(), m01 = matrix4f.m01(), m02 = matrix4f.m02();
        float m10 = matrix4f.m10(), m11 = matrix4f.m11(), m12 = matrix4f.m12();
        float m20 = matrix4f.m20(), m21 = matrix4f.m21(), m22 = matrix4f.m22();
        float m30 = matrix4f.m30(), m31 = matrix4f.m31(), m32 = matrix4f.m32();
        Ring prev = ringA, cur = ringB;
        boolean have = false;
        double lsx = 0, lsy = 0, lsz = 0;
        for (int s = 0; s < n; s++) {
            double cx = spineX[s], cy = spineY[s], cz = spineZ[s];
            double tx = tangX[s], ty = tangY[s], tz = tangZ[s];
            // Side = tangent × direction to the camera; where the two are parallel,
            // reuse the last good side.
            double dx = ox - cx, dy = oy - cy, dz = oz - cz;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Clearing have means the next good sample starts a new strip instead of stitching
            // across this gap.
            if (dist < 1e-6) { have = false; haveSide[s] = false; continue; } // camera on the centreline
            double ux = dx / dist, uy = dy / dist, uz = dz / dist;
            double sxC = ty * uz - tz * uy;
            double syC = tz * ux - tx * uz;
            double szC = tx * uy - ty * ux;
            double len = Math.sqrt(sxC * sxC + syC * syC + szC * szC);
            double rx, ry, rz;
            // If the tangent points almost straight at the camera, the cross product vanishes and
            // the previous sample's side is reused.
            if (len > 1e-6) { rx = sxC / len; ry = syC / len; rz = szC / len; lsx = rx; lsy = ry; lsz = rz; }
            else if (have) { rx = lsx; ry = lsy; rz = lsz; }
            else { haveSide[s] = false; continue; } // no side to fall back on yet
            sideX[s] = rx; sideY[s] = ry; sideZ[s] = rz; // kept for the filaments
            haveSide[s] = true;
            double alphaMul = alphas[s], radius = radii[s], hot = hots[s];
            // Which half of the tube gets the lit offset.
            double lit_val = rx * (upX - rightX) + ry * (upY - rightY) + rz * (upZ - rightZ);
            double towardCam = lit_val >= 0 ? 1 : -1;
            for (int j = 0; j < count; j++) {
                // The row runs from the negative outermost offset to the centre, then back out on
                // the positive side. With the near table, j = 5 maps to close = 3 (0.45), so the
                // centre offset appears only once, at j = 4.
                int close = j < offsets.length ? j : count - 1 - j; // mirrored end
                double o = (j < offsets.length ? -offsets[close] : offsets[close]) * radius;
                double px = cx + rx * o, py = cy + ry * o, pz = cz + rz * o;
                cur.x[j] = (float) (m00 * px + m10 * py + m20 * pz + m30);
                cur.y[j] = (float) (m01 * px + m11 * py + m21 * pz + m31);
                cur.z[j] = (float) (m02 * px + m12 * py + m22 * pz + m32);
                // The centre row gets no offset; the two halves get opposite ones.
                double facing = (close == offsets.length - 1) ? 0
                    : (j < offsets.length ? -towardCam : towardCam);
                double litJ = heat[close] * hot
                    * (1.0 + LIT_SIDE * facing * (1.0 - heat[close] * 0.5));
                double dayJ = lit[close]
                    * (1.0 - DAY_DARK * dayness * (1.0 - Math.min(1.0, litJ * 1.3)));
                cur.r[j] = RenderVerts.to255((r + (WHITE_R - r) * litJ) * dayJ);
                cur.g[j] = RenderVerts.to255((g + (WHITE_G - g) * litJ) * dayJ);
                cur.b[j] = RenderVerts.to255((b + (WHITE_B - b) * litJ) * dayJ);
                cur.a[j] = RenderVerts.to255(profile[close] * alphaMul * (1.0 + DAY_ALPHA * dayness));
            }
            // The first usable ring has nothing to join to; the swap then keeps the last drawn
            // ring as prev.
            if (have) emitSegment(consumer, count, prev, cur);
            Ring tmp = prev; prev = cur; cur = tmp;
            have = true;
        }
        if (filaments > 0)
            filaments(consumer, m00, m01, m02, m10, m11, m12, m20, m21, m22, m30, m31, m32,
                n, r, g, b, filaments, phase);
    }

    /** Filaments woven along the tube as thin strips, wandering sideways across the
     *  camera-facing side; bright along the centre, fading to the edges. */
    private static void filaments(VertexConsumer consumer, float m00, float m01, float m02,
                float m10, float m11, float m12, float m20, float m21, float m22,
                float m30, float m31, float m32, int n, float r, float g, float b, int count,
                double phase) {
        // The filament colour: the strand colour whitened.
        int fr = RenderVerts.to255(r + (WHITE_R - r) * 0.8);
        int fg = RenderVerts.to255(g + (WHITE_G - g) * 0.8);
        int fb = RenderVerts.to255(b + (WHITE_B - b) * 0.8);
        for (int i = 0; i < count; i++) {
            // Filaments spread evenly in phase.
            double idx = i * TWO_PI / count;
            int lp = 0; float lpx = 0, lpy = 0, lpz = 0, lcx = 0, lcy = 0, lcz = 0, lqx = 0, lqy = 0, lqz = 0; int lpa = 0;
            for (int s = 0; s < n; s++) {
                // Resetting lp stops the strip from bridging a sample that has no side.
                if (!haveSide[s]) { lp = 0; continue; }
                double wave = TWO_PI * (spineY[s] * FIL_K - phase) + idx;
                double off = FIL_AMP * Math.sin(wave) * radii[s];
                double panelG = 0.5 + 0.5 * Math.cos(wave);
                int fa = RenderVerts.to255(alphas[s] * FIL_A * (0.35 + 0.65 * panelG)
                    * (0.55 + 0.45 * hots[s]));
                double half = FIL_W * radii[s];
                double dx = sideX[s], dy = sideY[s], dz = sideZ[s];
                double ccx = spineX[s] + dx * off, ccy = spineY[s] + dy * off, ccz = spineZ[s] + dz * off;
                float pix = (float) (m00 * (ccx - dx * half) + m10 * (ccy - dy * half) + m20 * (ccz - dz * half) + m30);
                float piy = (float) (m01 * (ccx - dx * half) + m11 * (ccy - dy * half) + m21 * (ccz - dz * half) + m31);
                float piz = (float) (m02 * (ccx - dx * half) + m12 * (ccy - dy * half) + m22 * (ccz - dz * half) + m32);
                float pcx = (float) (m00 * ccx + m10 * ccy + m20 * ccz + m30);
                float pcy = (float) (m01 * ccx + m11 * ccy + m21 * ccz + m31);
                float pcz = (float) (m02 * ccx + m12 * ccy + m22 * ccz + m32);
                float pox = (float) (m00 * (ccx + dx * half) + m10 * (ccy + dy * half) + m20 * (ccz + dz * half) + m30);
                float poy = (float) (m01 * (ccx + dx * half) + m11 * (ccy + dy * half) + m21 * (ccz + dz * half) + m31);
                float poz = (float) (m02 * (ccx + dx * half) + m12 * (ccy + dy * half) + m22 * (ccz + dz * half) + m32);
                if (lp != 0 && (fa > 1 || lpa > 1)) { // skip only where BOTH ends are faint
                    // There are two quads per step, edge-to-centre on each side. The edges have
                    // zero opacity and the centre has fa, so each strip fades out sideways.
                    RenderVerts.lightVertex(consumer, lpx, lpy, lpz, fr, fg, fb, 0);
                    RenderVerts.lightVertex(consumer, lcx, lcy, lcz, fr, fg, fb, lpa);
                    RenderVerts.lightVertex(consumer, pcx, pcy, pcz, fr, fg, fb, fa);
                    RenderVerts.lightVertex(consumer, pix, piy, piz, fr, fg, fb, 0);
                    RenderVerts.lightVertex(consumer, lcx, lcy, lcz, fr, fg, fb, lpa);
                    RenderVerts.lightVertex(consumer, lqx, lqy, lqz, fr, fg, fb, 0);
                    RenderVerts.lightVertex(consumer, pox, poy, poz, fr, fg, fb, 0);
                    RenderVerts.lightVertex(consumer, pcx, pcy, pcz, fr, fg, fb, fa);
                }
                lp = 1; lpx = pix; lpy = piy; lpz = piz; lcx = pcx; lcy = pcy; lcz = pcz; lqx = pox; lqy = poy; lqz = poz; lpa = fa;
            }
        }
    }

    /** Local raw brightness at the point, remapped from 4..12 to 0..1. */
    static float dayAt(Level level, double x, double y, double z) {
        // For example, a raw brightness of 8 gives 0.5; 4 or below gives 0, and 12 or above gives
        // 1.
        float light = (level.getMaxLocalRawBrightness(BlockPos.containing(x, y, z)) - 4f) / 8f;
        light = light < 0 ? 0 : light > 1 ? 1 : light;
        return light;
    }

    // ==================================================================
    // EMISSION
    // ==================================================================

    private static void emitSegment(VertexConsumer consumer, int count, Ring ringA, Ring ringB) {
        // Don't emit vertices for fully transparent quads
        for (int j = 0; j < count - 1; j++) {
            // A quad is skipped only when all four of its corner opacities are 1 or less.
            boolean hasGeometry = ringA.a[j] > 1 || ringA.a[j + 1] > 1
                || ringB.a[j] > 1 || ringB.a[j + 1] > 1;
            if (!hasGeometry) continue;
            RenderVerts.lightVertex(consumer, ringA.x[j], ringA.y[j], ringA.z[j],
                ringA.r[j], ringA.g[j], ringA.b[j], ringA.a[j]);
            RenderVerts.lightVertex(consumer, ringA.x[j + 1], ringA.y[j + 1], ringA.z[j + 1],
                ringA.r[j + 1], ringA.g[j + 1], ringA.b[j + 1], ringA.a[j + 1]);
            RenderVerts.lightVertex(consumer, ringB.x[j + 1], ringB.y[j + 1], ringB.z[j + 1],
                ringB.r[j + 1], ringB.g[j + 1], ringB.b[j + 1], ringB.a[j + 1]);
            RenderVerts.lightVertex(consumer, ringB.x[j], ringB.y[j], ringB.z[j],
                ringB.r[j], ringB.g[j], ringB.b[j], ringB.a[j]);
        }
    }
}
