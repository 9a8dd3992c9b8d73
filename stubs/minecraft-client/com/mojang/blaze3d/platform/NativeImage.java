// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.platform;

// An image in memory, ABGR pixels as in Minecraft.
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[Math.max(0, width * height)];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[x + y * width]; }
    public void setPixel(int x, int y, int abgr) { pixels[x + y * width] = abgr; }
    public void setPixelABGR(int x, int y, int abgr) { pixels[x + y * width] = abgr; }

    @Override
    public void close() {}
}
