package com.melvinia.transport;

import com.melvinia.component.ModComponents;

import net.minecraft.world.item.ItemStack;

/**
 * Which dial the numen stylus currently points at.
 *
 * <p>The mode rides on the stack as a component, stored as the ordinal.
 */
public enum StylusMode {

    /** Links numen, source then receiver. */
    NUMEN("Numen",     0xB59FAE, "link numen, source then receiver"),

    /** Routes items, source then target. */
    ITEM("Item",       0x9A4FC8, "route items, source then target"),

    /** Breaks the thread under the crosshair. */
    BREAK("Break",     0xC86A50, "break the thread under the crosshair");

    public final String label;
    public final int color;
    public final String verb;

    StylusMode(String label, int color, String verb) {
        this.label = label;
        this.color = color;
        this.verb = verb;
    }

    /** The dial written on the stack; an unwritten stack reads as {@link #NUMEN}. */
    public static StylusMode of(ItemStack stack) {
        // A stack that never had a mode written reads 0, which is NUMEN.
        int ordinal = stack.getOrDefault(ModComponents.STYLUS_MODE, 0);
        StylusMode[] modes = values();
        // floorMod keeps any stored number inside the three modes: 4 reads as ITEM and -1 as
        // BREAK, so an odd value never throws.
        return modes[Math.floorMod(ordinal, modes.length)];
    }

    /** The dial turned {@code steps} clicks, wrapping at both ends. */
    public StylusMode cycled(int steps) {
        StylusMode[] modes = values();
        // This wraps both ways: BREAK.cycled(1) is NUMEN and NUMEN.cycled(-1) is BREAK.
        return modes[Math.floorMod(ordinal() + steps, modes.length)];
    }

    public void writeTo(ItemStack stack) {
        // The ordinal is what gets stored, so reordering the constants changes what existing
        // stacks read as.
        stack.set(ModComponents.STYLUS_MODE, ordinal());
    }
}
