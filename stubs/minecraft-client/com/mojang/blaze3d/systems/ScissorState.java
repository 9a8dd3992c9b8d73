// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.systems;

public final class ScissorState {
    private boolean enabled;
    private int x, y, width, height;

    public ScissorState() {}

    public ScissorState(ScissorState other) {
        enabled = other.enabled;
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
    }

    public void enable(int x, int y, int width, int height) {
        enabled = true;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void disable() { enabled = false; }

    public boolean enabled() { return enabled; }
    public int x() { return x; }
    public int y() { return y; }
    public int width() { return width; }
    public int height() { return height; }
}
