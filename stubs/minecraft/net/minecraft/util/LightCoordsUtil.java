// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util;

/** Packed block/sky light for rendering (block in bits 4-7, sky in bits 20-23). */
public final class LightCoordsUtil {

    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return packed >>> 4 & 0xF; }
}
