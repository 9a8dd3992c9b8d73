/*
 * Reads the private itemTransform field of an item layer render state, giving outside code that
 * layer's ItemTransform.
 */
package com.melvinia.mixin.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface LayerTransformAccessor {
    @Accessor("itemTransform")
    ItemTransform melvinia$itemTransform();
}
