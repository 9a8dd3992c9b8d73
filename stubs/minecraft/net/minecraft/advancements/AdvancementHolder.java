// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
}
