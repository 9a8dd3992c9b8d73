// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** An advancement: its parent and its criteria by name (all of them are needed). */
public record Advancement(Optional<Identifier> parent, Map<String, Criterion<?>> criteria) {
}
