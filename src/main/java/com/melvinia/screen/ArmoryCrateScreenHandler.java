package com.melvinia.screen;

import com.melvinia.block.entity.ArmoryCrateBlockEntity;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu layout: 27 crate slots (menu 0..26) in three rows, then 27 main-inventory slots (27..53)
 * and 9 hotbar slots (54..62). Crate slots take only class items.
 */
public class ArmoryCrateScreenHandler extends AbstractContainerMenu {
    public static final int GUI_SLOTS = ArmoryCrateBlockEntity.SIZE;
    private final Container inventory;

    public ArmoryCrateScreenHandler(int syncId, Inventory playerInventory) {
        // Client side: an empty container of the crate's size, filled by the server's sync.
        this(syncId, playerInventory, new SimpleContainer(GUI_SLOTS));
    }

    public ArmoryCrateScreenHandler(int syncId, Inventory playerInventory, Container inventory) {
        super(ModScreenHandlers.ARMORY_CRATE, syncId);
        checkContainerSize(inventory, GUI_SLOTS);
        this.inventory = inventory;
        // Paired with stopOpen in removed.
        inventory.startOpen(playerInventory.player);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9, 8 + col * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return ArmoryCrateBlockEntity.accepts(stack);
                    }
                });
            }
        }
        PlayerSlots.add(playerInventory, 8, 84, this::addSlot);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();
        // Crate to the player inventory, hotbar first; player to the crate, which refuses
        // anything without a class through the slots' mayPlace.
        boolean moved = slotIndex < GUI_SLOTS
                ? moveItemStackTo(original, GUI_SLOTS, slots.size(), true)
                : moveItemStackTo(original, 0, GUI_SLOTS, false);
        if (!moved) return ItemStack.EMPTY;
        if (original.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        inventory.stopOpen(player);
    }

    @Override
    public boolean stillValid(Player player) {
        return inventory.stillValid(player);
    }
}
