/*
 * Multiplies the 0.1 float constant in getOverlayBlock by the player's scale from
 * BackportAttributes.scaleOf. For example, a scale of 0.5 turns 0.1 into 0.05.
 */
package com.melvinia.mixin.client.backport;

import com.melvinia.platform.BackportAttributes;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Scales the eye box used to find the in-block overlay by the player's scale.
 */
@Mixin(ScreenEffectRenderer.class)
public abstract class BackportScreenEffectMixin {

    @ModifyConstant(method = "getOverlayBlock", remap = false, constant = @Constant(floatValue = 0.1F))
    private static float melvinia$scaledEyeBox(float value, @Local(argsOnly = true) Player player) {
        return value * BackportAttributes.scaleOf(player);
    }
}
