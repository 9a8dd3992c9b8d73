// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Keys of the vanilla creative tabs the mod adds to (those tabs themselves are not modelled), and the survival
 * inventory's tab, registered at bootstrap (the creative screen shows the player's inventory on it).
 */
public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> INVENTORY = key("inventory");

    static {
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, INVENTORY, CreativeModeTab.builder().type(CreativeModeTab.Type.INVENTORY).build());
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
    }
}
