// Stand-in for Minecraft 26.x (common side): alternatives, group or sequence of child entries.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class CompositeEntryBase extends LootPoolEntryContainer {
    public enum Kind { ALTERNATIVES, GROUP, SEQUENCE }

    protected final List<LootPoolEntryContainer> children;
    private final Kind kind;

    public CompositeEntryBase(Kind kind, List<LootPoolEntryContainer> children, List<LootItemCondition> conditions) {
        super(conditions);
        this.kind = kind;
        this.children = children;
    }

    @Override public boolean expand(LootContext context, Consumer<UniformContainerBase> out) {
        if (!canRun(context)) return false;
        for (LootPoolEntryContainer child : children) {
            boolean ran = child.expand(context, out);
            if (kind == Kind.ALTERNATIVES && ran) return true;
            // A sequence stopped by a failed child still reports true here, where Minecraft's
            // sequence reports false.
            if (kind == Kind.SEQUENCE && !ran) return true;
        }
        return kind != Kind.ALTERNATIVES;
    }
}
