// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class LootItem extends UniformContainerBase {
    private final Holder<Item> item;

    public LootItem(Holder<Item> item, int weight, int quality, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        super(weight, quality, conditions, functions);
        this.item = item;
    }

    @Override protected void createItemStackRaw(Consumer<ItemStack> out, LootContext context) { out.accept(new ItemStack(item)); }

    public static Builder lootTableItem(ItemLike item) { return new Builder(item.asItem().builtInRegistryHolder()); }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final Holder<Item> item;

        Builder(Holder<Item> item) { this.item = item; }

        /**
         * Weight is fixed at 1 and quality at 0, with no conditions or functions; Minecraft's
         * builder can set all four.
         */
        @Override public LootItem build() { return new LootItem(item, 1, 0, List.of(), List.of()); }
    }
}
