// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The hopper's item moving rules (no hopper block entity is modelled). */
public final class HopperBlockEntity {
    private HopperBlockEntity() {}

    /** The container a block offers at pos (a block holder's, else its block entity's), or null. */
    public static Container getContainerAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof WorldlyContainerHolder holder) return holder.getContainer(state, level, pos);
        return level.getBlockEntity(pos) instanceof Container c ? c : null;
    }

    /** Moves as much of stack into to as fits (through face when given); returns what is left. */
    public static ItemStack addItem(Container from, Container to, ItemStack stack, Direction face) {
        int[] slots;
        if (to instanceof WorldlyContainer w && face != null) slots = w.getSlotsForFace(face);
        else {
            slots = new int[to.getContainerSize()];
            for (int i = 0; i < slots.length; i++) slots[i] = i;
        }
        for (int slot : slots) {
            if (stack.isEmpty()) break;
            if (!to.canPlaceItem(slot, stack) || to instanceof WorldlyContainer w && !w.canPlaceItemThroughFace(slot, stack, face)) continue;
            ItemStack there = to.getItem(slot);
            int max = to.getMaxStackSize(stack);
            if (there.isEmpty()) {
                to.setItem(slot, stack.split(Math.min(max, stack.getCount())));
                to.setChanged();
            } else if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < max) {
                int move = Math.min(max - there.getCount(), stack.getCount());
                there.grow(move);
                stack.shrink(move);
                to.setChanged();
            }
        }
        return stack;
    }
}
