// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui;

public class Font {
    public static class DisplayMode {
    }
    public static class GlyphVisitor {
    }
    public static class PreparedText {
    }
}
