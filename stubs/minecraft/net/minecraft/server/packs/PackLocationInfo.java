// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

public record PackLocationInfo(String id, Component title, PackSource source) {
}
