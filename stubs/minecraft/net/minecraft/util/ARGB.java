// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util;

/** 0xAARRGGBB colour helpers. */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 0xFF; }
    public static int green(int c) { return c >> 8 & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }
    public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; }
    public static int as8BitChannel(float v) { return Mth.floor(v * 255.0F); }
    public static int colorFromFloat(float a, float r, float g, float b) { return color(as8BitChannel(a), as8BitChannel(r), as8BitChannel(g), as8BitChannel(b)); }
    public static int white(float alpha) { return color(as8BitChannel(alpha), 255, 255, 255); }
    public static int multiply(int a, int b) { return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255); }
}
