/*
 * Athanor menu with four machine slots over a 13-slot container, followed by 36 player inventory
 * slots, plus eight synced integers that the screen reads through getters. The short constructor
 * builds an empty 13-slot container and 8 data values, while the long one accepts any container
 * and data. Placement in the input and fuel slots is decided by AthanorBlockEntity, output slots
 * refuse placement, and quickMoveStack routes shift-clicks between the machine and player groups.
 */
package com.melvinia.screen;

import com.melvinia.block.entity.AthanorBlockEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AthanorScreenHandler extends AbstractContainerMenu {
    private final Container inventory;
    private final ContainerData propertyDelegate;
    /**
     * Menu indices below this are machine slots; player inventory slots start here.
     */
    public static final int GUI_SLOTS = 4;

    public AthanorScreenHandler(int syncId, Inventory playerInventory) {
        this(syncId, playerInventory, new SimpleContainer(13), new SimpleContainerData(8));
    }

    public AthanorScreenHandler(int syncId, Inventory playerInventory, Container inventory, ContainerData delegate) {
        super(ModScreenHandlers.ATHANOR, syncId);
        // Rejects a container with fewer than 13 slots; only container slots 0-3 are exposed.
        checkContainerSize(inventory, 13);
        this.inventory = inventory;
        this.propertyDelegate = delegate;

        // Paired with stopOpen in removed.
        inventory.startOpen(playerInventory.player);
        // Registers the eight values for syncing: 0-1 heat halves, 2 progress, 3 total, 4 lesser
        // count, 5 pure count, 6 pending heat, 7 shard boost.
        addDataSlots(delegate);

        // Input slot
        this.addSlot(new Slot(inventory, 0, 56, 17) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return AthanorBlockEntity.acceptsInput(playerInventory.player.level(), stack);
            }
        });

        // Fuel slot
        this.addSlot(new Slot(inventory, 1, 56, 53) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return AthanorBlockEntity.isFuelPublic(playerInventory.player.level(), stack);
            }
        });

        // Pure output above, lesser output below
        this.addSlot(new OutputSlot(inventory, 3, 110, 17));
        // Container slot 3 is added before 2, so menu index 2 is pure and 3 is lesser; the screen
        // tells them apart by container index.
        this.addSlot(new OutputSlot(inventory, 2, 110, 53));

        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory slots 9..35 row by row, then the hotbar 0..8 at y 142.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    public int getBurnProgress() {
        // Value 6 scaled from 0..10000 to 0..13 and truncated, e.g. 5000 gives 6.
        float burn = Mth.clamp(propertyDelegate.get(6) / 10000.0F, 0, 1);
        return (int) (13.0F * burn);
    }

    public boolean hasPendingHeat() {
        return propertyDelegate.get(6) > 0;
    }

    public int getSmeltProgress() {
        int total = propertyDelegate.get(3);
        // Guards the division when no total is set.
        if (total == 0) return 0;
        // Arrow width on a 0..24 scale, e.g. 100 of 200 gives 12.
        return propertyDelegate.get(2) * 24 / total;
    }

    public int getShardBoost() {
        return Math.max(1, propertyDelegate.get(7));
    }

    /** Heat in HU: high/low 15-bit halves, see {@link AthanorBlockEntity}. */
    public int getHeat() {
        // E.g. high 6 and low 3392 give 196608 | 3392 = 200000.
        return propertyDelegate.get(1) << 15
                | propertyDelegate.get(0);
    }

    /** True when the input slot holds an item. */
    public boolean hasInput() {
        return this.slots.get(0).hasItem();
    }

    public int getLesserOutputCount() {
        return propertyDelegate.get(4);
    }

    public int getPureOutputCount() {
        return propertyDelegate.get(5);
    }

    /**
     * Returns a copy of the stack before the move, or EMPTY when nothing moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack newStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot.hasItem()) {
            ItemStack original = slot.getItem();
            newStack = original.copy();
            if (slotIndex < GUI_SLOTS) {
                // Machine slots unload into the player inventory searching from the end, so the
                // hotbar is tried first.
                if (!this.moveItemStackTo(original, GUI_SLOTS, this.slots.size(), true)) return ItemStack.EMPTY;
            } else {
                boolean moved = false;
                // Player items try the input slot first and fall back to fuel only if nothing went
                // into the input.
                if (AthanorBlockEntity.acceptsInput(player.level(), original)) {
                    moved = this.moveItemStackTo(original, 0, 1, false);
                }
                if (!moved && AthanorBlockEntity.isFuelPublic(player.level(), original)) {
                    moved = this.moveItemStackTo(original, 1, 2, false);
                }
                if (!moved) return ItemStack.EMPTY;
            }

            // Clears the slot once fully moved; otherwise it marks the slot changed for the
            // partial move.
            if (original.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
        }
        return newStack;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.inventory.stopOpen(player);
    }

    @Override
    public boolean stillValid(Player player) {
        return this.inventory.stillValid(player);
    }

    private static class OutputSlot extends Slot {
        public OutputSlot(Container inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }
}
