// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util;

import java.util.UUID;

/** The game's maths helpers (plain Math here: no sine table). */
public final class Mth {
    public static final float PI = (float) Math.PI, HALF_PI = PI / 2, TWO_PI = PI * 2;
    public static final float DEG_TO_RAD = PI / 180, RAD_TO_DEG = 180 / PI;

    private Mth() {
    }

    public static float sin(double v) { return (float) Math.sin(v); }
    public static float cos(double v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    /**
     * Exact Math.atan2 in this stub, unlike the game's Mth, which approximates atan2 with lookup
     * tables, so angles can differ slightly.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static long abs(long v) { return Math.abs(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static int lerpInt(float t, int a, int b) { return a + floor(t * (b - a)); }
    public static double clampedLerp(double t, double a, double b) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }
    public static double lerp2(double tx, double ty, double a, double b, double c, double d) { return lerp(ty, lerp(tx, a, b), lerp(tx, c, d)); }

    public static double lerp3(double tx, double ty, double tz, double a, double b, double c, double d, double e, double f, double g, double h) {
        return lerp(tz, lerp2(tx, ty, a, b, c, d), lerp2(tx, ty, e, f, g, h));
    }

    public static float wrapDegrees(float deg) {
        float r = deg % 360;
        if (r >= 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }

    public static int positiveCeilDiv(int a, int b) { return -Math.floorDiv(-a, b); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

    public static UUID createInsecureUUID(RandomSource random) {
        return new UUID(random.nextLong() & -61441L | 16384L, random.nextLong() & 4611686018427387903L | Long.MIN_VALUE);
    }
}
