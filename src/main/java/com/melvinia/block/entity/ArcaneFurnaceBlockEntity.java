/*
 * Runs a furnace-like block entity that consumes items accepted by CauldronSystem and turns each
 * one into lesser and pure essence. serverTick drives everything: it drains burn time, lights new
 * fuel only while smelting is possible, fixes a smelt length from the item's final score when a
 * smelt starts, and on completion rolls a random budget into lesser-equivalents that are split by
 * nine into pure and lesser outputs. Each output slot holds at most 64 items, and anything beyond
 * that waits in an overflow counter that flows back into the slot whenever items leave it. The
 * menu sees slot count plus overflow through the ContainerData. All timers, overflow and the speed
 * multiplier are saved and loaded, and older save keys are migrated on load.
 */
package com.melvinia.block.entity;

import com.melvinia.block.ArcaneFurnaceBlock;
import com.melvinia.cauldron.CauldronSystem;
import com.melvinia.item.ModItems;
import com.melvinia.screen.ArcaneFurnaceScreenHandler;
import com.melvinia.util.AdvancementHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class ArcaneFurnaceBlockEntity extends BlockEntity implements MenuProvider, Container, WorldlyContainer {
	public static final int SECONDS_PER_ESSENCE = 3;
	/**
	 * 3 seconds at 20 ticks per second gives 60 ticks of smelt time per expected essence.
	 */
	public static final int TICKS_PER_ESSENCE = SECONDS_PER_ESSENCE * 20;
	/**
	 * Fill limit for each output slot, and the largest slot-plus-overflow total at which a new
	 * smelt may still run.
	 */
	public static final int OUTPUT_SMELT_THRESHOLD = 64;
	/**
	 * Bounds slot plus overflow, so each overflow counter never goes above 999 - 64 = 935.
	 */
	public static final int OUTPUT_HARD_CAP = 999;
	public static final int BUDGET_CAP = 1000;

	public static final int INPUT_SLOT = 0;
	public static final int FUEL_SLOT = 1;
	// Lesser pure essence output
	public static final int LESSER_OUTPUT_SLOT = 2;
	// Pure essence output
	public static final int PURE_OUTPUT_SLOT = 3;
	public static final int INVENTORY_SIZE = 4;

	/**
	 * Hoppers above feed only the input slot.
	 */
	private static final int[] TOP_SLOTS = new int[]{INPUT_SLOT};
	// Hoppers extract from slots 2 and 3 (output slots)
	private static final int[] BOTTOM_SLOTS = new int[]{LESSER_OUTPUT_SLOT, PURE_OUTPUT_SLOT};
	// Hoppers insert into slot 1 (fuel)
	private static final int[] SIDE_SLOTS = new int[]{FUEL_SLOT};

	private NonNullList<ItemStack> inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);

	/**
	 * Counts down by fuelSpeedMultiplier each tick, and the block is lit while it is above zero.
	 */
	private int burnTime;
	/**
	 * Burn time of the last fuel item lit, used as the denominator of the menu's burn gauge.
	 */
	private int maxBurnTime;
	private int smeltProgress;
	/**
	 * Zero means no smelt is in progress, and serverTick then computes a new length from the
	 * current input.
	 */
	private int smeltTotalTime;
	/**
	 * Set when a smelt starts and cleared whenever progress resets or the input changes.
	 */
	private double storedFinalScore;
	/**
	 * Set from the fuel item when it is lit, and it speeds up both fuel drain and smelt progress,
	 * so total smelting per fuel item stays the same.
	 */
	private int fuelSpeedMultiplier = 1;

	/**
	 * Essence counts waiting beyond the 64 held in each output slot; they are not item stacks but
	 * still count in isEmpty and in the menu totals.
	 */
	private int lesserOverflow = 0;
	private int pureOverflow = 0;

	/**
	 * Menu data is synced in 16-bit form, so larger timer values are scaled into 0..32000 while
	 * keeping their ratio.
	 */
	private static final int SHORT_MAX = 32000;

	/**
	 * Indices 0-3 expose the burn and smelt timers, and 4-5 expose the lesser and pure totals
	 * including overflow.
	 */
	private final ContainerData propertyDelegate = new ContainerData() {
		@Override
		public int get(int index) {
			return switch (index) {
				// Example: burnTime 50000 of maxBurnTime 100000 reports 50000*32000/100000 =
				// 16000, still half. The long cast stops burnTime*32000 overflowing an int.
				case 0 -> maxBurnTime > SHORT_MAX ? (int)((long)burnTime * SHORT_MAX / maxBurnTime) : burnTime;
				case 1 -> maxBurnTime > SHORT_MAX ? SHORT_MAX : maxBurnTime;
				case 2 -> smeltTotalTime > SHORT_MAX ? (int)((long)smeltProgress * SHORT_MAX / smeltTotalTime) : smeltProgress;
				case 3 -> smeltTotalTime > SHORT_MAX ? SHORT_MAX : smeltTotalTime;
				case 4 -> {
					ItemStack lesserOut = inventory.get(LESSER_OUTPUT_SLOT);
					int lesserSlot = lesserOut.isEmpty() ? 0 : lesserOut.getCount();
					yield lesserSlot + lesserOverflow;
				}
				case 5 -> {
					ItemStack pureOut = inventory.get(PURE_OUTPUT_SLOT);
					int pureSlot = pureOut.isEmpty() ? 0 : pureOut.getCount();
					yield pureSlot + pureOverflow;
				}
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
			switch (index) {
				case 0 -> burnTime = value;
				case 1 -> maxBurnTime = value;
				case 2 -> smeltProgress = value;
				case 3 -> smeltTotalTime = value;
			}
		}

		@Override
		public int getCount() {
			return 6;
		}
	};

	public ArcaneFurnaceBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.ARCANE_FURNACE.get(), pos, state);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("block.melvinia.arcane_furnace");
	}

	@Override
	public @Nullable AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
		return new ArcaneFurnaceScreenHandler(syncId, playerInventory, this, propertyDelegate);
	}

	@Override
	public int getContainerSize() {
		return INVENTORY_SIZE;
	}

	@Override
	public boolean isEmpty() {
		// Overflow alone makes the furnace non-empty, even when every slot is empty.
		if (lesserOverflow > 0 || pureOverflow > 0) return false;
		for (ItemStack stack : inventory) {
			if (!stack.isEmpty()) return false;
		}
		return true;
	}

	@Override
	public ItemStack getItem(int slot) {
		return inventory.get(slot);
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		// A successful take from an output slot pulls overflow into the freed space, so repeated
		// takes drain overflow 64 at a time.
		ItemStack result = ContainerHelper.removeItem(inventory, slot, amount);
		if (!result.isEmpty()) {
			if (slot == LESSER_OUTPUT_SLOT) {
				refillLesserOutput();
			} else if (slot == PURE_OUTPUT_SLOT) {
				refillPureOutput();
			}
		}
		return result;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		ItemStack result = ContainerHelper.takeItem(inventory, slot);
		if (slot == LESSER_OUTPUT_SLOT) {
			refillLesserOutput();
		} else if (slot == PURE_OUTPUT_SLOT) {
			refillPureOutput();
		}
		return result;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		ItemStack existing = inventory.get(slot);
		// Checked against the old contents before replacing them, so topping up the input with the
		// same item and components keeps the current smelt going.
		boolean isSameItem = !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, existing);
		inventory.set(slot, stack);
		// The stack object itself is stored, so this clamp also changes what the slot holds.
		if (stack.getCount() > getMaxStackSize()) {
			stack.setCount(getMaxStackSize());
		}
		// Any different input, including an empty one, restarts the smelt from zero.
		if (slot == INPUT_SLOT && !isSameItem) {
			smeltProgress = 0;
			smeltTotalTime = 0;
			storedFinalScore = 0;
			setChanged();
		}
		// Refill when a set leaves the output slot empty or below 64, such as when a menu slot
		// writes back a reduced stack.
		if (slot == LESSER_OUTPUT_SLOT && lesserOverflow > 0 && (stack.isEmpty() || stack.getCount() < OUTPUT_SMELT_THRESHOLD)) {
			refillLesserOutput();
		}
		if (slot == PURE_OUTPUT_SLOT && pureOverflow > 0 && (stack.isEmpty() || stack.getCount() < OUTPUT_SMELT_THRESHOLD)) {
			refillPureOutput();
		}
	}

	@Override
	public boolean stillValid(Player player) {
		return Container.stillValidBlockEntity(this, player);
	}

	@Override
	public void clearContent() {
		// Overflow is discarded along with the slots.
		inventory.clear();
		lesserOverflow = 0;
		pureOverflow = 0;
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// Output slots never accept items, fuel needs a positive burn time, and input must be
		// processable by CauldronSystem.
		if (slot == LESSER_OUTPUT_SLOT || slot == PURE_OUTPUT_SLOT) return false;
		if (slot == FUEL_SLOT) return isFuel(level, stack);
		if (slot == INPUT_SLOT) return canSmelt(stack);
		return false;
	}

	public int getLesserOutputCount() {
		ItemStack stack = inventory.get(LESSER_OUTPUT_SLOT);
		int slotCount = stack.isEmpty() ? 0 : stack.getCount();
		return slotCount + lesserOverflow;
	}

	public int getPureOutputCount() {
		ItemStack stack = inventory.get(PURE_OUTPUT_SLOT);
		int slotCount = stack.isEmpty() ? 0 : stack.getCount();
		return slotCount + pureOverflow;
	}

	/**
	 * Returns the overflow count and zeroes it, leaving the slot stack as it is.
	 */
	public int drainLesserOverflow() {
		int amount = lesserOverflow;
		lesserOverflow = 0;
		return amount;
	}

	public int drainPureOverflow() {
		int amount = pureOverflow;
		pureOverflow = 0;
		return amount;
	}

	/**
	 * Moves overflow into the slot up to 64. Example: slot 40, overflow 100 moves 24, leaving
	 * overflow 76. If the slot holds another item, nothing moves.
	 */
	private void refillLesserOutput() {
		if (lesserOverflow <= 0) return;
		ItemStack outputStack = inventory.get(LESSER_OUTPUT_SLOT);
		if (outputStack.isEmpty()) {
			int toMove = Math.min(lesserOverflow, OUTPUT_SMELT_THRESHOLD);
			inventory.set(LESSER_OUTPUT_SLOT, new ItemStack(ModItems.LESSER_PURE_ESSENCE.get(), toMove));
			lesserOverflow -= toMove;
		} else if (outputStack.is(ModItems.LESSER_PURE_ESSENCE.get())) {
			int space = OUTPUT_SMELT_THRESHOLD - outputStack.getCount();
			if (space > 0) {
				int toMove = Math.min(lesserOverflow, space);
				outputStack.setCount(outputStack.getCount() + toMove);
				lesserOverflow -= toMove;
			}
		}
		setChanged();
	}

	private void refillPureOutput() {
		if (pureOverflow <= 0) return;
		ItemStack outputStack = inventory.get(PURE_OUTPUT_SLOT);
		if (outputStack.isEmpty()) {
			int toMove = Math.min(pureOverflow, OUTPUT_SMELT_THRESHOLD);
			inventory.set(PURE_OUTPUT_SLOT, new ItemStack(ModItems.PURE_ESSENCE.get(), toMove));
			pureOverflow -= toMove;
		} else if (outputStack.is(ModItems.PURE_ESSENCE.get())) {
			int space = OUTPUT_SMELT_THRESHOLD - outputStack.getCount();
			if (space > 0) {
				int toMove = Math.min(pureOverflow, space);
				outputStack.setCount(outputStack.getCount() + toMove);
				pureOverflow -= toMove;
			}
		}
		setChanged();
	}

	/**
	 * Fills the slot up to 64 and sends the rest to overflow. Example: slot 60, amount 10 puts 4
	 * in the slot and 6 into overflow. Overflow past 935 is dropped.
	 */
	private void addToLesserOutput(int amount) {
		ItemStack outputStack = inventory.get(LESSER_OUTPUT_SLOT);
		int currentSlot = outputStack.isEmpty() ? 0 : outputStack.getCount();
		int slotSpace = OUTPUT_SMELT_THRESHOLD - currentSlot;
		int toSlot = Math.min(amount, slotSpace);
		int toOverflow = amount - toSlot;
		if (outputStack.isEmpty() && toSlot > 0) {
			inventory.set(LESSER_OUTPUT_SLOT, new ItemStack(ModItems.LESSER_PURE_ESSENCE.get(), toSlot));
		} else if (toSlot > 0) {
			outputStack.setCount(currentSlot + toSlot);
		}
		lesserOverflow = Math.min(lesserOverflow + toOverflow, OUTPUT_HARD_CAP - OUTPUT_SMELT_THRESHOLD);
	}

	private void addToPureOutput(int amount) {
		ItemStack outputStack = inventory.get(PURE_OUTPUT_SLOT);
		int currentSlot = outputStack.isEmpty() ? 0 : outputStack.getCount();
		int slotSpace = OUTPUT_SMELT_THRESHOLD - currentSlot;
		int toSlot = Math.min(amount, slotSpace);
		int toOverflow = amount - toSlot;
		if (outputStack.isEmpty() && toSlot > 0) {
			inventory.set(PURE_OUTPUT_SLOT, new ItemStack(ModItems.PURE_ESSENCE.get(), toSlot));
		} else if (toSlot > 0) {
			outputStack.setCount(currentSlot + toSlot);
		}
		pureOverflow = Math.min(pureOverflow + toOverflow, OUTPUT_HARD_CAP - OUTPUT_SMELT_THRESHOLD);
	}

	@Override
	public int[] getSlotsForFace(Direction side) {
		// Bottom hoppers pull from both outputs, the top feeds input, and every horizontal face
		// feeds fuel.
		if (side == Direction.DOWN) return BOTTOM_SLOTS;
		if (side == Direction.UP) return TOP_SLOTS;
		return SIDE_SLOTS;
	}

	@Override
	public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction dir) {
		return canPlaceItem(slot, stack);
	}

	@Override
	public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction dir) {
		// Fuel can only be pulled out once it is an empty bucket, which is what a lit lava bucket
		// leaves behind.
		if (slot == LESSER_OUTPUT_SLOT || slot == PURE_OUTPUT_SLOT) return true;
		if (slot == FUEL_SLOT) return stack.is(Items.BUCKET);
		return false;
	}

	@Override
	protected void saveAdditional(ValueOutput view) {
		super.saveAdditional(view);
		ContainerHelper.saveAllItems(view, inventory);
		view.putInt("LesserOverflow", lesserOverflow);
		view.putInt("PureOverflow", pureOverflow);
		view.putInt("BurnTime", burnTime);
		view.putInt("MaxBurnTime", maxBurnTime);
		view.putInt("SmeltProgress", smeltProgress);
		view.putInt("SmeltTotalTime", smeltTotalTime);
		view.putDouble("StoredFinalScore", storedFinalScore);
		view.putInt("FuelSpeedMultiplier", fuelSpeedMultiplier);
	}

	@Override
	protected void loadAdditional(ValueInput view) {
		super.loadAdditional(view);
		// A fresh list makes slots missing from the saved data load as empty instead of keeping
		// earlier contents.
		inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
		ContainerHelper.loadAllItems(view, inventory);
		lesserOverflow = view.getIntOr("LesserOverflow", 0);
		pureOverflow = view.getIntOr("PureOverflow", 0);
		// Back-compat: migrate old OutputOverflow to lesser overflow
		int oldOverflow = view.getIntOr("OutputOverflow", 0);
		// An older overflow value is used only when the newer key gave nothing.
		if (oldOverflow > 0 && lesserOverflow == 0) {
			lesserOverflow = oldOverflow;
		}
		// Back-compat: migrate old single output slot to lesser overflow
		int legacyCount = view.getIntOr("OutputCount", 0);
		// A legacy single-slot count above 64 is clamped. Example: OutputCount 100 with a lesser
		// stack present sets the slot to 64 and overflow to at least 36.
		if (legacyCount > OUTPUT_SMELT_THRESHOLD) {
			ItemStack outputStack = inventory.get(LESSER_OUTPUT_SLOT);
			if (!outputStack.isEmpty()) {
				int excess = legacyCount - OUTPUT_SMELT_THRESHOLD;
				outputStack.setCount(OUTPUT_SMELT_THRESHOLD);
				lesserOverflow = Math.max(lesserOverflow, excess);
			}
		}
		burnTime = view.getIntOr("BurnTime", 0);
		maxBurnTime = view.getIntOr("MaxBurnTime", 0);
		smeltProgress = view.getIntOr("SmeltProgress", 0);
		smeltTotalTime = view.getIntOr("SmeltTotalTime", 0);
		storedFinalScore = view.getDoubleOr("StoredFinalScore", 0.0);
		fuelSpeedMultiplier = view.getIntOr("FuelSpeedMultiplier", 0);
		// A missing or zero multiplier is raised to 1, so a lit furnace still burns down and makes
		// progress.
		if (fuelSpeedMultiplier < 1) fuelSpeedMultiplier = 1;
	}

	private static boolean isFuel(Level world, ItemStack stack) {
		return getFuelTime(world, stack) > 0;
	}

	public static boolean isFuelPublic(Level world, ItemStack stack) {
		return isFuel(world, stack);
	}

	public static void invalidateFuelCache() {
	}

	private static int getFuelTime(Level world, ItemStack stack) {
		// With no level yet, nothing counts as fuel, so canPlaceItem rejects fuel before the
		// entity is placed in a world.
		if (world == null) return 0;
		if (stack.isEmpty()) return 0;
		// Uses the level's smelting fuel values, so any vanilla furnace fuel works here with its
		// normal burn time.
		return stack.getBurnTime(RecipeType.SMELTING, world.fuelValues());
	}

	private boolean isBurning() {
		return burnTime > 0;
	}

	/**
	 * Each shard tier doubles the speed: 2, 4, 8, 16. Every other fuel runs at 1.
	 */
	private static int getShardSpeedMultiplier(ItemStack stack) {
		if (stack.is(ModItems.LESSER_ASTRAL_SHARD.get())) return 2;
		if (stack.is(ModItems.ASTRAL_SHARD.get())) return 4;
		if (stack.is(ModItems.GREATER_ASTRAL_SHARD.get())) return 8;
		if (stack.is(ModItems.PERFECT_ASTRAL_SHARD.get())) return 16;
		return 1;
	}

	private static boolean canSmelt(ItemStack stack) {
		return CauldronSystem.canProcess(stack);
	}

	/**
	 * Example: score 10 gives (int)(10/3) = 3 essences, or 180 ticks. Score 2 gives max(1, 0) = 1,
	 * or 60 ticks. A score of 0 or less also gives 60 ticks.
	 */
	private static int calculateSmeltTime(ItemStack stack) {
		double finalScore = CauldronSystem.calculateFinalScore(stack);
		if (finalScore <= 0.0) return 60;

		int averageEssences = Math.max(1, (int)(finalScore / SECONDS_PER_ESSENCE));
		return averageEssences * TICKS_PER_ESSENCE;
	}

	// Budget thresholds: each entry is {budgetCost, lesserEquivalent}
	// cost 4 = 1 lesser, cost 20 = 9 lesser, cost 125 = 81 lesser
	// MIN_DROP_COST = 4 (cheapest) — any remainder below this is voided
	private record EssenceDrop(int budgetCost, int lesserEquivalent) {}
	private static final List<EssenceDrop> ESSENCE_DROP_TABLE = List.of(
		new EssenceDrop(4, 1),
		new EssenceDrop(20, 9),
		new EssenceDrop(125, 81)
	);
	private static final int MIN_DROP_COST = 4;

	/**
	 * Caps the budget at 1000 and returns 1 when it is below 4. Affordability is filtered once
	 * against the starting budget, then drops are drawn uniformly from that list until less than 4
	 * remains. Example: budget 24 allows {4, 20}. Drawing 20 gives 9 and leaves 4, and the next
	 * draw adds 1 (budget 0) or 9 (budget -16). The result is always at least 1.
	 */
	private static int rollEssencesAtCompletion(ItemStack stack) {
		double budget = CauldronSystem.calculateBudget(stack);
		budget = Math.min(budget, BUDGET_CAP);

		if (budget < MIN_DROP_COST) return 1;

		List<EssenceDrop> affordable = new ArrayList<>();
		for (EssenceDrop drop : ESSENCE_DROP_TABLE) {
			if (drop.budgetCost <= budget) affordable.add(drop);
		}
		if (affordable.isEmpty()) return 1;

		int totalLesser = 0;
		while (budget >= MIN_DROP_COST) {
			EssenceDrop selected = affordable.get(ThreadLocalRandom.current().nextInt(affordable.size()));
			totalLesser += selected.lesserEquivalent;
			budget -= selected.budgetCost;
		}
		return Math.max(1, totalLesser);
	}

	public static void serverTick(Level world, BlockPos pos, BlockState state, ArcaneFurnaceBlockEntity entity) {
		boolean wasBurning = entity.isBurning();
		boolean dirty = false;

		ItemStack inputStack = entity.getItem(INPUT_SLOT);
		ItemStack fuelStack = entity.getItem(FUEL_SLOT);

		// The input is re-checked here because a stack may be set without going through
		// canPlaceItem.
		boolean hasInput = !inputStack.isEmpty() && canSmelt(inputStack);
		int lesserTotal = entity.getLesserOutputCount();
		int pureTotal = entity.getPureOutputCount();
		// Uses <=, so a total of exactly 64 still lets one more smelt finish, and its result goes
		// into overflow.
		boolean outputHasRoom = lesserTotal <= OUTPUT_SMELT_THRESHOLD && pureTotal <= OUTPUT_SMELT_THRESHOLD;
		boolean canSmeltNow = hasInput && outputHasRoom;

		if (entity.isBurning()) {
			// Fuel drains every lit tick, even when nothing can be smelted. A 16x shard loses 16
			// burn ticks per game tick.
			entity.burnTime = Math.max(0, entity.burnTime - entity.fuelSpeedMultiplier);
		}

		if (canSmeltNow) {
			if (entity.smeltTotalTime == 0) {
				entity.storedFinalScore = CauldronSystem.calculateFinalScore(inputStack);
				entity.smeltTotalTime = calculateSmeltTime(inputStack);
				entity.smeltProgress = 0;
				dirty = true;
			}

			// New fuel is lit only while a smelt can run, so a blocked furnace never wastes fuel.
			if (!entity.isBurning()) {
				int fuelTime = getFuelTime(world, fuelStack);
				if (fuelTime > 0) {
					entity.burnTime = fuelTime;
					entity.maxBurnTime = fuelTime;
					entity.fuelSpeedMultiplier = getShardSpeedMultiplier(fuelStack);
					if (entity.fuelSpeedMultiplier > 1) {
						ServerPlayer nearest = findNearestPlayer(world, pos);
						if (nearest != null) AdvancementHelper.grant(nearest, "shard_fuel_used", "shard_fuel_used");
					}
					if (fuelStack.is(Items.LAVA_BUCKET)) {
						// Goes through setItem, but the fuel slot never resets smelt progress.
						entity.setItem(FUEL_SLOT, new ItemStack(Items.BUCKET));
					} else {
						fuelStack.shrink(1);
					}
					dirty = true;
				}
			}

			if (entity.isBurning() && entity.smeltTotalTime > 0) {
				// Example: smeltTotalTime 180 with multiplier 4 completes in 45 game ticks.
				entity.smeltProgress += entity.fuelSpeedMultiplier;

				if (entity.smeltProgress >= entity.smeltTotalTime) {
					// Rolled before shrinking, because the roll reads the input stack, and a
					// count-1 stack would be empty after shrink.
					int totalLesser = rollEssencesAtCompletion(inputStack);

					inputStack.shrink(1);

					// Nine lesser make one pure. Example: 20 lesser-equivalents become 2 pure and
					// 2 lesser.
					int pureCount = totalLesser / 9;
					int lesserRemainder = totalLesser % 9;

					if (pureCount > 0) entity.addToPureOutput(pureCount);
					if (lesserRemainder > 0) entity.addToLesserOutput(lesserRemainder);

					ServerPlayer nearestSmelt = findNearestPlayer(world, pos);
					if (nearestSmelt != null) AdvancementHelper.grant(nearestSmelt, "first_essence_smelted", "first_essence_smelted");

					entity.smeltProgress = 0;
					entity.smeltTotalTime = 0;
					entity.storedFinalScore = 0;
					dirty = true;
				}
			}
		} else {
			// When only the outputs are full, progress is kept so the smelt resumes later. It is
			// dropped only once the input is gone or cannot be processed.
			if (entity.smeltProgress > 0 && !hasInput) {
				entity.smeltProgress = 0;
				entity.smeltTotalTime = 0;
				entity.storedFinalScore = 0;
				dirty = true;
			}
		}

		boolean isNowBurning = entity.isBurning();
		// The LIT state is written only when it changes. Flag 3 both updates neighbours and sends
		// the change to clients.
		if (wasBurning != isNowBurning) {
			world.setBlock(pos, state.setValue(ArcaneFurnaceBlock.LIT, isNowBurning), 3);
			dirty = true;
		}

		if (dirty) {
			entity.setChanged();
		}
	}

	/**
	 * Finds the server player closest to the block centre, counting only those within 16 blocks
	 * (256 is the squared distance). Returns null when none qualify.
	 */
	private static @Nullable ServerPlayer findNearestPlayer(Level world, BlockPos pos) {
		ServerPlayer nearest = null;
		double nearestDist = Double.MAX_VALUE;
		for (Player p : world.players()) {
			double dist = p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
			if (dist < nearestDist && dist < 256) {
				nearestDist = dist;
				if (p instanceof ServerPlayer sp) nearest = sp;
			}
		}
		return nearest;
	}
}
