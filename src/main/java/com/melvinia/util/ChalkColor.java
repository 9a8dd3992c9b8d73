package com.melvinia.util;

import java.util.OptionalInt;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Reads the colour a chalk stick carries in its
 * {@link net.minecraft.core.component.DataComponents#DYED_COLOR} component.
 */
public final class ChalkColor {

    private ChalkColor() {}

    /** The stick's colour (24-bit RGB, top byte cleared), or empty if uncoloured. */
    public static OptionalInt of(ItemStack stack) {
        DyedItemColor dyed = stack.get(DataComponents.DYED_COLOR);
        // Clears the top byte so colours compare by RGB alone, e.g. 0xFF336699 becomes 0x336699.
        return dyed == null ? OptionalInt.empty() : OptionalInt.of(dyed.rgb() & 0xFFFFFF);
    }

    /** The stick's colour, or {@code fallback} when it carries none. */
    public static int orElse(ItemStack stack, int fallback) {
        // The fallback is returned as given, without masking.
        return of(stack).orElse(fallback);
    }
}
