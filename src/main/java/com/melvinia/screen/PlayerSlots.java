/*
 * Adds the player's 27 inventory slots (indices 9 to 35, in rows of 18 pixels) and then the 9
 * hotbar slots (indices 0 to 8), passing each one to the given consumer.
 */
package com.melvinia.screen;

import java.util.function.Consumer;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Adds the player's inventory and hotbar slots. */
final class PlayerSlots {
    private PlayerSlots() {
    }

    static void add(Inventory playerInventory, int x, int inventoryY, Consumer<Slot> addSlot) {
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot.accept(new Slot(playerInventory, column + row * 9 + 9, x + column * 18, inventoryY + row * 18));
        // The hotbar sits 58 below inventoryY: the three 18-pixel rows plus a 4-pixel gap.
        for (int column = 0; column < 9; column++)
            addSlot.accept(new Slot(playerInventory, column, x + column * 18, inventoryY + 58));
    }
}
