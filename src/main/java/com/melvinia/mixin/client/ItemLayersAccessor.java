package com.melvinia.mixin.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.class)
public interface ItemLayersAccessor {
    /**
     * Exposes the private layers array of ItemStackRenderState.
     */
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] melvinia$layers();
}
