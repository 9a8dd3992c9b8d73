// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core;

/** A 16x16x16 section's coordinates; packs into a long (x 22 bits, z 22 bits, y 20 bits). */
public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    public static int blockToSectionCoord(int c) { return c >> 4; }
    public static int sectionToBlockCoord(int c, int offset) { return (c << 4) + offset; }
    public static long asLong(int x, int y, int z) { return ((long) x & 0x3FFFFF) << 42 | ((long) y & 0xFFFFF) | ((long) z & 0x3FFFFF) << 20; }
    public static int x(long p) { return (int) (p >> 42); }
    public static int y(long p) { return (int) (p << 44 >> 44); }
    public static int z(long p) { return (int) (p << 22 >> 42); }
}
