/*
 * Scales the second float passed to EntityDimensions.fixed inside Warden.getDimensions by the
 * warden's scaleOf; the first argument is left unchanged.
 */
package com.melvinia.mixin.backport;

import com.melvinia.platform.BackportAttributes;

import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(Warden.class)
public abstract class BackportWardenMixin {
    @ModifyArg(method = "getDimensions", index = 1, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/EntityDimensions;fixed(FF)Lnet/minecraft/world/entity/EntityDimensions;"))
    private float melvinia$scaledDiggingHeight(float original) {
        return original * BackportAttributes.scaleOf((Warden) (Object) this);
    }
}
