// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.platform;

// The game window: sizes kept as fields; the scale divides the framebuffer into GUI units.
public class Window {
    private int width = 1708, height = 960;
    private int guiScale = 2;

    public long handle() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
    public float getAppropriateLineWidth() { return Math.max(2.5F, width / 1920.0F * 2.5F); }
}
