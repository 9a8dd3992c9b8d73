/*
 * Keeps the static SunstoneHold.firstPersonArm flag true for the span of
 * PlayerRenderer.renderHand, so anything reading the flag during that call sees true. Being
 * static, the flag is shared by every PlayerRenderer.
 */
package com.melvinia.mixin.client;

import com.melvinia.client.SunstoneHold;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the first-person arm render with {@code SunstoneHold.firstPersonArm}: set at HEAD,
 * cleared at RETURN.
 */
@SuppressWarnings("unused")
@Mixin(PlayerRenderer.class)
public abstract class SunstoneArmPassMixin {

    @Inject(method = "renderHand", at = @At("HEAD"))
    private void melvinia$firstPersonArmIn(
            PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            AbstractClientPlayer player, ModelPart arm, ModelPart armwear, CallbackInfo ci) {
        // This runs before renderHand's own code. The parameters mirror renderHand's signature, as
        // Mixin requires, and are otherwise unused.
        SunstoneHold.firstPersonArm = true;
    }

    @Inject(method = "renderHand", at = @At("RETURN"))
    private void melvinia$firstPersonArmOut(
            PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            AbstractClientPlayer player, ModelPart arm, ModelPart armwear, CallbackInfo ci) {
        // Mixin runs this before each return of renderHand, so the flag is false again once the
        // arm pass ends and later player renders see false.
        SunstoneHold.firstPersonArm = false;
    }
}
