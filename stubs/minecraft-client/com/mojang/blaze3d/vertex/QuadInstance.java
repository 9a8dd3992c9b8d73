// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

// Per-quad light, overlay and colour, per corner where it varies.
public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lights = new int[4];
    private int overlay;

    public void setColor(int argb) { Arrays.fill(colors, argb); }

    public void setLightCoords(int packed) { Arrays.fill(lights, packed); }

    public void setOverlayCoords(int packed) { overlay = packed; }

    public int getColor(int corner) { return colors[corner]; }

    public int lightCoords(int corner) { return lights[corner]; }

    public int overlayCoords() { return overlay; }
}
