// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;

/** The crafting output: taking it uses one of each grid stack (leaving the recipe's remainders). */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        CraftingInput input = craftSlots.asCraftInput();
        NonNullList<ItemStack> remainders = player.level() instanceof ServerLevel level
                ? level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                        .map(h -> ((CraftingRecipe) h.value()).getRemainingItems(input))
                        .orElseGet(() -> NonNullList.withSize(input.size(), ItemStack.EMPTY))
                : NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            if (!craftSlots.getItem(i).isEmpty()) craftSlots.removeItem(i, 1);
        }
        // Each remainder goes to the inventory or the ground; vanilla first tries the emptied grid
        // slot, and also runs the crafted-item callbacks that this stub skips.
        for (ItemStack rest : remainders) {
            if (!rest.isEmpty() && !player.getInventory().add(rest)) player.drop(rest, false);
        }
        super.onTake(player, stack);
    }
}
