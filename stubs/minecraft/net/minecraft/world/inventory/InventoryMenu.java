// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/**
 * The player's own menu (container id 0): 0 craft result, 1-4 the 2x2 grid, 5-8 armor (inventory indices 39..36,
 * head first), 9-35 inventory, 36-44 hotbar, 45 offhand (inventory index 40).
 */
public class InventoryMenu extends RecipeBookMenu {
    public static final int CONTAINER_ID = 0;
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, CONTAINER_ID);
        this.active = active;
        this.owner = owner;
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) addSlot(new Slot(craftSlots, x + y * 2, 98 + x * 18, 18 + y * 18));
        for (int i = 0; i < 4; i++) {
            EquipmentSlot armor = ARMOR[i];
            // Unlike vanilla's armor slot, nothing here stops a player from taking off an item
            // that blocks armor changes, and mayPlace checks only the EQUIPPABLE slot, not which
            // entities may wear the item.
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    Equippable e = stack.get(DataComponents.EQUIPPABLE);
                    return e != null && e.slot() == armor;
                }
            });
        }
        CraftingMenu.addPlayerSlots(this, inventory, 8, 84);
        // This is a plain slot; vanilla's offhand slot also calls the owner's equip hook when a
        // player sets it.
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public void slotsChanged(Container container) {
        CraftingMenu.slotChangedCraftingGrid(this, owner.level(), craftSlots, resultSlots);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        if (!player.level().isClientSide()) clearContainer(player, craftSlots);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index >= 9 && index < 45) {
            Slot slot = slots.get(index);
            Equippable e = slot.getItem().get(DataComponents.EQUIPPABLE);
            for (int i = 0; e != null && i < 4; i++) {
                if (ARMOR[i] == e.slot() && !slots.get(5 + i).hasItem()) {
                    ItemStack copy = slot.getItem().copy();
                    if (moveItemStackTo(slot.getItem(), 5 + i, 6 + i, false)) {
                        if (slot.getItem().isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
                        return copy;
                    }
                }
            }
        }
        if (index >= 5 && index < 9 || index == 45) {
            Slot slot = slots.get(index);
            if (!slot.hasItem()) return ItemStack.EMPTY;
            ItemStack copy = slot.getItem().copy();
            if (!moveItemStackTo(slot.getItem(), 9, 45, false)) return ItemStack.EMPTY;
            if (slot.getItem().isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            return copy;
        }
        return CraftingMenu.quickMoveCrafting(this, player, index, 1, 9, 36, 45);
    }
}
