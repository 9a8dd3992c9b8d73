// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.api;

import io.wispforest.accessories.api.slot.SlotType;
import java.util.Collection;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Accessories is reported not loaded: no item is an accessory.
public final class AccessoriesAPI {
    private AccessoriesAPI() {}

    public static Accessory getAccessory(ItemStack stack) {
        return null;
    }

    public static Collection<SlotType> getStackSlotTypes(Level level, ItemStack stack) {
        return List.of();
    }
}
