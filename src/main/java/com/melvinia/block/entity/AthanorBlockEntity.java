package com.melvinia.block.entity;

import com.melvinia.block.AthanorBlock;
import com.melvinia.item.ModItems;
import com.melvinia.recipe.ModRecipes;
import com.melvinia.screen.AthanorReserveScreenHandler;
import com.melvinia.screen.AthanorScreenHandler;
import com.melvinia.util.KnownRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The athanor: a fuel-heated furnace that smelts cauldron items into pure
 * essences and runs calcination recipes.
 *
 * Inventory, 13 slots: 0 input, 1 fuel, 2 lesser output, 3 pure output,
 * 4-12 fuel reserves.
 *
 * The top face feeds the input, the sides feed the fuel slot, and the bottom
 * extracts both outputs. Burning fuel turns into heat; smelting spends heat
 * and runs faster the hotter the athanor is.
 */
public class AthanorBlockEntity extends BlockEntity implements MenuProvider, Container, WorldlyContainer {

    /** Seconds of smelting per lesser essence of budget. */
    public static final int SECONDS_PER_ESSENCE = 3;
    /** Game ticks one lesser essence represents (20 ticks/s). */
    public static final int TICKS_PER_ESSENCE = SECONDS_PER_ESSENCE * 20;

    /** Smelting pauses while either output (stack plus overflow) exceeds this. */
    public static final int OUTPUT_SMELT_THRESHOLD = 64;
    /** Upper bound for an output slot's stack plus overflow. */
    public static final int OUTPUT_HARD_CAP = 999;

    public static final int INPUT_SLOT = 0;
    public static final int FUEL_SLOT = 1;
    public static final int LESSER_OUTPUT_SLOT = 2;
    public static final int PURE_OUTPUT_SLOT = 3;
    public static final int RESERVE_START = 4;
    public static final int RESERVE_END = 12;
    public static final int INVENTORY_SIZE = 13;
    private static final int[] RESERVE_SLOTS = {4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static final int[] INPUT_ONLY = {INPUT_SLOT};

    /** The reserve fuel slots. */
    public static int[] reserveSlots() { return RESERVE_SLOTS; }
    /** The input-only slot set. */
    public static int[] inputOnly() { return INPUT_ONLY; }

    private static final int[] TOP_SLOTS = {INPUT_SLOT};
    private static final int[] BOTTOM_SLOTS = {LESSER_OUTPUT_SLOT, PURE_OUTPUT_SLOT};
    private static final int[] SIDE_SLOTS = {FUEL_SLOT};

    private NonNullList<ItemStack> inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);

    // ---- Furnace-model state ----
    /** Accumulated heat. Persists across smelt jobs. */
    private int heat;
    /** Progress of the current job, in smelt ticks. Resets when the job's
     *  item changes. */
    private int smeltProgress;
    /** Ticks required for the current job. */
    private int smeltTotalTime;
    /** Fractional smelt-tick accumulator, in 1/1000ths of a tick. Resets with
     *  the job. Heat cost stays integral; the remainder waits in the carry. */
    private int progressCarry;
    /** True while the in-progress job is a calcination; decides the
     *  completion branch in serverTick. */
    private boolean calcining;
    /** Heat remaining from the fuel currently burning — converted into heat
     *  at BURN_RATE per tick; set to the fuel's full value on lighting. */
    private int burning;
    /** The item the current job started on; a different item in the input
     *  resets the job. */
    @Nullable
    private Item jobItem;
    /** Speed multiplier of the fuel currently burning (the shard's tier,
     *  otherwise 1) — captured at lighting, applied while the fuel burns. */
    private int fuelSpeedMultiplier = 1;

    /** Output items beyond a full stack, waiting to refill their slot.
     *  Indexed by output slot (LESSER_OUTPUT_SLOT / PURE_OUTPUT_SLOT). */
    private final int[] overflow = new int[INVENTORY_SIZE];

    // ---- Cooking constants ----

    /** ContainerData fields cross the menu as shorts; values are kept below this. */
    private static final int SHORT_MAX = 32000;
    /** The central threshold: plain fuels stop relighting well below it,
     *  premium fuels and shards may push heat above it, up to MAX_OVERHEAT. */
    public static final int MAX_HEAT = 200_000;
    /** Heat spent per smelt tick. */
    public static final int HEAT_PER_TICK = 3;
    /** Smelt-tick speed (1/1000ths of a tick) at zero heat. */
    public static final int SPEED_COLD_PERMILLE = 500;
    /** Smelt-tick speed (1/1000ths of a tick) at full threshold heat. */
    public static final int SPEED_HOT_PERMILLE = 2000;
    /** Plain fuels only relight below this heat. */
    public static final int PLAIN_FUEL_CEILING = 100_000;
    /** Absolute ceiling of the over-threshold band. */
    public static final int MAX_OVERHEAT = 300_000;
    /** Smelt-tick speed (1/1000ths of a tick) at full overheat. */
    public static final int OVERHEAT_SPEED_PERMILLE = 4000;
    /** Heat shed per tick above MAX_HEAT while no fuel burns, less the heat
     *  smelting spent that tick. */
    public static final int OVERHEAT_BLEED = 20;
    /** Calcination jobs only start at or above this heat. */
    public static final int CALCINE_MIN_HEAT = 50_000;
    /** Burn conversion: ticks of remaining fuel converted to heat per tick. */
    public static final int BURN_RATE = 64;
    /** Cap for the flame intensity sent to the menu. */
    public static final int FLAME_FULL = 10_000;

    /** Lava, blaze fuels and shards may relight up to MAX_HEAT; other fuels
     *  stop at PLAIN_FUEL_CEILING. */
    private static int ceilingOf(ItemStack stack) {
        // The || chain binds tighter than ?:, so any premium match selects MAX_HEAT.
        return stack.is(Items.LAVA_BUCKET) || stack.is(Items.BLAZE_ROD)
                || stack.is(Items.BLAZE_POWDER)
                || getShardSpeedMultiplier(stack) > 1
                        ? MAX_HEAT : PLAIN_FUEL_CEILING;
    }

    /** Smelt-tick speed (1/1000ths of a tick) at the given heat, piecewise
     *  linear: cold to hot speed up to MAX_HEAT, then up to the overheat
     *  speed at MAX_OVERHEAT. Continuous at the threshold. */
    public static int speedPermilleAt(int heat) {
        if (heat <= MAX_HEAT) {
            // The products are computed in long so they cannot overflow int. At 100,000 heat this
            // gives 500 + 1500 * 100,000 / 200,000 = 1250, and at MAX_OVERHEAT it gives 2000 +
            // 2000 = 4000.
            return SPEED_COLD_PERMILLE
                    + (int) ((long) (SPEED_HOT_PERMILLE - SPEED_COLD_PERMILLE)
                            * heat / MAX_HEAT);
        }
        return SPEED_HOT_PERMILLE
                + (int) ((long) (OVERHEAT_SPEED_PERMILLE - SPEED_HOT_PERMILLE)
                        * (heat - MAX_HEAT) / (MAX_OVERHEAT - MAX_HEAT));
    }

    /**
     * Heat deposited by one item of fuel: its burn time scaled by 25/4.
     */
    private static int heatOf(AthanorBlockEntity ath, Level level, ItemStack stack) {
        // Integer math — truncates toward zero.
        return getFuelTime(ath, level, stack) * 25 / 4;
    }

    private final ContainerData propertyDelegate = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // Heat is sent as two 15-bit halves because ContainerData fields cross the menu as
                // shorts, and 15 bits keep each half non-negative. For example, 200,000 heat sends
                // 3392 here and 6 in index 1, since 6 * 32768 + 3392 = 200,000; the receiver
                // rebuilds it as (high << 15) | low.
                case 0 -> heat & 0x7FFF; // heat, low 15 bits
                case 1 -> (heat >>> 15) & 0x7FFF; // heat, high 15 bits
                // When the total exceeds SHORT_MAX, progress is rescaled so the ratio survives the
                // short. For example, 16,000 of 64,000 ticks is sent as 8000, and index 3 sends
                // 32000.
                case 2 -> smeltTotalTime > SHORT_MAX // 2 = progress
                        ? (int) ((long) smeltProgress * SHORT_MAX / smeltTotalTime)
                        : smeltProgress;
                // Capped to the same SHORT_MAX that the rescaled progress in index 2 uses, so the
                // two stay a matching pair.
                case 3 -> Math.min(smeltTotalTime, SHORT_MAX); // 3 = total time
                case 4 -> outputCount(LESSER_OUTPUT_SLOT); // outputs, overflow included
                case 5 -> outputCount(PURE_OUTPUT_SLOT);
                case 6 -> Math.min(burning, FLAME_FULL); // 6 = flame intensity
                case 7 -> fuelSpeedMultiplier; // 7 = fuel speed multiplier
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 2 -> smeltProgress = value;
                case 3 -> smeltTotalTime = value;
                default -> {}
            }
        }

        @Override
        public int getCount() {
            // This must equal the number of indices handled in get (0 to 7), or the menu syncs too
            // few or too many fields.
            return 8;
        }
    };

    public AthanorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ATHANOR, pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melvinia.athanor");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player player) {
        return new AthanorScreenHandler(syncId, inv, this, propertyDelegate);
    }

    /** The reserves-only screen. */
    public MenuProvider reserveScreenFactory() {
        return new SimpleMenuProvider(
                (syncId, inv, player) -> new AthanorReserveScreenHandler(syncId, inv, this),
                Component.translatable("container.melvinia.athanor_reserve"));
    }

    // ---- Container implementation ----

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    @Override
    public boolean isEmpty() {
        // Buffered overflow counts as contents, so the container is not empty while items wait
        // there.
        for (int o : overflow) {
            if (o > 0) return false;
        }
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
        return ContainerHelper.removeItem(inventory, slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = ContainerHelper.takeItem(inventory, slot);
        // Extraction from an output slot is when it may refill.
        refillOutput(slot);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack current = inventory.get(slot);
        // The comparison uses the stack being replaced. An empty stack never counts as the same
        // item, so clearing the input abandons the job.
        boolean sameItem = !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, current);
        inventory.set(slot, stack);
        // The stored stack is the same object, so this clamp also applies to what the slot holds.
        if (stack.getCount() > this.getMaxStackSize()) {
            stack.setCount(this.getMaxStackSize());
        }
        // A different item in the input aborts any in-progress job (the vessel
        // still holds heat). Count-only changes don't reset, and a reserve
        // insert leaves an in-progress input smelt untouched.
        if (slot == INPUT_SLOT && !sameItem) {
            abandonJob();
            this.setChanged();
        }
        // Below a full stack, an output slot refills from its overflow.
        if (stack.getCount() < 64) {
            refillOutput(slot);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        inventory.clear();
        // Overflow is cleared with the slots, so cleared contents cannot come back through a
        // refill.
        Arrays.fill(overflow, 0);
    }

    // ---- WorldlyContainer implementation ----

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Outputs take nothing; fuel and reserve slots take fuel; the input
        // takes whatever can be smelted.
        return switch (slot) {
            case LESSER_OUTPUT_SLOT, PURE_OUTPUT_SLOT -> false;
            // isFuel does not use level, so a null level still accepts fuel.
            case FUEL_SLOT -> isFuel(level, stack);
            case INPUT_SLOT -> canSmelt(stack);
            default -> slot >= RESERVE_START && slot <= RESERVE_END && isFuel(level, stack);
        };
    }

    /** Which output slot carries which item. */
    public static net.minecraft.world.item.Item productOf(int slot) {
        return slot == PURE_OUTPUT_SLOT
                ? com.melvinia.item.ModItems.PURE_ESSENCE
                : com.melvinia.item.ModItems.LESSER_PURE_ESSENCE;
    }

    /** Would an output slot accept `amount` more of `item`? Empty slots
     *  accept; occupied slots only match same-item, up to a stack of 64. */
    public boolean canAccept(int slot, net.minecraft.world.item.Item item, int amount) {
        if (amount <= 0) return true;
        ItemStack stack = inventory.get(slot);
        if (!stack.isEmpty() && !stack.is(item)) return false;
        // The limit is a fixed 64, not the item's own maximum stack size.
        return stack.getCount() + amount <= 64;
    }

    /** Output slot plus buffered overflow. */
    public int outputCount(int slot) {
        return inventory.get(slot).getCount() + overflow[slot];
    }

    /** Take and clear the buffered overflow of an output slot. */
    public int drainOverflow(int slot) {
        int floats = overflow[slot];
        overflow[slot] = 0;
        return floats;
    }

    /** Materialize buffered overflow into an output slot that has room —
     *  an empty slot gets the slot's product, a matching stack grows, the
     *  remainder waits. */
    private void refillOutput(int slot) {
        if (overflow[slot] <= 0) return;
        ItemStack stack = inventory.get(slot);
        if (stack.isEmpty()) {
            int fill = Math.min(overflow[slot], 64);
            inventory.set(slot, new ItemStack(productOf(slot), fill));
            overflow[slot] -= fill;
        } else if (stack.is(productOf(slot))) {
            int fill = Math.min(overflow[slot], 64 - stack.getCount());
            if (fill <= 0) return;
            stack.grow(fill);
            overflow[slot] -= fill;
        } else {
            return;
        }
        this.setChanged();
    }

    /** Put `amount` of `item` into an output slot; what doesn't fit the stack
     *  goes to overflow, capped so stack plus overflow stays within
     *  OUTPUT_HARD_CAP. A slot holding another item takes nothing. */
    private void addToOutput(int slot, Item item, int amount) {
        if (amount <= 0) return;
        ItemStack stack = inventory.get(slot);
        if (!stack.isEmpty() && !stack.is(item)) return;
        // Math.max keeps room from going negative if a stack ever holds more than 64.
        int room = Math.max(0, Math.min(amount, 64 - stack.getCount()));
        if (stack.isEmpty()) {
            if (room > 0) {
                inventory.set(slot, new ItemStack(item, room));
            }
        } else if (room > 0) {
            stack.grow(room);
        }
        // Overflow is capped at OUTPUT_HARD_CAP - 64 = 935, and anything past the cap is
        // discarded. For example, a stack of 60 receiving 10 takes 4, and 6 go to overflow.
        overflow[slot] = Math.min(overflow[slot] + (amount - room), OUTPUT_HARD_CAP - 64);
    }

    /** Top feeds the input, bottom extracts the outputs, sides feed the fuel slot. */
    @Override
    public int[] getSlotsForFace(Direction side) {
        if (side == Direction.DOWN) {
            return BOTTOM_SLOTS;
        }
        if (side == Direction.UP) {
            return TOP_SLOTS;
        }
        return SIDE_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction dir) {
        // The direction is not checked here; getSlotsForFace decides which slots a face reaches.
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction dir) {
        return switch (slot) {
            case LESSER_OUTPUT_SLOT, PURE_OUTPUT_SLOT -> true;
            // Only an empty bucket leaves the fuel and reserve slots. It is the leftover of a
            // burnt lava bucket.
            case FUEL_SLOT -> stack.is(Items.BUCKET);
            default -> {
                if (slot >= RESERVE_START && slot <= RESERVE_END) {
                    yield stack.is(Items.BUCKET);
                }
                yield false;
            }
        };
    }

    // ---- NBT persistence ----

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, inventory);
        output.putInt("LesserOverflow", overflow[LESSER_OUTPUT_SLOT]);
        output.putInt("PureOverflow", overflow[PURE_OUTPUT_SLOT]);
        output.putInt("Heat", heat);
        output.putInt("Burning", burning);
        output.putInt("ProgressCarry", progressCarry);
        if (jobItem != null) {
            output.putString("JobItem", BuiltInRegistries.ITEM.getKey(jobItem).toString());
        }
        output.putBoolean("Calcining", calcining);
        output.putInt("SmeltProgress", smeltProgress);
        output.putInt("SmeltTotalTime", smeltTotalTime);
        output.putInt("FuelSpeedMultiplier", fuelSpeedMultiplier);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A fresh list means slots absent from the save load as empty.
        inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, inventory);
        // Overflow is reset first, so only the two saved output slots carry any.
        Arrays.fill(overflow, 0);
        overflow[LESSER_OUTPUT_SLOT] = input.getIntOr("LesserOverflow", 0);
        overflow[PURE_OUTPUT_SLOT] = input.getIntOr("PureOverflow", 0);
        heat = input.getIntOr("Heat", 0);
        burning = input.getIntOr("Burning", 0);
        progressCarry = input.getIntOr("ProgressCarry", 0);
        // jobItem stays null unless the saved id resolves to a registered item.
        jobItem = null;
        if (input.getString("JobItem").isPresent()) {
            var id = net.minecraft.resources.Identifier.tryParse(input.getStringOr("JobItem", ""));
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                jobItem = BuiltInRegistries.ITEM.getValue(id);
            } else {
                // The item no longer exists: the job is cancelled, the heat kept.
                com.melvinia.MelviNia.LOGGER.warn(
                        "[athanor] the saved job's item {} no longer exists; the job is cancelled",
                        input.getStringOr("JobItem", ""));
            }
        }
        calcining = input.getBooleanOr("Calcining", false);
        smeltProgress = input.getIntOr("SmeltProgress", 0);
        smeltTotalTime = input.getIntOr("SmeltTotalTime", 0);
        // 1 (no multiplier) for a save with a burn but no stored field,
        // and Math.max also clamps any negative junk to 1 for the same burn.
        fuelSpeedMultiplier = burning > 0
                ? Math.max(1, input.getIntOr("FuelSpeedMultiplier", 0))
                : 1;
    }

    /** Whether heat or an unburned fuel remainder is stored. */
    public boolean holdsHeat() {
        return heat > 0 || burning > 0;
    }

    /** Stamp the tank (heat, burn remainder, fuel multiplier) into an athanor
     *  item's BLOCK_ENTITY_DATA so the next placement starts from it. */
    public void writeTankToItem(ItemStack stack) {
        // Only these three keys are written. On load, the job fields and overflow fall back to the
        // defaults in loadAdditional.
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.putInt("Heat", heat);
        tag.putInt("Burning", burning);
        tag.putInt("FuelSpeedMultiplier", fuelSpeedMultiplier);
        stack.set(DataComponents.BLOCK_ENTITY_DATA,
                net.minecraft.world.item.component.TypedEntityData.of(ModBlockEntities.ATHANOR, tag));
    }

    // ---- Server tick ----

    private static boolean isFuel(@Nullable Level level, ItemStack stack) {
        return !stack.isEmpty() && stack.has(DataComponents.COOKING_FUEL);
    }

    /** Public form of the fuel check. */
    public static boolean isFuelPublic(@Nullable Level level, ItemStack stack) {
        return isFuel(level, stack);
    }

    /**
     * The slot to light from: the main fuel slot first, then the first
     * reserve holding fuel; the main slot when there is no fuel at all.
     */
    private int activeFuelSlot() {
        if (isFuel(level, getItem(FUEL_SLOT))) return FUEL_SLOT;
        for (int slot = RESERVE_START; slot <= RESERVE_END; slot++) {
            if (isFuel(level, getItem(slot))) return slot;
        }
        // With no fuel at all, the main slot is returned. heatOf of an empty stack is 0, so
        // nothing lights.
        return FUEL_SLOT;
    }

    /**
     * Read a stack's burn time from its COOKING_FUEL component, resolved in a
     * container-process loot context. Returns time in ticks, or 0 for an
     * empty stack or off a server level.
     */
    private static int getFuelTime(AthanorBlockEntity ath, @Nullable Level level, ItemStack stack) {
        // Burn time resolves only on a server level. Elsewhere every fuel reads as 0.
        if (!stack.isEmpty() && level instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.world.level.storage.loot.LootContext ctx = new net.minecraft.world.level.storage.loot.LootContext.Builder(
                    new net.minecraft.world.level.storage.loot.LootParams.Builder(sl)
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, ath.getBlockState())
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, ath)
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(ath.getBlockPos()))
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.CONTAINER, ath)
                            .withOptionalParameter(net.neoforged.neoforge.common.loot.NeoForgeLootContextParams.QUERIED_STACK, stack)
                            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CONTAINER_PROCESS))
                    .create(java.util.Optional.empty());
            return net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt.getFromItem(stack, DataComponents.COOKING_FUEL, net.minecraft.world.item.component.CookingFuel::burnTime, ctx, 0);
        }
        return 0;
    }

    /** On while fuel burns or any heat remains. */
    private boolean isBurning() {
        // The athanor counts as lit while any heat remains, even with no fuel burning.
        return this.burning > 0 || this.heat > 0;
    }

    /** Speed multiplier of an astral shard: lesser 2x, astral 4x, greater 8x,
     *  perfect 16x; 1 for anything else. */
    private static int getShardSpeedMultiplier(ItemStack stack) {
        if (stack.is(com.melvinia.item.ModItems.LESSER_ASTRAL_SHARD)) return 2;
        if (stack.is(com.melvinia.item.ModItems.ASTRAL_SHARD)) return 4;
        if (stack.is(com.melvinia.item.ModItems.GREATER_ASTRAL_SHARD)) return 8;
        if (stack.is(com.melvinia.item.ModItems.PERFECT_ASTRAL_SHARD)) return 16;
        return 1;
    }

    /** Input-slot acceptance: cauldron items and calcination reagents. */
    private boolean canSmelt(ItemStack stack) {
        return acceptsInput(this.getLevel(), stack);
    }

    /** Whether the athanor can process a stack: a cauldron item, or an
     *  input matching a calcination recipe. */
    public static boolean acceptsInput(@Nullable Level level, ItemStack stack) {
        if (com.melvinia.cauldron.CauldronSystem.canProcess(stack)) {
            return true;
        }
        // Without a level, only cauldron items are accepted.
        return level != null && calcinationFor(level, stack) != null;
    }

    /** Reset the current job. */
    private void abandonJob() {
        smeltProgress = 0;
        smeltTotalTime = 0;
        // The carry belongs to the job, so it is reset along with it.
        progressCarry = 0;
        calcining = false;
        jobItem = null;
    }

    /** Complete the job, carrying overflow progress to the next one.
     *  jobItem is cleared with the job; the next job stamps it again. */
    private void finishJob() {
        // Math.max keeps progress from going negative if the job finishes with exactly its total
        // or less. progressCarry is left as it is, and the next job start sets it to 0.
        smeltProgress = Math.max(0, smeltProgress - smeltTotalTime);
        smeltTotalTime = 0;
        calcining = false;
        jobItem = null;
    }

    /** The first calcination recipe matching this input, or null. */
    @Nullable
    private static com.melvinia.recipe.CalcinationRecipe calcinationFor(
            Level level, ItemStack stack) {
        return KnownRecipes.of(level)
                .getRecipesFor(ModRecipes.CALCINATION_TYPE,
                        new SingleRecipeInput(stack), level)
                .findFirst()
                .map(holder -> holder.value())
                .orElse(null);
    }

    /**
     * Ticks for a cauldron input: TICKS_PER_ESSENCE for every lesser essence
     * its score buys, at least one.
     */
    private static int calculateSmeltTime(ItemStack stack) {
        double budget = com.melvinia.cauldron.CauldronSystem.calculateFinalScore(stack);
        if (budget <= 0) return TICKS_PER_ESSENCE; // junk still smelts minimally
        // For example, a score of 25 and a lesser cost of 10 give 2 units, which is 120 ticks.
        int lesserUnits = Math.max(1, (int) (budget / lesserEssenceCost()));
        return lesserUnits * TICKS_PER_ESSENCE;
    }

    /** The cost of one lesser essence: the cheapest positive cost in the
     *  drop table, or 1 if there is none. */
    private static int lesserEssenceCost() {
        int min = Integer.MAX_VALUE;
        for (var drop : com.melvinia.cauldron.CauldronSystem.getDropTableInfo()) {
            if (drop.cost() > 0) min = Math.min(min, drop.cost());
        }
        // Falls back to 1 so the division in calculateSmeltTime never divides by zero.
        return min == Integer.MAX_VALUE ? 1 : min;
    }

    private record EssenceDrop(int budgetCost, int lesserEquivalent) {}

    /** The essence drops of the live drop table, each with its price and its
     *  value in lesser essences. Rebuilt on every call. */
    private static List<EssenceDrop> essencePool() {
        var unitsByDict = Map.of(
                "melvinia:lesser_pure_essence", 1,
                "melvinia:pure_essence", 9,
                "melvinia:greater_pure_essence", 81);
        var pool = new ArrayList<EssenceDrop>();
        for (var drop : com.melvinia.cauldron.CauldronDropTable.drops()) {
            Integer units = unitsByDict.get(drop.itemId());
            if (units != null) pool.add(new EssenceDrop(drop.cost(), units));
        }
        return pool;
    }

    /**
     * Roll essences against the job's clamped budget. Each roll draws a
     * random affordable essence drop and subtracts its price; rolling goes
     * on while the remaining budget reaches the cheapest drop cost, so the
     * last roll may overshoot. Returns lesser-equivalents, at least 1.
     */
    private static int rollEssencesAtCompletion(ItemStack stack) {
        int floor = com.melvinia.cauldron.CauldronSystem.minDropCost();
        double budget = Math.min(
                com.melvinia.cauldron.CauldronSystem.calculateBudget(stack),
                com.melvinia.cauldron.CauldronSystem.budgetCap());
        // With a budget below the cheapest drop, the job still yields one lesser essence.
        if (budget < floor) return 1; // too poor for any drop: one lesser essence

        var affordable = new ArrayList<EssenceDrop>();
        for (var p : essencePool()) {
            // A cost above 0 is required so that the loop below always lowers the budget.
            if (p.budgetCost > 0 && p.budgetCost <= budget) affordable.add(p);
        }
        if (affordable.isEmpty()) return 1;

        int lesserEquivalent = 0;
        // The loop always ends because every affordable drop costs more than 0, so each draw
        // lowers the budget. Draws come from the drops that were affordable at the start, so the
        // last draw may take the budget below zero.
        while (budget >= floor) {
            EssenceDrop drawn = affordable.get(
                    java.util.concurrent.ThreadLocalRandom.current()
                            .nextInt(affordable.size()));
            lesserEquivalent += drawn.lesserEquivalent;
            budget -= drawn.budgetCost;
        }
        return Math.max(1, lesserEquivalent);
    }

    public static void serverTick(
            Level level, BlockPos pos, BlockState state, AthanorBlockEntity entity) {
        boolean wasBurning = entity.isBurning();
        boolean burnChanged = false;

        // Outputs refill from their overflow every tick, fuel or not.
        entity.refillOutput(LESSER_OUTPUT_SLOT);
        entity.refillOutput(PURE_OUTPUT_SLOT);

        // Nothing burns or smelts until the numen is ready.
        if (!com.melvinia.numen.Numen.isReady()) {
            // Returning here skips the LIT update and setChanged, as well as smelting.
            return;
        }

        ItemStack inputSlot = entity.getItem(INPUT_SLOT);
        int fuelSlot = entity.activeFuelSlot();
        ItemStack fuelSlotItem = entity.getItem(fuelSlot);

        // Cauldron items smelt into essences; other inputs need a matching
        // calcination recipe.
        boolean hasCauldronInput = !inputSlot.isEmpty()
                && com.melvinia.cauldron.CauldronSystem.canProcess(inputSlot);
        // A cauldron item takes precedence, and calcination recipes are looked up only for other
        // inputs.
        var calcination = inputSlot.isEmpty() || hasCauldronInput
                ? null : calcinationFor(level, inputSlot);
        boolean hasSmeltInput = hasCauldronInput || calcination != null;

        // The outputs must be able to take what this job yields. A
        // calcination needs an empty pure overflow and room for its product,
        // and room for its largest possible bonus in the lesser output.
        boolean outputClear = entity.outputCount(LESSER_OUTPUT_SLOT) <= OUTPUT_SMELT_THRESHOLD
                && entity.outputCount(PURE_OUTPUT_SLOT) <= OUTPUT_SMELT_THRESHOLD;
        ItemStack existing = entity.getItem(PURE_OUTPUT_SLOT);
        if (calcination != null) {
            ItemStack product = calcination.assemble(new SingleRecipeInput(inputSlot));
            // This replaces the threshold check above rather than adding to it. For a calcination
            // the pure output must have no overflow and room in its stack. The lesser output is
            // bounded only by OUTPUT_HARD_CAP, and only when the input has a bonus.
            outputClear = entity.overflow[PURE_OUTPUT_SLOT] == 0
                    && entity.canAccept(PURE_OUTPUT_SLOT,
                            product.getItem(), product.getCount());
            var bonus = com.melvinia.recipe.CalcinationBonus.forInput(inputSlot);
            if (bonus != null) {
                outputClear = outputClear
                        && entity.outputCount(LESSER_OUTPUT_SLOT)
                                + bonus.mostPossible() <= OUTPUT_HARD_CAP;
            }
        } else if (!existing.isEmpty()
                && !existing.is(com.melvinia.item.ModItems.PURE_ESSENCE)) {
            outputClear = false;
        }
        boolean canSmelt = hasSmeltInput && outputClear;

        // Heat spent on smelting this tick; it offsets the overheat bleed.
        int heatIn = 0;

        // 1. Burn remaining fuel into heat, BURN_RATE per tick, never past
        //    MAX_OVERHEAT.
        if (entity.burning > 0) {
            int chunk = Math.min(entity.burning, BURN_RATE);
            entity.burning -= chunk;
            int intent = chunk;
            // Heat never passes MAX_OVERHEAT. The part of the chunk that does not fit is still
            // taken from burning, so at 299,980 heat a chunk of 64 adds 20 and the other 44 are
            // gone.
            entity.heat += Math.min(intent, MAX_OVERHEAT - entity.heat);
            if (chunk > 0) burnChanged = true;
            if (entity.burning == 0) {
                // Once the burn runs out, smelting on stored heat goes at the base speed.
                entity.fuelSpeedMultiplier = 1; // reset to baseline when fuel runs out
            }
        }

        // 2. Relight from the active fuel slot once the burn is spent. Plain
        //    fuels only light below PLAIN_FUEL_CEILING and when their heat
        //    still fits under MAX_HEAT; premium fuels light up to MAX_HEAT.
        //    Shards only light while there is something to smelt.
        int fuelTime = entity.burning == 0 ? heatOf(entity, level, fuelSlotItem) : 0;
        // Premium fuels light at any heat up to MAX_HEAT, even if their fuel would push past it.
        // Plain fuels need heat below 100,000 and room for their whole heat under MAX_HEAT. At
        // 95,000 heat, fuel worth 10,000 lights, but fuel worth 120,000 does not (215,000 >
        // 200,000).
        boolean ceilingClear = ceilingOf(fuelSlotItem) == MAX_HEAT
                ? entity.heat <= MAX_HEAT
                : entity.heat < PLAIN_FUEL_CEILING
                        && entity.heat + fuelTime <= MAX_HEAT;
        int shardMultiplier = getShardSpeedMultiplier(fuelSlotItem);
        // Shards light only when a job can run this tick, so a shard is never burnt into an idle
        // vessel.
        boolean overheatClear = shardMultiplier <= 1 || canSmelt;
        if (entity.burning == 0 && fuelTime > 0
                && ceilingClear && overheatClear) {
            entity.burning = fuelTime;
            // Capture the shard's speed multiplier for this burn.
            entity.fuelSpeedMultiplier = getShardSpeedMultiplier(fuelSlotItem);
            if (entity.fuelSpeedMultiplier > 1) {
                net.minecraft.server.level.ServerPlayer windowVisitor =
                        findNearestPlayer(level, pos);
                if (windowVisitor != null) {
                    com.melvinia.util.AdvancementHelper.grant(windowVisitor,
                            "shard_fuel_used", "shard_fuel_used");
                }
            }
            if (fuelSlotItem.is(Items.LAVA_BUCKET)) {
                // A lava bucket leaves an empty bucket in its slot, and that bucket can be pulled
                // out through a face.
                entity.setItem(fuelSlot, new ItemStack(Items.BUCKET));
            } else {
                // shrink works on the stack held in the slot, so the fuel is used up in place.
                fuelSlotItem.shrink(1);
            }
            burnChanged = true;
        }

        // 3. Smelt with heat.
        if (canSmelt) {
            // A different item in the input abandons the current job (keyed
            // on the job's item).
            if (entity.smeltTotalTime > 0 && entity.jobItem != null
                    && !inputSlot.is(entity.jobItem)) {
                entity.abandonJob();
                burnChanged = true;
            }

            // A calcination job does not start in a cold vessel.
            boolean tooCold = calcination != null && entity.heat < CALCINE_MIN_HEAT;

            // Start time, computed once while the item is known.
            if (entity.smeltTotalTime == 0 && !tooCold) {
                entity.calcining = calcination != null;
                entity.smeltTotalTime = calcination != null
                        ? calcination.cookingTime()
                        : calculateSmeltTime(inputSlot);
                entity.progressCarry = 0;
                entity.jobItem = inputSlot.getItem();
                burnChanged = true;
            }

            // Carry-based progress: speed is the heat curve times the fuel
            // multiplier, in 1/1000ths of a tick. Whole ticks cost heat; the
            // fractional remainder rides in progressCarry.
            int processGain = 0;
            // Without heat, nothing is added to the carry and the job waits.
            if (entity.smeltTotalTime > 0 && entity.heat > 0) {
                // The speed is in 1/1000ths of a tick, so only whole ticks leave the carry. At
                // 100,000 heat (1250) with multiplier 1, the carry runs 1250 → gain 1, carry 250 →
                // 1500 → gain 1, carry 500, which averages 1.25 smelt ticks per game tick. At full
                // overheat with a perfect shard, 4000 * 16 = 64,000 gives 64 ticks for 192 heat.
                entity.progressCarry += speedPermilleAt(entity.heat)
                        * entity.fuelSpeedMultiplier;
                processGain = entity.progressCarry / 1000;
                entity.progressCarry %= 1000;
            }
            int cost = HEAT_PER_TICK * processGain;
            // When heat cannot pay for the gain, all remaining heat is spent, even the part below
            // HEAT_PER_TICK. For example, 5 heat against a gain of 2 (cost 6) buys 1 tick and
            // spends all 5.
            if (cost > entity.heat) {
                // Not enough heat: spend all of it for what it buys.
                processGain = entity.heat / HEAT_PER_TICK;
                cost = entity.heat;
            }
            // Completion is only checked on a tick that spent heat.
            if (cost > 0) {
                entity.heat -= cost;
                heatIn = cost;
                entity.smeltProgress += processGain;
                burnChanged = true;

                // Job complete. A calcination whose product no longer fits
                // keeps its progress and retries next tick.
                if (entity.smeltProgress >= entity.smeltTotalTime) {
                    boolean paid = true;
                    if (entity.calcining) {
                        if (calcination != null) {
                            ItemStack product = calcination.assemble(new SingleRecipeInput(inputSlot));
                            if (entity.canAccept(PURE_OUTPUT_SLOT, product.getItem(), product.getCount())) {
                                // The bonus and the product are read from the input before
                                // shrink(1), which may empty the input stack.
                                int bonusEssence = com.melvinia.recipe.CalcinationBonus.roll(
                                        com.melvinia.recipe.CalcinationBonus.forInput(inputSlot),
                                        level.getRandom());
                                inputSlot.shrink(1);
                                entity.addToOutput(PURE_OUTPUT_SLOT, product.getItem(), product.getCount());
                                if (product.is(ModItems.QUICKLIME)) {
                                    ServerPlayer adeptBurner = findNearestPlayer(level, pos);
                                    if (adeptBurner != null) {
                                        com.melvinia.util.AdvancementHelper.grant(
                                                adeptBurner, "book/calcined", "calcined");
                                    }
                                }
                                if (bonusEssence > 0) {
                                    entity.addToOutput(LESSER_OUTPUT_SLOT,
                                            ModItems.LESSER_PURE_ESSENCE, bonusEssence);
                                }
                            } else {
                                paid = false;
                            }
                        }
                    } else {
                        int lesserEquivalent = rollEssencesAtCompletion(inputSlot);
                        inputSlot.shrink(1);
                        // Lesser-equivalents split into pure essences worth 9 each and the
                        // remainder as lesser ones, so 23 gives 2 pure and 5 lesser. A zero amount
                        // adds nothing.
                        entity.addToOutput(PURE_OUTPUT_SLOT, ModItems.PURE_ESSENCE,
                                lesserEquivalent / 9);
                        entity.addToOutput(LESSER_OUTPUT_SLOT, ModItems.LESSER_PURE_ESSENCE,
                                lesserEquivalent % 9);
                        ServerPlayer firstRefiner = findNearestPlayer(level, pos);
                        if (firstRefiner != null) {
                            com.melvinia.util.AdvancementHelper.grant(
                                    firstRefiner, "first_essence_smelted", "first_essence_smelted");
                        }
                    }
                    if (paid) {
                        entity.finishJob();
                    }
                }
            }
        } else if (entity.smeltProgress > 0) {
            // Without a smeltable input the job is abandoned; a blocked
            // output keeps it.
            if (!hasSmeltInput) {
                entity.abandonJob();
                burnChanged = true;
            }
        }

        // Heat above the central threshold bleeds while no fuel burns, less
        // the heat smelting spent this tick.
        if (entity.burning == 0 && entity.heat > MAX_HEAT) {
            // Heat spent on smelting offsets the bleed. Spending 9 sheds 11, and spending 20 or
            // more sheds nothing. Heat never bleeds below MAX_HEAT.
            int sap = OVERHEAT_BLEED - heatIn;
            if (sap > 0) {
                entity.heat = Math.max(MAX_HEAT, entity.heat - sap);
                burnChanged = true;
            }
        }

        boolean isNowBurning = entity.isBurning();
        if (state.getValue(AthanorBlock.LIT) != isNowBurning) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(pos, state.setValue(AthanorBlock.LIT, isNowBurning), 3);
            // The upper half of the athanor follows the lit state.
            BlockState above = level.getBlockState(pos.above());
            // The upper half is updated only if it is this block and is the upper half of it.
            if (above.is(state.getBlock())
                    && above.getValue(AthanorBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
                level.setBlock(pos.above(), above.setValue(AthanorBlock.LIT, isNowBurning), 3);
            }
            burnChanged = true;
        }

        // Mark dirty whenever anything changed this tick.
        if (burnChanged) {
            entity.setChanged();
        }
    }

    /** Nearest player within 16 blocks (256 squared). */
    @Nullable
    private static ServerPlayer findNearestPlayer(Level level, BlockPos pos) {
        ServerPlayer nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Player player : level.players()) {
            double d = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            // 256 is 16 blocks squared, measured from the block centre.
            if (d < nearestDistance && d < 256.0) {
                nearestDistance = d;
                if (player instanceof ServerPlayer sp) {
                    nearest = sp;
                }
            }
        }
        return nearest;
    }

    /** On removal, the buffered overflow of both outputs drops as stacks of
     *  each slot's product. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level == null) return;
        for (int outSlot : new int[]{LESSER_OUTPUT_SLOT, PURE_OUTPUT_SLOT}) {
            int leftover = drainOverflow(outSlot);
            while (leftover > 0) {
                // Overflow drops in stacks of at most 64.
                int chunk = Math.min(leftover, 64);
                net.minecraft.world.Containers.dropItemStack(level,
                        pos.getX(), pos.getY(), pos.getZ(),
                        new ItemStack(productOf(outSlot), chunk));
                leftover -= chunk;
            }
        }
    }
}
