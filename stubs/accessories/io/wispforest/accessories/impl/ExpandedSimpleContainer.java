// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.impl;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class ExpandedSimpleContainer {
    private final List<ItemStack> items = new ArrayList<>();

    public ExpandedSimpleContainer(int size) {
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }
}
