// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import java.util.Locale;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(s -> valueOf(s.toUpperCase(Locale.ROOT)),
            c -> c.name().toLowerCase(Locale.ROOT));
}
