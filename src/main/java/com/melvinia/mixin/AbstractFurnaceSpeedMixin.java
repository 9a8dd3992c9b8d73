package com.melvinia.mixin;

import com.melvinia.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies astral shard speed boost to furnaces. When a shard is burned as fuel,
 * its burn time is divided by the shard multiplier and cooking progress advances
 * by the same multiplier each tick. The multiplier is saved with the furnace.
 */
@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class AbstractFurnaceSpeedMixin {

	@Shadow private int litTimeRemaining;
	@Shadow private int litTotalTime;
	@Shadow private int cookingTimer;
	@Shadow private int cookingTotalTime;

	@Unique private int melvinia$shardMultiplier = 1;
	@Unique private int melvinia$savedFuelTime = 0;
	@Unique private ItemStack melvinia$savedFuelStack = ItemStack.EMPTY;
	@Unique private int melvinia$savedCookTime = 0;

	@Inject(method = "serverTick", at = @At("HEAD"))
	private static void melvinia$preTick(ServerLevel level, BlockPos pos, BlockState state,
									  AbstractFurnaceBlockEntity furnace, CallbackInfo ci) {
		// The mixin is merged into the furnace class, so this cast reaches the shadowed and unique
		// fields.
		AbstractFurnaceSpeedMixin accessor = (AbstractFurnaceSpeedMixin) (Object) furnace;
		// Burn time, fuel stack and cook progress are snapshotted before vanilla runs. postTick
		// compares against them to see whether fuel was lit and whether progress advanced.
		accessor.melvinia$savedFuelTime = accessor.litTotalTime;
		// slot 1 is the fuel slot
		accessor.melvinia$savedFuelStack = furnace.getItem(1).copy();
		// Without this snapshot the boost could add progress on ticks where vanilla made none.
		accessor.melvinia$savedCookTime = accessor.cookingTimer;
	}

	@Inject(method = "serverTick", at = @At("RETURN"))
	private static void melvinia$postTick(ServerLevel level, BlockPos pos, BlockState state,
									   AbstractFurnaceBlockEntity furnace, CallbackInfo ci) {
		AbstractFurnaceSpeedMixin accessor = (AbstractFurnaceSpeedMixin) (Object) furnace;

		// detect new fuel and acquire shard boost from the fuel stack seen before the tick
		if (accessor.litTotalTime != accessor.melvinia$savedFuelTime) {
			// The fuel stack is taken as seen before the tick, because vanilla has already used up
			// the item by RETURN. Non-shard fuel resets the multiplier to 1.
			int mult = melvinia$getShardMultiplier(accessor.melvinia$savedFuelStack);
			accessor.melvinia$shardMultiplier = mult;
			if (mult > 1) {
				// The burn time shrinks by the same factor. For example, 1600 ticks with
				// multiplier 4 gives 400; integer division truncates.
				accessor.litTimeRemaining /= mult;
				accessor.litTotalTime /= mult;
			}
		}

		// add the extra cooking steps on top of vanilla's single increment, stopping short of completion
		int mult = accessor.melvinia$shardMultiplier;
		// Extra steps are added only when vanilla advanced the timer this tick; the
		// cookingTotalTime guard skips a zero total.
		if (mult > 1 && accessor.cookingTimer > accessor.melvinia$savedCookTime && accessor.cookingTotalTime > 0) {
			accessor.cookingTimer += mult - 1;
			if (accessor.cookingTimer >= accessor.cookingTotalTime) {
				// The clamp leaves completion to vanilla. For example, total 200, timer 197 and
				// multiplier 4 give 200, clamped to 199; the next vanilla tick reaches 200 and
				// finishes the item.
				accessor.cookingTimer = accessor.cookingTotalTime - 1;
			}
		}
	}

	@Inject(method = "saveAdditional", at = @At("RETURN"))
	private void melvinia$saveShardMultiplier(ValueOutput output, CallbackInfo ci) {
		// The key is written only when boosted; a missing key loads back as 1.
		if (melvinia$shardMultiplier > 1) {
			output.putInt("MelviNiaShardSpeed", melvinia$shardMultiplier);
		}
	}

	@Inject(method = "loadAdditional", at = @At("RETURN"))
	private void melvinia$loadShardMultiplier(ValueInput input, CallbackInfo ci) {
		// A missing key reads as 0. Zero or negative values are raised to 1, meaning no boost.
		melvinia$shardMultiplier = input.getIntOr("MelviNiaShardSpeed", 0);
		if (melvinia$shardMultiplier < 1) {
			melvinia$shardMultiplier = 1;
		}
	}

	@Unique
	private static int melvinia$getShardMultiplier(ItemStack fuel) {
		// Each shard tier doubles the multiplier: 2, 4, 8, 16. Any other fuel gives 1.
		if (fuel.isEmpty()) return 1;
		if (fuel.is(ModItems.LESSER_ASTRAL_SHARD)) return 2;
		if (fuel.is(ModItems.ASTRAL_SHARD)) return 4;
		if (fuel.is(ModItems.GREATER_ASTRAL_SHARD)) return 8;
		if (fuel.is(ModItems.PERFECT_ASTRAL_SHARD)) return 16;
		return 1;
	}
}
