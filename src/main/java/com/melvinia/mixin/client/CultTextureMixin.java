/*
 * Swaps the Illusioner's texture in two steps joined through CultRenderStateAccess. When the
 * render state is filled, the mob's custom name is compared exactly with the initiate's name and
 * the result stored on the state; the texture lookup later reads only that flag, never the entity.
 */
package com.melvinia.mixin.client;

import com.melvinia.access.CultRenderStateAccess;

import net.minecraft.client.renderer.entity.IllusionerRenderer;
import net.minecraft.client.renderer.entity.state.IllusionerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.illager.Illusioner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Retextures the Cult Initiate — the named Illusioner. The name is checked when
 * the render state is extracted, flagged on the state, and the texture is swapped
 * off that flag.
 */
@Mixin(IllusionerRenderer.class)
public class CultTextureMixin {

    /**
     * A texture path under the melvinia namespace, returned in place of the vanilla skin.
     */
    @Unique
    private static final Identifier MELVINIA$CULT_SKIN =
        Identifier.fromNamespaceAndPath("melvinia", "textures/entity/cult_initiate.png");

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/monster/illager/Illusioner;Lnet/minecraft/client/renderer/entity/state/IllusionerRenderState;F)V",
            at = @At("TAIL"))
    private void melvinia$markCult(Illusioner illusioner, IllusionerRenderState state, float partialTicks,
            CallbackInfo ci) {
        // Written at the tail of every extraction, false as well as true, so a reused render state
        // cannot keep a flag from an earlier mob.
        boolean cult = illusioner.hasCustomName()
            && "Cult Initiate".equals(illusioner.getCustomName().getString());
        ((CultRenderStateAccess) state).melvinia$setCult(cult);
    }

    @Inject(method = "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/IllusionerRenderState;)Lnet/minecraft/resources/Identifier;",
            at = @At("HEAD"), cancellable = true)
    private void melvinia$cultSkin(IllusionerRenderState state, CallbackInfoReturnable<Identifier> cir) {
        // When the flag is false nothing is set, and vanilla's texture lookup runs as usual.
        if (((CultRenderStateAccess) state).melvinia$isCult()) {
            cir.setReturnValue(MELVINIA$CULT_SKIN);
        }
    }
}
