// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util;

public enum TriState {
    TRUE, FALSE, DEFAULT;

    public boolean toBoolean(boolean fallback) { return this == DEFAULT ? fallback : this == TRUE; }
}
