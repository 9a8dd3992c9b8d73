package com.melvinia.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Occult FX: a portal burst above the given point plus a soft sculk-soul
 * billow and an enderman-teleport sound. Server-side only.
 */
public final class NumenFx {

	private NumenFx() {
	}

	/**
	 * Particles spawn one block above the point; the sound plays at the block containing it.
	 */
	public static void occultBurst(ServerLevel level, double x, double y, double z) {
		level.sendParticles(ParticleTypes.PORTAL,
			x, y + 1.0, z, 24, 0.3, 0.6, 0.3, 0.25);
		level.sendParticles(ParticleTypes.SCULK_SOUL,
			x, y + 1.0, z, 6, 0.25, 0.5, 0.25, 0.01);
		// Uses the hostile sound source, so players who mute hostile sounds do not hear it.
		level.playSound(null, BlockPos.containing(x, y, z),
			SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.5f, 0.6f);
	}
}
