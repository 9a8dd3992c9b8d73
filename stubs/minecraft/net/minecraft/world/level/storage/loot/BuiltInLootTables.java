// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only a few chest tables are defined here, unlike Minecraft's full set.
 */
public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> ABANDONED_MINESHAFT = chest("abandoned_mineshaft"), STRONGHOLD_LIBRARY = chest("stronghold_library"),
        WOODLAND_MANSION = chest("woodland_mansion"), SIMPLE_DUNGEON = chest("simple_dungeon"), DESERT_PYRAMID = chest("desert_pyramid"),
        JUNGLE_TEMPLE = chest("jungle_temple"), STRONGHOLD_CORRIDOR = chest("stronghold_corridor"), STRONGHOLD_CROSSING = chest("stronghold_crossing");

    private BuiltInLootTables() {}

    private static ResourceKey<LootTable> chest(String name) {
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("chests/" + name));
    }
}
