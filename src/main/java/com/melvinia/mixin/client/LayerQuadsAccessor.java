/*
 * Reads the private quads field of an item layer render state, giving outside code that layer's
 * ItemQuads.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.geometry.ItemQuads;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface LayerQuadsAccessor {
    @Accessor("quads")
    ItemQuads melvinia$quads();
}
