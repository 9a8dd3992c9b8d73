// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** How a recipe is shown: its ingredient slots and its result. */
public interface RecipeDisplay {
    SlotDisplay result();

    record Simple(List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
    }
}
