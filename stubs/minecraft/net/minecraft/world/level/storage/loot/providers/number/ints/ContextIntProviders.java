// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot.providers.number.ints;

public final class ContextIntProviders {
    private ContextIntProviders() {}

    public static ResolvableInt exactly(int value) { return new ResolvableInt.Constant(value); }
}
