package com.melvinia.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Disengage-recall timer for follow-capable mobs. Engagement test: a live target
 * that is neither a spectator nor a creative-mode player.
 */
public final class MobRecall {

	private MobRecall() {
	}

	/** Per-mob state; store as a plain instance field. */
	public static final class State {
		/**
		 * Ticks since the mob last had a valid target.
		 */
		private int disengagedTicks;

		/** Resets the disengaged counter. */
		public void reset() {
			disengagedTicks = 0;
		}
	}

	/**
	 * Advances the disengaged counter and reports whether the mob should be recalled.
	 *
	 * @param recallTicks disengaged ticks after which the mob is recalled
	 * @param ticks ticks elapsed since the last call
	 */
	public static boolean shouldRecall(Mob mob, State state, int recallTicks, int ticks) {
		if (isEngaged(mob)) {
			state.disengagedTicks = 0;
			return false;
		}
		state.disengagedTicks += ticks;
		// Returns true on every call past the threshold until the mob engages again or reset is
		// called.
		return state.disengagedTicks >= recallTicks;
	}

	private static boolean isEngaged(Mob mob) {
		LivingEntity target = mob.getTarget();
		// A creative or spectator target counts as disengaged, so the timer keeps running.
		return target != null
				&& target.isAlive()
				&& !(target instanceof Player player
					&& (player.isSpectator() || player.isCreative()));
	}
}
