// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

/** Armor trims are not modelled; the type exists for instanceof checks. */
public abstract class SmithingTrimRecipe implements Recipe<CraftingInput> {
}
