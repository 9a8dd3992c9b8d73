// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/** Burn time and cooking speed of a furnace fuel. */
public record CookingFuel(ResolvableInt burnTime, ResolvableFloat speedMultiplier) {
}
