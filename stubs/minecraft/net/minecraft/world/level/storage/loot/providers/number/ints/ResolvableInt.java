// Stand-in for Minecraft 26.x (common side): an int worked out in a loot context (constant, uniform, ...).
package net.minecraft.world.level.storage.loot.providers.number.ints;

import java.util.function.Function;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

@FunctionalInterface
public interface ResolvableInt {
    int resolve(LootContext context);

    static <T> int getFromItem(ItemStack stack, DataComponentType<T> type, Function<T, ResolvableInt> getter, LootContext context, int fallback) {
        T value = stack.get(type);
        return value == null ? fallback : getter.apply(value).resolve(context);
    }

    record Constant(int value) implements ResolvableInt {
        @Override public int resolve(LootContext context) { return value; }
    }
}
