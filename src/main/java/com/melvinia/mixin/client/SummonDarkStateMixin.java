/*
 * Adds a darkness value to every entity render state through the SummonDarkState interface, so the
 * extract hook can write it and the tint hook can read it.
 */
package com.melvinia.mixin.client;

import com.melvinia.client.render.SummonDarkState;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public class SummonDarkStateMixin implements SummonDarkState {
    /**
     * Starts at 1, the value at which the extract hook leaves the light undimmed.
     */
    @Unique private float melvinia$out = 1.0F;

    @Override public float melvinia$out() { return melvinia$out; }
    @Override public void melvinia$setOut(float out) { melvinia$out = out; }
}
