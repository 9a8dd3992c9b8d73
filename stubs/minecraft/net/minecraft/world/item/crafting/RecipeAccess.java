// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

/** What a level knows of recipes (the server's RecipeManager). */
public interface RecipeAccess {
}
