// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.alchemy;

public class Potion {
}
