// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier ITEMS = Identifier.withDefaultNamespace("items");

    private AtlasIds() {
    }
}
