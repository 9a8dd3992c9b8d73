package com.melvinia.platform.fabric.client.item.v1;

import com.melvinia.platform.fabric.event.Event;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback}.
 *
 * <p>Every registered listener is called in registration order; all of them add to the same
 * {@code List<Component>}.
 */
public interface ItemTooltipCallback {

    /** Global dispatcher. */
    Event<ItemTooltipCallback> EVENT = new Event<>(listeners -> (stack, context, flag, lines) -> {
        // Every listener gets the same mutable lines list. Later listeners see, and can reorder or
        // remove, what earlier ones added. An exception skips the rest.
        for (ItemTooltipCallback l : listeners) l.getTooltip(stack, context, flag, lines);
    });

    /**
     * Invoked for each registered listener, in registration order.
     *
     * @param stack   the hovered stack
     * @param context tooltip context
     * @param flag    the vanilla {@link TooltipFlag} (e.g. advanced vs basic)
     * @param lines   the growing tooltip list
     */
    void getTooltip(ItemStack stack, Item.TooltipContext context, TooltipFlag flag, List<Component> lines);
}
