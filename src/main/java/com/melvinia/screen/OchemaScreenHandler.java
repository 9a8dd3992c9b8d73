package com.melvinia.screen;

import com.melvinia.panel.PanelServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu of the Ochema: its nine slots in a 3x3 grid above the player
 * inventory, plus synced data for the stored Numen and the mask of promised
 * slots.
 */
public class OchemaScreenHandler extends AbstractContainerMenu {
    /**
     * Grid slots are menu indices 0 to 8. The player's main rows follow at 9 to 35 and the hotbar
     * at 36 to 44.
     */
    static final int VESSEL_SLOTS = 9;
    private final Container inventory;
    private final ContainerData properties;

    /** Client-side constructor: an empty container and data until the server syncs. */
    public OchemaScreenHandler(int syncId, Inventory playerInventory) {
        // Two data values are kept: 0 is the stored Numen and 1 is the promised mask.
        this(syncId, playerInventory, new SimpleContainer(VESSEL_SLOTS), new SimpleContainerData(2));
    }

    public OchemaScreenHandler(int syncId, Inventory playerInventory, Container inventory, ContainerData properties) {
        super(ModScreenHandlers.OCHEMA, syncId);
        // This throws if the container holds fewer than nine slots.
        checkContainerSize(inventory, VESSEL_SLOTS);
        this.inventory = inventory;
        this.properties = properties;
        inventory.startOpen(playerInventory.player);

        // The nine slots of the grid.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                addSlot(new Slot(inventory, column + row * 3,
                        OchemaLayout.slotX(column), OchemaLayout.slotY(row)));

        // Player inventory indices 9 to 35 are the main rows. Indices 0 to 8 are the hotbar, added
        // last.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(playerInventory, column + row * 9 + 9,
                        OchemaLayout.INV_X + column * 18, OchemaLayout.INV_Y + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(playerInventory, column, OchemaLayout.INV_X + column * 18, OchemaLayout.HOTBAR_Y));

        addDataSlots(properties);
    }

    public double storedNumen() {
        // ContainerData holds ints, so this value is always whole.
        return properties.get(0);
    }

    public int promisedMask() {
        // Data without a second value is treated as no promised slots.
        return properties.getCount() > 1 ? properties.get(1) : 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Returning EMPTY ends the shift-click.
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack moved = original.copy();

        // Grid slots move into the player slots. Player slots move into the grid, filling from
        // slot 0.
        if (index < VESSEL_SLOTS) {
            // From the grid into the player inventory, last slot first.
            if (!moveItemStackTo(original, VESSEL_SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(original, 0, VESSEL_SLOTS, false))
            return ItemStack.EMPTY;

        // original was moved in place, so what remains decides whether the slot is emptied or only
        // marked changed. The copy taken before the move is returned.
        if (original.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return inventory.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        inventory.stopOpen(player);
        // Let the panel server drop what it keeps for this player.
        if (player instanceof ServerPlayer serverPlayer)
            PanelServer.forget(serverPlayer);
    }
}
