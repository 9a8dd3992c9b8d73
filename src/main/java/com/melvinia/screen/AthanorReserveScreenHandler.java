package com.melvinia.screen;

import com.melvinia.block.entity.AthanorBlockEntity;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Athanor's reserve: its nine reserve fuel slots (menu 0..8) in a 3x3 grid, then 27
 * main-inventory slots (9..35) and 9 hotbar slots (36..44). The slots take only fuel.
 *
 * The server views the Athanor itself; the client a plain container of the same size, so the
 * container indices 4..12 line up on both sides.
 */
public class AthanorReserveScreenHandler extends AbstractContainerMenu {
    public static final int GUI_SLOTS = 9;
    private final Container inventory;

    public AthanorReserveScreenHandler(int syncId, Inventory playerInventory) {
        this(syncId, playerInventory, new SimpleContainer(AthanorBlockEntity.INVENTORY_SIZE));
    }

    public AthanorReserveScreenHandler(int syncId, Inventory playerInventory, AthanorBlockEntity athanor) {
        this(syncId, playerInventory, (Container) athanor);
    }

    private AthanorReserveScreenHandler(int syncId, Inventory playerInventory, Container inventory) {
        super(ModScreenHandlers.ATHANOR_RESERVE, syncId);
        checkContainerSize(inventory, AthanorBlockEntity.INVENTORY_SIZE);
        this.inventory = inventory;
        // Paired with stopOpen in removed.
        inventory.startOpen(playerInventory.player);

        int[] reserves = AthanorBlockEntity.reserveSlots();
        for (int i = 0; i < GUI_SLOTS; i++) {
            addSlot(new Slot(inventory, reserves[i], 62 + (i % 3) * 18, 17 + (i / 3) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return AthanorBlockEntity.isFuelPublic(playerInventory.player.level(), stack);
                }
            });
        }
        PlayerSlots.add(playerInventory, 8, 84, this::addSlot);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();
        if (slotIndex < GUI_SLOTS) {
            // Reserve to the player inventory, hotbar first.
            if (!moveItemStackTo(original, GUI_SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!AthanorBlockEntity.isFuelPublic(player.level(), original)
                || !moveItemStackTo(original, 0, GUI_SLOTS, false)) {
            // Anything that is not fuel stays in the player inventory.
            return ItemStack.EMPTY;
        }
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
