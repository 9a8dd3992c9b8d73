package com.melvinia.transport;

import com.melvinia.component.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * The Rhabdos's selectable modes, stored on the stack as an ordinal.
 */
public enum RhabdosMode {
    /** Numen back to what you aim at. */
    POUR("Pour", 0xFFC064BB, "give numen back to what you aim at"),
    /** Spend numen as a bolt. */
    BOLT("Bolt", 0xFF7FC4FF, "spend numen as a bolt"),
    /** The staff as a light. */
    WISP("Light", 0xFFFFB347, "hang the whole staff as a light");

    /**
     * The label is shown to players and may differ from the constant name: WISP shows as "Light".
     */
    public final String label;
    public final int color;
    /** What the mode does, as a phrase. */
    public final String verb;

    RhabdosMode(String label, int color, String verb) {
        this.label = label;
        this.color = color;
        this.verb = verb;
    }

    /** Does this stack allow this mode — POUR needs an empowered staff. */
    public boolean allowedOn(ItemStack stack) {
        return switch (this) {
            // A missing component counts as not empowered.
            case POUR -> Boolean.TRUE.equals(stack.get(ModComponents.RHABDOS_EMPOWERED));
            case BOLT, WISP -> true;
        };
    }

    /** The modes this stack allows, in cycle order. */
    public static List<RhabdosMode> allowed(ItemStack stack) {
        var out = new ArrayList<RhabdosMode>(values().length);
        for (var mode : values()) if (mode.allowedOn(stack)) out.add(mode);
        return out;
    }

    /** The stack's stored mode, or the first allowed one if the stored mode is not allowed.
     *  The stored value is left untouched. */
    public static RhabdosMode of(ItemStack stack) {
        // Stored as an ordinal, so reordering the constants changes what existing stacks mean.
        // floorMod maps any stored int into range: -1 gives WISP, 4 gives BOLT.
        var stored = values()[Math.floorMod(
            stack.getOrDefault(ModComponents.RHABDOS_MODE, 0), values().length)];
        // BOLT and WISP are always allowed, so the list is never empty and get(0) always succeeds.
        return stored.allowedOn(stack) ? stored : allowed(stack).get(0);
    }

    /** The allowed mode {@code delta} steps from this one; from a mode not allowed,
     *  counts from the first allowed. */
    public RhabdosMode cycled(ItemStack stack, int delta) {
        var allowed = allowed(stack);
        int at = allowed.indexOf(this);
        // POUR on a staff that is not empowered, with delta 1, gives index 0+1 of [BOLT, WISP],
        // which is WISP.
        if (at < 0) at = 0;
        return allowed.get(Math.floorMod(at + delta, allowed.size()));
    }

    public void writeTo(ItemStack stack) {
        // Writes the ordinal even for a mode the stack does not allow; of() then falls back
        // without changing it.
        stack.set(ModComponents.RHABDOS_MODE, ordinal());
    }
}
