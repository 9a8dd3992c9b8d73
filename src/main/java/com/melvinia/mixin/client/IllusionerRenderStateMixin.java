package com.melvinia.mixin.client;

import com.melvinia.access.CultRenderStateAccess;

import net.minecraft.client.renderer.entity.state.IllusionerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds a cult flag to each illusioner render state. It is false until melvinia$setCult is
 * called.
 */
@Mixin(IllusionerRenderState.class)
public class IllusionerRenderStateMixin implements CultRenderStateAccess {
    @Unique
    private boolean cult = false;

    @Override
    public boolean melvinia$isCult() {
        return cult;
    }

    @Override
    public void melvinia$setCult(boolean cult) {
        this.cult = cult;
    }
}
