/*
 * Each time an entity's render state is extracted, takes the summon-arrival darkness from
 * SummonArrivalFx for that entity and partial tick. It stores the value on the state through
 * SummonDarkState, where the tint hook reads it later. While the value is below 1 it also dims the
 * state's light coords. Injected at TAIL so the dimming applies to the light the game has just
 * computed.
 */
package com.melvinia.mixin.client;

import com.melvinia.client.render.SummonArrivalFx;
import com.melvinia.client.render.SummonDarkState;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stores the summon arrival darkness on the render state and dims the light while it lasts. */
@Mixin(EntityRenderer.class)
public class SummonDarkExtractMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void melvinia$dark(Entity entity, EntityRenderState state, float partialTick,
                                   CallbackInfo ci) {
        float out = SummonArrivalFx.outOf(entity, partialTick);
        ((SummonDarkState) state).melvinia$setOut(out);
        // At 1 or above the light is left as computed; below 1 it is passed through
        // SummonArrivalFx.dim.
        if (out < 1.0F) state.lightCoords = SummonArrivalFx.dim(state.lightCoords, out);
    }
}
