/*
 * Adds a private int field to every EntityRenderState and implements SilhouetteRenderStateAccessor
 * with a plain setter and getter for it. Code holding a render state can cast it to that interface
 * to store or read the tint.
 */
package com.melvinia.mixin.client;

import com.melvinia.access.SilhouetteRenderStateAccessor;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Attaches silhouette-tint storage (an ARGB int) to {@link EntityRenderState},
 * exposed through {@link SilhouetteRenderStateAccessor}.
 */
@Mixin(EntityRenderState.class)
public class EntityRenderStateSilhouetteMixin implements SilhouetteRenderStateAccessor {

    /**
     * Starts at 0 on each new render state. Nothing in this class resets it afterwards.
     */
    @Unique
    private int melvinia$silhouetteTint = 0;

    @Override
    public void melvinia$setSilhouetteTint(int argb) {
        this.melvinia$silhouetteTint = argb;
    }

    @Override
    public int melvinia$getSilhouetteTint() {
        return this.melvinia$silhouetteTint;
    }
}
