// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core;

public enum Direction {
    ;
    public static class Axis {
    }
    public static class Plane {
    }
}
