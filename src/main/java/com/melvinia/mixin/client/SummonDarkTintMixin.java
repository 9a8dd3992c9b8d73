/*
 * After the living-entity renderer computes its model tint, passes that tint and the darkness
 * stored on the state to SummonArrivalFx.tint, and returns the result in place of the original
 * tint.
 */
package com.melvinia.mixin.client;

import com.melvinia.client.render.SummonArrivalFx;
import com.melvinia.client.render.SummonDarkState;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Darkens the model tint by the summon arrival darkness stored on the render state.
 */
@Mixin(LivingEntityRenderer.class)
public class SummonDarkTintMixin {
    @ModifyReturnValue(method = "getModelTint", at = @At("RETURN"))
    private int melvinia$tint(int tint, LivingEntityRenderState state) {
        // The cast holds because every render state implements SummonDarkState. The value is the
        // one the extract hook set for this frame, or 1 if none was set.
        return SummonArrivalFx.tint(tint, ((SummonDarkState) state).melvinia$out());
    }
}
