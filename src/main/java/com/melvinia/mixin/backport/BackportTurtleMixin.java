package com.melvinia.mixin.backport;

import com.melvinia.platform.BackportAttributes;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.entity.animal.Turtle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Multiplies whatever Turtle's own getScale returns by its scaleOf. For example, a scale of 0.5
 * halves that result.
 */
@Mixin(Turtle.class)
public abstract class BackportTurtleMixin {
    @ModifyReturnValue(method = "getScale", at = @At("RETURN"))
    private float melvinia$scale(float original) {
        return original * BackportAttributes.scaleOf((Turtle) (Object) this);
    }
}
