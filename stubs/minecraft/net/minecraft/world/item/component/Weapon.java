// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

/** A weapon: each hit that lands with it wears it by this much. */
public record Weapon(int itemDamagePerAttack) {
}
