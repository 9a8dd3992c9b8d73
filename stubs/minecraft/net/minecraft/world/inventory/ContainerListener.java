// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Told of a menu's changed slots (by AbstractContainerMenu.broadcastChanges). */
public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack);
}
