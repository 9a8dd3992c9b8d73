/*
 * Runs once vanilla has spawned a block's drops, but only for server-side breaks by a player. Two
 * independent steps follow: ore bonus XP, then Smelter's Touch. Both skip Silk Touch tools through
 * the same check, and each step decides on its own whether it applies.
 */
package com.melvinia.mixin;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.util.CombatConstants;
import com.melvinia.util.DamageCalc;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bonus XP on mining ores from the player's bonus-XP attribute, unless the tool
 * has Silk Touch. Also fires the Smelter's Touch perk: for blocks in the
 * smelters_touch tag, the first smeltable drop is smelted and popped as an
 * extra stack whose count is the number of rolled procs. Silk Touch on the
 * tool disables the perk.
 */
@Mixin(Block.class)
public class BlockBreakMixin {

	/**
	 * Targets the full dropResources overload at TAIL, so vanilla drops are already spawned before
	 * bonus XP or an extra smelted stack is added.
	 */
	@Inject(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V",
			at = @At("TAIL"))
	private static void melvinia$onHarvest(BlockState state, Level level, BlockPos pos,
	                                @Nullable BlockEntity blockEntity, @Nullable Entity entity,
	                                ItemStack tool, CallbackInfo ci) {
		// A null breaker or any non-player entity ends here, so neither bonus applies.
		if (!(entity instanceof ServerPlayer player)) return;
		if (!(level instanceof ServerLevel serverLevel)) return;

		if (melvinia$isOreBlock(state) && !melvinia$silkTouched(serverLevel, tool)) {
			double bonusXp = player.getAttributeValue(ModAttributes.BONUS_XP_MINING_ORE);
			// The tolerance skips attribute values that are effectively zero; negative values are
			// not filtered and pass through to giveExperiencePoints.
			if (Math.abs(bonusXp) > 1e-6) {
				// Rounds to the nearest whole point: 2.5 gives 3, while 0.4 gives 0 and awards
				// nothing.
				int xp = (int) Math.round(bonusXp);
				player.giveExperiencePoints(xp);
				// only play the pickup sound for a gain, and only when allowed for this player
				if (xp > 0 && CombatConstants.canPlayXpSound(player.getUUID())) {
					// A null player argument means every nearby listener hears the sound,
					// including the miner. The pitch varies randomly between 0.95 and 1.05.
					serverLevel.playSound(null,
						player.getX(), player.getY(), player.getZ(),
						SoundEvents.EXPERIENCE_ORB_PICKUP,
						SoundSource.PLAYERS,
						0.8f,
						0.95f + serverLevel.getRandom().nextFloat() * 0.1f);
				}
			}
		}

		// Called for every block, ore or not; the tag and tool checks inside decide whether it
		// applies.
		melvinia$smeltersTouch(player, serverLevel, pos, state, tool);
	}

	// blocks eligible for Smelter's Touch, declared as a block tag
	@Unique
	private static final TagKey<Block> SMELTERS_TOUCH =
		TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("melvinia", "smelters_touch"));

	@Unique
	private static boolean melvinia$silkTouched(ServerLevel level, ItemStack tool) {
		// A null or empty tool counts as having no Silk Touch.
		if (tool == null || tool.isEmpty()) return false;
		// Silk Touch is resolved from the level's live enchantment registry; if no entry is found,
		// the tool is treated as having no Silk Touch.
		Optional<Holder.Reference<Enchantment>> silkTouch = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.SILK_TOUCH.identifier());
		return silkTouch.isPresent() && EnchantmentHelper.getItemEnchantmentLevel(silkTouch.get(), tool) > 0;
	}

	@Unique
	private static void melvinia$smeltersTouch(ServerPlayer player, ServerLevel level,
	                                               BlockPos pos, BlockState state, ItemStack tool) {
		if (!state.is(SMELTERS_TOUCH)) return;
		// Creative players never get the extra smelted stack.
		if (player.isCreative()) return;
		// This mirrors vanilla's rule: a block that needs the correct tool gives no normal drops
		// without it, so nothing is smelted either.
		if (state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)) return;
		if (melvinia$silkTouched(level, tool)) return;

		int multiplier = DamageCalc.rollProcs(
			player.getAttributeValue(ModAttributes.SMELTERS_TOUCH));
		// rollProcs turns the attribute value into a proc count, and a count of zero or less ends
		// the perk.
		if (multiplier <= 0) return;

		// drops are rolled with the player's tool
		var drops = Block.getDrops(state, level, pos, null, player, tool);
		// These drops are rolled again here, separately from the stacks vanilla already spawned,
		// so the originals stay on the ground.
		for (ItemStack stack : drops) {
			if (stack.isEmpty()) continue;
			var input = new SingleRecipeInput(stack);
			// Only drops with a smelting recipe qualify; any other drop is skipped.
			var opt = level.recipeAccess().getRecipeFor(RecipeType.SMELTING, input, level);
			if (opt.isEmpty()) continue;
			ItemStack result = opt.get().value().assemble(input);
			if (result.isEmpty()) continue;
			// copyWithCount replaces the recipe's output count with the proc count. If a tagged
			// block drops raw iron and 3 procs roll, one extra stack of 3 iron ingots is popped.
			Block.popResource(level, pos, result.copyWithCount(multiplier));
			return; // only the first smeltable drop is used
		}
	}

	@Unique
	private static boolean melvinia$isOreBlock(BlockState state) {
		// Vanilla ore tags are checked first, and any match counts as an ore.
		if (state.is(BlockItemTags.COAL_ORES.block())) return true;
		if (state.is(BlockTags.IRON_ORES)) return true;
		if (state.is(BlockTags.COPPER_ORES)) return true;
		if (state.is(BlockTags.GOLD_ORES)) return true;
		if (state.is(BlockItemTags.REDSTONE_ORES.block())) return true;
		if (state.is(BlockItemTags.EMERALD_ORES.block())) return true;
		if (state.is(BlockItemTags.LAPIS_ORES.block())) return true;
		if (state.is(BlockItemTags.DIAMOND_ORES.block())) return true;
		if (state.is(Blocks.NETHER_QUARTZ_ORE)) return true;
		// Ancient debris is rejected before the common tag and name fallbacks, so neither of them
		// can count it.
		if (state.is(Blocks.ANCIENT_DEBRIS)) return false; // exclude ancient debris

		// The common "c:ores" tag key is rebuilt on every call.
		if (state.is(TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores")))) return true;
		// As a last resort, a block counts as an ore if its translation key ends in "_ore", such
		// as a key ending "tin_ore".
		return state.getBlock().getDescriptionId().toLowerCase().endsWith("_ore");
	}

}
