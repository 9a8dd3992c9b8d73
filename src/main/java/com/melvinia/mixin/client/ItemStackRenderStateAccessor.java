/*
 * Reads an item stack render state's private layers array and its activeLayerCount field from
 * outside the class.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccessor {
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] melvinia$layers();

    @Accessor("activeLayerCount")
    int melvinia$activeLayerCount();
}
