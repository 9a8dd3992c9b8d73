package com.melvinia.platform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the dye color stored in an item's display tag.
 */
public final class Dyed {

    private Dyed() {
    }

    /**
     * The color, or null where there isn't one.
     */
    @Nullable
    public static Integer get(ItemStack stack) {
        // A missing display tag gives null, not a default color.
        CompoundTag display = stack.m_41737_("display");
        // 99 matches any numeric tag type.
        return display != null && display.m_128425_("color", 99) ? display.m_128451_("color") : null;
    }

    public static void set(ItemStack stack, int color) {
        stack.m_41698_("display").m_128405_("color", color);
    }

    /**
     * Removes the color, then the display tag and the stack's tag if they are left
     * empty.
     */
    public static void remove(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 10 is the compound tag type.
        if (tag == null || !tag.m_128425_("display", 10)) {
            return;
        }
        // Removes from the inside out: the color, then a display tag left empty, then a root tag
        // left empty.
        CompoundTag display = tag.m_128469_("display");
        display.m_128473_("color");
        if (display.m_128456_()) {
            tag.m_128473_("display");
        }
        // Only an empty root tag is dropped; any other data on the stack stays.
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }
}
