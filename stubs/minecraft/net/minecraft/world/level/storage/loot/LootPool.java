// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.entries.UniformContainerBase;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/** Per roll: one weighted pick among the entries whose conditions pass. */
public class LootPool {
    private final List<LootPoolEntryContainer> entries;
    private final List<LootItemCondition> conditions;
    private final List<LootItemFunction> functions;
    private final ResolvableInt rolls;

    LootPool(List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions, List<LootItemFunction> functions, ResolvableInt rolls) {
        this.entries = entries; this.conditions = conditions; this.functions = functions; this.rolls = rolls;
    }

    public static Builder lootPool() { return new Builder(); }

    public void addRandomItems(Consumer<ItemStack> out, LootContext context) {
        for (LootItemCondition c : conditions) if (!c.test(context)) return;
        Consumer<ItemStack> sink = stack -> {
            for (LootItemFunction f : functions) stack = f.apply(stack, context);
            out.accept(stack);
        };
        // No bonus rolls here, unlike Minecraft, which adds bonus rolls scaled by luck to this
        // count.
        int n = rolls.resolve(context);
        for (int i = 0; i < n; i++) addRandomItem(sink, context);
    }

    private void addRandomItem(Consumer<ItemStack> out, LootContext context) {
        List<UniformContainerBase> choices = new ArrayList<>();
        for (LootPoolEntryContainer e : entries) e.expand(context, choices::add);
        if (choices.isEmpty()) return;
        if (choices.size() == 1) { choices.get(0).createItemStack(out, context); return; }
        int total = 0;
        for (UniformContainerBase c : choices) total += c.getWeight(context.getLuck());
        if (total <= 0) return;
        int pick = context.getRandom().nextInt(total);
        for (UniformContainerBase c : choices) {
            pick -= c.getWeight(context.getLuck());
            if (pick < 0) { c.createItemStack(out, context); return; }
        }
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private ResolvableInt rolls = ContextIntProviders.exactly(1);

        public Builder setRolls(ResolvableInt rolls) { this.rolls = rolls; return this; }
        public Builder add(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.build()); return this; }
        public Builder when(LootItemCondition.Builder condition) { conditions.add(condition.build()); return this; }
        /**
         * Pools built here get no functions, unlike Minecraft's builder, whose apply adds item
         * functions.
         */
        public LootPool build() { return new LootPool(List.copyOf(entries), List.copyOf(conditions), List.of(), rolls); }
    }
}
