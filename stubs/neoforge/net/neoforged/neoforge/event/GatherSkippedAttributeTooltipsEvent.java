// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Posted while an attribute tooltip is built; modifiers with a skipped id get no line. */
public class GatherSkippedAttributeTooltipsEvent extends Event {
    private final ItemStack stack;
    private final Set<Identifier> skippedIds = new HashSet<>();

    public GatherSkippedAttributeTooltipsEvent(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }

    public void skipId(Identifier id) {
        skippedIds.add(id);
    }
}
