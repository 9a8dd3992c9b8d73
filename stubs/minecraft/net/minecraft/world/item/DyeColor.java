// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    WHITE("white", 0xF9FFFE),
    ORANGE("orange", 0xF9801D),
    MAGENTA("magenta", 0xC74EBD),
    LIGHT_BLUE("light_blue", 0x3AB3DA),
    YELLOW("yellow", 0xFED83D),
    LIME("lime", 0x80C71F),
    PINK("pink", 0xF38BAA),
    GRAY("gray", 0x474F52),
    LIGHT_GRAY("light_gray", 0x9D9D97),
    CYAN("cyan", 0x169C9C),
    PURPLE("purple", 0x8932B8),
    BLUE("blue", 0x3C44AA),
    BROWN("brown", 0x835432),
    GREEN("green", 0x5E7C16),
    RED("red", 0xB02E26),
    BLACK("black", 0x1D1D21);

    /**
     * Unknown names decode to WHITE here, while vanilla's codec reports an error instead.
     */
    public static final Codec<DyeColor> CODEC = Codec.STRING.xmap(DyeColor::byName, DyeColor::getName);

    private final String name;
    private final int diffuse;

    DyeColor(String name, int rgb) {
        this.name = name;
        this.diffuse = 0xFF000000 | rgb;
    }

    public int getId() {
        return ordinal();
    }

    public String getName() {
        return name;
    }

    /** Opaque ARGB. */
    public int getTextureDiffuseColor() {
        return diffuse;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public static DyeColor byId(int id) {
        DyeColor[] all = values();
        return id >= 0 && id < all.length ? all[id] : WHITE;
    }

    public static DyeColor byName(String name) {
        for (DyeColor c : values()) if (c.name.equals(name)) return c;
        return WHITE;
    }
}
