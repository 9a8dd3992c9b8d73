/*
 * Exposes Mob's getAmbientSound through an invoker, so callers can read a mob's idle sound; the
 * result may be null.
 */
package com.melvinia.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Mob.class)
public interface MobEntityAmbientSoundAccessor {
    @Invoker("getAmbientSound")
    @Nullable
    SoundEvent invokeGetAmbientSound();
}
