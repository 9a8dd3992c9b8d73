// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

/** Something that names an item type: a stack or a stack template. */
public interface ItemInstance {
    Holder<Item> typeHolder();
}
