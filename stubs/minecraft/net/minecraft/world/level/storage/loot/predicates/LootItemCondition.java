// Stand-in for Minecraft 26.x (common side): a test on a loot context.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

@FunctionalInterface
public interface LootItemCondition {
    boolean test(LootContext context);

    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
