// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderTooltipEvent extends Event {
    private final ItemStack stack;
    private final int x;
    private final int y;

    protected RenderTooltipEvent(ItemStack stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Cancelled: the tooltip is not drawn. */
    public static class Pre extends RenderTooltipEvent implements ICancellableEvent {
        public Pre(ItemStack stack, int x, int y) {
            super(stack, x, y);
        }
    }
}
