package com.melvinia.platform.fabric.entity.event.v1;

import com.melvinia.platform.fabric.event.Event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Replacement for
 * {@code net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents}.
 *
 * <p>Only the after-death and after-damage events are exposed.
 */
public final class ServerLivingEntityEvents {

	private ServerLivingEntityEvents() {}

	/** Fires after a living entity has died. */
	public static final Event<AfterDeath> AFTER_DEATH = new Event<>(listeners -> (entity, damageSource) -> {
		for (AfterDeath l : listeners) l.afterDeath(entity, damageSource);
	});

	/** Fires after a living entity has been damaged. */
	public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>(listeners -> (entity, damageSource, baseDamageTaken, damageTaken, blocked) -> {
		// Both damage values and blocked are forwarded unchanged. Nothing here recomputes or
		// clamps them, so listeners see exactly what the caller passed.
		for (AfterDamage l : listeners) l.afterDamage(entity, damageSource, baseDamageTaken, damageTaken, blocked);
	});

	@FunctionalInterface
	public interface AfterDeath {
		void afterDeath(LivingEntity entity, DamageSource damageSource);
	}

	@FunctionalInterface
	public interface AfterDamage {
		/**
		 * Two adjacent floats: swapping base and final damage still compiles, so keep argument
		 * order matching every call site.
		 */
		void afterDamage(LivingEntity entity, DamageSource damageSource, float baseDamageTaken, float damageTaken, boolean blocked);
	}
}
