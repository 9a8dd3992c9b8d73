// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.common.crafting;

public class DataComponentIngredient {
}
