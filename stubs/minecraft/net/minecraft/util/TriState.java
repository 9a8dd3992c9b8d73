// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util;

public enum TriState {
    TRUE, FALSE, DEFAULT;
}
