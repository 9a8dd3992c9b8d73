// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.material;

/**
 * Only some colours are defined here, unlike Minecraft's full set of map colours.
 */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), STONE = new MapColor(11, 0x707070),
        COLOR_RED = new MapColor(28, 0x993333), NETHER = new MapColor(35, 0x700200),
        COLOR_PURPLE = new MapColor(24, 0x7F3FB2), PODZOL = new MapColor(34, 0x815631),
        COLOR_BROWN = new MapColor(26, 0x664C33), COLOR_LIGHT_BLUE = new MapColor(17, 0x6699D8),
        SNOW = new MapColor(8, 0xFFFFFF), DEEPSLATE = new MapColor(59, 0x646464),
        COLOR_BLACK = new MapColor(29, 0x191919), SAND = new MapColor(2, 0xF7E9A3),
        FIRE = new MapColor(4, 0xFF0000), WATER = new MapColor(12, 0x4040FF), WOOD = new MapColor(13, 0x8F7748),
        GRASS = new MapColor(1, 0x7FB238), DIRT = new MapColor(10, 0x976D4D);

    public final int id, col;

    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
