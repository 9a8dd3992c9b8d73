package com.melvinia.client.render;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Living entity render state that also carries the entity's element.
 */
@OnlyIn(Dist.CLIENT)
public class ElementalRenderState extends LivingEntityRenderState {
    /**
     * Element of the entity, held as a raw byte. It stays 0 until something assigns it.
     */
    public byte element;
}
