package com.melvinia.value;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** The reagents an engine asks for. */
public final class Reagents {
    private Reagents() {}

    /** The reagent drained as fuel. */
    public static Item drainFuel() {
        // Always the same item; nothing here depends on the engine or the kind.
        return Items.STRING;
    }

    /** The reagent dues of a kind; empty for no kind. */
    public static java.util.List<com.melvinia.core.Kinds.Due> duesFor(
            com.melvinia.core.Kinds.Id kind) {
        // A null kind yields an empty list without touching the kind registry.
        if (kind == null) return java.util.List.of();
        // The dues come from the kind's registered definition.
        return com.melvinia.core.Kinds.of(kind).reagents();
    }

}
