/*
 * Exposes LivingEntity's getHurtSound through an invoker, so callers can ask which sound plays for
 * a damage source; the result may be null.
 */
package com.melvinia.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityHurtSoundAccessor {
    @Invoker("getHurtSound")
    @Nullable
    SoundEvent invokeGetHurtSound(DamageSource damageSource);
}
