// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Passes when the roll's tool matches the item predicate. */
public class MatchTool implements LootItemCondition {
    private final Optional<Predicate<ItemStack>> predicate;

    public MatchTool(Optional<Predicate<ItemStack>> predicate) { this.predicate = predicate; }

    public Optional<Predicate<ItemStack>> predicate() { return predicate; }

    @Override public boolean test(LootContext context) {
        ItemInstance tool = context.getOptional(LootContextParams.TOOL);
        return tool instanceof ItemStack stack && (predicate.isEmpty() || predicate.get().test(stack));
    }
}
