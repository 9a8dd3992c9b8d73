/*
 * Ticked on the server, the core checks every 40 game ticks whether to open a fracture one block
 * above itself. Each check first asks FractureManager to rebuild the fracture there at the stored
 * level. Outside night it clears the per-night flag. At night it opens one fracture for the
 * nearest player within 256 blocks, at that player's highest cleared tier. The flag and level are
 * saved and loaded with the block.
 */
package com.melvinia.block.entity;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.fracture.FractureConstants;
import com.melvinia.fracture.FractureManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Fracture Core: once per night it opens a fracture above itself, at the highest cleared
 * Rift tier of the nearest player in range. The flag resets when night ends.
 */
public class FractureCoreBlockEntity extends BlockEntity {
	private static final int CHECK_EVERY = 40;
	private static final double ACTIVATION_RANGE = 256.0;
	private static final double ACTIVATION_RANGE_SQ = ACTIVATION_RANGE * ACTIVATION_RANGE;

	private boolean spawnedTonight = false;
	private int level = 1;

	public FractureCoreBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.FRACTURE_CORE, pos, state);
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, FractureCoreBlockEntity core) {
		// Runs only on game ticks divisible by 40, so the checks below happen at most once per 40
		// ticks.
		if (level.getGameTime() % CHECK_EVERY != 0) return;
		if (!(level instanceof ServerLevel world)) return;

		BlockPos anchor = pos.above();
		int declared = Math.max(1, core.level);
		FractureManager.reconstructIfNeeded(world, anchor, declared);

		// Clearing the flag once night ends lets the next night spawn again.
		if (!FractureConstants.isNight(world.getOverworldClockTime())) {
			if (core.spawnedTonight) {
				core.spawnedTonight = false;
				core.setChanged();
			}
			return;
		}
		if (core.spawnedTonight) return;
		// A fracture already active at the anchor counts as tonight's spawn, so no second one
		// opens.
		if (FractureManager.hasActiveAt(world, anchor)) {
			core.spawnedTonight = true;
			core.setChanged();
			return;
		}

		ServerPlayer source = null;
		// Starting at 256 squared (65536) with <= admits a player exactly 256 blocks away; on
		// equal distances the later player in the list wins.
		double closest = ACTIVATION_RANGE_SQ;
		for (ServerPlayer candidate : world.players()) {
			double distance = candidate.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
			if (distance <= closest) {
				closest = distance;
				source = candidate;
			}
		}
		if (source == null) return;

		int cleared = ((PlayerDataAccessor) source).melvinia$getRiftHighestCleared();
		// A player with nothing cleared (0) still opens a level 1 fracture.
		int awakenedLevel = Math.max(1, cleared);
		FractureManager.openAtCore(world, anchor, awakenedLevel, source.getUUID());
		// The stored level is what reconstructIfNeeded uses on later checks.
		core.level = awakenedLevel;
		core.spawnedTonight = true;
		core.setChanged();
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("SpawnedTonight", spawnedTonight);
		output.putInt("Level", level);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// A missing key keeps the field's current value.
		spawnedTonight = input.getBooleanOr("SpawnedTonight", spawnedTonight);
		level = input.getIntOr("Level", level);
	}
}
