// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.impl;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** The stacks of one slot; putting a stack in tells the owner what left and what came. */
public class ExpandedSimpleContainer {
    private final List<ItemStack> items = new ArrayList<>();
    private final Listener listener;

    public ExpandedSimpleContainer(int size, Listener listener) {
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
        this.listener = listener;
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        listener.changed(slot, items.set(slot, stack), stack);
    }

    public interface Listener {
        void changed(int slot, ItemStack old, ItemStack now);
    }
}
