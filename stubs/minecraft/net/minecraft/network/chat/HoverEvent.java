// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStackTemplate;

/** What a text shows when hovered. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }

    record ShowItem(ItemStackTemplate item) implements HoverEvent {
    }
}
