// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

/** The kind of a slot click. */
public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
