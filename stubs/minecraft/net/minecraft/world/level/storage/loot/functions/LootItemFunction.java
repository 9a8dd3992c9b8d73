// Stand-in for Minecraft 26.x (common side): changes a stack a loot entry makes.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

@FunctionalInterface
public interface LootItemFunction {
    ItemStack apply(ItemStack stack, LootContext context);
}
