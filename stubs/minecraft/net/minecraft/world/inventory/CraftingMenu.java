// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The 3x3 crafting table: slot 0 result, 1-9 grid, 10-36 inventory, 37-45 hotbar. */
public class CraftingMenu extends RecipeBookMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;

    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        addSlot(new ResultSlot(inventory.player, craftSlots, resultSlots, 0, 124, 35));
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) addSlot(new Slot(craftSlots, x + y * 3, 30 + x * 18, 17 + y * 18));
        addPlayerSlots(this, inventory, 8, 84);
    }

    static void addPlayerSlots(AbstractContainerMenu menu, Inventory inventory, int left, int top) {
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) menu.addSlot(new Slot(inventory, x + y * 9 + 9, left + x * 18, top + y * 18));
        for (int x = 0; x < 9; x++) menu.addSlot(new Slot(inventory, x, left + x * 18, top + 58));
    }

    /** Server side: the result slot shows what the first matching crafting recipe makes. */
    static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, CraftingContainer grid, ResultContainer result) {
        if (!(level instanceof ServerLevel server)) return;
        CraftingInput input = grid.asCraftInput();
        var recipe = server.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, server);
        // Any player gets the first matching recipe here; the game also checks whether this player
        // may use that recipe and otherwise leaves the result empty.
        result.setRecipeUsed(recipe.orElse(null));
        result.setItem(0, recipe.map(h -> h.value().assemble(input)).orElse(ItemStack.EMPTY));
        menu.broadcastChanges();
    }

    @Override
    public void slotsChanged(Container container) {
        access.execute((level, pos) -> slotChangedCraftingGrid(this, level, craftSlots, resultSlots));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, craftSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace("crafting_table")).orElse(null));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveCrafting(this, player, index, 10, 10, 37, 46);
    }

    // Shared by the crafting table and the inventory's 2x2 grid: result and grid go to the inventory; inventory goes to the grid, else between rows and hotbar.
    static ItemStack quickMoveCrafting(AbstractContainerMenu menu, Player player, int index, int gridEnd, int invStart, int hotbarStart, int end) {
        Slot slot = menu.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index == 0) {
            if (!menu.moveItemStackTo(stack, invStart, end, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(stack, copy);
        } else if (index >= invStart && index < end) {
            if (!menu.moveItemStackTo(stack, 1, gridEnd, false)) {
                if (index < hotbarStart ? !menu.moveItemStackTo(stack, hotbarStart, end, false) : !menu.moveItemStackTo(stack, invStart, hotbarStart, false)) {
                    return ItemStack.EMPTY;
                }
            }
        } else if (!menu.moveItemStackTo(stack, invStart, end, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        if (index == 0 && !stack.isEmpty()) player.drop(stack, false);
        return copy;
    }
}
