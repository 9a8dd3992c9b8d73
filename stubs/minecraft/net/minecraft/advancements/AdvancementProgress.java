// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

/** Which criteria of one advancement a player has; done when every criterion is granted. */
public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public void update(Advancement advancement) {
        criteria.keySet().retainAll(advancement.criteria().keySet());
        for (String c : advancement.criteria().keySet()) criteria.putIfAbsent(c, false);
    }

    public boolean isDone() {
        return !criteria.isEmpty() && !criteria.containsValue(false);
    }

    /** False when the criterion is unknown or already granted. */
    public boolean grantProgress(String name) {
        return criteria.replace(name, false, true);
    }
}
