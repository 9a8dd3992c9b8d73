// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.crafting.RecipeHolder;
import org.jspecify.annotations.Nullable;

/** The one-slot output of a crafting grid or an anvil; remembers the recipe that made it. */
public class ResultContainer extends SimpleContainer {

    public ResultContainer() {
        super(1);
    }

    public void setRecipeUsed(@Nullable RecipeHolder<?> recipe) {
    }
}
