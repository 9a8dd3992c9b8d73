// Stand-in for Minecraft 26.x (common side): sets (or adds to) the stack count.
package net.minecraft.world.level.storage.loot.functions;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

public class SetItemCountFunction extends LootItemConditionalFunction {
    private final ResolvableInt count;
    private final boolean add;

    public SetItemCountFunction(List<LootItemCondition> conditions, ResolvableInt count, boolean add) {
        super(conditions);
        this.count = count; this.add = add;
    }

    @Override protected ItemStack run(ItemStack stack, LootContext context) {
        int n = count.resolve(context);
        stack.setCount(Math.max(0, add ? stack.getCount() + n : n));
        return stack;
    }
}
