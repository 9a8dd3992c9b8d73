// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {

    record Resource(Identifier id) implements FontDescription {
    }
}
