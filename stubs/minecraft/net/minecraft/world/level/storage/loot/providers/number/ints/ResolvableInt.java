// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot.providers.number.ints;

public class ResolvableInt {
    public static class Constant {
    }
}
