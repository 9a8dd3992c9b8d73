// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

public class SlotDisplayContext {
    public static final ContextKey<HolderLookup.Provider> REGISTRIES = new ContextKey<>(Identifier.withDefaultNamespace("registries"));
    /**
     * Unlike Minecraft, this set has no fuel-values key.
     */
    public static final ContextKeySet CONTEXT = new ContextKeySet.Builder().optional(REGISTRIES).build();
}
