// Stand-in for Minecraft 26.x (common side): an entry that rolls another loot table of the server.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class NestedLootTable extends UniformContainerBase {
    /**
     * Only a table key is held; Minecraft's entry may carry an inline table instead.
     */
    private final ResourceKey<LootTable> table;

    public NestedLootTable(ResourceKey<LootTable> table, int weight, int quality, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        super(weight, quality, conditions, functions);
        this.table = table;
    }

    @Override protected void createItemStackRaw(Consumer<ItemStack> out, LootContext context) {
        context.getLevel().getServer().reloadableRegistries().getLootTable(table).getRandomItemsRaw(context, out);
    }
}
