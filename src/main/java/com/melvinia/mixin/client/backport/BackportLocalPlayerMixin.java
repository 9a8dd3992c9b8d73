package com.melvinia.mixin.client.backport;

import com.melvinia.platform.BackportAttributes;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Replaces the sneaking speed passed to the input tick with the value of the
 * {@code SNEAKING_SPEED} attribute, when that attribute isn't at its default.
 */
@Mixin(LocalPlayer.class)
public abstract class BackportLocalPlayerMixin {

    /**
     * Index 1 is the float argument of Input.tick, the sneaking speed.
     */
    @ModifyArg(method = "aiStep", index = 1, at = @At(
        value = "INVOKE", target = "Lnet/minecraft/client/player/Input;tick(ZF)V"))
    private float melvinia$sneakingSpeed(float speed) {
        LocalPlayer player = (LocalPlayer) (Object) this;
        AttributeInstance sneaking = BackportAttributes.instance(player, BackportAttributes.SNEAKING_SPEED);
        // At the default, the speed computed by vanilla is kept untouched.
        if (BackportAttributes.isDefault(sneaking)) {
            return speed;
        }
        // Adds the enchantment's sneaking speed bonus and caps the result at 1.
        return (float) Math.min(1.0, BackportAttributes.valueWith(sneaking,
            EnchantmentHelper.m_220302_(player), 0.0));
    }
}
