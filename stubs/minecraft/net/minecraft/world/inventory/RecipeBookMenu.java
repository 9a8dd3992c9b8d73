// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

import org.jspecify.annotations.Nullable;

/** A menu with a recipe book (the crafting grids). */
public abstract class RecipeBookMenu extends AbstractContainerMenu {
    protected RecipeBookMenu(@Nullable MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }
}
