/*
 * Adds a private boolean field to IllusionerRenderState, false by default. It implements
 * CultRenderStateAccessor with a plain getter and setter, so code holding the state can cast it to
 * that interface to flag it.
 */
package com.melvinia.mixin.client;

import com.melvinia.access.CultRenderStateAccessor;

import net.minecraft.client.renderer.entity.state.IllusionerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Attaches a cult flag to {@link IllusionerRenderState}, exposed through
 * {@link CultRenderStateAccessor}.
 */
@Mixin(IllusionerRenderState.class)
public class IllusionerRenderStateCultMixin implements CultRenderStateAccessor {

    @Unique
    private boolean melvinia$isCult = false;

    @Override
    public boolean melvinia$isCult() {
        return melvinia$isCult;
    }

    @Override
    public void melvinia$setCult(boolean cult) {
        this.melvinia$isCult = cult;
    }
}
