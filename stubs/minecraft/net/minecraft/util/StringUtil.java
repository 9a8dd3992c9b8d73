// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isBlank(String s) { return s == null || s.isBlank(); }
}
