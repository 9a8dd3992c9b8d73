package com.melvinia.gate.sky;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Cosmetic relight + shatter-settle timeline for the sky pieces.
 *
 * <ul>
 * <li>relight: per-segment light times are computed directly in seconds (constant angular rim speed),
 *   driven by the distance of each sample to the nearest impact;</li>
 * <li>settle: per-piece eased rotation back into place, with drift and a damped wobble.</li>
 * </ul>
 */
public final class SkyTimeline {
    // ---- relight ----
    public static final float[][] IMPACT = {SkyMath.dirSky(40.0, 82.0), SkyMath.dirSky(140.0, 38.0),
            SkyMath.dirSky(255.0, 28.0), SkyMath.dirSky(335.0, 52.0)};
    public static final float T_START   = 0.50f;            // light start offset (s)
    public static final float[] IMPACT_AT   = {0.50f, 0.70f, 0.85f, 1.00f};
    public static final float[] IMPACT_GAIN = {0.85f, 0.50f, 0.40f, 0.35f};
    // g simplified: T = t0 + (FRONT-t0)·r^EXPO, with t0 = IMPACT_AT[i]-T_START.
    // FRONT is reached at the farthest point (r=1); FILL bounds the accent-rank stagger.
    static final float FRONT  = 1.80f;
    static final float FILL   = 2.40f;
    static final float LOCALV = 70f, EXPO = 1.5f;

    public static final float SEG = 0.05f, TAPER = 0.30f, TIP = 0.45f, MIN_CRACK = 0.04f;
    public static final float SURGE_RISE = 0.55f, BOOM_AFTER = 0.08f;

    public static final float SWELL_FALL = 1.3f, SURGE_FALL = 1.2f;
    static final float SURGE_JITTER = 0.10f, SWELL_JITTER = 0.12f;
    public static final float SWELL_PEAK = 0.5f, SURGE_CRACK = 0.9f, BREAK_WINDOW = 0.4f;

    // ---- cosmetic settle ----
    public static final float DUR_MIN = 0.85f, DUR_MAX = 1.9f, DUR_SIZE = 0.35f, FADE_IN = 0.30f;
    /** Settle overshoot range. */
    static final float OVER_MIN = 0.9f, OVER_MAX = 3.0f;
    static final float WOB_MAX = (float) Math.toRadians(3.5);
    static final float WOB_TAU = 0.9f, WOB_F_MIN = 0.8f, WOB_F_MAX = 1.8f;

    /** Time scale of the drift oscillation. */
    static final float DRIFT_SPEED = 1.0f;

    public final SkyLayout layout;
    public final float tLast, tSurge0, tBoom;
    // segT[piece][seg][sample] = light time (s) of each sample along a segment
    private final float[][][] segT;
    private final Map<Integer, Float> rank = new HashMap<>();

    private SkyTimeline(SkyLayout layout) {
        this.layout = layout;
        // accent-cluster rank r ∈ [0,1]
        TreeSet<Integer> keys = new TreeSet<>();
        for (SkyPiece p : layout.pieces) for (int s = 0; s < p.n; s++) if (p.crack[s] > 0) keys.add(p.crack[s]);
        int i = 0;
        // Distinct crack ids are spread evenly over [0, 1] in sorted order. A single id gets 0,
        // which also avoids dividing by zero.
        for (int k : keys) { rank.put(k, keys.size() > 1 ? (float) i / (keys.size() - 1) : 0f); i++; }

        // r0 = the largest nearest-impact angle over the sky (normalizes the reach)
        segT = new float[layout.pieces.size()][][];
        // r0 starts at 1e-6 rather than 0, so dividing by it stays finite even if every sample
        // lies on an impact.
        float r0 = 1e-6f, tLast = 0f;
        float[] a = new float[3];
        float stepDeg = (float) Math.toDegrees(SEG);
        // angle (deg) of each sample to each impact
        final float[][][][] segA = new float[layout.pieces.size()][][][];
        for (int pi = 0; pi < layout.pieces.size(); pi++) {
            SkyPiece p = layout.pieces.get(pi);
            // Angles are measured with every piece at its fully displaced pose (s = 0), so relight
            // timing follows where the shards sit right after the shatter.
            float[] M0 = pose(p, 0);
            segA[pi] = new float[p.n][][];
            segT[pi] = new float[p.n][];
            for (int s = 0; s < p.n; s++) {
                // Wraps to sample 0 so the last segment closes the outline.
                int s2 = (s + 1 == p.n) ? 0 : s + 1;
                float len = (float) Math.hypot(p.ta[s2] - p.ta[s], p.tb[s2] - p.tb[s]);
                // There is always at least one sample. For example, a segment of length 0.12 with
                // SEG 0.05 gives ceil(2.4) = 3 samples.
                int K = Math.max(1, (int) Math.ceil(len / SEG));
                segA[pi][s] = new float[K][4];
                segT[pi][s] = new float[K];
                for (int k = 0; k < K; k++) {
                    // Samples sit at the midpoints of K equal sub-intervals, so neither endpoint
                    // is sampled twice where segments meet.
                    float t = (k + 0.5f) / K;
                    float ua = p.ta[s] + (p.ta[s2] - p.ta[s]) * t, ub = p.tb[s] + (p.tb[s2] - p.tb[s]) * t;
                    float wx = p.c[0] + ua * p.e1[0] + ub * p.e2[0], wy = p.c[1] + ua * p.e1[1] + ub * p.e2[1],
                            wz = p.c[2] + ua * p.e1[2] + ub * p.e2[2];
                    float L = 1f / (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
                    SkyMath.apply(M0, wx * L, wy * L, wz * L, a);
                    float m = 1e9f;
                    // The dot product is clamped to [-1, 1] because float rounding can push it
                    // slightly outside, and acos would then return NaN.
                    for (int i2 = 0; i2 < 4; i2++) { float d = (float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, SkyMath.dot(a, IMPACT[i2]))))); segA[pi][s][k][i2] = d; m = Math.min(m, d); }
                    r0 = Math.max(r0, m);
                }
            }
        }
        float r0f = r0;
        // second pass: concrete light times + tLast. Each segment runs away from the end nearer to an impact.
        for (int pi = 0; pi < layout.pieces.size(); pi++) {
            SkyPiece p = layout.pieces.get(pi);
            for (int s = 0; s < p.n; s++) {
                int K = segT[pi][s].length;
                // The stagger base runs from T_START at rank 0 to FILL at rank 1, that is 0.5 s to
                // 2.4 s. Crack ids of 0 or below have no rank and start at T_START.
                float baseI = T_START + (FILL - T_START) * rank.getOrDefault(p.crack[s], 0f);
                float a0 = 1e9f, a1 = 1e9f;
                for (int i2 = 0; i2 < 4; i2++) { a0 = Math.min(a0, segA[pi][s][0][i2]); a1 = Math.min(a1, segA[pi][s][K - 1][i2]); }
                // Stagger index li counts from whichever end lies nearer an impact.
                boolean reversed = a1 < a0;
                for (int k = 0; k < K; k++) {
                    float tk = 1e9f;
                    for (int i2 = 0; i2 < 4; i2++) {
                        // Angles to non-nearest impacts can exceed r0, so r is capped at 1 and the
                        // term never passes FRONT. For impact 1 with r = 0.5: 0.20 + 1.60·0.354 ≈
                        // 0.77, or about 1.27 s once T_START is added.
                        float t0 = IMPACT_AT[i2] - T_START, r = Math.min(1f, segA[pi][s][k][i2] / r0f);
                        // Taking the minimum means the earliest impact to reach a sample decides
                        // its time.
                        tk = Math.min(tk, t0 + (FRONT - t0) * (float) Math.pow(r, EXPO));
                    }
                    tk += T_START;
                    int li = reversed ? (K - 1 - k) : k;
                    // A sample never lights before its local stagger. stepDeg/LOCALV is about
                    // 2.865°/70 ≈ 0.041 s per sample.
                    segT[pi][s][k] = Math.max(tk, baseI + (li + 0.5f) * stepDeg / LOCALV);
                    // only bright enough segments count toward tLast
                    if (p.bright[s] >= MIN_CRACK) tLast = Math.max(tLast, segT[pi][s][k]);
                }
            }
        }
        // If no segment reaches MIN_CRACK, tLast stays 0, giving tBoom = 0.08 and tSurge0 = -0.47.
        this.tLast = tLast;
        this.tBoom = tLast + BOOM_AFTER;
        // The 0.55 s surge rise therefore ends 0.08 s after the last bright sample lights.
        this.tSurge0 = tBoom - SURGE_RISE;
    }

    public static SkyTimeline build(SkyLayout layout) {
        return new SkyTimeline(layout);
    }

    // -------- relight queries --------
    public float segTime(int piece, int seg, int sample) { return segT[piece][seg][sample]; }

    public int segCount(int piece, int seg) {
        return segT[piece][seg].length;
    }

    /**
     * Returns 0 until tSurge0 + per, then eases up to exactly 1 at tBoom + per, then falls by a
     * cosine over s seconds back to 0. Both joins are continuous.
     */
    private float lightCurve(float t, float per, float s) {
        float lt = t - per;
        if (lt <= tSurge0) return 0f;
        if (lt < tBoom) {
            float q = (lt - tSurge0) / (tBoom - tSurge0);
            return 0.5f - 0.5f * (float) Math.cos(Math.PI * Math.pow(q, 1.3));
        }
        float u = (lt - tBoom) / s;
        return u >= 1f ? 0f : 0.5f + 0.5f * (float) Math.cos(Math.PI * u);
    }
    /**
     * The surge index sets a fixed offset of (hash01 - 0.5)·2·SURGE_JITTER.
     */
    public float surge(int surgeIdx, float t) { return lightCurve(t, (SkyMath.hash01(surgeIdx) - 0.5f) * 2f * SURGE_JITTER, SURGE_FALL); }

    // -------- cosmetic settle --------
    public static final class State { public float s, alpha, wob, swell, start; }

    /** Fills st with the settle state of piece p at time t: eased progress, fade-in, wobble and swell. */
    public void state(SkyPiece p, float t, State st) {
        float start = tBoom + p.rnd[0] * BREAK_WINDOW;
        // Size adds up to DUR_SIZE, and that term saturates once sqrt(area) reaches 14.
        float dur = DUR_MIN + p.rnd[1] * (DUR_MAX - DUR_MIN) + DUR_SIZE * Math.min(1f, (float) Math.sqrt(p.area) / 14f);
        // 2.1 equals OVER_MAX - OVER_MIN, so the overshoot lies in [0.9, 3.0] for rnd in [0, 1].
        float over = OVER_MIN + p.rnd[2] * 2.1f;
        st.start = start;
        if (t <= start) st.s = 0f;
        else {
            // overshooting ease-out
            float u = Math.min(1f, (t - start) / dur) - 1f;
            // This gives 0 at u = -1 and 1 with zero slope at u = 0, passing above 1 in between.
            // For example, over = 2 and u = -0.5 give 1.125.
            st.s = 1f + (over + 1f) * u * u * u + over * u * u;
        }
        // The fade begins 0.04 s before the piece starts moving.
        st.alpha = SkyMath.smooth(0f, FADE_IN, t - (start - 0.04f));
        float lt = t - start;
        // 7.2 is 8 × WOB_TAU; change them together.
        if (!(lt <= 0f) && !(lt > 7.2f)) {
            // damped sine wobble, cut off after ~8 decay times
            st.wob = p.rnd[3] * WOB_MAX * Math.min(1f, (float) Math.sqrt(p.area) / 5f)
                    * (float) (Math.sin(2 * Math.PI * (WOB_F_MIN + p.rnd[4] * (WOB_F_MAX - WOB_F_MIN)) * lt
                    + p.rnd[5] * 2.0 * Math.PI) * Math.exp(-lt / WOB_TAU)) * SkyMath.smooth(0f, 0.12f, lt);
        } else st.wob = 0f;
        st.swell = lightCurve(t, (p.rnd[6] - 0.5f) * 2f * SWELL_JITTER, SWELL_FALL);
    }

    /** Displaced pose of a piece at settle progress s (identity once settled). */
    static float[] pose(SkyPiece p, float s) {
        // Only an exact s of 1 short-circuits. Overshoot values above 1 make u negative and rotate
        // past rest.
        if (s == 1f) return SkyMath.IDENT.clone();
        float u = 1f - s;
        float[] r = SkyMath.rot(p.cA, -u * p.drotRad);
        return p.dmag > 1e-9f ? SkyMath.mul3(r, SkyMath.rot(p.uA, -u * p.dmag)) : r;
    }

    /** Reusable buffers so {@link #matrixInto} allocates nothing. */
    public static final class Scratch {
        private final float[] a = new float[9], b = new float[9], d = new float[9], pose = new float[9], w = new float[9];
    }

    /** Allocation-free matrixInto: same result as {@link #matrix}, but writes the 3x3 into caller
     *  scratch + out (composes drift / pose / wobble via SkyMath.rotInto/mul3Into). */
    public void matrixInto(SkyPiece p, float t, State st, float[] out, Scratch sc) {
        // drift into sc.d (reusing sc.a/b as the intermediates)
        float u = Math.min(1f, st.s);
        // st.s is capped at 1 so overshoot never enlarges the drift.
        if (t <= 0f || u <= 0f) {
            System.arraycopy(SkyMath.IDENT, 0, sc.d, 0, 9);
        } else {
            float ttd = DRIFT_SPEED * t;
            // Amplitudes are in degrees, converted to radians here.
            float rad = (float) (u * p.dar * Math.sin(2 * Math.PI * ttd / p.dpr) * Math.PI / 180.0);
            float rdx = (float) (u * p.dax * Math.sin(2 * Math.PI * ttd / p.dpx) * Math.PI / 180.0);
            float rdy = (float) (u * p.day * Math.sin(2 * Math.PI * ttd / p.dpy) * Math.PI / 180.0);
            SkyMath.rotInto(p.c, rad, sc.a);
            float rm = (float) Math.sqrt(rdx * rdx + rdy * rdy);
            // Below 1e-7 the tilt is skipped, so the near-zero cross product is never normalized.
            if (rm > 1e-7f) {
                float lx = rdx * p.e1[0] + rdy * p.e2[0], ly = rdx * p.e1[1] + rdy * p.e2[1], lz = rdx * p.e1[2] + rdy * p.e2[2];
                float cx = p.c[1] * lz - p.c[2] * ly, cy = p.c[2] * lx - p.c[0] * lz, cz = p.c[0] * ly - p.c[1] * lx;
                float inv = 1f / (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                sc.w[0] = cx * inv;
                sc.w[1] = cy * inv;
                sc.w[2] = cz * inv;
                SkyMath.rotInto(sc.w, rm, sc.b);
                // The order is tilt × roll, matching drift().
                SkyMath.mul3Into(sc.b, sc.a, sc.d);
            } else System.arraycopy(sc.a, 0, sc.d, 0, 9);
        }
        // This early exit and the multiply order below must stay in step with matrix().
        if (st.s == 1 && st.wob == 0) { System.arraycopy(sc.d, 0, out, 0, 9); return; }   // drift only
        // pose
        if (st.s == 1) System.arraycopy(SkyMath.IDENT, 0, sc.pose, 0, 9);
        else {
            float u2 = 1 - st.s;
            SkyMath.rotInto(p.cA, -u2 * p.drotRad, sc.a);
            if (p.dmag > 1e-9f) { SkyMath.rotInto(p.uA, -u2 * p.dmag, sc.b); SkyMath.mul3Into(sc.a, sc.b, sc.pose); }
            else System.arraycopy(sc.a, 0, sc.pose, 0, 9);
        }
        // wobble
        if (st.wob != 0) {
            SkyMath.rotInto(p.c, st.wob, sc.a);
            // The product goes to sc.b and is copied back, so mul3Into never writes into one of
            // its own operands.
            SkyMath.mul3Into(sc.pose, sc.a, sc.b);
            System.arraycopy(sc.b, 0, sc.pose, 0, 9);
        }
        SkyMath.mul3Into(sc.d, sc.pose, out);   // drift × pose (+wob), mirrors SkyTimeline.matrix
    }

    /** Slow oscillating drift of a piece: a roll about its centre c plus a tilt along e1/e2
     *  (axis = normalized cross(c, local offset), angle = offset magnitude), all scaled by u. */
    static float[] drift(SkyPiece p, float t, float u) {
        // A clone is returned so callers may modify the result without touching IDENT.
        if (t <= 0 || u <= 0) return SkyMath.IDENT.clone();
        float ttd = DRIFT_SPEED * t;
        float rad = (float) (u * p.dar * Math.sin(2 * Math.PI * ttd / p.dpr) * Math.PI / 180.0);
        float rdx = (float) (u * p.dax * Math.sin(2 * Math.PI * ttd / p.dpx) * Math.PI / 180.0);
        float rdy = (float) (u * p.day * Math.sin(2 * Math.PI * ttd / p.dpy) * Math.PI / 180.0);
        float[] dAlz = SkyMath.rot(p.c, rad);
        float rm = (float) Math.sqrt(rdx * rdx + rdy * rdy);
        if (rm <= 1e-7f) return dAlz;
        float lx = rdx * p.e1[0] + rdy * p.e2[0], ly = rdx * p.e1[1] + rdy * p.e2[1], lz = rdx * p.e1[2] + rdy * p.e2[2];
        float[] lv = {lx, ly, lz};
        return SkyMath.mul3(SkyMath.rot(SkyMath.norm(SkyMath.cross(p.c, lv)), rm), dAlz);
    }

    /** Allocating counterpart of {@link #matrixInto}: drift × pose (+ wobble). */
    public float[] matrix(SkyPiece p, float t, State st) {
        float[] d = drift(p, t, Math.min(1f, st.s));
        if (st.s == 1 && st.wob == 0) return d;          // settled and still: drift only
        float[] M = pose(p, st.s);
        if (st.wob != 0) {
            float[] wb = SkyMath.rot(p.c, st.wob);
            M = SkyMath.mul3(M, wb);
        }
        return SkyMath.mul3(d, M);                        // drift × pose (+ cosmetic wobble)
    }
}
