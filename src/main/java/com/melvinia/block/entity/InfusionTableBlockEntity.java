/*
 * Runs an infusion table that burns gems into stored power and spends that power in one of two
 * ways: raising a class item's infusion level through a random affix draw, or transforming,
 * empowering or glyph-infusing the item in its slot. Gem values, block equivalents and boost odds
 * come from GemData into static caches built on first use. Burning a gem may start a temporary
 * boost that multiplies one gem type's power for a few uses. A spend locks the item slot and
 * starts a tick countdown, and serverTick counts it down to finishInfusion, which unlocks the slot
 * and grants any pending glyph and queued advancement. Screens read state through a 20-value
 * ContainerData, and clients get full-save update packets that drive clientTick's particles and
 * interpolated motion.
 */
package com.melvinia.block.entity;

import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassRoller;
import com.melvinia.data.GemData;
import com.melvinia.data.PlayerTaintData;
import com.melvinia.data.TransformationRecipes;
import com.melvinia.item.EmpoweredMinecartItem;
import com.melvinia.item.GlyphInfusion;
import com.melvinia.item.LuckyGemItem;
import com.melvinia.item.RhabdosItem;
import com.melvinia.platform.fabric.screenhandler.v1.ExtendedScreenHandlerFactory;
import com.melvinia.screen.InfusionTableScreenHandler;
import com.melvinia.util.AdvancementHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Acts both as the screen factory, whose opening data is an InfusionTableScreenHandler.Data
 * snapshot, and as a sided container for hoppers. consumeGem, consumeGemBulk, performUpgrade and
 * performTransformation are synchronized on this instance; the tick and container methods are not.
 */
public class InfusionTableBlockEntity extends BlockEntity implements ExtendedScreenHandlerFactory<InfusionTableScreenHandler.Data>, WorldlyContainer {

    /**
     * Slot indices into inventory. GEM_SLOT holds the fuel that consumeGemBulk burns, and
     * ITEM_SLOT holds the item being infused or transformed, which is the slot the item lock
     * guards.
     */
    public static final int GEM_SLOT = 0;
    public static final int ITEM_SLOT = 1;
    public static final int INVENTORY_SIZE = 2;

    // Power cost to reach each infusion level
    public static final int COST_LEVEL_1 = 1500;
    public static final int COST_LEVEL_2 = 6000;
    public static final int COST_LEVEL_3 = 22000;
    /**
     * Costs are picked by the item's current level, not its target: level 0 pays COST_LEVEL_1, and
     * so on. COST_LEVEL_4 is charged only when the item's level-4 unlock flag is set, because
     * otherwise level 3 is already the cap.
     */
    public static final int COST_LEVEL_4 = 40000;

    /**
     * Both countdowns lose one per server tick. The upgrade countdown comes from
     * calculateInfusionDuration; transformations and glyph infusions use the shorter
     * TRANSFORMATION_TICKS.
     */
    public static final int RACE_DURATION_TICKS = 190; // ~9.5 seconds
    public static final int TRANSFORMATION_TICKS = 80; // ~4 seconds, ritual transformation

    // Property delegate indices
    public static final int PROP_POWER_LOW = 0;
    /**
     * Values that can exceed 16 bits (table power, required power, gem power) are split into a low
     * half and a high half across two indices; propertyDelegate.get shows a worked example.
     */
    public static final int PROP_POWER_HIGH = 1;
    public static final int PROP_REQUIRED_LOW = 2;
    public static final int PROP_REQUIRED_HIGH = 3;
    public static final int PROP_ITEM_LEVEL = 4;
    public static final int PROP_TAINT = 5;
    public static final int PROP_LAST_WINNER = 6;
    public static final int PROP_ITEM_LOCKED = 7;
    public static final int PROP_GEM_POWER = 8;
    public static final int PROP_LEVEL4_UNLOCKED = 9;
    public static final int PROP_LAST_BONUS_PERCENT = 10;
    public static final int PROP_INFUSION_TICKS_REMAINING = 11;
    public static final int PROP_INFUSION_TOTAL_TICKS = 12;
    public static final int PROP_POSITIVE_AFFIX_COUNT = 13;
    public static final int PROP_IS_GEM_BOOSTED = 14;
    public static final int PROP_BOOST_USES_REMAINING = 15;
    public static final int PROP_BOOST_MULTIPLIER = 16;
    public static final int PROP_BOOSTED_GEM_INDEX = 17;
    public static final int PROP_GEM_POWER_HIGH = 18;
    public static final int PROP_INFUSE_VERDICT = 19;
    /**
     * Must stay one past the highest index, since getCount returns it; indices outside the switch
     * fall to the default 0.
     */
    public static final int PROP_COUNT = 20;

    /**
     * Keys for saveAdditional and loadAdditional. NBT_TABLE_POWER is also reused inside the
     * custom-data tag written by collectImplicitComponents, so renaming a key leaves previously
     * saved tables and dropped table items unreadable for that field.
     */
    private static final String NBT_TABLE_POWER = "TablePower";
    private static final String NBT_BOOSTED_GEM = "BoostedGem";
    private static final String NBT_BOOSTED_GEM_INDEX = "BoostedGemIndex";
    private static final String NBT_BOOST_MULTIPLIER = "BoostMultiplier";
    private static final String NBT_BOOST_USES_REMAINING = "BoostUsesRemaining";
    private static final String NBT_INFUSION_TICKS_REMAINING = "InfusionTicksRemaining";
    private static final String NBT_INFUSION_TOTAL_TICKS = "InfusionTotalTicks";
    private static final String NBT_ITEM_LOCKED = "ItemLocked";
    private static final String NBT_LAST_WINNER_INDEX = "LastWinnerIndex";
    private static final String NBT_LAST_BONUS_PERCENT = "LastBonusPercent";
    private static final String NBT_POSITIVE_AFFIX_COUNT = "PositiveAffixCount";
    private static final String NBT_GLYPH_PENDING = "GlyphPending";

    // Gem data cached from GemData, rebuilt lazily after invalidation
    // Thread-safe: uses synchronized lazy initialization
    private static final Object GEM_DATA_LOCK = new Object();
    /**
     * Keys are every accepted fuel id: registered gems, their blocks and the essences.
     * canPlaceItem uses this key set to decide what the gem slot accepts, and getGemPower returns
     * 0 for anything else.
     */
    private static volatile Map<Identifier, Integer> GEM_POWER = null;
    /**
     * Maps a block's item id to its gem id, so boost checks and boost matching treat a block as
     * its gem; ids missing from this map are looked up as themselves through getOrDefault.
     */
    private static volatile Map<Identifier, Identifier> BLOCK_TO_GEM = null;
    /**
     * Holds only essence ids whose boost chance is not positive. checkForBoost returns early for
     * these, so the 5 percent fallback chance never applies to them.
     */
    private static volatile Set<Identifier> POOL_EXCLUDED = null;
    /**
     * Keyed by gem id and by the ids of essences with a positive chance; blocks have no entry of
     * their own and are looked up through their gem.
     */
    private static volatile Map<Identifier, Integer> GEM_BOOST_CHANCE = null;
    /**
     * Filled only for gems, and read by triggerBoost, where a boostable gem without an entry would
     * weigh 10.
     */
    private static volatile Map<Identifier, Integer> GEM_SELECTION_WEIGHT = null;
    /**
     * Registered gems in GemData order. boostedGemIndex is a position in this list, and
     * loadAdditional checks the saved index against it.
     */
    private static volatile List<Identifier> BOOSTABLE_GEMS = null;

    /**
     * Invalidate cached gem data so it is rebuilt on next access.
     */
    public static void invalidateGemData() {
        // Takes the same lock as initializeGemData, so invalidation cannot interleave with a
        // rebuild in progress. The next getter call then rebuilds all six caches from GemData.
        synchronized (GEM_DATA_LOCK) {
            GEM_POWER = null;
            BLOCK_TO_GEM = null;
            POOL_EXCLUDED = null;
            GEM_BOOST_CHANCE = null;
            GEM_SELECTION_WEIGHT = null;
            BOOSTABLE_GEMS = null;
        }
    }

    /**
     * Builds every cache in one pass over GemData. Gems go first because block entries look up
     * their gem's power, and a block is skipped if its gem was not registered. Essences come last
     * and are added under the melvinia namespace without a registry check.
     */
    private static void initializeGemData() {
        // Double-checked locking for thread safety
        if (GEM_POWER != null) return;
        synchronized (GEM_DATA_LOCK) {
            if (GEM_POWER != null) return; // Another thread initialized while we waited

            // Build into local maps first, then assign to volatile fields
            Map<Identifier, Integer> power = new HashMap<>();
            Map<Identifier, Identifier> blockToGem = new HashMap<>();
            Set<Identifier> excluded = new HashSet<>();
            Map<Identifier, Integer> boostChance = new HashMap<>();
            Map<Identifier, Integer> selectionWeight = new HashMap<>();
            List<Identifier> boostable = new ArrayList<>();

            // Populate gem power, boost chance, and selection weight maps
            for (GemData.GemEntry gem : GemData.gems()) {
                // A gem entry whose item is not in the item registry is left out of every map, so
                // it cannot be inserted, burned or picked as a boost.
                Identifier id = Identifier.fromNamespaceAndPath(gem.namespace(), gem.path());
                // Only add if the item is actually registered
                if (BuiltInRegistries.ITEM.containsKey(id)) {
                    power.put(id, gem.power());
                    boostChance.put(id, gem.boostChance());
                    selectionWeight.put(id, gem.selectionWeight());
                    boostable.add(id); // All gems are boostable
                }
            }

            // Populate block-to-gem mappings (blocks are worth their gem's power times blockMultiplier)
            for (GemData.BlockEntry block : GemData.blocks()) {
                Identifier blockId = Identifier.fromNamespaceAndPath(block.namespace(), block.path());
                Identifier gemId = Identifier.fromNamespaceAndPath(block.gemNamespace(), block.gemPath());
                // Only add if the block is registered and its gem is known
                if (BuiltInRegistries.ITEM.containsKey(blockId) && power.containsKey(gemId)) {
                    // Example: a gem of power 100 with a block multiplier of 8.5 gives its block
                    // 850, and the cast truncates any fraction. Blocks never enter the selection
                    // weights or the boostable list, so a block is never the boosted id itself; it
                    // can only match through its gem.
                    int gemPower = power.get(gemId);
                    power.put(blockId, (int)(gemPower * GemData.blockMultiplier()));
                    blockToGem.put(blockId, gemId);
                }
            }

            // Populate essence items (already have proper power values)
            for (GemData.EssenceEntry essence : GemData.essences()) {
                // An essence entry overwrites any earlier power under the same id. Essences never
                // enter selectionWeight or boostable, so they can start a boost but are never
                // chosen as the boosted gem.
                Identifier useId = Identifier.fromNamespaceAndPath("melvinia", essence.path());
                power.put(useId, essence.power());

                // Essences with a boost chance can trigger boosts
                if (essence.boostChance() > 0) {
                    boostChance.put(useId, essence.boostChance());
                } else {
                    // Essences without boost chance are excluded from boost checks
                    excluded.add(useId);
                }
            }

            // Publish all fields
            BLOCK_TO_GEM = blockToGem;
            POOL_EXCLUDED = excluded;
            GEM_BOOST_CHANCE = boostChance;
            GEM_SELECTION_WEIGHT = selectionWeight;
            BOOSTABLE_GEMS = List.copyOf(boostable); // Immutable copy for thread safety
            GEM_POWER = power; // Assign main map last - its non-nullness is the initialization signal
        }
    }

    /**
     * Each of the six getters runs the lazy build first, so callers need no separate
     * initialization step.
     */
    private static Map<Identifier, Integer> getGemPower() {
        initializeGemData();
        return GEM_POWER;
    }

    private static Map<Identifier, Identifier> getBlockToGem() {
        initializeGemData();
        return BLOCK_TO_GEM;
    }

    private static Set<Identifier> getPoolExcluded() {
        initializeGemData();
        return POOL_EXCLUDED;
    }

    private static Map<Identifier, Integer> getGemBoostChance() {
        initializeGemData();
        return GEM_BOOST_CHANCE;
    }

    private static List<Identifier> getBoostableGems() {
        initializeGemData();
        return BOOSTABLE_GEMS;
    }

    private static Map<Identifier, Integer> getGemSelectionWeight() {
        initializeGemData();
        return GEM_SELECTION_WEIGHT;
    }

    /**
     * NonNullList refuses nulls, so empty slots hold ItemStack.EMPTY, and every slot check uses
     * isEmpty rather than a null test.
     */
    private final NonNullList<ItemStack> inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    /**
     * Upper bound for tablePower. It is applied on every gem added and when power is loaded from
     * NBT or from item components.
     */
    private static final int MAX_TABLE_POWER = 2147383647;
    private static final double TAINT_MODIFIER_PER_POINT = 0.005;
    private static final double TAINT_MULTIPLIER_MIN = 0.5;
    private static final double TAINT_MULTIPLIER_MAX = 1.5;
    private static final int TAINT_GAIN_NUMERATOR = 3;
    private static final int TAINT_GAIN_DENOMINATOR = 1000;

    /**
     * Raised only by consumeGemBulk, and lowered by performUpgrade and performTransformation after
     * their power check passes.
     */
    private int tablePower = 0;
    /**
     * boostedGem and boostedGemIndex name the same entry of the boostable list, and
     * boostMultiplier is applied in getGemPower. A boost counts as active only while
     * boostUsesRemaining is above zero, and clearBoost resets all four fields together.
     */
    private net.minecraft.resources.Identifier boostedGem = null;
    private int boostedGemIndex = -1; // Index of currently boosted gem in boostableGems list
    private float boostMultiplier = 1.0f;
    private int boostUsesRemaining = 0;

    /**
     * Holds the last player to open the screen and that player's effective taint, where a positive
     * purity replaces taint as its negative. The values are shared by every viewer, so
     * getRequiredPower and the plain delegate reflect whoever opened the screen or upgraded most
     * recently.
     */
    private UUID currentPlayer = null;
    private int currentPlayerTaint = 0;

    // Lucky wheel
    private int lastWinnerIndex = -1;
    /**
     * lastWinnerIndex is the modifier index chosen by the last upgrade, or -1. lastBonusPercent is
     * 50 when that upgrade placed a red star and 25 otherwise. Both reset when the item slot's
     * contents are removed or replaced with a different item.
     */
    private int lastBonusPercent = 0;

    // Item lock system
    private boolean itemLocked = false;

    // Ectoglyph grants its reward when the round completes
    private boolean glyphPending = false;

    // Infusion timing
    private int infusionTicksRemaining = 0;
    /**
     * The total is kept beside the remaining count so getInfusionProgress can form a fraction.
     * positiveAffixCount is set only for upgrades and is zero during transformations.
     */
    private int infusionTotalTicks = 0;
    private int positiveAffixCount = 0;

    // Server-only transient, not persisted: lost on unload/restart.
    private UUID pendingAdvancementPlayerUuid = null;
    /**
     * Id and criterion that finishInfusion passes to AdvancementHelper.grant. The UUID is looked
     * up in the server's player list at that point, so a player who has logged off by then gets
     * nothing. A later queue overwrites an earlier one.
     */
    private String pendingAdvancementId = null;
    private String pendingAdvancementCriterion = null;

    /**
     * Computes every value on each get instead of storing it, so the screen always sees live
     * state. Example for the split pairs: a tablePower of 70000 gives a low half of 70000 & 0xFFFF
     * = 4464 and a high half of 70000 >> 16 = 1. Taint-dependent entries use currentPlayerTaint
     * here; createMenu wraps this delegate to substitute each viewer's own taint.
     */
    private final ContainerData propertyDelegate = new ContainerData() {
        @Override
        public int get(int index) {
            int power = tablePower;
            int requiredPower = getRequiredPower();
            return switch (index) {
                case PROP_POWER_LOW -> power & 0xFFFF;
                case PROP_POWER_HIGH -> (power >> 16) & 0xFFFF;
                case PROP_REQUIRED_LOW -> requiredPower & 0xFFFF;
                case PROP_REQUIRED_HIGH -> (requiredPower >> 16) & 0xFFFF;
                case PROP_ITEM_LEVEL -> getCurrentItemLevel();  // -1=no class item, else infusion level
                case PROP_TAINT -> currentPlayerTaint;
                case PROP_LAST_WINNER -> lastWinnerIndex;  // -1=none, 0+=affix index
                case PROP_ITEM_LOCKED -> itemLocked ? 1 : 0;
                case PROP_GEM_POWER -> getGemPower(inventory.get(GEM_SLOT)) & 0xFFFF;  // 0 means not a valid gem
                case PROP_LEVEL4_UNLOCKED -> isLevel4Unlocked() ? 1 : 0;
                case PROP_LAST_BONUS_PERCENT -> lastBonusPercent;
                case PROP_INFUSION_TICKS_REMAINING -> infusionTicksRemaining;
                case PROP_INFUSION_TOTAL_TICKS -> infusionTotalTicks;
                case PROP_POSITIVE_AFFIX_COUNT -> positiveAffixCount;
                case PROP_IS_GEM_BOOSTED -> isBoostedGem(inventory.get(GEM_SLOT)) ? 1 : 0;
                case PROP_BOOST_USES_REMAINING -> boostUsesRemaining;
                // Scaled by 100 and truncated, so a multiplier of 2.734 syncs as 273 and the idle
                // 1.0 syncs as 100.
                case PROP_BOOST_MULTIPLIER -> (int)(boostMultiplier * 100);
                case PROP_BOOSTED_GEM_INDEX -> boostedGemIndex;
                case PROP_GEM_POWER_HIGH -> (getGemPower(inventory.get(GEM_SLOT)) >> 16) & 0xFFFF;
                case PROP_INFUSE_VERDICT -> verdictAt(currentPlayerTaint).ordinal();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Read-only: state is authoritative server-side, client writes are ignored.
        }

        @Override
        public int getCount() {
            return PROP_COUNT;
        }
    };

    public InfusionTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.INFUSION_TABLE, pos, state);
    }

    public Component getDisplayName() {
        return Component.translatable("block.melvinia.infusion_table");
    }

    /**
     * Refreshes currentPlayer and currentPlayerTaint before building the snapshot, so required
     * power is computed at this player's taint. Example: taint 40 with purity 12 becomes -12; with
     * purity 0 it stays 40. The snapshot passes full ints rather than 16-bit halves, and it
     * carries no verdict.
     */
    @Override
    public InfusionTableScreenHandler.Data getScreenOpeningData(ServerPlayer player) {
        // Track current player for taint modifier
        this.currentPlayer = player.getUUID();
        this.currentPlayerTaint = PlayerTaintData.getTaint(player);
        int purity = PlayerTaintData.getPurity(player);
        if (purity > 0) {
            this.currentPlayerTaint = -purity;
        }

        return new InfusionTableScreenHandler.Data(
                worldPosition,
                tablePower,
                getRequiredPower(),
                getCurrentItemLevel(),
                currentPlayerTaint,
                lastWinnerIndex,  // resultIndex for wheel animation
                itemLocked ? 1 : 0,
                getGemPower(inventory.get(GEM_SLOT)),
                isLevel4Unlocked() ? 1 : 0,
                lastBonusPercent,
                infusionTicksRemaining,
                infusionTotalTicks,
                positiveAffixCount,
                isBoostedGem(inventory.get(GEM_SLOT)) ? 1 : 0,
                boostUsesRemaining,
                (int)(boostMultiplier * 100),
                boostedGemIndex
        );
    }

    /**
     * Unlike propertyDelegate, the wrapper reads taint and purity on every get for the four
     * taint-dependent slots. A viewer's cost and verdict therefore follow their own taint, even
     * while another player holds currentPlayerTaint. For a player that is not a ServerPlayer,
     * every get falls through to the shared delegate; set and getCount pass through unchanged, so
     * writes stay ignored.
     */
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Track current player for taint modifier
        this.currentPlayer = player.getUUID();
        if (player instanceof ServerPlayer serverPlayer) {
            this.currentPlayerTaint = PlayerTaintData.getTaint(serverPlayer);
            int purity = PlayerTaintData.getPurity(serverPlayer);
            if (purity > 0) {
                this.currentPlayerTaint = -purity;
            }
        }
        // Wrap propertyDelegate to return fresh taint/requiredPower values for the current player
        ContainerData playerAwareData = new ContainerData() {
            @Override
            public int get(int slot) {
                if (player instanceof ServerPlayer serverPlayer) {
                    if (slot == PROP_TAINT || slot == PROP_REQUIRED_LOW || slot == PROP_REQUIRED_HIGH || slot == PROP_INFUSE_VERDICT) {
                        int taint = PlayerTaintData.getTaint(serverPlayer);
                        int purity = PlayerTaintData.getPurity(serverPlayer);
                        int effectiveTaint = purity > 0 ? -purity : taint;
                        if (slot == PROP_TAINT) return effectiveTaint;
                        if (slot == PROP_INFUSE_VERDICT) return verdictAt(effectiveTaint).ordinal();
                        int reqPower = getRequiredPowerForTaint(effectiveTaint);
                        if (slot == PROP_REQUIRED_LOW) return reqPower & 0xFFFF;
                        if (slot == PROP_REQUIRED_HIGH) return (reqPower >> 16) & 0xFFFF;
                    }
                }
                return propertyDelegate.get(slot);
            }

            @Override
            public void set(int index, int value) {
                propertyDelegate.set(index, value);
            }

            @Override
            public int getCount() {
                return propertyDelegate.getCount();
            }
        };
        return new InfusionTableScreenHandler(containerId, inventory, this, playerAwareData, worldPosition);
    }

    /**
     * Clears currentPlayer only if the closing player is the one recorded, so a second viewer
     * closing does not erase the first. currentPlayerTaint keeps its last value.
     */
    public void onScreenClosed(Player player) {
        if (currentPlayer != null && currentPlayer.equals(player.getUUID())) {
            currentPlayer = null;
        }
    }

    /**
     * Returns 0 for any item outside the power map, which callers treat as not fuel. A boosted
     * stack is multiplied and truncated: a base of 200 with a 2.5 multiplier gives 500. For a
     * block, the boost multiplies the block's already multiplied power.
     */
    public int getGemPower(ItemStack stack) {
        net.minecraft.resources.Identifier id = stack.typeHolder().unwrapKey()
                .map(key -> key.identifier())
                .orElse(null);
        if (id == null || !getGemPower().containsKey(id)) return 0;
        int basePower = getGemPower().get(id);
        // Apply boost multiplier if this is the boosted gem
        if (isBoostedGem(stack)) {
            return (int)(basePower * boostMultiplier);
        }
        return basePower;
    }

    /**
     * A block counts as boosted when its gem is the boosted id, found through the block-to-gem
     * map; other ids are compared as themselves. Returns false once no uses remain, even if
     * boostedGem is still set.
     */
    private boolean isBoostedGem(ItemStack stack) {
        if (boostedGem == null || boostUsesRemaining <= 0) return false;
        net.minecraft.resources.Identifier id = stack.typeHolder().unwrapKey()
                .map(key -> key.identifier())
                .orElse(null);
        if (id == null) return false;
        // For blocks, check if their corresponding gem is boosted
        net.minecraft.resources.Identifier gemId = getBlockToGem().getOrDefault(id, id);
        return boostedGem.equals(gemId);
    }

    /**
     * Rolls only while no boost is active. A block rolls nine times at its gem's chance and stops
     * at the first hit. At a 5 percent chance, a block therefore starts a boost with probability 1
     * - 0.95^9, about 37 percent, against 5 percent for a single gem. Ids without a chance entry
     * fall back to 5.
     */
    private void checkForBoost(ItemStack stack) {
        if (boostUsesRemaining > 0) return; // Already boosted, don't stack

        net.minecraft.resources.Identifier id = stack.typeHolder().unwrapKey()
                .map(key -> key.identifier())
                .orElse(null);
        if (id == null) return;

        // Essences without a boost chance never trigger a boost
        if (getPoolExcluded().contains(id)) return;

        // Get the gem ID (blocks count as their gem)
        net.minecraft.resources.Identifier gemId = getBlockToGem().getOrDefault(id, id);

        int chance = getGemBoostChance().getOrDefault(gemId, 5);

        // Blocks count as 9 consumption events for chain-reaction math
        int consumptionEvents = getBlockToGem().containsKey(id) ? 9 : 1;

        for (int i = 0; i < consumptionEvents; i++) {
            if (ThreadLocalRandom.current().nextInt(100) < chance) {
                triggerBoost();
                break;
            }
        }
    }

    /**
     * Draws the boosted gem by weight, then rolls a multiplier uniformly in [2, 4) and a use count
     * from 3 to 7. Example: weights 10, 30 and 60 give a total of 100; a roll of 35 is not below
     * the cumulative 10 but is below 40, so index 1 wins. boostedGemIndex starts at 0 so it holds
     * a valid index even if the loop never breaks.
     */
    private void triggerBoost() {
        List<net.minecraft.resources.Identifier> boostableGems = getBoostableGems();
        if (boostableGems.isEmpty()) return;

        // Calculate total weight for weighted random selection
        int[] weights = new int[boostableGems.size()];
        int totalWeight = 0;
        for (int i = 0; i < boostableGems.size(); i++) {
            net.minecraft.resources.Identifier gemId = boostableGems.get(i);
            weights[i] = getGemSelectionWeight().getOrDefault(gemId, 10);
            totalWeight += weights[i];
        }

        // When every weight is zero there is nothing to draw from, and nextInt rejects a bound of
        // zero, so no boost starts.
        if (totalWeight <= 0) return;

        // Weighted random selection: pick a random value in [0, totalWeight)
        int roll = ThreadLocalRandom.current().nextInt(totalWeight);
        int cumulative = 0;
        boostedGemIndex = 0;
        for (int i = 0; i < weights.length; i++) {
            cumulative += weights[i];
            if (roll < cumulative) {
                boostedGemIndex = i;
                break;
            }
        }

        boostedGem = boostableGems.get(boostedGemIndex);
        boostMultiplier = 2.0f + ThreadLocalRandom.current().nextFloat() * 2.0f; // 2x-4x
        boostUsesRemaining = 3 + ThreadLocalRandom.current().nextInt(5); // 3-7 uses
        BlockEntityUtil.markDirtyAndSync(this);
    }

    /**
     * Resets all four boost fields to their idle values and syncs, so the screen's boost display
     * clears at once.
     */
    private void clearBoost() {
        boostedGem = null;
        boostedGemIndex = -1;
        boostMultiplier = 1.0f;
        boostUsesRemaining = 0;
        BlockEntityUtil.markDirtyAndSync(this);
    }

    /**
     * Single-gem form of consumeGemBulk; the returned count is discarded.
     */
    public synchronized void consumeGem(Player player) {
        consumeGemBulk(player, 1);
    }

    /**
     * Consume up to `count` gems from the gem slot in a single mutation, applying each
     * gem's power + boost + chain check. Returns the number actually consumed.
     */
    public synchronized int consumeGemBulk(Player player, int count) {
        // Requests above 10 are cut to 10, and zero or negative counts consume nothing. The loop
        // also stops at an empty slot or at the first stack worth no power, so the return value
        // can be lower than requested.
        int safeCount = Math.min(count, 10); // At most 10 per call
        int consumed = 0;
        for (int i = 0; i < safeCount; i++) {
            ItemStack gemStack = inventory.get(GEM_SLOT);
            if (gemStack.isEmpty()) break;
            // Power is read before the boost use is counted, so the use that exhausts a boost is
            // still multiplied. The add below is done in long and then clamped: a table at
            // 2,147,000,000 receiving 500,000 stops at MAX_TABLE_POWER instead of wrapping to a
            // negative value.
            int power = getGemPower(gemStack);
            if (power <= 0) break;

            // Clamp to the power ceiling on every add
            tablePower = (int) Math.min((long) tablePower + power, MAX_TABLE_POWER);

            // Decrement boost uses if this was a boosted gem
            if (isBoostedGem(gemStack)) {
                // When this gem spends the last use, clearBoost runs before checkForBoost, so the
                // same gem can immediately roll a new boost. While uses remain, checkForBoost
                // returns without rolling.
                boostUsesRemaining--;
                if (boostUsesRemaining <= 0) {
                    clearBoost();
                }
            }

            checkForBoost(gemStack);
            // shrink acts on the live slot stack, so the next iteration reads the reduced count,
            // and an emptied stack ends the loop.
            gemStack.shrink(1);
            consumed++;
        }
        if (consumed > 0) BlockEntityUtil.markDirtyAndSync(this);
        return consumed;
    }

    /**
     * Returns -1 when the slot is empty or the item has no class data, meaning it cannot be
     * upgraded at all. Returns 0 for a class item that was never infused, and otherwise the stored
     * infusion level.
     */
    private int getCurrentItemLevel() {
        ItemStack stack = inventory.get(ITEM_SLOT);
        if (stack.isEmpty() || !stack.has(ModComponents.CLASS_DATA)) return -1;

        ModComponents.ItemInfusionData infusionData = stack.get(ModComponents.ITEM_INFUSION);
        return infusionData != null ? infusionData.level() : 0;
    }

    /**
     * Reads the unlock flag from the infusion data only; an item with no infusion data is treated
     * as capped at level 3.
     */
    private boolean isLevel4Unlocked() {
        ItemStack stack = inventory.get(ITEM_SLOT);
        if (stack.isEmpty()) return false;

        ModComponents.ItemInfusionData infusionData = stack.get(ModComponents.ITEM_INFUSION);
        if (infusionData == null) return false;

        return infusionData.isLevel4Unlocked();
    }

    /**
     * A transformation cost takes precedence over an upgrade cost for any item that has one. For
     * upgrades the cost follows the current level: an item at level 2 needs COST_LEVEL_3, which is
     * 22000. An item at level 3 needs COST_LEVEL_4 only with the unlock flag, and gets 0
     * otherwise. A result of 0 means there is nothing to pay for, not a free upgrade.
     */
    public int getRequiredPower() {
        // Check if it's a transformable item first
        int transformCost = getTransformationCost();
        if (transformCost > 0) {
            return (int) Math.ceil(transformCost * calculateTaintMultiplier());
        }

        int level = getCurrentItemLevel();
        // Level 4 max only if unlocked, otherwise max level is 3
        int maxLevel = isLevel4Unlocked() ? 4 : 3;
        if (level < 0 || level >= maxLevel) return 0; // Empty slot or max level reached

        int baseCost = switch (level) {
            case 0 -> COST_LEVEL_1;
            case 1 -> COST_LEVEL_2;
            case 2 -> COST_LEVEL_3;
            case 3 -> COST_LEVEL_4;
            default -> 0;
        };
        // Apply taint modifier to cost
        return (int) Math.ceil(baseCost * calculateTaintMultiplier());
    }

    /**
     * Counterpart of {@link #getRequiredPower()}: the infuse cost computed against a
     * specific taint value rather than {@code currentPlayerTaint}.
     */
    public int getRequiredPowerForTaint(int taint) {
        // Repeats getRequiredPower's branches at the given taint. The two must change together so
        // that each viewer's displayed cost matches what performUpgrade charges.
        int transformCost = getTransformationCost();
        if (transformCost > 0) {
            return (int) Math.ceil(transformCost * calculateTaintMultiplierFor(taint));
        }

        int level = getCurrentItemLevel();
        int maxLevel = isLevel4Unlocked() ? 4 : 3;
        if (level < 0 || level >= maxLevel) return 0;

        int baseCost = switch (level) {
            case 0 -> COST_LEVEL_1;
            case 1 -> COST_LEVEL_2;
            case 2 -> COST_LEVEL_3;
            case 3 -> COST_LEVEL_4;
            default -> 0;
        };
        return (int) Math.ceil(baseCost * calculateTaintMultiplierFor(taint));
    }

    /**
     * Reads the shared currentPlayerTaint, so its result depends on who last opened the screen or
     * upgraded.
     */
    private double calculateTaintMultiplier() {
        return calculateTaintMultiplierFor(currentPlayerTaint);
    }

    // Costs are currently not scaled by taint
    private double calculateTaintMultiplierFor(int taint) {
        // With the factor fixed at 1.0, the Math.ceil wrappers in the cost paths return the base
        // integer cost unchanged, and the taint argument goes unread.
        return 1.0;
    }

    /**
     * Ignores the affix count and returns RACE_DURATION_TICKS, so every upgrade runs the same
     * 190-tick countdown.
     */
    public int calculateInfusionDuration(int positiveAffixes) {
        return RACE_DURATION_TICKS;
    }

    /**
     * Counts the class modifiers not flagged negative. A count of zero blocks an upgrade through
     * NO_ATTRIBUTE, because the draw in performUpgrade picks only from these modifiers.
     */
    private int countPositiveAffixes() {
        ItemStack stack = inventory.get(ITEM_SLOT);
        if (stack.isEmpty()) return 0;

        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return 0;

        int count = 0;
        for (ModComponents.AttributeModifierData mod : classData.modifiers()) {
            if (!mod.isNegative()) count++;
        }
        return count;
    }

    // Infuse gate verdict, computed server-side and synced by ordinal via PROP_INFUSE_VERDICT,
    // so the declaration order must stay stable. NOTHING means not applicable.
    public enum InfuseVerdict { NOTHING, READY, BUSY, AT_LIMIT, NO_POWER, NO_PURITY, NO_ATTRIBUTE }

    // Verdict at a specific taint, so each viewer sees the cost at their own taint.
    public InfuseVerdict verdictAt(int taint) {
        // The empty slot is checked before the lock, so an empty table reads NOTHING even
        // mid-countdown. A transform verdict other than READY falls through to the upgrade verdict
        // when the item also has class data. Example: a class item whose transformation lacks
        // power but whose upgrade is affordable reads READY, as an upgrade.
        ItemStack stack = inventory.get(ITEM_SLOT);
        if (stack.isEmpty()) return InfuseVerdict.NOTHING;
        if (itemLocked || isInfusionInProgress()) return InfuseVerdict.BUSY;

        InfuseVerdict t = getTransformationCost() > 0 ? transformVerdict(taint) : InfuseVerdict.NOTHING;
        if (t != InfuseVerdict.READY && stack.get(ModComponents.CLASS_DATA) != null)
            return upgradeVerdict(taint);
        return t;
    }

    /**
     * Only progression recipes can reach AT_LIMIT: a rhabdos or lucky gem once empowered, or any
     * other item once its minecart speed level, which defaults to 1, reaches 10. Glyph-infusable
     * items skip the limit check. Otherwise only power decides, at the given taint.
     */
    private InfuseVerdict transformVerdict(int taint) {
        ItemStack stack = inventory.get(ITEM_SLOT);
        // Progression recipes (output equals input) are at their limit once fully empowered.
        if (!stack.isEmpty() && !GlyphInfusion.infusable(stack)) {
            TransformationRecipes.Recipe recipe = TransformationRecipes.findByInput(
                    stack.typeHolder().unwrapKey().map(k -> k.identifier().toString()).orElse(""));
            if (recipe != null && recipe.inputItemIds().contains(recipe.outputItemId())) {
                if (stack.getItem() instanceof RhabdosItem) { if (RhabdosItem.isEmpowered(stack)) return InfuseVerdict.AT_LIMIT; }
                else if (stack.getItem() instanceof LuckyGemItem) { if (LuckyGemItem.isEmpowered(stack)) return InfuseVerdict.AT_LIMIT; }
                else if (stack.getOrDefault(ModComponents.MINECART_SPEED_LEVEL, 1) >= 10) return InfuseVerdict.AT_LIMIT;
            }
        }
        // Same cost performTransformation charges
        int cost = (int) Math.ceil(getTransformationCost() * calculateTaintMultiplierFor(taint));
        return tablePower < cost ? InfuseVerdict.NO_POWER : InfuseVerdict.READY;
    }

    /**
     * The order decides what the screen reports. No class item gives NOTHING, and a capped item
     * gives AT_LIMIT even with no power. An item without positive affixes gives NO_ATTRIBUTE
     * before power is compared.
     */
    private InfuseVerdict upgradeVerdict(int taint) {
        int level = getCurrentItemLevel();
        if (level < 0) return InfuseVerdict.NOTHING;
        if (level >= (isLevel4Unlocked() ? 4 : 3)) return InfuseVerdict.AT_LIMIT;
        // Checked before power
        if (countPositiveAffixes() == 0) return InfuseVerdict.NO_ATTRIBUTE;
        if (tablePower < getRequiredPowerForTaint(taint)) return InfuseVerdict.NO_POWER;
        return InfuseVerdict.READY;
    }

    /**
     * Rescales every modifier from its effective base value for the new level, using the per-affix
     * star counts kept in ITEM_INFUSION. Example with three modifiers and no prior data: stars
     * start at 0,0,0, and winner 1 makes them 0,1,0. At new level 4 with no red star yet, index 1
     * becomes the red star and true is returned. A winner of -1 or out of range adds no star. The
     * level-4 unlock flag carries over from existing data.
     */
    public static boolean applyInfusion(ItemStack stack, ModComponents.ClassData classData, int newLevel, int winnerIndex) {
        // Get or create star counts list
        ModComponents.ItemInfusionData existingData = stack.get(ModComponents.ITEM_INFUSION);
        // Works on a new list rather than the component's own. The padding below keeps an entry
        // for each current modifier, because the rescale loop reads starCounts.get(i) for every
        // modifier.
        List<Integer> starCounts = existingData != null ? new ArrayList<>(existingData.starCounts()) : new ArrayList<>();

        // Ensure list is large enough
        while (starCounts.size() < classData.modifiers().size()) {
            starCounts.add(0);
        }

        // Increment star count for winner
        if (winnerIndex >= 0 && winnerIndex < starCounts.size()) {
            starCounts.set(winnerIndex, starCounts.get(winnerIndex) + 1);
        }

        // Check for red star
        int redStarIndex = (existingData != null && existingData.hasRedStar()) ? existingData.redStar() : -1;

        // Level 4 grants a red star to the winning affix if none exists yet
        boolean redStarApplied = newLevel == 4 && redStarIndex == -1 && winnerIndex >= 0;
        if (redStarApplied) {
            redStarIndex = winnerIndex;
        }

        // Update all modifiers with new scaled values
        List<ModComponents.AttributeModifierData> updatedModifiers = new ArrayList<>();
        for (int i = 0; i < classData.modifiers().size(); i++) {
            ModComponents.AttributeModifierData mod = classData.modifiers().get(i);
            double newValue = ClassRoller.infusedValue(mod.getEffectiveBaseValue(), newLevel, starCounts.get(i), i == redStarIndex);
            updatedModifiers.add(mod.withValue(newValue));
        }

        // Save updated class data with new modifiers
        stack.set(ModComponents.CLASS_DATA, classData.withModifiers(updatedModifiers));

        // Update infusion data
        boolean keepLevel4Unlocked = existingData != null && existingData.level4Unlocked();
        stack.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(newLevel, starCounts, keepLevel4Unlocked, redStarIndex));

        return redStarApplied;  // Return true if red star was applied
    }

    /**
     * Returns -1 when nothing happened, 0 after starting a transformation, or the winning modifier
     * index after an upgrade. The upgrade path refreshes this player's taint, checks the same
     * verdict the screen shows, charges the cost, and applies the new level to the item at once.
     * It then locks the item and starts the countdown; only the advancement and the unlock wait
     * for finishInfusion.
     */
    public synchronized int performUpgrade(Player player) {
        if (itemLocked) return -1;

        // Refresh per-player cost cache so getRequiredPower()/verdictAt() read this player's taint
        if (player instanceof ServerPlayer serverPlayer) {
            currentPlayerTaint = PlayerTaintData.getTaint(serverPlayer);
            int purity = PlayerTaintData.getPurity(serverPlayer);
            if (purity > 0) currentPlayerTaint = -purity;
        }

        // Same gate the screen's verdict display uses
        if (verdictAt(currentPlayerTaint) != InfuseVerdict.READY) return -1;

        // Cleared before branching so that a transformation, which sets no winner, does not leave
        // the previous upgrade's wheel result on screen.
        lastWinnerIndex = -1;
        lastBonusPercent = 0;

        // Check transformation first
        if (canTransform()) {
            return performTransformation(player) ? 0 : -1;
        }

        // Normal class infusion
        int currentLevel = getCurrentItemLevel();
        int maxLevel = isLevel4Unlocked() ? 4 : 3;
        if (currentLevel < 0 || currentLevel >= maxLevel) return -1;

        int cost = getRequiredPower();
        if (tablePower < cost) return -1;

        ItemStack itemStack = inventory.get(ITEM_SLOT);
        ModComponents.ClassData classData = itemStack.get(ModComponents.CLASS_DATA);
        if (classData == null) return -1;

        int currentPositiveCount = countPositiveAffixes();
        if (currentPositiveCount == 0) return -1;  // No positive affixes = no upgrade

        // Lock item during infusion
        itemLocked = true;

        // Subtracted only after every check above has passed, so a refused attempt never spends
        // power.
        tablePower -= cost;

        int targetLevel = currentLevel + 1;

        // Lucky wheel - pick a random affix from all positive affixes
        int winnerIndex = -1;
        // Collects indices into the full modifier list, so the winner names the same position that
        // applyInfusion and the star counts use, not a position among positive modifiers only.
        List<Integer> positiveIndices = new ArrayList<>();
        for (int i = 0; i < classData.modifiers().size(); i++) {
            if (!classData.modifiers().get(i).isNegative()) {
                positiveIndices.add(i);
            }
        }

        // Store positive affix count for wheel rendering
        positiveAffixCount = positiveIndices.size();

        // Here level is the block entity's world, not the item's level. Without a world no winner
        // is drawn, and the infusion proceeds with -1, which adds no star.
        if (!positiveIndices.isEmpty() && level != null) {
            winnerIndex = positiveIndices.get(level.getRandom().nextInt(positiveIndices.size()));
        }

        boolean redStarWon = applyInfusion(itemStack, classData, targetLevel, winnerIndex);

        lastWinnerIndex = winnerIndex;
        lastBonusPercent = redStarWon ? 50 : 25;  // Store for animation

        // Queue infusion advancement, granted when the infusion finishes. Transient
        // server state, not persisted.
        if (player instanceof ServerPlayer serverPlayer) {
            // Only target levels 1 to 4 queue an advancement, and the criterion name is built from
            // the same number. For example, target 3 queues infusion_level_3 with reached_level_3.
            String advId = switch (targetLevel) {
                case 1 -> "infusion_level_1";
                case 2 -> "infusion_level_2";
                case 3 -> "infusion_level_3";
                case 4 -> "infusion_level_4";
                default -> null;
            };
            if (advId != null) {
                this.pendingAdvancementPlayerUuid = serverPlayer.getUUID();
                this.pendingAdvancementId = advId;
                this.pendingAdvancementCriterion = "reached_level_" + targetLevel;
            }
        }

        // Start infusion with calculated duration
        if (level != null && !level.isClientSide()) {
            level.playSound(null, worldPosition, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0f, 1.2f);
        }

        // Setting both counters makes getInfusionProgress start at 0 and lets serverTick count
        // down to finishInfusion.
        int duration = calculateInfusionDuration(positiveAffixCount);
        infusionTotalTicks = duration;
        infusionTicksRemaining = duration;
        setLit(true);

        BlockEntityUtil.markDirtyAndSync(this);
        return winnerIndex;
    }

    /**
     * The stale-lock release runs first, so a lock loaded without a countdown is freed on the next
     * tick. A running countdown syncs every 10 ticks: from 190, syncs happen at 180, 170 and so on
     * down to 10. The step to 0 calls finishInfusion, which syncs by itself.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, InfusionTableBlockEntity entity) {
        // A lock with no running timer (e.g. after a reload) is released so the item is not
        // trapped, and any pending glyph is granted.
        if (entity.itemLocked && entity.infusionTicksRemaining <= 0) {
            entity.itemLocked = false;
            entity.infusionTotalTicks = 0;
            entity.positiveAffixCount = 0;
            entity.setLit(false);
            entity.grantPendingGlyph();
            BlockEntityUtil.markDirtyAndSync(entity);
        }

        // Handle infusion timing
        if (entity.infusionTicksRemaining > 0) {
            entity.infusionTicksRemaining--;

            if (entity.infusionTicksRemaining <= 0) {
                entity.finishInfusion();
            } else if (entity.infusionTicksRemaining % 10 == 0) {
                // Periodic sync every 0.5s
                BlockEntityUtil.markDirtyAndSync(entity);
            }
        }
    }

    /**
     * Completes a pending ectoglyph infusion if the item is still infusable.
     */
    private void grantPendingGlyph() {
        // The flag is cleared before infusing, so a glyph is granted at most once per round. If
        // the item in the slot is no longer infusable, the pending glyph is dropped with no
        // effect.
        if (!glyphPending) return;
        glyphPending = false;
        ItemStack itemStack = inventory.get(ITEM_SLOT);
        if (GlyphInfusion.infusable(itemStack)) {
            GlyphInfusion.infuse(itemStack);
        }
    }

    /**
     * Server-only. Changes the block state only when it has a LIT property that differs, which
     * avoids a block update on every call. Block.UPDATE_ALL notifies neighbours and clients.
     */
    private void setLit(boolean lit) {
        if (level == null || level.isClientSide()) return;
        BlockState currentState = level.getBlockState(worldPosition);
        if (currentState.hasProperty(BlockStateProperties.LIT)
                && currentState.getValue(BlockStateProperties.LIT) != lit) {
            level.setBlock(worldPosition, currentState.setValue(BlockStateProperties.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /**
     * Runs the full completion, so a pending glyph and a queued advancement are still granted when
     * ending early.
     */
    public void unlockItem() {
        // Ends the infusion immediately
        finishInfusion();
    }

    /**
     * Unlocks and resets the counters, darkens the block, grants the glyph, then grants and clears
     * the queued advancement. The advancement fields are cleared whether or not the player was
     * found online, so a missed grant is not retried.
     */
    private void finishInfusion() {
        itemLocked = false;
        infusionTicksRemaining = 0;
        infusionTotalTicks = 0;
        positiveAffixCount = 0;
        setLit(false);

        // Complete any pending ectoglyph infusion
        grantPendingGlyph();

        // Grant any queued infusion/transformation advancement now that
        // the infusion has finished (server-only).
        if (pendingAdvancementPlayerUuid != null && pendingAdvancementId != null && level != null && level.getServer() != null) {
            ServerPlayer sp = level.getServer().getPlayerList().getPlayer(pendingAdvancementPlayerUuid);
            if (sp != null) {
                AdvancementHelper.grant(sp, pendingAdvancementId, pendingAdvancementCriterion);
            }
            pendingAdvancementPlayerUuid = null;
            pendingAdvancementId = null;
            pendingAdvancementCriterion = null;
        }

        BlockEntityUtil.markDirtyAndSync(this);
    }

    public boolean isInfusionInProgress() {
        return infusionTicksRemaining > 0;
    }

    /**
     * The lock and the countdown normally move together, but after a load the lock can be set with
     * no countdown. The slot guards below therefore check both.
     */
    public boolean isItemLocked() {
        return itemLocked;
    }

    /**
     * Glyph infusion takes priority over a recipe for the same item. Both costs scale with stack
     * size: a glyph cost of 300 on a stack of 4 costs 1200, computed in long and capped at
     * Integer.MAX_VALUE. The recipe product uses plain int arithmetic. Returns 0 when neither
     * applies, which callers read as not transformable.
     */
    public int getTransformationCost() {
        ItemStack itemStack = inventory.get(ITEM_SLOT);
        if (itemStack.isEmpty()) return 0;

        if (GlyphInfusion.infusable(itemStack)) {
            return (int) Math.min((long) GlyphInfusion.cost(itemStack) * itemStack.getCount(), Integer.MAX_VALUE);
        }

        TransformationRecipes.Recipe recipe = TransformationRecipes.findByInput(
                itemStack.typeHolder().unwrapKey().map(key -> key.identifier().toString()).orElse(""));
        if (recipe == null) return 0;

        return recipe.powerCost() * itemStack.getCount();
    }

    /**
     * Covers the recipe path only, not glyph infusion, and scales with stack size like the power
     * cost.
     */
    public int getTransformationPurityCost() {
        ItemStack itemStack = inventory.get(ITEM_SLOT);
        if (itemStack.isEmpty()) return 0;

        TransformationRecipes.Recipe recipe = TransformationRecipes.findByInput(
                itemStack.typeHolder().unwrapKey().map(key -> key.identifier().toString()).orElse(""));
        if (recipe == null) return 0;

        return recipe.purityCost() * itemStack.getCount();
    }

    /**
     * Uses the shared currentPlayerTaint; performUpgrade refreshes it just before calling this.
     */
    public boolean canTransform() {
        return getTransformationCost() > 0 && transformVerdict(currentPlayerTaint) == InfuseVerdict.READY;
    }

    /**
     * Both branches charge power, lock the slot and start the shorter ritual countdown. A glyph
     * infusion changes nothing until the countdown ends, when grantPendingGlyph applies it. A
     * recipe applies its result immediately, either empowering the stack in place or replacing it
     * with the output at the same count.
     */
    public synchronized boolean performTransformation(Player player) {
        if (!canTransform()) return false;

        ItemStack itemStack = inventory.get(ITEM_SLOT);

        // Ectoglyph: infused in place in the item slot, granted when the infusion finishes.
        if (GlyphInfusion.infusable(itemStack)) {
            // Computed the same way as in transformVerdict, so the charge matches the power that
            // was checked.
            int cost = (int) Math.ceil(getTransformationCost() * calculateTaintMultiplier());
            itemLocked = true;
            tablePower -= cost;
            glyphPending = true;
            infusionTotalTicks = TRANSFORMATION_TICKS;
            infusionTicksRemaining = TRANSFORMATION_TICKS;
            positiveAffixCount = 0;
            setLit(true);
            if (level != null && !level.isClientSide()) {
                level.playSound(null, worldPosition, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0f, 0.8f);
            }
            BlockEntityUtil.markDirtyAndSync(this);
            return true;
        }

        TransformationRecipes.Recipe recipe = TransformationRecipes.findByInput(
                itemStack.typeHolder().unwrapKey().map(key -> key.identifier().toString()).orElse(""));
        if (recipe == null) return false;

        double taintMult = calculateTaintMultiplier();
        int cost = (int) Math.ceil(getTransformationCost() * taintMult);

        // Built before the branch but placed only for plain conversions; progression recipes
        // discard it.
        ItemStack outputStack = new ItemStack(recipe.outputItem(), itemStack.getCount());

        // Lock item during transformation
        itemLocked = true;

        tablePower -= cost;

        // Same ID means the operation is a progression of the item in place, not a plain conversion.
        if (recipe.inputItemIds().contains(recipe.outputItemId())) {
            // The empowerment acts on the single stack object in the slot, whatever its count. A
            // minecart stack goes up one speed level, from the default 1 to 2 on its first pass.
            if (itemStack.getItem() instanceof RhabdosItem) {
                RhabdosItem.empower(itemStack);
            } else if (itemStack.getItem() instanceof LuckyGemItem) {
                LuckyGemItem.empower(itemStack);
            } else {
                // Otherwise increment the minecart speed level
                int currentSpeed = itemStack.getOrDefault(ModComponents.MINECART_SPEED_LEVEL, 1);
                itemStack.set(ModComponents.MINECART_SPEED_LEVEL, currentSpeed + 1);
            }
        } else {
            // Initialize empowered minecart component if transforming into one
            if (outputStack.getItem() instanceof EmpoweredMinecartItem) {
                // A freshly made empowered minecart starts at speed 1, the same value getOrDefault
                // assumes when the level is read.
                outputStack.set(ModComponents.MINECART_SPEED_LEVEL, 1);
            }
            // Regular transformation: replace item
            inventory.set(ITEM_SLOT, outputStack);
        }

        // Queue transformation advancement to be granted when the infusion finishes.
        // Server-only transient, not persisted.
        if (recipe.advancementId() != null && player instanceof ServerPlayer serverPlayer) {
            this.pendingAdvancementPlayerUuid = serverPlayer.getUUID();
            this.pendingAdvancementId = recipe.advancementId();
            this.pendingAdvancementCriterion = recipe.advancementCriterion();
        }

        // Start ritual animation (no positive affixes)
        infusionTotalTicks = TRANSFORMATION_TICKS;
        infusionTicksRemaining = TRANSFORMATION_TICKS;
        positiveAffixCount = 0;
        setLit(true);

        if (level != null && !level.isClientSide()) {
            level.playSound(null, worldPosition, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0f, 0.8f);
        }

        BlockEntityUtil.markDirtyAndSync(this);
        return true;
    }

    // Container implementation
    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    public boolean isEmpty() {
        for (ItemStack stack : inventory) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Returns the live stack rather than a copy, so edits made through it skip setItem's lock and
     * wheel-reset checks.
     */
    @Override
    public ItemStack getItem(int slot) {
        return inventory.get(slot);
    }

    /**
     * Refuses the item slot while it is locked by returning EMPTY, which callers treat as nothing
     * removed. A successful take from the item slot clears the wheel result; a take from the gem
     * slot only syncs.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Block removal of locked item
        if (slot == ITEM_SLOT && itemLocked) {
            return ItemStack.EMPTY;
        }
        ItemStack result = ContainerHelper.removeItem(inventory, slot, amount);
        if (!result.isEmpty()) {
            // Clear wheel result when item is removed
            if (slot == ITEM_SLOT) {
                lastWinnerIndex = -1;
                lastBonusPercent = 0;
            }
            BlockEntityUtil.markDirtyAndSync(this);
        }
        return result;
    }

    /**
     * Follows the same lock and reset rules as removeItem, but takes the whole stack.
     */
    public ItemStack removeItemNoUpdate(int slot) {
        // Block removal of locked item
        if (slot == ITEM_SLOT && itemLocked) {
            return ItemStack.EMPTY;
        }
        ItemStack result = ContainerHelper.takeItem(inventory, slot);
        if (!result.isEmpty()) {
            // Clear wheel result when item is removed
            if (slot == ITEM_SLOT) {
                lastWinnerIndex = -1;
                lastBonusPercent = 0;
            }
            BlockEntityUtil.markDirtyAndSync(this);
        }
        return result;
    }

    /**
     * Writes to a locked item slot are ignored without any signal. The wheel result is kept when
     * the same item with the same components is put back, and cleared otherwise, including when an
     * empty stack is set. The count clamp runs after storing, which works because the stored
     * reference is the same stack object.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        // Block replacement of locked item
        if (slot == ITEM_SLOT && itemLocked) {
            return;
        }
        // Clear wheel result when placing a different item
        if (slot == ITEM_SLOT && !ItemStack.isSameItemSameComponents(inventory.get(slot), stack)) {
            lastWinnerIndex = -1;
            lastBonusPercent = 0;
        }
        inventory.set(slot, stack);
        if (stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        BlockEntityUtil.markDirtyAndSync(this);
    }

    /**
     * Mark the block entity dirty and sync it to clients.
     */
    public void onInventoryChanged() {
        BlockEntityUtil.markDirtyAndSync(this);
    }

    /**
     * Fails once this entity is no longer the one at its position. Otherwise it compares the
     * squared distance to the block centre against the player's reach plus half a block: a reach
     * of 4.5 allows a squared distance up to 25.
     */
    @Override
    public boolean stillValid(Player player) {
        if (this.level == null || this.level.getBlockEntity(this.worldPosition) != this) {
            return false;
        }
        double interactRange = player.blockInteractionRange() + 0.5;
        return player.distanceToSqr(
                this.worldPosition.getX() + 0.5,
                this.worldPosition.getY() + 0.5,
                this.worldPosition.getZ() + 0.5
        ) <= interactRange * interactRange;
    }

    /**
     * Empties both slots directly, without the lock check or a sync.
     */
    public void clearContent() {
        inventory.clear();
    }

    // WorldlyContainer: hopper/automation rules. Gems enter from the sides; the item slot
    // accepts from the top and is extracted from the bottom. Nothing is inserted or
    // extracted while the item is locked or an infusion is running.
    private static final int[] INFUSION_ITEM_IN = {ITEM_SLOT};
    private static final int[] INFUSION_GEM_IN = {GEM_SLOT};

    /**
     * DOWN exposes the item slot because extraction goes through canTakeItemThroughFace, which
     * allows only that slot. Horizontal faces expose only the gem slot, which nothing can take
     * out.
     */
    @Override
    public int[] getSlotsForFace(Direction side) {
        return switch (side) {
            case UP -> INFUSION_ITEM_IN;     // item in from the top
            case DOWN -> INFUSION_ITEM_IN;   // item out from the bottom
            default -> INFUSION_GEM_IN;      // gem in from the sides
        };
    }

    /**
     * A null side means no face was given, so the plain slot rules apply.
     */
    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        if (itemLocked || isInfusionInProgress()) return false;
        if (side == null) return canPlaceItem(slot, stack);
        if (side == Direction.DOWN) return false;           // nothing enters from below
        if (side == Direction.UP) return slot == ITEM_SLOT && canPlaceItem(slot, stack);
        return slot == GEM_SLOT && canPlaceItem(slot, stack); // horizontal: gem slot only
    }

    /**
     * The face and stack are not checked, so the top face, which also lists the item slot,
     * extracts as well as the bottom.
     */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only the item slot extracts, and never while locked / mid-infusion.
        return slot == ITEM_SLOT && !itemLocked && !isInfusionInProgress();
    }

    /**
     * The item slot takes class items, glyph-infusable items and recipe inputs. The gem slot takes
     * any id in the power map (gems, their blocks and essences) regardless of the current boost.
     * Any other slot number is refused.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == ITEM_SLOT) {
            if (stack.has(ModComponents.CLASS_DATA)) return true;
            if (GlyphInfusion.infusable(stack)) return true;
            return TransformationRecipes.isTransformable(
                    stack.typeHolder().unwrapKey().map(k -> k.identifier().toString()).orElse(""));
        }
        if (slot == GEM_SLOT) {
            net.minecraft.resources.Identifier id = stack.typeHolder().unwrapKey()
                    .map(key -> key.identifier()).orElse(null);
            return id != null && getGemPower().containsKey(id);
        }
        return false;
    }

    /**
     * Drops both slots as item entities without checking the lock.
     */
    public void dropInventory(Level level, BlockPos pos) {
        Containers.dropContents(level, pos, inventory);
    }

    /**
     * The boosted gem is written only when one is set, so loadAdditional can use the key's
     * presence to tell an active boost from none. Transient fields such as currentPlayer and the
     * queued advancement are not written.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, inventory);
        output.putInt(NBT_TABLE_POWER, tablePower);
        if (boostedGem != null) {
            output.putString(NBT_BOOSTED_GEM, boostedGem.toString());
        }
        output.putInt(NBT_BOOSTED_GEM_INDEX, boostedGemIndex);
        output.putFloat(NBT_BOOST_MULTIPLIER, boostMultiplier);
        output.putInt(NBT_BOOST_USES_REMAINING, boostUsesRemaining);
        output.putInt(NBT_INFUSION_TICKS_REMAINING, infusionTicksRemaining);
        output.putInt(NBT_INFUSION_TOTAL_TICKS, infusionTotalTicks);
        output.putBoolean(NBT_ITEM_LOCKED, itemLocked);
        output.putInt(NBT_LAST_WINNER_INDEX, lastWinnerIndex);
        output.putInt(NBT_LAST_BONUS_PERCENT, lastBonusPercent);
        output.putInt(NBT_POSITIVE_AFFIX_COUNT, positiveAffixCount);
        output.putBoolean(NBT_GLYPH_PENDING, glyphPending);
    }

    /**
     * Clears the slots first, so slots missing from the saved list end up empty. Power is clamped
     * to 0..MAX_TABLE_POWER, and tick counts and percentages are floored at 0. Boost state is
     * validated as a unit: an unparsable id, or an out-of-range index whose id is not in the
     * boostable list, resets all four boost fields.
     */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        inventory.clear();
        ContainerHelper.loadAllItems(input, inventory);
        tablePower = Math.min(input.getIntOr(NBT_TABLE_POWER, 0), MAX_TABLE_POWER);
        if (tablePower < 0) tablePower = 0;

        // Load boosted gem identifier and its boost state
        Optional<String> boostedGemStr = input.getString(NBT_BOOSTED_GEM);
        if (boostedGemStr.isPresent()) {
            boostedGem = net.minecraft.resources.Identifier.tryParse(input.getStringOr(NBT_BOOSTED_GEM, ""));
            // Validate boostedGem parsing and state
            if (boostedGem == null) {
                // Invalid identifier - reset all boost state
                boostedGemIndex = -1;
                boostMultiplier = 1.0f;
                boostUsesRemaining = 0;
            } else {
                boostedGemIndex = input.getIntOr(NBT_BOOSTED_GEM_INDEX, 0);
                // A non-positive, NaN or infinite multiplier falls back to 1.0 instead of
                // discarding the boost.
                boostMultiplier = input.getFloatOr(NBT_BOOST_MULTIPLIER, 0.0f);
                // Validate multiplier is reasonable
                if (boostMultiplier <= 0.0f || Float.isNaN(boostMultiplier) || Float.isInfinite(boostMultiplier)) {
                    boostMultiplier = 1.0f;
                }
                boostUsesRemaining = input.getIntOr(NBT_BOOST_USES_REMAINING, 0);

                // Validate list index consistency
                List<net.minecraft.resources.Identifier> boostableGems = getBoostableGems();
                // Example: a saved index of 7 with five boostable gems is replaced by the saved
                // id's current position in the list, and the boost is dropped if that id is not
                // found.
                if (boostedGemIndex < 0 || boostedGemIndex >= boostableGems.size()) {
                    // Index out of range - try to find the gem by identifier
                    int foundIndex = boostableGems.indexOf(boostedGem);
                    if (foundIndex >= 0) {
                        boostedGemIndex = foundIndex;
                    } else {
                        // Gem not found in list - reset boost state
                        boostedGem = null;
                        boostedGemIndex = -1;
                        boostMultiplier = 1.0f;
                        boostUsesRemaining = 0;
                    }
                }
            }
        } else {
            boostedGem = null;
            boostedGemIndex = -1;
            boostMultiplier = 1.0f;
            boostUsesRemaining = 0;
        }
        infusionTicksRemaining = Math.max(0, input.getIntOr(NBT_INFUSION_TICKS_REMAINING, 0));
        infusionTotalTicks = Math.max(0, input.getIntOr(NBT_INFUSION_TOTAL_TICKS, 0));
        itemLocked = input.getBooleanOr(NBT_ITEM_LOCKED, false);
        lastWinnerIndex = input.getIntOr(NBT_LAST_WINNER_INDEX, 0);
        lastBonusPercent = Math.max(0, input.getIntOr(NBT_LAST_BONUS_PERCENT, 0));
        positiveAffixCount = Math.max(0, input.getIntOr(NBT_POSITIVE_AFFIX_COUNT, 0));
        glyphPending = input.getBooleanOr(NBT_GLYPH_PENDING, false);
    }

    /**
     * Writes power into the custom-data component only when it is positive, so an empty table
     * produces no custom data. applyImplicitComponents reads it back with the same key and the
     * same clamp.
     */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (tablePower > 0) {
            CompoundTag tag = new CompoundTag();
            tag.putInt(NBT_TABLE_POWER, tablePower);
            components.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /**
     * Restores only table power; custom data without the key leaves power at 0 through the
     * getIntOr default.
     */
    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        CustomData customData = components.get(DataComponents.CUSTOM_DATA);
        if (customData != null) {
            tablePower = Math.min(customData.copyTag().getIntOr(NBT_TABLE_POWER, 0), MAX_TABLE_POWER);
            if (tablePower < 0) tablePower = 0;
        }
    }

    /**
     * The packet carries getUpdateTag, which here is the full save including both slots and all
     * counters, so clientTick and renderers read the same state the server holds.
     */
    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    // Client-side smoothing state (not synced - purely visual)
    private float prevClientRiseProgress = 0.0f;
    /**
     * The previous and current values are stored once per client tick so the getSmoothed methods
     * can interpolate between them by partial tick. The orbit angle has no previous value because
     * it only places particles.
     */
    private float clientRiseProgress = 0.0f;
    private float clientOrbitAngle = 0.0f;
    private float prevClientRotation = 0.0f;
    private float clientRotation = 0.0f;

    /**
     * Get smoothly interpolated rise progress for rendering.
     */
    public float getSmoothedRiseProgress(float partialTick) {
        return Mth.lerp(partialTick, prevClientRiseProgress, clientRiseProgress);
    }

    /**
     * Get smoothly interpolated rotation for rendering.
     */
    public float getSmoothedRotation(float partialTick) {
        return BlockEntityUtil.lerpRotation(partialTick, prevClientRotation, clientRotation);
    }

    // Client-side tick for enchantment runes particles
    public static void clientTick(Level level, BlockPos pos, BlockState state, InfusionTableBlockEntity entity) {
        // Activity follows the synced lock flag rather than the countdown, so after a load with a
        // stale lock the effect runs until serverTick's release reaches the client.
        boolean isActive = entity.isItemLocked();

        // Store previous values for interpolation
        entity.prevClientRiseProgress = entity.clientRiseProgress;
        entity.prevClientRotation = entity.clientRotation;

        // Rotation speed in degrees per tick, faster while infusing
        float rotationSpeed = isActive ? 6.2f : 4.15f;
        // The modulo keeps the angle within 0..360 so it never grows without bound.
        entity.clientRotation = (entity.clientRotation + rotationSpeed) % 360;

        // Smooth rise/fall transition with easing
        if (isActive) {
            // Use actual infusion progress for the appear/stay/vanish effect
            float infusionProgress = entity.getInfusionProgress();
            // Appear in first 10%, stay for 80%, vanish in final 10%
            float targetProgress;
            // Example: at progress 0.05, t = 0.5 and easeOutCubic gives 1 - 0.5^3 = 0.875. At
            // 0.95, t is again 0.5 and the vanish gives 1 - 0.125 = 0.875. Each tick, the rise
            // then closes 13 percent of the gap to that target.
            if (infusionProgress < 0.10f) {
                // Quick ease-out cubic (appearing)
                targetProgress = easeOutCubic(infusionProgress / 0.10f);
            } else if (infusionProgress < 0.90f) {
                // Stay visible
                targetProgress = 1.0f;
            } else {
                // Quick ease-in-cubic vanish in final 10%
                targetProgress = 1.0f - easeInCubic((infusionProgress - 0.90f) / 0.10f);
            }
            // Responsive lerp toward target for smooth transitions without overshoot
            entity.clientRiseProgress += (targetProgress - entity.clientRiseProgress) * 0.13f;
            // Tight orbit
            entity.clientOrbitAngle += 0.108f;
            // Wraps after one full turn, which at 0.108 radians per tick takes about 58 ticks.
            if (entity.clientOrbitAngle > Math.PI * 2) {
                entity.clientOrbitAngle -= (float)(Math.PI * 2);
            }
            // Spawn orbiting runes
            spawnOrbitingRuneParticles(level, pos, entity);
        } else {
            // Responsive lerp toward 0 for smooth transitions (simple decay, no overshoot)
            entity.clientRiseProgress += (0.0f - entity.clientRiseProgress) * 0.104f;
            // Snaps to zero below 0.001, because a 10.4 percent decay per tick approaches zero
            // without reaching it.
            if (Math.abs(entity.clientRiseProgress) < 0.001f) {
                entity.clientRiseProgress = 0.0f;
            }
        }

        // Occasional ambient sparkles while idle with an empty item slot
        if (!isActive && entity.getItem(ITEM_SLOT).isEmpty() && level.getRandom().nextFloat() < 0.12f) {
            // Sparkles appear on about 12 percent of idle ticks. Each starts 1.3 to 1.5 blocks
            // above the base, within a half-block square, and drifts slowly downward.
            double x = pos.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5;
            double y = pos.getY() + 1.3 + level.getRandom().nextDouble() * 0.2;
            double z = pos.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5;

            level.addParticle(ParticleTypes.ENCHANT, x, y, z,
                (level.getRandom().nextDouble() - 0.5) * 0.015,
                -0.02 - level.getRandom().nextDouble() * 0.01,
                (level.getRandom().nextDouble() - 0.5) * 0.015);
        }
    }

    /**
     * Maps 0..1 onto 0..1, fast at first and slowing toward the end.
     */
    private static float easeOutCubic(float t) {
        return 1 - (float) Math.pow(1 - t, 3);
    }

    /**
     * Maps 0..1 onto 0..1, slow at first and fast at the end.
     */
    private static float easeInCubic(float t) {
        return t * t * t;
    }

    /**
     * Places three dust particles 120 degrees apart on a ring whose height and radius grow with
     * the rise; at full rise the ring sits 1.55 above the base with radius 0.6. Each particle gets
     * a velocity along the ring's tangent, so it drifts around the orbit. With i from 0 to 2, the
     * first and third particles are purple and the middle one is cyan. About 30 percent of calls
     * also add a smaller particle that drifts straight up inside the ring.
     */
    private static void spawnOrbitingRuneParticles(Level level, BlockPos pos, InfusionTableBlockEntity entity) {
        float rise = entity.clientRiseProgress;
        float angle = entity.clientOrbitAngle;

        // Orbit parameters
        float baseY = pos.getY() + 1.2f + rise * 0.35f;
        float radius = 0.45f + rise * 0.15f;

        // Colors for the orbiting runes (purple/cyan infusion theme)
        Vector3f color1 = new Vector3f(0.55f, 0.36f, 0.96f);  // Light purple
        Vector3f color2 = new Vector3f(0.0f, 0.81f, 0.82f);   // Cyan

        // Spawn 3 orbiting particles evenly spaced around the circle
        for (int i = 0; i < 3; i++) {
            float particleAngle = angle + (float)(i * Math.PI * 2 / 3);

            double x = pos.getX() + 0.5 + radius * Math.cos(particleAngle);
            double z = pos.getZ() + 0.5 + radius * Math.sin(particleAngle);
            double y = baseY + (level.getRandom().nextDouble() - 0.5) * 0.25;

            // Velocity tangent to orbit (perpendicular to radius) - creates spinning effect
            float tangentSpeed = 0.05f;
            // The direction (-sin, cos) points along increasing angle, the same way
            // clientOrbitAngle advances.
            double vx = -tangentSpeed * Math.sin(particleAngle);
            double vz = tangentSpeed * Math.cos(particleAngle);
            double vy = 0;

            // Alternate colors for visual interest
            Vector3f color = (i % 2 == 0) ? color1 : color2;
            float scale = 0.8f + level.getRandom().nextFloat() * 0.3f;

            level.addParticle(
                new DustParticleOptions(ARGB.colorFromFloat(1.0f, color.x(), color.y(), color.z()), scale),
                x, y, z, vx, vy, vz
            );
        }

        // Occasionally spawn a rising rune particle
        if (level.getRandom().nextFloat() < 0.3f) {
            float riseAngle = level.getRandom().nextFloat() * (float) Math.PI * 2;
            float riseRadius = radius * (0.5f + level.getRandom().nextFloat() * 0.5f);

            double x = pos.getX() + 0.5 + riseRadius * Math.cos(riseAngle);
            double z = pos.getZ() + 0.5 + riseRadius * Math.sin(riseAngle);
            double y = baseY + (level.getRandom().nextDouble() - 0.5) * 0.3;

            Vector3f color = level.getRandom().nextBoolean() ? color1 : color2;

            level.addParticle(
                new DustParticleOptions(ARGB.colorFromFloat(1.0f, color.x(), color.y(), color.z()), 0.6f),
                x, y, z, 0, 0.015, 0
            );
        }
    }

    // Get infusion progress for rendering (0.0 to 1.0)
    public float getInfusionProgress() {
        // A total of zero means no countdown, reported as 0 so no division by zero occurs.
        // Example: a total of 190 with 95 remaining gives 0.5, and 0 remaining gives 1.0.
        if (infusionTotalTicks <= 0) return 0;
        return 1.0f - (float) infusionTicksRemaining / infusionTotalTicks;
    }

    /**
     * Drops both slots when the block is removed, including an item locked mid-infusion; this
     * method grants no pending glyph or queued advancement.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null) {
            dropInventory(level, pos);
        }
    }
}
