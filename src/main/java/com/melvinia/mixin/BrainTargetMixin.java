/*
 * Blocks brain memory writes that would make a mob tagged rift_mob set another rift_mob as its
 * attack target. The head of tick stores the entity whose brain is ticking, and both memory
 * setters read that stored owner. Writes made before the first tick find no owner and pass
 * through.
 */
package com.melvinia.mixin;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Brain.class)
public class BrainTargetMixin {

	/**
	 * This field is not cleared after tick, so writes made outside a tick are checked against the
	 * last ticked owner.
	 */
	@Unique
	private LivingEntity melvinia$owner;

	@Inject(method = "tick", at = @At("HEAD"))
	private void melvinia$captureOwner(ServerLevel level, LivingEntity owner, CallbackInfo ci) {
		this.melvinia$owner = owner;
	}

	@Inject(method = "setMemory(Lnet/minecraft/world/entity/ai/memory/MemoryModuleType;Ljava/util/Optional;)V",
			at = @At("HEAD"), cancellable = true)
	private void melvinia$preventRiftBrainTarget(
		MemoryModuleType<?> type,
		Optional<?> value,
		CallbackInfo ci
	) {
		if (type != MemoryModuleType.ATTACK_TARGET) return;
		if (melvinia$owner == null) return;
		// Clearing the target with an empty Optional is always allowed.
		if (value.isEmpty()) return;
		if (!(value.get() instanceof LivingEntity target)) return;

		// The write is cancelled only when both sides carry the exact tag "rift_mob".
		if (melvinia$owner.entityTags().contains("rift_mob") && target.entityTags().contains("rift_mob")) {
			ci.cancel();
		}
	}

	/**
	 * The expiring overload receives the raw value instead of an Optional, so the same check runs
	 * without the empty case.
	 */
	@Inject(method = "setMemoryWithExpiry(Lnet/minecraft/world/entity/ai/memory/MemoryModuleType;Ljava/lang/Object;J)V",
			at = @At("HEAD"), cancellable = true)
	private void melvinia$preventRiftBrainTargetExpiry(
		MemoryModuleType<?> type,
		Object value,
		long ttl,
		CallbackInfo ci
	) {
		if (type != MemoryModuleType.ATTACK_TARGET) return;
		if (melvinia$owner == null) return;
		if (!(value instanceof LivingEntity target)) return;

		if (melvinia$owner.entityTags().contains("rift_mob") && target.entityTags().contains("rift_mob")) {
			ci.cancel();
		}
	}
}
