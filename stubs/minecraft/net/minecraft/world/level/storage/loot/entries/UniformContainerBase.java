// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A leaf entry with a weight and item functions. */
public abstract class UniformContainerBase extends LootPoolEntryContainer {
    protected final int weight;
    protected final int quality;
    protected final List<LootItemFunction> functions;

    protected UniformContainerBase(int weight, int quality, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        super(conditions);
        this.weight = weight; this.quality = quality; this.functions = functions;
    }

    public int getWeight(float luck) { return Math.max(0, (int) Math.floor(weight + quality * luck)); }

    @Override public boolean expand(LootContext context, Consumer<UniformContainerBase> out) {
        if (!canRun(context)) return false;
        out.accept(this);
        return true;
    }

    public void createItemStack(Consumer<ItemStack> out, LootContext context) {
        createItemStackRaw(stack -> {
            for (LootItemFunction f : functions) stack = f.apply(stack, context);
            out.accept(stack);
        }, context);
    }

    protected abstract void createItemStackRaw(Consumer<ItemStack> out, LootContext context);
}
