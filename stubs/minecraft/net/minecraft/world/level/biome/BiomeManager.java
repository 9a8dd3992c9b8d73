// Stand-in for Minecraft 26.x (common side): one biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeManager {
    public static final Holder<Biome> PLAINS = Holder.direct(new Biome());
}
