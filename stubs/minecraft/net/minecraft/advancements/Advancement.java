// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** An advancement: its parent and the names of its criteria (all of them are needed). */
public record Advancement(Optional<Identifier> parent, List<String> criteria) {
}
