// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.common.loot;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;

public final class NeoForgeLootContextParams {
    private NeoForgeLootContextParams() {}

    /** The stack a loot context is asked about (e.g. a fuel's burn time). */
    public static final ContextKey<ItemStack> QUERIED_STACK = new ContextKey<>(Identifier.fromNamespaceAndPath("neoforge", "queried_stack"));
}
