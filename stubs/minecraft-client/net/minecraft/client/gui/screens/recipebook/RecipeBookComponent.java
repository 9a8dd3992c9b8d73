// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.world.inventory.RecipeBookMenu;

public class RecipeBookComponent<T extends RecipeBookMenu> {
    private boolean visible;

    public RecipeBookComponent(T menu) { }

    public boolean isVisible() { return visible; }
}
