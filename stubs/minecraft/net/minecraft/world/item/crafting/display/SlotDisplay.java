// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** What a recipe slot shows: an item, a stack or several of them. */
public interface SlotDisplay {
    Stream<ItemStack> stacks();

    /**
     * This stub ignores the context and just collects stacks(); the game resolves displays through
     * it, which matters for tag and fuel slots.
     */
    default List<ItemStack> resolveForStacks(ContextMap context) {
        return stacks().toList();
    }

    default ItemStack resolveForFirstStack(ContextMap context) {
        return stacks().findFirst().orElse(ItemStack.EMPTY);
    }

    record Empty() implements SlotDisplay {
        @Override
        public Stream<ItemStack> stacks() {
            return Stream.empty();
        }
    }

    record ItemSlotDisplay(Holder<Item> item) implements SlotDisplay {
        @Override
        public Stream<ItemStack> stacks() {
            return Stream.of(new ItemStack(item));
        }
    }

    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
        @Override
        public Stream<ItemStack> stacks() {
            return Stream.of(stack.create());
        }
    }

    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public Stream<ItemStack> stacks() {
            return contents.stream().flatMap(SlotDisplay::stacks);
        }
    }
}
