/*
 * Callers cast a LivingEntity to this interface and pass a server level and an optional attacker,
 * which may be null, to get the vanilla reward.
 */
package com.melvinia.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the vanilla experience-reward calculation of a living entity. */
@Mixin(LivingEntity.class)
public interface LivingEntityXpInvoker {
    @Invoker("getExperienceReward")
    int melvinia$getXpToDrop(ServerLevel level, @Nullable Entity attacker);
}
