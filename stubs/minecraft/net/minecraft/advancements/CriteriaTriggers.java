// Stand-in for Minecraft 26.x (common side): the criterion triggers by id; only those the advancements read name.
package net.minecraft.advancements;

import java.util.Map;
import net.minecraft.advancements.criterion.ImpossibleTrigger;
import net.minecraft.advancements.criterion.InventoryChangeTrigger;
import net.minecraft.resources.Identifier;

public final class CriteriaTriggers {
    public static final ImpossibleTrigger IMPOSSIBLE = new ImpossibleTrigger();
    public static final InventoryChangeTrigger INVENTORY_CHANGED = new InventoryChangeTrigger();
    private static final Map<Identifier, CriterionTrigger<?>> BY_ID = Map.of(
            Identifier.withDefaultNamespace("impossible"), IMPOSSIBLE,
            Identifier.withDefaultNamespace("inventory_changed"), INVENTORY_CHANGED);

    private CriteriaTriggers() {
    }

    /** The trigger of the id, or null when there is none. */
    public static CriterionTrigger<?> byId(Identifier id) {
        return BY_ID.get(id);
    }
}
