package com.melvinia.util;

import com.melvinia.MelviNia;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Spawns item stacks into the world, checking the return value of {@code addFreshEntity}
 * and logging any stack the world refuses.
 */
public final class Drops {

    private Drops() {
    }

    /**
     * Drops {@code stack} at the given position with the default pickup delay.
     *
     * @return whether the world took the stack; an empty stack counts as taken
     */
    public static boolean at(Level level, double x, double y, double z, ItemStack stack, String whatFor) {
        // An empty stack is a no-op here, not a refusal: there is nothing that could be lost.
        return stack.isEmpty() || dropped(level, x, y, z, stack, whatFor) != null;
    }

    /**
     * Like {@link #at}, but hands back the spawned entity. Returns null for an empty stack or
     * when the world refuses it.
     */
    public static ItemEntity dropped(Level level, double x, double y, double z,
                                     ItemStack stack, String whatFor) {
        // Also checked here, because this method is public and callers may skip at().
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.setDefaultPickUpDelay();
        // A refused stack is only logged. The caller gets null and decides what to do with the
        // stack.
        if (!level.addFreshEntity(entity)) {
            MelviNia.LOGGER.error(
                    "[drops] {} could not drop at {} {} {}: {} x{}",
                    whatFor, x, y, z, stack.getItem(), stack.getCount());
            return null;
        }
        return entity;
    }
}
