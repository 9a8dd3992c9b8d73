// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot.functions;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Would point a map at the nearest structure; with no world generation none is found and the stack is kept. */
public class ExplorationMapFunction extends LootItemConditionalFunction {
    public ExplorationMapFunction(List<LootItemCondition> conditions) { super(conditions); }

    @Override public ItemStack run(ItemStack stack, LootContext context) { return stack; }
}
