package com.melvinia.block.entity;

import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassManager;
import com.melvinia.data.ClassMappingManager;
import com.melvinia.data.ClassRoller;
import com.melvinia.item.ModItems;
import com.melvinia.platform.fabric.screenhandler.v1.ExtendedScreenHandlerFactory;
import com.melvinia.screen.ArcaneAnvilScreenHandler;
import com.melvinia.screen.SpecialItemType;
import com.melvinia.util.LuckyGemConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the Arcane Anvil.
 * <p>
 * Supports slot-specific inputs:
 * <ul>
 *   <li>Slot 0 (top): Item with class data to modify</li>
 *   <li>Slot 1 (bottom): Special item (Nullifying Gem, Lucky Gem, Chaos Orb, Void Orb, Constellation Core, Echo Gem, Warp Gem, Sigil)</li>
 *   <li>Slot 2 (output): The modified result</li>
 * </ul>
 * <p>
 * XP level costs come from the anvil tuning table; the Lucky Gem cost depends on the
 * item's anvil uses and the Sigil cost on the sigil's potency.
 */
public class ArcaneAnvilBlockEntity extends BlockEntity implements ExtendedScreenHandlerFactory<ArcaneAnvilScreenHandler.Data>, WorldlyContainer {

    /**
     * XP level cost to apply an operation. Read from TuningTable at runtime;
     * the second argument is the default.
     */
    public static int costNullifyingGem()      { return com.melvinia.value.TuningTable.ANVIL.getInt("nullifying_gem", 30); }
    /**
     * Read from the tuning table on every call, so changed values apply to the next operation.
     */
    public static int costChaosOrb()           { return com.melvinia.value.TuningTable.ANVIL.getInt("chaos_orb", 5); }
    public static int costVoidOrb()            { return com.melvinia.value.TuningTable.ANVIL.getInt("void_orb", 10); }
    public static int costConstellationCore()  { return com.melvinia.value.TuningTable.ANVIL.getInt("constellation_core", 50); }
    public static int costEchoGem()            { return com.melvinia.value.TuningTable.ANVIL.getInt("echo_gem", 30); }
    public static int costWarpGem()            { return com.melvinia.value.TuningTable.ANVIL.getInt("warp_gem", 30); }

    // Inventory slots
    public static final int ITEM_SLOT = 0;           // Top - item to modify
    public static final int MATERIAL_SLOT = 1;       // Bottom - special item
    public static final int OUTPUT_SLOT = 2;         // Output
    public static final int INVENTORY_SIZE = 3;      // Total slots

    // NBT keys
    private static final String NBT_SELECTED_AFFIX = "SelectedAffix";
    private static final String NBT_HAS_APPLIED_OPERATION = "HasAppliedOperation";
    private static final String NBT_ITEM_LOCKED = "ItemLocked";
    private static final String NBT_LUCKY_TICKS_REMAINING = "LuckyGemTicksRemaining";
    private static final String NBT_LUCKY_TOTAL_TICKS = "LuckyGemTotalTicks";
    private static final String NBT_LUCKY_SELECTED_INDEX = "LuckyGemSelectedIndex";
    private static final String NBT_LUCKY_FINAL_PERCENT = "LuckyGemFinalPercent";
    private static final String NBT_LUCKY_EMPOWERED = "LuckyGemEmpowered";
    private static final String NBT_PENDING_ADVANCEMENT_PLAYER = "PendingAdvancementPlayer";

    // Property delegate indices
    public static final int PROP_SELECTED_AFFIX = 0;
    /**
     * These indices and PROP_COUNT must match what the menu reads; PROP_COUNT is one past the last
     * index.
     */
    public static final int PROP_SPECIAL_TYPE = 1;
    public static final int PROP_XP_COST = 2;
    public static final int PROP_CAN_APPLY = 3;
    public static final int PROP_HAS_APPLIED = 4;
    public static final int PROP_ITEM_LOCKED = 5;
    public static final int PROP_LUCKY_TICKS_REMAINING = 6;
    public static final int PROP_LUCKY_TOTAL_TICKS = 7;
    public static final int PROP_LUCKY_SELECTED_INDEX = 8;
    public static final int PROP_LUCKY_FINAL_PERCENT = 9;
    public static final int PROP_LUCKY_EMPOWERED = 10;
    public static final int PROP_COUNT = 11;

    // Inventory
    private final net.minecraft.core.NonNullList<ItemStack> inventory = net.minecraft.core.NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);

    // State tracking
    private int selectedAffixIndex = -1;
    private SpecialItemType currentSpecialType = SpecialItemType.NONE;
    private boolean hasAppliedOperation = false;
    private boolean itemLocked = false;
    private int luckyGemTicksRemaining = 0;
    private int luckyGemTotalTicks = 0;
    private int luckyGemSelectedIndex = -1;
    /**
     * -1 means no Lucky Gem result to show.
     */
    private int luckyGemFinalPercent = -1;
    private boolean luckyGemEmpowered = false;
    private java.util.UUID pendingAdvancementPlayerUuid = null;
    private String pendingAdvancementId = null;
    private String pendingAdvancementCriterion = null;

    // Property delegate for syncing data to client
    private final net.minecraft.world.inventory.ContainerData propertyDelegate = new net.minecraft.world.inventory.ContainerData() {
        // Cost and canApply are computed on each read, so the menu always sees values for the
        // current slots.
        @Override
        public int get(int index) {
            return switch (index) {
                case PROP_SELECTED_AFFIX -> selectedAffixIndex;
                // Sent as an ordinal, so both sides must share the SpecialItemType order.
                // Reordering the enum changes which type the client shows.
                case PROP_SPECIAL_TYPE -> currentSpecialType.ordinal();
                case PROP_XP_COST -> getXpCost();
                case PROP_CAN_APPLY -> canApply() ? 1 : 0;
                case PROP_HAS_APPLIED -> hasAppliedOperation ? 1 : 0;
                case PROP_ITEM_LOCKED -> itemLocked ? 1 : 0;
                case PROP_LUCKY_TICKS_REMAINING -> luckyGemTicksRemaining;
                case PROP_LUCKY_TOTAL_TICKS -> luckyGemTotalTicks;
                case PROP_LUCKY_SELECTED_INDEX -> luckyGemSelectedIndex;
                case PROP_LUCKY_FINAL_PERCENT -> luckyGemFinalPercent;
                case PROP_LUCKY_EMPOWERED -> luckyGemEmpowered ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Only the selected row is writable through the menu. Every other property is
            // read-only from the client side.
            if (index == PROP_SELECTED_AFFIX) selectedAffixIndex = value;
        }

        @Override
        public int getCount() {
            return PROP_COUNT;
        }
    };

    public ArcaneAnvilBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARCANE_ANVIL, pos, state);
    }

    /**
     * Server-side tick for the lucky gem animation. Decrements the ticks remaining
     * and unlocks the anvil when the animation completes.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ArcaneAnvilBlockEntity entity) {
        // Counts only while an animation is running. At zero the anvil unlocks and any queued
        // advancement is granted. Otherwise the client is synced every 10 ticks: a 330-tick run
        // syncs at 320, 310, … 10 and then at 0.
        if (entity.luckyGemTicksRemaining > 0) {
            entity.luckyGemTicksRemaining--;
            if (entity.luckyGemTicksRemaining <= 0) {
                entity.itemLocked = false;
                if (entity.pendingAdvancementPlayerUuid != null && entity.pendingAdvancementId != null) {
                    // A player who logged off gets no grant, but the pending fields are still
                    // cleared so the grant never repeats.
                    net.minecraft.server.level.ServerPlayer sp = level.getServer().getPlayerList().getPlayer(entity.pendingAdvancementPlayerUuid);
                    if (sp != null) {
                        com.melvinia.util.AdvancementHelper.grant(sp, entity.pendingAdvancementId, entity.pendingAdvancementCriterion);
                    }
                    entity.pendingAdvancementPlayerUuid = null;
                    entity.pendingAdvancementId = null;
                    entity.pendingAdvancementCriterion = null;
                }
                entity.markDirtyAndSync();
            } else if (entity.luckyGemTicksRemaining % 10 == 0) {
                // Sync every 10 ticks to reduce packet spam
                entity.markDirtyAndSync();
            }
        }
    }

    // ========== Block Entity Methods ==========

    private void markDirtyAndSync() {
        // setChanged below already sends the block update to clients, so this marks the entity for
        // saving and syncs in one call.
        setChanged();
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Only the server sends updates. On the client, level is set but this branch is skipped.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melvinia.arcane_anvil");
    }

    @Override
    public ArcaneAnvilScreenHandler.Data getScreenOpeningData(ServerPlayer player) {
        // Refreshed first so the opening data matches the material now in the slot.
        updateSpecialType();
        return new ArcaneAnvilScreenHandler.Data(
            worldPosition,
            selectedAffixIndex,
            currentSpecialType.ordinal(),
            getXpCost(),
            canApply() ? 1 : 0,
            hasAppliedOperation ? 1 : 0,
            itemLocked ? 1 : 0,
            luckyGemTicksRemaining,
            luckyGemTotalTicks,
            luckyGemSelectedIndex,
            luckyGemFinalPercent,
            luckyGemEmpowered ? 1 : 0
        );
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
        updateSpecialType();
        return new ArcaneAnvilScreenHandler(syncId, playerInventory, this, propertyDelegate, worldPosition);
    }

    /**
     * Updates the currently tracked special item type based on the inventory.
     */
    public void updateSpecialType() {
        currentSpecialType = SpecialItemType.fromStack(inventory.get(MATERIAL_SLOT));
        // Clear selection if operation doesn't require it
        if (!currentSpecialType.requiresAffixSelection()) {
            selectedAffixIndex = -1;
        }
        setChanged();
    }

    /**
     * Gets the XP cost for the current operation.
     */
    public int getXpCost() {
        var stack = inventory.get(ITEM_SLOT);
        return switch (currentSpecialType) {
            case NULLIFYING_GEM -> costNullifyingGem();
            case LUCKY_GEM -> {
                var anvilUses = stack.get(ModComponents.ANVIL_USES);
                yield (anvilUses != null ? anvilUses : ModComponents.AnvilUsesData.DEFAULT).getLuckyGemCost();
            }
            case CHAOS_ORB -> costChaosOrb();
            case VOID_ORB -> costVoidOrb();
            case CONSTELLATION_CORE -> costConstellationCore();
            case ECHO_GEM -> costEchoGem();
            // A Warp Gem without sigil data costs 0, though canWarpGem rejects it anyway.
            case WARP_GEM -> inventory.get(MATERIAL_SLOT).has(ModComponents.SIGIL_DATA) ? costWarpGem() : 0;
            case SIGIL -> costSigil(inventory.get(MATERIAL_SLOT));
            default -> 0;
        };
    }

    /**
     * Checks if player has enough XP to perform the operation.
     * A negative cost is never affordable.
     */
    public boolean hasEnoughXp(Player player, int cost) {
        // A cost of 0 is affordable with no levels.
        if (cost < 0) return false;
        if (cost == 0) return true; // Free operation
        return player.experienceLevel >= cost;
    }

    /**
     * Deducts XP from the player's level.
     */
    private void deductXp(Player player, int cost) {
        // A negative amount removes levels.
        player.giveExperienceLevels(-cost);
    }

    // ========== Operation Logic ==========

    /**
     * XP cost to set a sigil: half the sigil's level cost, min 1.
     */
    public static int costSigil(net.minecraft.world.item.ItemStack sigilStack) {
        var sig = sigilStack.get(ModComponents.SIGIL_DATA);
        if (sig == null) return 0;
        // Half the level cost, rounded up, never below 1. A level cost of 7 gives 4, and a level
        // cost of 0 still gives 1. A stack without sigil data costs 0.
        return Math.max(1, (int) Math.ceil(com.melvinia.sigil.SigilSocket.levelCost(sig.potency()) / 2.0));
    }

    /** Setting a sigil requires the selected modifier row to be the one the sigil is fed into. */
    private boolean canSetSigil(ItemStack target, ItemStack sigilStack) {
        var sig = sigilStack.get(ModComponents.SIGIL_DATA);
        if (sig == null) return false;
        if (selectedAffixIndex < 0) return false;
        // The sigil can only target the row it is fed into. fedIndex below zero never matches,
        // because the selection is non-negative here.
        return com.melvinia.sigil.SigilSocket.fedIndex(target, sig.attributeId()) == selectedAffixIndex;
    }

    /** Sets the fed modifier as the socket's target. */
    private boolean applySigil(ItemStack target, ItemStack sigilStack) {
        var sig = sigilStack.get(ModComponents.SIGIL_DATA);
        if (sig == null) return false;
        int slot = com.melvinia.sigil.SigilSocket.fedIndex(target, sig.attributeId());
        // Repeats the canSetSigil check against the copy, so a changed selection cannot write a
        // socket for the wrong row.
        if (slot < 0 || slot != selectedAffixIndex) return false;
        int charge = com.melvinia.sigil.SigilSocket.chargeFor(sig.potency());
        target.set(ModComponents.SIGIL_SOCKET, new ModComponents.SocketData(slot, sig.attributeId(), com.melvinia.sigil.SigilSocket.capped(sig.potency()), charge, charge));
        return true;
    }

    /**
     * Checks if the current state allows for operation application.
     */
    public boolean canApply() {
        // Can't apply while Lucky Gem animation is playing
        if (itemLocked) {
            return false;
        }

        // Output must be empty
        if (!inventory.get(OUTPUT_SLOT).isEmpty()) {
            return false;
        }

        var itemStack = inventory.get(ITEM_SLOT);
        var materialStack = inventory.get(MATERIAL_SLOT);

        if (itemStack.isEmpty() || materialStack.isEmpty()) {
            return false;
        }

        if (!itemStack.has(ModComponents.CLASS_DATA)) {
            return false;
        }

        if (currentSpecialType == SpecialItemType.NONE) {
            return false;
        }

        var classData = itemStack.get(ModComponents.CLASS_DATA);
        if (classData == null) {
            return false;
        }

        return switch (currentSpecialType) {
            case NULLIFYING_GEM -> selectedAffixIndex >= 0
                    && selectedAffixIndex < classData.modifiers().size()
                    && classData.modifiers().get(selectedAffixIndex).isNegative();
            case LUCKY_GEM -> {
                var anvilUses = itemStack.get(ModComponents.ANVIL_USES);
                // An item without ANVIL_USES has never used the anvil and may take a Lucky Gem.
                if (anvilUses != null && !anvilUses.canUseLuckyGem()) yield false;
                yield selectedAffixIndex >= 0
                        && selectedAffixIndex < classData.modifiers().size();
            }
            case CHAOS_ORB -> true;
            case VOID_ORB -> {
                // Void orb requires an item with infusion level > 0
                var infusion = itemStack.get(ModComponents.ITEM_INFUSION);
                yield infusion != null && infusion.level() > 0;
            }
            case CONSTELLATION_CORE -> // Only works on items that haven't unlocked Level 4 yet
                    !isLevel4Unlocked(itemStack);
            case ECHO_GEM -> {
                // A non-negative modifier must be selected
                if (selectedAffixIndex < 0 || selectedAffixIndex >= classData.modifiers().size()) yield false;
                if (classData.modifiers().get(selectedAffixIndex).isNegative()) yield false;
                // If the echo gem already holds a modifier, we're applying (not extracting)
                if (materialStack.has(ModComponents.ECHO_GEM_DATA)) {
                    // Can't echo onto a warped modifier
                    if (classData.modifiers().get(selectedAffixIndex).isWarped()) yield false;
                    // Limit: one echo application per item
                    var anvilUsesApply = itemStack.get(ModComponents.ANVIL_USES);
                    yield anvilUsesApply == null || !anvilUsesApply.echoApplied();
                }
                yield true;
            }
            case WARP_GEM -> canWarpGem(itemStack, materialStack, classData);
            case SIGIL -> canSetSigil(itemStack, materialStack);
            default -> false;
        };
    }

    // ========== ECHO GEM LOGIC ==========

    // Echo Gem works in two steps: extract first, then apply. See applyOperation.

    /**
     * Validates whether a sigil (material) can warp the selected modifier on the target item.
     */
    private boolean canWarpGem(ItemStack itemStack, ItemStack materialStack,
                               ModComponents.ClassData classData) {
        // Must have a valid modifier selected
        if (selectedAffixIndex < 0 || selectedAffixIndex >= classData.modifiers().size()) return false;

        // Can't warp a negative (downside) modifier
        if (classData.modifiers().get(selectedAffixIndex).isNegative()) return false;

        // Can't warp an echoed modifier
        if (classData.modifiers().get(selectedAffixIndex).isEchoed()) return false;

        // Material must have a sigil whose attribute resolves
        var sigil = materialStack.get(ModComponents.SIGIL_DATA);
        if (sigil == null) return false;
        if (com.melvinia.sigil.SigilAttributes.resolve(sigil.attributeId()) == null) return false;

        // Limit: one warped modifier per item
        int existingWarped = classData.findWarpedIndex();
        // Re-warping the row that is already warped is allowed; warping a second row is not.
        if (existingWarped >= 0 && selectedAffixIndex != existingWarped) return false;

        return true;
    }

    /**
     * Checks if an item has had Level 4 unlocked via Constellation Core.
     */
    private boolean isLevel4Unlocked(ItemStack stack) {
        var infusion = stack.get(ModComponents.ITEM_INFUSION);
        if (infusion == null) return false;
        return infusion.isLevel4Unlocked();
    }

    // ========== Public API ==========

    /**
     * Sets the selected affix index.
     */
    public void setSelectedAffix(int index) {
        this.selectedAffixIndex = index;
        setChanged();
    }

    /**
     * Clears the selected affix.
     */
    public void clearSelection() {
        this.selectedAffixIndex = -1;
        setChanged();
    }

    /**
     * Attempts to apply the current operation.
     * @return true if operation was successful
     */
    public synchronized boolean applyOperation(Player player) {
        // Synchronized so two requests on the same anvil cannot both pass the checks before either
        // writes the output.
        if (!canApply()) {
            return false;
        }

        // Cost is taken before the operation runs. Applying may change ANVIL_USES, and with it the
        // Lucky Gem cost, for the next use.
        int xpCost = getXpCost();
        if (!hasEnoughXp(player, xpCost)) {
            return false;
        }

        // Verify output slot is empty
        if (!inventory.get(OUTPUT_SLOT).isEmpty()) {
            return false;
        }

        var itemStack = inventory.get(ITEM_SLOT);
        var materialStack = inventory.get(MATERIAL_SLOT);

        // Create result
        var result = itemStack.copy();
        boolean success = false;
        LuckyGemResult luckyResult = null;
        boolean unroutinedEmpowered = false;

        // Echo Gem extract vs apply decision
        boolean isEchoExtract = currentSpecialType == SpecialItemType.ECHO_GEM
                && !materialStack.has(ModComponents.ECHO_GEM_DATA);
        ItemStack extractedEchoGem = null;

        // Lucky Gem returns the roll details needed for the client animation
        if (currentSpecialType == SpecialItemType.LUCKY_GEM) {
            unroutinedEmpowered = com.melvinia.item.LuckyGemItem.isEmpowered(materialStack);
            luckyResult = applyLuckyGemWithResult(result, com.melvinia.item.LuckyGemItem.floor(materialStack));
            success = luckyResult != null;
        } else {
            success = switch (currentSpecialType) {
                case NULLIFYING_GEM -> applyNullifyingGem(result);
                case CHAOS_ORB -> applyChaosOrb(result);
                case VOID_ORB -> applyVoidOrb(result);
                case CONSTELLATION_CORE -> applyConstellationCore(result);
                case ECHO_GEM -> {
                    if (isEchoExtract) {
                        // A fresh gem receives the extracted modifier. The empty echo gem in the
                        // material slot is consumed as usual.
                        extractedEchoGem = new ItemStack(ModItems.ECHO_GEM);
                        yield applyEchoGemExtract(result, extractedEchoGem);
                    } else {
                        yield applyEchoGemApply(result, materialStack);
                    }
                }
                case WARP_GEM -> applyWarpGem(result, materialStack);
                case SIGIL -> applySigil(result, materialStack);
                default -> false;
            };
        }

        if (!success) {
            return false;
        }
        // Re-check that the output slot is still empty before committing
        if (!inventory.get(OUTPUT_SLOT).isEmpty()) {
            return false;
        }

        // Deduct XP from player
        deductXp(player, xpCost);

        // Determine if material should be consumed
        boolean consumeMaterial = true; // Default: consume

        if (currentSpecialType == SpecialItemType.LUCKY_GEM) {
            // Gambler keeps the Lucky Gem 70% of the time
            var classData = itemStack.get(ModComponents.CLASS_DATA);
            if (classData != null && "gambler".equals(classData.classId())) {
                // nextDouble() ≥ 0.70 holds 30% of the time. A gambler's gem is consumed 30% of
                // the time and kept 70%.
                consumeMaterial = ThreadLocalRandom.current().nextDouble() >= 0.70;
            }
        }
        // All other anvil operations always consume the material input.

        if (consumeMaterial) {
            // Shrinks the live material stack in place. The echo extract/apply choice was made
            // above, before this change.
            materialStack.shrink(1);
        }

        // Any operation other than setting a sigil clears the item's sigil socket.
        if (currentSpecialType != SpecialItemType.SIGIL) {
            // Setting a sigil is the only operation that keeps the socket it just wrote.
            com.melvinia.sigil.SigilSocket.clear(result);
        }

        // Place result in output slot and clear input
        inventory.set(OUTPUT_SLOT, result);
        inventory.set(ITEM_SLOT, ItemStack.EMPTY);
        // Echo Gem extract: give the extracted gem item to the player
        if (extractedEchoGem != null && !extractedEchoGem.isEmpty()) {
            // If the player's inventory is full, the gem drops at the player.
            if (!player.getInventory().add(extractedEchoGem)) {
                player.drop(extractedEchoGem, false, net.minecraft.util.Prediction.SERVER_ONLY);
            }
        }

        // Sync Lucky Gem animation data so the client can animate the modifier bar
        if (luckyResult != null) {
            luckyGemSelectedIndex = luckyResult.selectedIndex();
            luckyGemFinalPercent = luckyResult.finalPercent();
            luckyGemTotalTicks = luckyResult.duration();
            luckyGemTicksRemaining = luckyResult.duration();
            luckyGemEmpowered = unroutinedEmpowered;
            itemLocked = true;
        }

        // Grant advancements for using special items.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            String usedAdv = switch (currentSpecialType) {
                case NULLIFYING_GEM -> "used_nullifying_gem";
                case LUCKY_GEM -> "used_lucky_gem";
                case CHAOS_ORB -> "used_chaos_orb";
                case VOID_ORB -> "used_void_orb";
                case CONSTELLATION_CORE -> "used_constellation_core";
                case ECHO_GEM -> "used_echo_gem";
                case WARP_GEM -> "used_warp_gem";
                case SIGIL -> "used_sigil";
                default -> null;
            };
            if (usedAdv != null) {
                // For Lucky Gem, defer the grant until the animation finishes
                // so the advancement toast pops after the item is revealed, not before.
                if (currentSpecialType == SpecialItemType.LUCKY_GEM) {
                    // The grant waits until serverTick reaches zero. If the player is offline
                    // then, it is dropped.
                    pendingAdvancementPlayerUuid = sp.getUUID();
                    pendingAdvancementId = usedAdv;
                    pendingAdvancementCriterion = usedAdv;
                } else {
                    com.melvinia.util.AdvancementHelper.grant(sp, usedAdv, usedAdv);
                }
                // Setting a sigil also grants the sigil_set advancement.
                if (currentSpecialType == SpecialItemType.SIGIL) {
                    com.melvinia.util.AdvancementHelper.grant(sp, "book/sigil_set", "set");
                }
            }
        }

        hasAppliedOperation = true;

        // The just-consumed material's special type may no longer apply; refresh and clear
        // the row selection.
        selectedAffixIndex = -1;
        updateSpecialType();

        markDirtyAndSync();
        return true;
    }

    private void clearCachedState() {
        hasAppliedOperation = false;
    }

    // ========== Modifier Operations ==========

    private boolean applyNullifyingGem(ItemStack stack) {
        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null || selectedAffixIndex < 0) {
            return false;
        }

        List<ModComponents.AttributeModifierData> mutable = new ArrayList<>(classData.modifiers());
        if (selectedAffixIndex >= mutable.size()) {
            return false;
        }

        var modifier = mutable.get(selectedAffixIndex);
        if (!modifier.isNegative()) {
            return false; // Can only remove negative affixes
        }

        // Removing a downside keeps the item level; only its star entry and the red star index
        // change.
        removeDownside(stack, selectedAffixIndex);
        return true;
    }

    /**
     * Removes the modifier at {@code index} together with its star count, adjusting the
     * red-star index. Does nothing if {@code index} is out of range.
     */
    public static void removeDownside(ItemStack stack, int index) {
        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null || index < 0 || index >= classData.modifiers().size()) return;
        List<ModComponents.AttributeModifierData> mutable = new ArrayList<>(classData.modifiers());
        mutable.remove(index);
        stack.set(ModComponents.CLASS_DATA, classData.withModifiers(mutable));
        var ii = stack.get(ModComponents.ITEM_INFUSION);
        if (ii != null && index < ii.starCounts().size()) {
            List<Integer> sc = new ArrayList<>(ii.starCounts());
            sc.remove(index);
            stack.set(ModComponents.ITEM_INFUSION,
                    new ModComponents.ItemInfusionData(ii.level(), sc,
                            ii.level4Unlocked(), redStarAfterRemoving(ii, index)));
        }
    }

    /** Adjusts the red-star index after a modifier at {@code removedIndex} is removed. */
    private static int redStarAfterRemoving(com.melvinia.component.ModComponents.ItemInfusionData ii, int removedIndex) {
        // Returns -1 when the red star sat on the removed row or there was none. A red star above
        // the removed row shifts down one. With red star 3: removing row 1 gives 2, row 3 gives
        // -1, row 5 leaves 3.
        if (!ii.hasRedStar() || ii.redStar() == removedIndex) return -1;   // red star was on it, or gone
        return ii.redStar() > removedIndex ? ii.redStar() - 1 : ii.redStar();
    }

    /**
     * Echo Gem extract: removes the selected modifier from the item and stores a copy
     * on the given new echo gem stack.
     */
    private boolean applyEchoGemExtract(ItemStack stack, ItemStack echoGemStack) {
        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null || selectedAffixIndex < 0) return false;

        List<ModComponents.AttributeModifierData> mutable = new ArrayList<>(classData.modifiers());
        if (selectedAffixIndex >= mutable.size()) return false;

        // Store the modifier on the echo gem
        var modifier = mutable.get(selectedAffixIndex);
        // The modifier is read before removal so the gem holds the row as it was, with its infused
        // value.
        echoGemStack.set(ModComponents.ECHO_GEM_DATA, new ModComponents.EchoGemData(modifier));

        // Remove the modifier and star count
        takeAffixOut(stack, selectedAffixIndex);

        return true;
    }

    /**
     * Removes the modifier at {@code index} and settles the star bookkeeping (level rebuilt
     * from the surviving stars, red star adjusted).
     */
    public static void takeAffixOut(ItemStack stack, int index) {
        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null || index < 0 || index >= classData.modifiers().size()) return;
        List<ModComponents.AttributeModifierData> mutable = new ArrayList<>(classData.modifiers());
        mutable.remove(index);
        stack.set(ModComponents.CLASS_DATA, classData.withModifiers(mutable));
        var ii = stack.get(ModComponents.ITEM_INFUSION);
        if (ii != null && index < ii.starCounts().size()) {
            List<Integer> sc = new ArrayList<>(ii.starCounts());
            sc.remove(index);
            // Unlike removeDownside, the item level is rebuilt as the sum of the surviving stars.
            // Stars [2,1,3] with row 1 removed become [2,3], so the level is 5.
            int total = 0;
            for (int c : sc) total += c;
            var newInfusion = new ModComponents.ItemInfusionData(total, sc, ii.level4Unlocked(), redStarAfterRemoving(ii, index));
            // Recompute each surviving modifier's infused value from its base value,
            // since the indices after the removed one have shifted.
            List<ModComponents.AttributeModifierData> newMods = new ArrayList<>();
            // Indices after the removed row have shifted down, so every surviving value is
            // recomputed from its base at its new index.
            for (int i = 0; i < mutable.size(); i++) {
                var m = mutable.get(i);
                newMods.add(m.withValue(ClassRoller.infusedValue(m.baseValue(), newInfusion, i)));
            }
            stack.set(ModComponents.CLASS_DATA, classData.withModifiers(newMods));
            stack.set(ModComponents.ITEM_INFUSION, newInfusion);
        }
    }

    /** A modifier's base value and its infused value. */
    public record InheritedValue(double baseValue, double value) {}

    /**
     * Computes the {@code (baseValue, infusedValue)} pair for an attribute placed at
     * {@code modifierIndex} on {@code itemStack}, keeping the roll percentage
     * {@code originalRollPct} (0–1) on this item's class and pool range.
     * <p>
     * Returns null only when no range is known for the attribute <em>and</em> the caller
     * gave no fallback base value.
     */
    public static InheritedValue computeInheritedValue(ItemStack itemStack,
                                                       ModComponents.ClassData classData,
                                                       Identifier attributeId,
                                                       boolean isNegative,
                                                       double originalRollPct,
                                                       int modifierIndex,
                                                       Level level,
                                                       Double fallbackBaseValue) {
        var classDef = ClassManager.INSTANCE.getClass(classData.classId());
        boolean isWeapon = classData.usesWeaponPool();
        var tagMapping = ClassMappingManager.INSTANCE.getMapping(itemStack, level);

        // Resolve min/max for the attribute: class range with per-attribute override,
        // otherwise the AttributeRangeManager range, otherwise the AttributeRangeHelper range.
        double min = 0;
        double max = 0;
        boolean hasRange = false;

        var caAttr = classDef != null ? findAttributeInPools(classDef, attributeId, isNegative, isWeapon) : null;
        if (caAttr != null) {
            min = caAttr.min();
            max = caAttr.max();
            // An override may replace either end on its own. A null min or max keeps the class
            // value.
            if (tagMapping != null && tagMapping.attributeOverrides != null) {
                String key = caAttr.attribute().getPath();
                // Override keys use only the last dotted segment of the attribute path, for
                // example "generic.attack_damage" looks up "attack_damage".
                if (key.contains(".")) key = key.substring(key.lastIndexOf('.') + 1);
                var override = tagMapping.attributeOverrides.get(key);
                if (override != null) {
                    if (override.min() != null) min = override.min();
                    if (override.max() != null) max = override.max();
                }
            }
            hasRange = true;
        } else {
            double[] rangePair = com.melvinia.data.AttributeRangeManager.INSTANCE.getRange(attributeId, isWeapon);
            if (rangePair != null) {
                min = rangePair[0];
                max = rangePair[1];
                hasRange = true;
            } else {
                var bundled = com.melvinia.util.AttributeRangeHelper.getRange(attributeId, isWeapon);
                if (bundled != null) {
                    min = bundled.min();
                    max = bundled.max();
                    hasRange = true;
                }
            }
        }

        double baseValue;
        if (hasRange) {
            // The multiplier is applied after any override. It may flip the sign and invert the
            // ends, which the swap below puts back in order. Min 2 and max 5 with multiplier -1
            // become -2 and -5, then -5 and -2.
            if (tagMapping != null && tagMapping.attributeMultiplier != null) {
                min *= tagMapping.attributeMultiplier;
                max *= tagMapping.attributeMultiplier;
            }
            if (min > max) { double t = min; min = max; max = t; }
            baseValue = ClassRoller.valueAt(attributeId, min, max, originalRollPct);
        } else {
            // No known range: use the fallback base value, or refuse if there is none.
            if (fallbackBaseValue == null) return null;
            baseValue = fallbackBaseValue;
        }

        double infused = ClassRoller.infusedValue(baseValue,
                itemStack.get(ModComponents.ITEM_INFUSION), modifierIndex);
        return new InheritedValue(baseValue, infused);
    }

    /**
     * Echo Gem apply: replaces the selected modifier with the stored one, keeping its roll
     * percentage on this item's range, and labels it "echoed".
     */
    private boolean applyEchoGemApply(ItemStack stack, ItemStack echoGemStack) {
        var echoData = echoGemStack.get(ModComponents.ECHO_GEM_DATA);
        if (echoData == null) return false;

        var stored = echoData.storedAffix();
        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null || selectedAffixIndex < 0) return false;

        List<ModComponents.AttributeModifierData> mutable = new ArrayList<>(classData.modifiers());
        if (selectedAffixIndex >= mutable.size()) return false;

        // Re-roll the original % on this item's range and apply the selected index's star bonus.
        var inherited = computeInheritedValue(stack, classData, stored.attributeId(), stored.isNegative(),
                stored.rollPercent(), selectedAffixIndex, level, stored.baseValue());
        double newBase = inherited.baseValue();
        double newValue = inherited.value();

        mutable.set(selectedAffixIndex, new ModComponents.AttributeModifierData(
                stored.attributeId(), newBase, newValue,
                stored.operation(),
                stored.rollPercent(),              // inherit the original roll percentage
                stored.isNegative(),               // inherit isNegative from stored
                stored.setBonusEligible(),
                "echoed"));                        // inheritance label

        stack.set(ModComponents.CLASS_DATA, classData.withModifiers(mutable));
        var usesEcho = stack.get(ModComponents.ANVIL_USES);
        if (usesEcho == null) usesEcho = ModComponents.AnvilUsesData.DEFAULT;
        // The echoApplied flag makes canApply refuse a second echo apply on this item until a
        // Chaos Orb resets it.
        stack.set(ModComponents.ANVIL_USES, usesEcho.withEchoApplied());
        return true;
    }

    /** Warp Gem: warps an item's existing modifier with the sigil's actual attribute. */
    private boolean applyWarpGem(ItemStack stack, ItemStack gemStack) {
        var sigil = gemStack.get(ModComponents.SIGIL_DATA);
        if (sigil == null) return false;
        Identifier attrId = com.melvinia.sigil.SigilAttributes.resolve(sigil.attributeId());
        if (attrId == null) return false;

        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null || selectedAffixIndex < 0) return false;

        List<ModComponents.AttributeModifierData> mutable = new ArrayList<>(classData.modifiers());
        if (selectedAffixIndex >= mutable.size()) return false;

        var modifier = mutable.get(selectedAffixIndex);
        if (modifier.isNegative()) return false; // Can't warp a downside
        double originalRollPct = modifier.rollPercent();

        // Keep the original % but roll it on the sigil's attribute.
        var inherited = computeInheritedValue(stack, classData, attrId, false,
                originalRollPct, selectedAffixIndex, level, null);
        if (inherited == null) return false;

        mutable.set(selectedAffixIndex, new ModComponents.AttributeModifierData(
                attrId, inherited.baseValue(), inherited.value(),
                modifier.operation(),
                originalRollPct,
                false,                            // warped modifier is not negative
                modifier.setBonusEligible(),
                "warped"));                       // gets "warped" inheritance label

        stack.set(ModComponents.CLASS_DATA, classData.withModifiers(mutable));
        return true;
    }

    /**
     * Computes the animation duration (in ticks) for a Lucky Gem roll.
     * Deterministic in (rollPercent, selectedIndex) via a seeded {@link Random}:
     * the same inputs always produce the same duration.
     */
    private int calculateLuckyGemDuration(int rollPercent, int selectedAffixIndex) {
        // Seeded from the final percent and row, so a given roll and row always give the same
        // duration. Every draw up to the loop must stay, even those whose results are thrown away,
        // so the loop reads the same positions of the seeded sequence. Adding, removing or
        // reordering a draw changes every duration.
        Random random = new Random(LuckyGemConstants.calculateSeed(rollPercent, selectedAffixIndex));

        // Advance the seeded random past the draws that don't affect the duration
        int patternIndex = random.nextInt(20);
        if (patternIndex >= 16) {
            random.nextFloat();
            if (patternIndex == 16) random.nextFloat();
        }
        if (patternIndex >= 2 && patternIndex <= 15) {
            random.nextFloat(); random.nextFloat();
        }

        // Three pattern transitions
        int durationTicks = 30;
        for (int p = 0; p < 3; p++) {
            // These two draws are discarded but keep the sequence aligned for the pRoll that
            // follows.
            random.nextInt(7);
            random.nextInt(5);
            int pRoll = random.nextInt(100);
            int stepTicks = pRoll < 20 ? 80 : (pRoll < 40 ? 88 : 48);
            durationTicks += stepTicks + 18;
        }
        durationTicks += 30;

        return durationTicks;
    }

    private record LuckyGemResult(int selectedIndex, int finalPercent, int duration) {}

    @Nullable
    private LuckyGemResult applyLuckyGemWithResult(ItemStack stack, double rollFloor) {
        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null || selectedAffixIndex < 0) return null;

        List<ModComponents.AttributeModifierData> mutable = new ArrayList<>(classData.modifiers());
        if (selectedAffixIndex >= mutable.size()) return null;

        var modifier = mutable.get(selectedAffixIndex);

        // Re-roll within the modifier's pool
        var classDef = ClassManager.INSTANCE.getClass(classData.classId());
        if (classDef == null) return null;

        boolean isWeapon = classData.usesWeaponPool();
        var tagMapping = ClassMappingManager.INSTANCE.getMapping(stack, level);
        var caAttr = findAttributeInPools(classDef, modifier.attributeId(), modifier.isNegative(), isWeapon);

        double newRoll, newBase, newStored;
        if (caAttr != null) {
            double min = caAttr.min();
            double max = caAttr.max();
            if (tagMapping != null && tagMapping.attributeOverrides != null) {
                String configPath = caAttr.attribute().getPath();
                if (configPath.contains(".")) {
                    configPath = configPath.substring(configPath.lastIndexOf('.') + 1);
                }
                var override = tagMapping.attributeOverrides.get(configPath);
                if (override != null) {
                    if (override.min() != null) min = override.min();
                    if (override.max() != null) max = override.max();
                }
            }
            if (tagMapping != null && tagMapping.attributeMultiplier != null) {
                min *= tagMapping.attributeMultiplier;
                max *= tagMapping.attributeMultiplier;
            }
            if (min > max) { double t = min; min = max; max = t; }

            // Uniform in [rollFloor, 1). With floor 0.5 and a draw of 0.4 the roll is 0.5 +
            // 0.5×0.4 = 0.7. A floor of 0 gives the full range.
            newRoll = rollFloor + (1.0 - rollFloor) * ThreadLocalRandom.current().nextDouble();
            // Rolls of 99.5% and above snap to a perfect roll, so the displayed percent reaches
            // 100.
            if (newRoll >= 0.995) newRoll = 1.0;
            newBase = ClassRoller.valueAt(caAttr.attribute(), min, max, newRoll);
            newStored  = newBase;
            newStored  = ClassRoller.infusedValue(newBase, stack.get(ModComponents.ITEM_INFUSION), selectedAffixIndex);
        } else {
            // Fallback: vary the base value by ±20%
            double basePct = rollFloor + (1.0 - rollFloor) * ThreadLocalRandom.current().nextDouble();
            // Rolls of 99.5% and above snap to a perfect roll
            if (basePct >= 0.995) basePct = 1.0;
            double baseValue = modifier.getEffectiveBaseValue();
            // The range is 40% of |base|, so values span base −20% to base +20%. With base 10 the
            // range is 4; basePct 0.25 gives 10 − 2 + 1 = 9, and a perfect roll gives 12.
            double range = Math.abs(baseValue) * 0.4;
            boolean coin = basePct == 1.0;
            newRoll = coin ? 1.0 : basePct;
            if (coin) {
                newBase = baseValue + range / 2.0;     // max end
            } else {
                newBase = baseValue - (range / 2.0) + (basePct * range);
            }
            newStored  = newBase;
            newStored  = ClassRoller.infusedValue(newBase, stack.get(ModComponents.ITEM_INFUSION), selectedAffixIndex);
        }

        mutable.set(selectedAffixIndex, modifier.withRoll(newBase, newStored, newRoll));
        stack.set(ModComponents.CLASS_DATA, classData.withModifiers(mutable));

        var usesLucky = stack.get(ModComponents.ANVIL_USES);
        if (usesLucky == null) usesLucky = ModComponents.AnvilUsesData.DEFAULT;
        // The Lucky Gem cost and the canUseLuckyGem limit are read from this component.
        stack.set(ModComponents.ANVIL_USES, usesLucky.withIncrementedLuckyGem());

        // Rounded to a whole percent for the client bar. 0.994 gives 99 and a snapped 1.0 gives
        // 100. The duration is seeded from this rounded value, not the raw roll.
        int finalPercent = (int) Math.round(newRoll * 100.0);
        int duration = calculateLuckyGemDuration(finalPercent, selectedAffixIndex);
        return new LuckyGemResult(selectedAffixIndex, finalPercent, duration);
    }

    /**
     * Chaos Orb: re-rolls all affixes for the item's existing class, keeping its level,
     * total stars, level 4 unlock and red star. Echo history is reset.
     */
    private boolean applyChaosOrb(ItemStack stack) {
        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return false;

        boolean weaponPool = classData.usesWeaponPool();

        // Pass existing infusion data so stars and red star are preserved
        var infusion = stack.get(ModComponents.ITEM_INFUSION);
        int existingItemLevel = infusion != null ? infusion.level() : 0;
        List<Integer> existingStars = infusion != null ? infusion.starCounts() : List.of();
        int existingTotalStars = 0;
        // Only positive counts are summed, so stars [2,0,3] give 5 for the re-roll to
        // redistribute.
        for (int s : existingStars) { if (s > 0) existingTotalStars += s; }
        boolean level4Unlocked = infusion != null && infusion.level4Unlocked();
        boolean preserveRedStar = infusion != null && infusion.hasRedStar();

        var result = ClassRoller.rollAffixesForExistingClass(
            classData.classId(), weaponPool, existingItemLevel, existingTotalStars, preserveRedStar,
            ClassMappingManager.INSTANCE.getMapping(stack, level));
        if (result == null) return false;

        stack.set(ModComponents.CLASS_DATA, classData.withModifiers(result.modifiers()));
        List<Integer> postStars = new java.util.ArrayList<>(result.starDistribution());
        stack.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(
            existingItemLevel, postStars, level4Unlocked, result.redStar()));
        // Chaos rebuilds modifiers — any echo history is invalidated
        var usesChaos = stack.get(ModComponents.ANVIL_USES);
        // Written only when set, so an item without the flag gains no ANVIL_USES component.
        if (usesChaos != null && usesChaos.echoApplied()) {
            stack.set(ModComponents.ANVIL_USES, usesChaos.withEchoReset());
        }
        return true;
    }

    /**
     * Void Orb: reverts all rolls to base values, clears all stars.
     * The item keeps its modifiers and its level 4 unlock but loses rolls and infusion.
     */
    private boolean applyVoidOrb(ItemStack stack) {
        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return false;

        // Revert all rollable modifiers to base values
        List<ModComponents.AttributeModifierData> existing = classData.modifiers();
        List<ModComponents.AttributeModifierData> updated = new ArrayList<>();
        for (var mod : existing) {
            double baseValue = mod.getEffectiveBaseValue();
            // Value falls back to the base, while the roll percent and the modifier stay.
            updated.add(mod.withValue(baseValue));
        }
        stack.set(ModComponents.CLASS_DATA, classData.withModifiers(updated));

        // Clear all stars and the red star, preserve item level 4 unlock state
        var infusion = stack.get(ModComponents.ITEM_INFUSION);
        boolean level4Unlocked = infusion != null && infusion.level4Unlocked();
        List<Integer> emptyStars = new ArrayList<>();
        // One zero per modifier. With level 0 and red star -1, the item keeps no infusion but its
        // level 4 unlock.
        for (int i = 0; i < updated.size(); i++) {
            emptyStars.add(0);
        }
        stack.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(0, emptyStars, level4Unlocked, -1));

        // Echo history is kept.
        return true;
    }

    /**
     * Constellation Core: unlocks Item Level 4, allowing star placement.
     * Only works on items that haven't already been unlocked.
     */
    private boolean applyConstellationCore(ItemStack stack) {
        var classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return false;

        // Set level 4 unlocked, preserve existing level/stars
        var infusion = stack.get(ModComponents.ITEM_INFUSION);
        int existingLevel = infusion != null ? infusion.level() : 0;
        List<Integer> existingStars = infusion != null ? new ArrayList<>(infusion.starCounts()) : new ArrayList<>();

        // Pad star counts to match the modifier count
        while (existingStars.size() < classData.modifiers().size()) {
            existingStars.add(0);
        }

        stack.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(
            existingLevel, existingStars, true, infusion != null && infusion.hasRedStar() ? infusion.redStar() : -1));

        // Play toast-style success sound
        if (level != null && !level.isClientSide()) {
            // A null player plays the sound for everyone nearby, including the user.
            level.playSound(null, worldPosition, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.BLOCKS, 1.0F, 1.0F);
        }

        return true;
    }

    // ========== CA Attribute Lookup ==========
    private static ClassManager.ClassAttribute findAttributeInPools(ClassManager.ClassDef classDef,
                                                                    Identifier attrId,
                                                                    boolean isNegative,
                                                                    boolean isWeapon) {
        // Attributes are compared in canonical form, so alias ids match the same pool entry.
        Identifier canonical = com.melvinia.util.AttributeLookup.canonical(attrId);
        // Search the matching pool first, then the same-sign pool of the other item type
        List<ClassManager.ClassAttribute> searchPool;
        if (isNegative) {
            searchPool = isWeapon ? classDef.negativeWeaponPool : classDef.negativeArmorPool;
        } else {
            searchPool = isWeapon ? classDef.weaponPool : classDef.armorPool;
        }
        if (searchPool != null) {
            for (var attr : searchPool) {
                if (com.melvinia.util.AttributeLookup.canonical(attr.attribute()).equals(canonical)) return attr;
            }
        }
        // Fallback — the other item type's pool
        List<ClassManager.ClassAttribute> otherPool;
        // The fallback keeps the sign: a negative modifier is only ever matched in a negative
        // pool.
        if (isNegative) {
            otherPool = isWeapon ? classDef.negativeArmorPool : classDef.negativeWeaponPool;
        } else {
            otherPool = isWeapon ? classDef.armorPool : classDef.weaponPool;
        }
        if (otherPool != null) {
            for (var attr : otherPool) {
                if (com.melvinia.util.AttributeLookup.canonical(attr.attribute()).equals(canonical)) return attr;
            }
        }
        return null;
    }

    // ========== WorldlyContainer Implementation ==========

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (var stack : inventory) {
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
        // While the animation runs, nothing can be taken, even the finished result.
        if (itemLocked) return ItemStack.EMPTY;
        var result = net.minecraft.world.ContainerHelper.removeItem(inventory, slot, amount);
        if (!result.isEmpty()) {
            onInventoryChanged(slot);
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (itemLocked) return ItemStack.EMPTY;
        var result = net.minecraft.world.ContainerHelper.takeItem(inventory, slot);
        if (!result.isEmpty()) {
            onInventoryChanged(slot);
            setChanged();
        }
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (itemLocked) return;
        inventory.set(slot, stack);
        // The stack is stored first and then trimmed in place, so the stored stack never exceeds
        // the limit.
        if (stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        onInventoryChanged(slot);
        setChanged();
    }

    private void onInventoryChanged(int slot) {
        // Changing the material re-derives the type; changing the item drops the row index and any
        // animation.
        if (slot == MATERIAL_SLOT) {
            updateSpecialType();
        } else if (slot == ITEM_SLOT) {
            // Drop any stale row selection from a previous item — an index pointing
            // into the previous affix list is meaningless on the new one.
            selectedAffixIndex = -1;
            clearCachedState();
            clearLuckyGemAnimationState();
        } else if (slot == OUTPUT_SLOT && inventory.get(OUTPUT_SLOT).isEmpty()) {
            clearCachedState();
            clearLuckyGemAnimationState();
        }
    }

    /** Unlocks the item slot and resets all Lucky Gem animation fields. */
    private void clearLuckyGemAnimationState() {
        // Skips the sync when there is nothing to reset.
        if (luckyGemTicksRemaining > 0 || itemLocked || luckyGemTotalTicks > 0) {
            itemLocked = false;
            luckyGemTicksRemaining = 0;
            luckyGemTotalTicks = 0;
            luckyGemFinalPercent = -1;
            luckyGemSelectedIndex = -1;
            luckyGemEmpowered = false;
            // Drop the queued advancement grant.
            pendingAdvancementPlayerUuid = null;
            markDirtyAndSync();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        if (this.level == null || this.level.getBlockEntity(this.worldPosition) != this) {
            return false;
        }
        // The half block allows for measuring to the block centre. The distance is compared
        // squared to avoid a square root.
        double range = player.blockInteractionRange() + 0.5;
        return player.distanceToSqr(
            this.worldPosition.getX() + 0.5,
            this.worldPosition.getY() + 0.5,
            this.worldPosition.getZ() + 0.5
        ) <= range * range;
    }

    @Override
    public void clearContent() {
        inventory.clear();
        // Reset all menu state alongside the inventory — a stale selectedAffixIndex
        // pointing at a row that no longer exists would render phantom highlights.
        selectedAffixIndex = -1;
        currentSpecialType = SpecialItemType.NONE;
        clearCachedState();
        clearLuckyGemAnimationState();
    }

    // ========== Hopper Automation ==========

    private static final int[] ANVIL_ITEM_IN = {ITEM_SLOT};
    private static final int[] ANVIL_MATERIAL_IN = {MATERIAL_SLOT};
    private static final int[] ANVIL_OUT = {OUTPUT_SLOT};

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Hoppers above feed the item, hoppers below pull the result, and any side feeds the
        // material.
        return switch (side) {
            case UP -> ANVIL_ITEM_IN;
            case DOWN -> ANVIL_OUT;
            default -> ANVIL_MATERIAL_IN;
        };
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        if (isItemLocked()) return false;
        // A null side means no face restriction; only the slot rules apply.
        if (side == null) return canPlaceItem(slot, stack);
        if (side == Direction.DOWN) return false;
        if (side == Direction.UP) return slot == ITEM_SLOT && canPlaceItem(slot, stack);
        return slot == MATERIAL_SLOT && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only the output slot can be pulled, so inputs are never drained by automation.
        if (isItemLocked()) return false;
        return slot == OUTPUT_SLOT;
    }

    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        // Warp Gems and Sigils are only accepted when they carry sigil data.
        return switch (index) {
            case ITEM_SLOT -> stack.has(ModComponents.CLASS_DATA);
            case MATERIAL_SLOT -> SpecialItemType.isSpecialItem(stack)
                    && (SpecialItemType.fromStack(stack) != SpecialItemType.WARP_GEM || stack.get(ModComponents.SIGIL_DATA) != null)
                    && (SpecialItemType.fromStack(stack) != SpecialItemType.SIGIL || stack.get(ModComponents.SIGIL_DATA) != null);
            case OUTPUT_SLOT -> false;
            default -> false;
        };
    }

    // ========== NBT Serialization ==========

    @Override
    protected void saveAdditional(ValueOutput nbt) {
        super.saveAdditional(nbt);

        ContainerHelper.saveAllItems(nbt, inventory);
        nbt.putInt(NBT_SELECTED_AFFIX, selectedAffixIndex);
        nbt.putBoolean(NBT_HAS_APPLIED_OPERATION, hasAppliedOperation);
        nbt.putBoolean(NBT_ITEM_LOCKED, itemLocked);
        nbt.putInt(NBT_LUCKY_TICKS_REMAINING, luckyGemTicksRemaining);
        nbt.putInt(NBT_LUCKY_TOTAL_TICKS, luckyGemTotalTicks);
        nbt.putInt(NBT_LUCKY_SELECTED_INDEX, luckyGemSelectedIndex);
        nbt.putInt(NBT_LUCKY_FINAL_PERCENT, luckyGemFinalPercent);
        nbt.putBoolean(NBT_LUCKY_EMPOWERED, luckyGemEmpowered);
        if (pendingAdvancementPlayerUuid != null) {
            nbt.store(NBT_PENDING_ADVANCEMENT_PLAYER, net.minecraft.core.UUIDUtil.CODEC, pendingAdvancementPlayerUuid);
        }
    }

    @Override
    protected void loadAdditional(ValueInput nbt) {
        super.loadAdditional(nbt);

        // Slots missing from the saved list would otherwise keep their old stacks.
        inventory.clear();
        ContainerHelper.loadAllItems(nbt, inventory);
        selectedAffixIndex = nbt.getIntOr(NBT_SELECTED_AFFIX, 0);
        hasAppliedOperation = nbt.getBooleanOr(NBT_HAS_APPLIED_OPERATION, false);
        itemLocked = nbt.getBooleanOr(NBT_ITEM_LOCKED, false);
        // Negative saved counts are clamped to 0, so serverTick never starts on a negative value.
        luckyGemTicksRemaining = Math.max(0, nbt.getIntOr(NBT_LUCKY_TICKS_REMAINING, 0));
        luckyGemTotalTicks = Math.max(0, nbt.getIntOr(NBT_LUCKY_TOTAL_TICKS, 0));
        luckyGemSelectedIndex = nbt.getIntOr(NBT_LUCKY_SELECTED_INDEX, 0);
        luckyGemFinalPercent = nbt.getIntOr(NBT_LUCKY_FINAL_PERCENT, 0);
        luckyGemEmpowered = nbt.getBooleanOr(NBT_LUCKY_EMPOWERED, false);

        // Clamp to valid range
        if (luckyGemFinalPercent < -1) luckyGemFinalPercent = -1;
        if (luckyGemFinalPercent > 100) luckyGemFinalPercent = 100;
        pendingAdvancementPlayerUuid = nbt.read(NBT_PENDING_ADVANCEMENT_PLAYER, net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        // Only the Lucky Gem defers its grant, so a saved player means the Lucky Gem advancement is pending.
        pendingAdvancementId = pendingAdvancementPlayerUuid != null ? "used_lucky_gem" : null;
        pendingAdvancementCriterion = pendingAdvancementId;

        // The special type is not saved; it is always re-derived from the material slot.
        updateSpecialType();
    }

    @Nullable
    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save, so clients receive the inventory and animation fields
        // with every block update.
        return saveWithoutMetadata(registries);
    }

    // ========== Anvil ==========

    public boolean isItemLocked() { return itemLocked; }

    public int getLuckyGemTicksRemaining() { return luckyGemTicksRemaining; }
}
