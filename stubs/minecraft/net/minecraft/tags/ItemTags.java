// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Only a subset of Minecraft's item tag keys is declared here. Each key is built as in the game,
 * minecraft:<name> in the item registry.
 */
public final class ItemTags {
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> COAL_ORES = create("coal_ores");
    public static final TagKey<Item> DIAMOND_ORES = create("diamond_ores");
    public static final TagKey<Item> EMERALD_ORES = create("emerald_ores");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> LAPIS_ORES = create("lapis_ores");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> REDSTONE_ORES = create("redstone_ores");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> SPEARS = create("spears");
    public static final TagKey<Item> SWORDS = create("swords");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
