package com.melvinia.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
public abstract class SneakSpeedMixin {

    /**
     * Apply Sneaking Speed attribute as a multiplier on the player's speed
     * while sneaking (crouch) or crawling.
     *
     * - Values > 1.0 → faster sneaking (speed × value)
     * - Values <= 1.0 → no change
     */
    @ModifyReturnValue(method = "getSpeed", at = @At("RETURN"))
    private float melvinia$sneakAbove100(float original) {
        Player player = (Player) (Object) this;

        // Only affect speed while sneaking or crawling
        if (!player.isCrouching() && !player.isVisuallyCrawling()) {
            return original;
        }

        double sneakSpeed = player.getAttributeValue(Attributes.SNEAKING_SPEED);
        // Only values above 1.0 scale the speed. For example, speed 0.1 with an attribute of 1.5
        // becomes 0.15.
        if (sneakSpeed > 1.0) {
            return original * (float) sneakSpeed;
        }
        return original;
    }
}
