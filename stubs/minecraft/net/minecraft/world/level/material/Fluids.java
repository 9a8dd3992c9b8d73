// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;

/**
 * Flowing water and lava are not registered here, unlike Minecraft.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(() -> Blocks.AIR.defaultBlockState()));
    public static final Fluid WATER = register("water", new Fluid(() -> Blocks.WATER.defaultBlockState()));
    public static final Fluid LAVA = register("lava", new Fluid(() -> Blocks.LAVA.defaultBlockState()));

    private Fluids() {}

    private static Fluid register(String name, Fluid fluid) { return Registry.register(BuiltInRegistries.FLUID, name, fluid); }
}
