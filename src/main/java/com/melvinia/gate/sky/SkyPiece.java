package com.melvinia.gate.sky;

/**
 * One window piece: a convex spherical polygon stored as unit corner vectors,
 * plus its settled world corners and the derived centroid, tangent frame and
 * motion bounds the timeline needs per piece.
 */
public final class SkyPiece {

    /** Glass class. */
    public char cls;
    /** Per-piece light character. */
    public float light;
    /** Piece-local rotation. */
    public float rot;
    /** Piece-local size factor. */
    public float mscale;
    /** Area of the piece. */
    public float area;
    /** 2D cut centre. */
    public float ox, oy;
    /** World index this piece belongs to; -1 until assigned. */
    public int world = -1;
    /** Depth-level index; pieces whose silhouettes can overlap get different levels. */
    public int level;
    /** Depth radius; 470 for level 0, smaller for higher levels. */
    public float rd;
    /** Motion parameters; dxd, dyd, drotd, dax, day and dar are in degrees. */
    public float dxd, dyd, drotd, dax, day, dpx, dpy, dar, dpr;
    /** Frozen per-piece randoms. */
    public final float[] rnd = new float[8];
    /** Corner count, unit corner vectors and per-corner light character. */
    public int n;
    public float[] ax, ay, az, bright;
    /** Per-corner crack data. */
    public int[] crack;
    /** Corner directions after the settle tilt and spin, filled by prepare(). */
    public float[] wx, wy, wz;
    /** Settled centroid, its tangent frame and each corner's gnomonic coordinates in that frame. */
    public float[] c, e1, e2, ta, tb;
    /** Rest centroid and settle tilt axis, with the tilt magnitude and spin in radians. */
    public float[] cA;
    float[] uA;
    float dmag, drotRad;
    // Angular radius of the settled piece, its conservative motion reach,
    // and the clamped sines of both bounds.
    public float radius, reach, sinRadius, sinReach;

    /**
     * Computes the settled corner directions, the centroid and tangent frame,
     * each corner's gnomonic (ta, tb) coordinates, the angular radius and the
     * motion reach.
     */
    public void prepare() {
        float ux = 0, uy = 0, uz = 0;
        // The rest centroid is the normalised corner sum; n = 0 gives a zero sum and NaN.
        for (int i = 0; i < n; i++) { ux += ax[i]; uy += ay[i]; uz += az[i]; }
        cA = SkyMath.norm(new float[]{ux, uy, uz});
        float[][] aFrame = SkyMath.frame(cA);
        float dxRad = (float) Math.toRadians(dxd), dyRad = (float) Math.toRadians(dyd);
        // The tilt vector lies in the tangent plane at cA, with dxd along the first frame axis and
        // dyd along the second, both in radians.
        float[] tilt = {dxRad * aFrame[0][0] + dyRad * aFrame[1][0], dxRad * aFrame[0][1] + dyRad * aFrame[1][1], dxRad * aFrame[0][2] + dyRad * aFrame[1][2]};
        dmag = (float) Math.sqrt(dxRad * dxRad + dyRad * dyRad);
        // Rotating cA about cA × tilt by a positive angle moves it toward the tilt direction. With
        // no tilt, the +Z axis is only a placeholder and is not used below.
        uA = dmag > 1e-9f ? SkyMath.norm(SkyMath.cross(cA, tilt)) : new float[]{0, 0, 1};
        drotRad = (float) Math.toRadians(drotd);
        // mul3 applies its right factor first, so corners spin about cA and are then tilted.
        float[] spin = dmag > 1e-9f ? SkyMath.mul3(SkyMath.rot(uA, dmag), SkyMath.rot(cA, drotRad)) : SkyMath.rot(cA, drotRad);
        wx = new float[n]; wy = new float[n]; wz = new float[n];
        float[] v = new float[3];
        float wxs = 0, wys = 0, wzs = 0;
        for (int i = 0; i < n; i++) {
            SkyMath.apply(spin, ax[i], ay[i], az[i], v);
            wx[i] = v[0]; wy[i] = v[1]; wz[i] = v[2];
            wxs += v[0]; wys += v[1]; wzs += v[2];
        }
        // The settled centroid is recomputed from the turned corners rather than by turning cA.
        c = SkyMath.norm(new float[]{wxs, wys, wzs});
        float[][] cenFrame = SkyMath.frame(c);
        e1 = cenFrame[0]; e2 = cenFrame[1];
        ta = new float[n]; tb = new float[n];
        radius = 0;
        for (int i = 0; i < n; i++) {
            float[] w = {wx[i], wy[i], wz[i]};
            float dot = SkyMath.dot(w, c);
            // Gnomonic coordinates divide by the cosine to c, so every corner must stay within 90
            // degrees of c.
            ta[i] = SkyMath.dot(w, e1) / dot; tb[i] = SkyMath.dot(w, e2) / dot;
            // The clamp guards acos against rounding just past ±1.
            radius = Math.max(radius, (float) Math.acos(Math.max(-1, Math.min(1, dot))));
        }
        // Reach: tilt, spin sweep, wobble and the avatar offset and spin,
        // plus a small margin.
        reach = dmag + Math.abs(drotRad) * (radius + dmag) + SkyTimeline.WOB_MAX * radius + (float) (Math.hypot(dax, day) * Math.PI / 180 + dar * Math.PI / 180 * Math.sin(Math.min(1.5, radius))) + 0.01f;
        // Min(1.5) keeps the angle below pi/2, where sine still rises, and 0.03 rad is added
        // margin. Radius 0.2 gives sin(0.23), about 0.228.
        sinRadius = (float) Math.sin(Math.min(1.5, radius + 0.03f));
        sinReach = (float) Math.sin(Math.min(1.5, radius + reach + 0.03f));
    }
}
