package com.melvinia.gate.sky;

/**
 * Unit-vector and 3x3 rotation matrix helpers. Matrices are row-major,
 * {@code m[row * 3 + col]}, and apply to unit vectors ({@link #IDENT} plays the
 * role of "no transform").
 */
public final class SkyMath {

    private SkyMath() {}

    /** Row-major 3x3 identity. */
    public static final float[] IDENT = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    /** Heading degrees + climb degrees to a sky unit vector; heading 0, climb 0 is +Z. */
    public static float[] dirSky(double heading, double climb) {
        // Heading 90, climb 0 gives (-1, 0, 0). Climb 90 gives +Y whatever the heading.
        double headingRad = Math.toRadians(heading), climbRad = Math.toRadians(climb);
        return new float[]{(float) (-Math.sin(headingRad) * Math.cos(climbRad)),
                (float) Math.sin(climbRad), (float) (Math.cos(headingRad) * Math.cos(climbRad))};
    }

    public static float[] norm(float[] v) {
        // A zero-length input divides by zero and yields NaN components.
        float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new float[]{v[0] / length, v[1] / length, v[2] / length};
    }

    public static float[] cross(float[] a, float[] b) {
        // Right-handed: cross(+X, +Y) = +Z.
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** Rodrigues rotation matrix about a unit axis, by radians (m = R(u, theta)). */
    public static float[] rot(float[] u, float theta) {
        // The axis must be unit length, or the result is not a rotation.
        float c = (float) Math.cos(theta), s = (float) Math.sin(theta), t = 1 - c;
        return new float[]{
                c + u[0] * u[0] * t, u[0] * u[1] * t - u[2] * s, u[0] * u[2] * t + u[1] * s,
                u[1] * u[0] * t + u[2] * s, c + u[1] * u[1] * t, u[1] * u[2] * t - u[0] * s,
                u[2] * u[0] * t - u[1] * s, u[2] * u[1] * t + u[0] * s, c + u[2] * u[2] * t};
    }

    /** {@link #rot(float[], float)} written in place into a 9-float scratch - no allocation. */
    public static void rotInto(float[] u, float theta, float[] m) {
        float c = (float) Math.cos(theta), s = (float) Math.sin(theta), t = 1 - c;
        m[0] = c + u[0] * u[0] * t;  m[1] = u[0] * u[1] * t - u[2] * s;  m[2] = u[0] * u[2] * t + u[1] * s;
        m[3] = u[1] * u[0] * t + u[2] * s;  m[4] = c + u[1] * u[1] * t;  m[5] = u[1] * u[2] * t - u[0] * s;
        m[6] = u[2] * u[0] * t - u[1] * s;  m[7] = u[2] * u[1] * t + u[0] * s;  m[8] = c + u[2] * u[2] * t;
    }

    /** {@code out = a * b} written in place; {@code out} must not alias either input. */
    public static void mul3Into(float[] a, float[] b, float[] out) {
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++)
            out[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
    }

    /** Matrix product {@code a * b}. */
    public static float[] mul3(float[] a, float[] b) {
        // The right factor acts first: (a * b) applied to v equals a applied to (b applied to v).
        float[] out = new float[9];
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++)
            out[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
        return out;
    }

    /** Apply matrix {@code m} to a vector, writing into {@code out} (no allocation). */
    public static void apply(float[] m, float x, float y, float z, float[] out) {
        // Components are passed by value, so out may be the very array they were read from.
        out[0] = m[0] * x + m[1] * y + m[2] * z;
        out[1] = m[3] * x + m[4] * y + m[5] * z;
        out[2] = m[6] * x + m[7] * y + m[8] * z;
    }

    /** Tangent frame {@code [e1, e2]} at {@code v}; next to the +Y pole a nearby fixed direction stands in. */
    public static float[][] frame(float[] v) {
        // Near +Y the cross product with +Y vanishes, so a direction one degree off the pole is
        // used instead. The frame is then exact for that direction, not for v.
        float[] axis = v[1] > 0.99995f ? dirSky(0, 89) : v;
        float[] e1 = norm(cross(axis, new float[]{0, 1, 0}));
        // With a unit axis, e1 and axis are orthogonal unit vectors, so e2 needs no normalising.
        // At +Z this gives e1 = -X and e2 = +Y.
        float[] e2 = cross(e1, axis);
        return new float[][]{e1, e2};
    }

    public static float clamp01(float x) {
        return Math.min(1f, Math.max(0f, x));
    }

    public static float smooth(float a, float b, float x) {
        // Smoothstep: x a quarter of the way from a to b gives 0.15625, and halfway gives 0.5.
        float t = clamp01((x - a) / (b - a));
        return t * t * (3f - 2f * t);
    }

    /**
     * A stable pseudo-random float in [0, 1) from any int; the same input
     * always gives the same output.
     */
    public static float hash01(int n) {
        // Int multiplication wraps silently, so any n, negatives included, is accepted.
        int h = n * 0x9E3779B1; h = (h ^ (h >>> 15)) * 0x85EBCA6B;
        // The low 24 bits fit a float's significand exactly, so dividing by 2^24 gives at most 1 -
        // 2^-24 and never rounds to 1.
        return ((h ^ (h >>> 13)) & 0x00FFFFFF) / 16777216f;
    }
}
