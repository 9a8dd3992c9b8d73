package com.melvinia.block.entity;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.ModBlocks;
import com.melvinia.item.ModItems;
import com.melvinia.network.RiftHudSyncPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.platform.fabric.screenhandler.v1.ExtendedScreenHandlerFactory;
import com.melvinia.rift.RiftArenaCache;
import com.melvinia.rift.RiftBonusChestManager;
import com.melvinia.rift.RiftSession;
import com.melvinia.screen.RiftAltarScreenHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Rift Altar Block Entity — stores essence, drives the rift state machine.
 * 
 * The selected level is stored in this block entity and exposed to the GUI
 * through ContainerData properties.
 */
public class RiftAltarBlockEntity extends BlockEntity implements ExtendedScreenHandlerFactory<RiftAltarScreenHandler.Data>, Container {
    public static final int ESSENCE_SLOT = 0;
    public static final int INVENTORY_SIZE = 1;
    
    // Property indices for the ContainerData
    public static final int PROP_RIFT_ACTIVE = 0;
    public static final int PROP_CURRENT_LEVEL = 1;
    public static final int PROP_CURRENT_WAVE = 2;
    public static final int PROP_TOTAL_WAVES = 3;
    public static final int PROP_TIMER_TICKS = 4;
    public static final int PROP_MOBS_ALIVE = 5;
    public static final int PROP_BOSS_ALIVE = 6;
    public static final int PROP_XP_COST = 7;
    public static final int PROP_ESSENCE_COST = 8;
    public static final int PROP_ESSENCE_TYPE = 9;  // Essence type index: 0=Pure, 1=GreaterPure, 2=PerfectPure
    public static final int PROP_SELECTED_LEVEL = 10; // Player-selected rift level (server-authoritative)
    public static final int PROP_CAN_START = 11;      // Can the rift be started? (essence available)
    public static final int PROP_MAX_UNLOCKED = 12;   // Max level the player has unlocked
    public static final int PROP_ERROR_CODE = 13;     // Transient error from last startRift attempt
    public static final int PROP_HIGHEST_CLEARED = 14; // Highest level cleared
    public static final int PROP_LEVEL_ATTEMPTED = 15;   // 1 if player has ever attempted this level
    public static final int PROP_LEVEL_CLEARED = 16;     // 1 if player has ever cleared this level
    public static final int PROP_LEVEL_COMPLETIONS = 17; // Number of times cleared this level
    public static final int PROP_LEVEL_FASTEST_TIME = 18;// Fastest clear time for this level
    public static final int PROP_STAT_COMPLETED = 19;        // Total levels completed
    public static final int PROP_STAT_FAILED = 20;           // Total failures
    public static final int PROP_STAT_CANCELLED = 21;        // Total cancellations
    public static final int PROP_STAT_BOSS_KILLS = 22;       // Total boss kills
    public static final int PROP_STAT_MOBS_KILLED = 23;      // Total mobs killed (lower 16 bits)
    public static final int PROP_STAT_DEATHS = 24;           // Total player deaths in rift
    public static final int PROP_FRAGMENTS_CLAIMED = 25;     // 1 if player has claimed fragments for current level
    public static final int PROP_RIFT_SUSPENDED = 26;        // 1 if rift is suspended
    public static final int PROP_LIGHTNING_ENABLED = 27;     // 1 if cosmetic lightning is enabled
    public static final int PROP_STAT_MOBS_KILLED_HIGH = 28; // Upper 16 bits of PROP_STAT_MOBS_KILLED
    public static final int PROP_COUNT = 29;

    // Error codes for PROP_ERROR_CODE
    public static final int ERR_NONE = 0;
    public static final int ERR_ALREADY_ACTIVE = 1;
    public static final int ERR_TOO_CLOSE = 2;
    public static final int ERR_LEVEL_LOCKED = 3;
    public static final int ERR_NO_SPACE = 4;
    public static final int ERR_NEED_ESSENCE = 5;
    public static final int ERR_NEED_XP = 6;

    private final NonNullList<ItemStack> inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);

    private boolean riftActive = false;
    private int currentLevel = 0;

    /** The level the per-level stats refer to: the running rift's level, otherwise the selected one. */
    private int judgedLevel() {
        return riftActive ? currentLevel : selectedLevel;
    }

    private int selectedLevel = 1; // Player-selected level (server-authoritative, persisted)
    private RiftSession activeSession = null;
    private UUID ownerPlayerId = null; // Player who activated the rift
    private boolean cosmeticLightningEnabled = true; // Cosmetic lightning effect on the rift beam
    private int lastMaxUnlocked = 1; // Cached max unlocked level for properties/menu
    private int lastHighestCleared = 0; // Cached highest cleared level
    private long lastSpaceCheckTick = -999; // Cached space-check result (checked rarely)
    private boolean lastSpaceCheckResult = false;
    private long lastClickTick = 0; // Rate limiting for X button clicks
    private int errorCode = 0; // Transient error code from last startRift attempt
    private long errorClearTick = 0; // Game tick when the error is cleared
    private UUID errorPlayerId = null; // Player the current error is addressed to

    /** The error to show {@code player}: only the player whose action produced it sees it. */
    public int errorCodeFor(UUID player) {
        // Any other player, or a null UUID, sees ERR_NONE.
        return player != null && player.equals(errorPlayerId) ? errorCode : ERR_NONE;
    }
    private List<UUID> trackedMobUuids = new ArrayList<>(); // Mob UUIDs from last known session (for restart cleanup)
    private List<UUID> trackedParticipantUuids = new ArrayList<>(); // Participant UUIDs for HUD cleanup
    private static final int RESTART_CLEANUP_MAX_TICKS = 100; // 5 seconds
    private boolean restartCleanupStarted = false; // Guard: start restart cleanup only once
    private int restartCleanupTicksLeft = 0; // Counts down from RESTART_CLEANUP_MAX_TICKS
    /** Persisted single index: 0=Pure, 1=Greater, 2=Perfect, -1=none. Covers idle with essence + recovery during rift. */
    private int visualEssenceTypeIndex = -1;

    // ── Rift Visual Phase System ──────────────────────────────────────────
    // These constants define visual phases driven by server events, NOT animation progress.

    public static final byte RIFT_PHASE_NONE = 0;           // No active visual phase
    public static final byte RIFT_PHASE_OPENING = 1;        // Before the first wave
    public static final byte RIFT_PHASE_WAVE_ACTIVE = 2;    // A wave is in progress
    public static final byte RIFT_PHASE_BETWEEN_WAVES = 3;  // Pause between waves
    public static final byte RIFT_PHASE_BOSS_SPAWNING = 4; // Boss is spawning
    public static final byte RIFT_PHASE_BOSS_ACTIVE = 5;    // Boss is alive and fighting
    public static final byte RIFT_PHASE_SUSPENDED = 6;     // Session is suspended
    public static final byte RIFT_PHASE_COMPLETED = 7;
    public static final byte RIFT_PHASE_FAILED = 8;

    /** Current visual phase — set from server events, synced to client via NBT/update packet. */
    private byte clientRiftPhase = RIFT_PHASE_NONE;
    /** Game time when the phase last changed. */
    private long clientPhaseChangeTime = 0;

    /** Read-only access for renderers/client effects that derive behavior from visual phase. */
    public byte getClientRiftPhase() { return clientRiftPhase; }
    public long getClientPhaseChangeTime() { return clientPhaseChangeTime; }

    /// Seed for deterministic visual effects, set in startRift.
    private long riftVisualSeed = 0L;
    public long getRiftVisualSeed() { return riftVisualSeed; }

    /** Compute visual phase from session state. Returns NONE if no active session. */
    private static byte computeVisualPhase(RiftSession session) {
        if (session == null) return RIFT_PHASE_NONE;
        // COMPLETED, FAILED and CANCELLED are checked before suspension, so a finished session
        // never shows as suspended.
        return switch (session.getState()) {
            case COMPLETED -> RIFT_PHASE_COMPLETED;
            case FAILED, CANCELLED -> RIFT_PHASE_FAILED;
            default -> {
                // A suspended session shows as suspended regardless of its state
                if (session.isSuspended()) yield RIFT_PHASE_SUSPENDED;
                yield switch (session.getState()) {
                    case OPENING -> RIFT_PHASE_OPENING;
                    case WAVE_ACTIVE -> RIFT_PHASE_WAVE_ACTIVE;
                    case BETWEEN_WAVES -> RIFT_PHASE_BETWEEN_WAVES;
                    case BOSS_SPAWNING -> RIFT_PHASE_BOSS_SPAWNING;
                    case BOSS_ACTIVE -> RIFT_PHASE_BOSS_ACTIVE;
                    default -> RIFT_PHASE_NONE;
                };
            }
        };
    }

    /** Sync visual phase from session — call on any state change the client cares about. */
    private static void syncVisualPhase(Level level, BlockPos pos, RiftAltarBlockEntity entity) {
        byte phase = computeVisualPhase(entity.activeSession);
        // An update is sent only when the phase changes, so calling this every tick costs nothing
        // while the phase holds. Flag 2 sends to clients without neighbour updates.
        if (phase != entity.clientRiftPhase) {
            entity.clientRiftPhase = phase;
            entity.clientPhaseChangeTime = level.getGameTime();
            entity.setChanged();
            level.sendBlockUpdated(pos, entity.getBlockState(), entity.getBlockState(), 2);
        }
    }

    // ── Client-side animation state ──────────────────────────────────────
    private float prevClientRiseProgress = 0;
    private float clientRiseProgress = 0;
    private float clientOrbitAngle = 0;
    private float prevClientRotation = 0;
    private float clientRotation = 0;
    private int clientRiftTicks = 0;
    
    /** Property delegate — vanilla syncs these values to the open menu via DataSlot. */
    private final ContainerData propertyDelegate = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case PROP_RIFT_ACTIVE -> riftActive ? 1 : 0;
                case PROP_CURRENT_LEVEL -> currentLevel;
                case PROP_CURRENT_WAVE -> activeSession != null ? activeSession.getCurrentWaveIndex() : 0;
                case PROP_TOTAL_WAVES -> activeSession != null ? activeSession.getTotalWaves() : 0;
                case PROP_TIMER_TICKS -> activeSession != null ? activeSession.getTimerTicksRemaining() : 0;
                case PROP_MOBS_ALIVE -> activeSession != null ? activeSession.getAliveMobCount() : 0;
                case PROP_BOSS_ALIVE -> (activeSession != null && activeSession.isBossAlive()) ? 1 : 0;
                case PROP_ESSENCE_COST -> com.melvinia.rift.RiftLevelData.getEssenceCount(selectedLevel);
                case PROP_ESSENCE_TYPE -> com.melvinia.rift.RiftLevelData.getEssenceTypeIndex(selectedLevel);
                case PROP_XP_COST -> com.melvinia.rift.RiftLevelData.getXpCost(selectedLevel);
                case PROP_SELECTED_LEVEL -> selectedLevel;
                case PROP_CAN_START -> canStart() ? 1 : 0;
                case PROP_MAX_UNLOCKED -> {
                    // Cached max unlocked level — updated when GUI opens
                    yield lastMaxUnlocked;
                }
                case PROP_ERROR_CODE -> {
                    yield errorCode;
                }
                case PROP_HIGHEST_CLEARED -> {
                    yield lastHighestCleared;
                }
                case PROP_LEVEL_ATTEMPTED -> {
                    if (level instanceof ServerLevel sl && ownerPlayerId != null) {
                        ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(ownerPlayerId);
                        yield sp != null && com.melvinia.data.PlayerRiftData.hasAttempted(sp, judgedLevel()) ? 1 : 0;
                    }
                    yield 0;
                }
                case PROP_LEVEL_CLEARED -> {
                    yield getPlayerStat(sp -> com.melvinia.data.PlayerRiftData.hasCleared(sp, judgedLevel()) ? 1 : 0);
                }
                case PROP_LEVEL_COMPLETIONS -> {
                    yield getPlayerStat(sp -> com.melvinia.data.PlayerRiftData.getLevelCompletionCount(sp, judgedLevel()));
                }
                case PROP_LEVEL_FASTEST_TIME -> {
                    yield getPlayerStat(sp -> com.melvinia.data.PlayerRiftData.getFastestTime(sp, judgedLevel()));
                }
                case PROP_STAT_COMPLETED -> {
                    yield getPlayerStat(com.melvinia.data.PlayerRiftData::getTotalCompleted);
                }
                case PROP_STAT_FAILED -> {
                    yield getPlayerStat(com.melvinia.data.PlayerRiftData::getTotalFailed);
                }
                case PROP_STAT_CANCELLED -> {
                    yield getPlayerStat(com.melvinia.data.PlayerRiftData::getTotalCancelled);
                }
                case PROP_STAT_BOSS_KILLS -> {
                    yield getPlayerStat(com.melvinia.data.PlayerRiftData::getTotalBossKills);
                }
                case PROP_STAT_MOBS_KILLED -> {
                    // ContainerData values reach the client as 16-bit shorts, so the kill total is
                    // split across two slots and this one carries bits 0-15. For 70000 kills
                    // (0x11170) this slot sends 4464 and PROP_STAT_MOBS_KILLED_HIGH sends 1, and
                    // the client rebuilds the total as (high << 16) | low.
                    yield getPlayerStat(com.melvinia.data.PlayerRiftData::getTotalMobsKilled) & 0xFFFF;
                }
                case PROP_STAT_MOBS_KILLED_HIGH -> {
                    // Bits 16-31 of the same total. The mask after the shift keeps the value to 16
                    // bits.
                    yield (getPlayerStat(com.melvinia.data.PlayerRiftData::getTotalMobsKilled) >> 16) & 0xFFFF;
                }
                case PROP_STAT_DEATHS -> {
                    yield getPlayerStat(com.melvinia.data.PlayerRiftData::getTotalDeaths);
                }
                case PROP_FRAGMENTS_CLAIMED -> {
                    if (level instanceof ServerLevel sl && ownerPlayerId != null) {
                        ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(ownerPlayerId);
                        if (sp != null) {
                            yield ((PlayerDataAccessor) sp).melvinia$hasClaimedRiftFragments(judgedLevel()) ? 1 : 0;
                        }
                    }
                    yield 0;
                }
                case PROP_RIFT_SUSPENDED -> {
                    yield (activeSession != null && activeSession.isSuspended()) ? 1 : 0;
                }
                case PROP_LIGHTNING_ENABLED -> cosmeticLightningEnabled ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Handle level selection from the GUI
            if (index == PROP_SELECTED_LEVEL) {
                // Clamps to 1..maxAllowed, where maxAllowed is the cached unlock level, or 178 if
                // the cached value is not positive. With 12 unlocked, a request for 50 stores 12
                // and a request for 0 stores 1.
                int maxAllowed = lastMaxUnlocked > 0 ? lastMaxUnlocked : 178;
                selectedLevel = Math.max(1, Math.min(maxAllowed, value));
            }
        }

        @Override
        public int getCount() {
            return PROP_COUNT;
        }
    };

    /** Read a stat from the owner player, or 0 if not available. */
    private int getPlayerStat(java.util.function.ToIntFunction<ServerPlayer> getter) {
        if (level instanceof ServerLevel sl && ownerPlayerId != null) {
            ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(ownerPlayerId);
            if (sp != null) return getter.applyAsInt(sp);
        }
        return 0;
    }

    /** Give fragment rewards to a player based on the level cleared.
     *  @param clearedLevel the level number that was cleared.
     *  Rewards tiers:
     *    Levels up to 64:  one Lesser per level number
     *    Levels 65-121:    level - 57 Rifts
     *    Levels above 121: (level - 114) split into Perfects (9 each) and the remaining Greaters
     */
    public static void giveFragmentReward(ServerPlayer player, int clearedLevel) {
        if (clearedLevel <= 64) {
            // One Lesser fragment per level number: level 1 gives 1, level 64 gives 64.
            giveOrDrop(player, new ItemStack(ModItems.LESSER_RIFT_FRAGMENT, clearedLevel));
        } else if (clearedLevel <= 121) {
            // Levels 65 to 121 give 8 to 64 Rift fragments.
            giveOrDrop(player, new ItemStack(ModItems.RIFT_FRAGMENT, clearedLevel - 57));
        } else {
            // From level 122 up, the reward count is level - 114, paid as one Perfect per 9 with
            // the remainder in Greaters. Level 130 gives 16: 1 Perfect and 7 Greater. Level 178
            // gives 64: 7 Perfect and 1 Greater.
            int total = clearedLevel - 114;
            int perfectCount = total / 9;
            int greaterCount = total % 9;
            if (perfectCount > 0) {
                giveOrDrop(player, new ItemStack(ModItems.PERFECT_RIFT_FRAGMENT, perfectCount));
            }
            if (greaterCount > 0) {
                giveOrDrop(player, new ItemStack(ModItems.GREATER_RIFT_FRAGMENT, greaterCount));
            }
        }
    }

    /** Give fragment reward to a player's inventory, or drop it at their feet if inventory is full. */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        com.melvinia.util.PlayerGive.giveOrDrop(player, stack);
    }

    public RiftAltarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RIFT_ALTAR, pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melvinia.rift_altar");
    }

    @Override
    public RiftAltarScreenHandler.Data getScreenOpeningData(ServerPlayer player) {
        // While no rift is running, whoever opens the altar becomes its owner.
        if (!riftActive) {
            // Opening an idle altar makes the opener its owner, so the per-player stats in the
            // properties follow whoever opened it last. During a rift the starter stays owner.
            ownerPlayerId = player.getUUID();
        }
        // Cache player-specific values for properties
        lastHighestCleared = com.melvinia.data.PlayerRiftData.getHighestCleared(player);
        lastMaxUnlocked = com.melvinia.data.PlayerRiftData.getMaxUnlockedLevel(player);

        return new RiftAltarScreenHandler.Data(
            worldPosition,
            riftActive ? 1 : 0,
            currentLevel,
            activeSession != null ? activeSession.getCurrentWaveIndex() : 0,
            activeSession != null ? activeSession.getTotalWaves() : 0,
            activeSession != null ? activeSession.getTimerTicksRemaining() : 0,
            activeSession != null ? activeSession.getAliveMobCount() : 0,
            (activeSession != null && activeSession.isBossAlive()) ? 1 : 0,
            selectedLevel,
            lastMaxUnlocked,
            lastHighestCleared,
            (activeSession != null && activeSession.isSuspended()) ? 1 : 0
        );
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Cache player-specific values for properties
        if (player instanceof ServerPlayer sp) {
            if (!riftActive) {
                ownerPlayerId = sp.getUUID();
            }
            lastHighestCleared = com.melvinia.data.PlayerRiftData.getHighestCleared(sp);
            lastMaxUnlocked = com.melvinia.data.PlayerRiftData.getMaxUnlockedLevel(sp);
        }

        return new RiftAltarScreenHandler(
            containerId,
            playerInventory,
            this,
            propertyDelegate,
            worldPosition
        );
    }

    // ── Level Selection (server-authoritative) ───────────────────────────

    /**
     * Activates the rift at the given level, clamped to the valid range.
     * On failure an error code is set for the player and false is returned.
     */
    public boolean startRift(ServerPlayer player, int targetLevel) {
        // Set before every check, so an error raised by any check below is shown to this caller
        // only.
        errorPlayerId = player.getUUID();
        if (riftActive || activeSession != null) return false;
        if (!(level instanceof ServerLevel serverLevel)) return false;

        // Rate limit: reject if clicked within 40 ticks (~2 seconds) of last click.
        long gameTime = serverLevel.getGameTime();
        // 40 ticks is about two seconds at 20 ticks per second. The tick is stored before the
        // validation steps, so a rejected attempt also restarts the window. A click at tick 100
        // blocks every attempt until tick 140.
        if (gameTime - lastClickTick < 40) return false;
        lastClickTick = gameTime;

        // One active rift per player
        if (com.melvinia.rift.RiftPlayerRegistry.hasActiveRift(player.getUUID())) {
            setError(ERR_ALREADY_ACTIVE, serverLevel);
            return false;
        }

        // Check chunk overlap with other altars
        if (com.melvinia.rift.RiftSpawnSuppression.hasOverlappingChunkGrid(worldPosition, serverLevel.dimension())) {
            setError(ERR_TOO_CLOSE, serverLevel);
            return false;
        }

        // Validate level against the player's own progression
        int level = Math.max(1, Math.min(178, targetLevel));
        if (!com.melvinia.data.PlayerRiftData.canAttemptLevel(player, level)) {
            setError(ERR_LEVEL_LOCKED, serverLevel);
            return false;
        }

        // Validate altar has enough space for arena structures
        if (!hasEnoughSpace(serverLevel)) {
            setError(ERR_NO_SPACE, serverLevel);
            return false;
        }

        // Validate essence
        int essenceCost = com.melvinia.rift.RiftLevelData.getEssenceCount(level);
        int essenceTypeIdx = com.melvinia.rift.RiftLevelData.getEssenceTypeIndex(level);
        Item requiredEssence = getEssenceItem(essenceTypeIdx);

        ItemStack essenceStack = inventory.get(ESSENCE_SLOT);
        // The slot must hold the exact essence item for this level in at least the required count.
        // Another tier does not stand in for it.
        if (essenceStack.isEmpty() || !essenceStack.is(requiredEssence) || essenceStack.getCount() < essenceCost) {
            setError(ERR_NEED_ESSENCE, serverLevel);
            return false;
        }

        // Rifts cost XP levels
        int xpCost = com.melvinia.rift.RiftLevelData.getXpCost(level);
        if (player.experienceLevel < xpCost) {
            setError(ERR_NEED_XP, serverLevel);
            return false;
        }

        // All checks pass — commit visual state now that we know rift will start
        visualEssenceTypeIndex = essenceTypeIdx;
        if (visualEssenceTypeIndex < 0) visualEssenceTypeIndex = 0;
        // Generate deterministic seed for the visual effects of this rift
        riftVisualSeed = serverLevel.getGameTime() * 31L ^ worldPosition.asLong() ^ 0x9E3779B97F4A7C15L;

        // Create the session
        RiftSession session = new RiftSession(serverLevel, worldPosition, player.getUUID(), level);

        // Consume resources
        ItemStack essenceSlot = inventory.get(ESSENCE_SLOT);
        // Uses the same level as validated above, so this removes exactly the essence count the
        // check required.
        essenceSlot.shrink(com.melvinia.rift.RiftLevelData.getEssenceCount(level));
        
        // A negative amount takes levels away. The check above guarantees the player has at least
        // this many.
        player.giveExperienceLevels(-com.melvinia.rift.RiftLevelData.getXpCost(level));

        // Advancement: first rift ever opened
        com.melvinia.util.AdvancementHelper.grant(player, "book/rift_opened", "rift_opened");

        // Activate rift
        riftActive = true;
        currentLevel = level;
        selectedLevel = level; // Keep in sync
        ownerPlayerId = player.getUUID();
        activeSession = session;
        
        // Register spawn suppression and the player's active rift
        com.melvinia.rift.RiftSpawnSuppression.register(worldPosition, serverLevel.dimension());
        // The registry entry is keyed by the starter's UUID, and endRift unregisters by
        // ownerPlayerId. For this reason the menu code only reassigns the owner while no rift is
        // active.
        com.melvinia.rift.RiftPlayerRegistry.register(player.getUUID(), this);
        
        // Pre-build arena cache for fast wave spawns
        RiftArenaCache arenaCache = new RiftArenaCache(worldPosition, serverLevel);
        RiftArenaCache.register(worldPosition, arenaCache);
        activeSession.setArenaCache(arenaCache);
        
        // Keep the 3x3 chunks around the altar loaded
        setChunksForced(serverLevel, true);

        setChanged();
        // Flag 3 also notifies neighbours, whereas the phase sync uses 2, which only updates
        // clients.
        this.level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        return true;
    }

    /** Set a transient error code with a clear deadline. */
    private void setError(int code, ServerLevel serverLevel) {
        errorCode = code;
        // 60 ticks is 3 seconds at 20 ticks per second. serverTick clears the code once this tick
        // is reached.
        errorClearTick = serverLevel.getGameTime() + 60; // Clear after 3 seconds
    }
    
    /**
     * Cancels the active rift (player-initiated).
     */
    public void cancelRift() {
        if (!riftActive && activeSession == null) return;
        
        if (activeSession != null) {
            // The session is cancelled and the phase synced while activeSession is still set. Once
            // endRift nulls it, computeVisualPhase can only return NONE, and the FAILED phase
            // would never reach clients.
            activeSession.cancel();
            if (level != null) syncVisualPhase(level, worldPosition, this);
            if (level instanceof ServerLevel serverLevel) sendHudClear(activeSession, serverLevel);
        }
        endRift();
    }

    /** Continue the rift to the next level. */
    public void continueRift() {
        if (activeSession != null) {
            activeSession.continueRift();
        }
    }

    /** Completely ends the rift session and resets the altar to idle state. */
    private void endRift() {
        if (level != null) {
            com.melvinia.rift.RiftSpawnSuppression.unregister(worldPosition, level.dimension());
        }
        com.melvinia.rift.RiftArenaCache.unregister(level, worldPosition);
        if (ownerPlayerId != null) {
            com.melvinia.rift.RiftPlayerRegistry.unregister(ownerPlayerId);
        }
        if (level instanceof ServerLevel serverLevel) {
            setChunksForced(serverLevel, false);
        }
        riftActive = false;
        currentLevel = 0;
        activeSession = null;
        trackedMobUuids.clear();
        trackedParticipantUuids.clear();
        visualEssenceTypeIndex = -1; // Clear visual essence — cylinder returns to natural state
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /** Send HUD data to all session participants (called every second from server tick). */
    private static void sendHudSync(RiftSession session, ServerLevel serverLevel) {
        RiftBonusChestManager chestMgr = session.getBonusChestManager();
        for (UUID uuid : session.getParticipants()) {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(uuid);
            if (player == null) continue;

            ServerPlayNetworking.send(player, new RiftHudSyncPayload(
                session.getLevel(),
                session.getCurrentWaveIndex(),
                session.getTotalWaves(),
                session.getTimerTicksRemaining(),
                session.getAliveMobCount(),
                session.isBossAlive(),
                chestMgr.getUncollectedCount(uuid),
                chestMgr.hasAnyFading(uuid)
            ));
        }
    }

    /** Clear the HUD for all session participants (called when the session ends). */
    private static void sendHudClear(RiftSession session, ServerLevel serverLevel) {
        RiftHudSyncPayload clear = RiftHudSyncPayload.clear();
        for (UUID uuid : session.getParticipants()) {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(uuid);
            if (player == null) continue;
            ServerPlayNetworking.send(player, clear);
        }
    }

    public boolean isRiftActive() {
        return riftActive;
    }

    /** Essence type index for cylinder visual (0=Pure, 1=GreaterPure, 2=PerfectPure, -1=none). */
    public int getVisualEssenceTypeIndex() {
        return visualEssenceTypeIndex;
    }

    /** Return the essence material Item for a given type index (0, 1, or 2). */
    public static Item getEssenceItemForDisplay(int typeIndex) {
        return switch (typeIndex) {
            case 0 -> ModItems.PURE_ESSENCE;
            case 1 -> ModItems.GREATER_PURE_ESSENCE;
            case 2 -> ModItems.PERFECT_PURE_ESSENCE;
            default -> ModItems.PURE_ESSENCE;
        };
    }

    public boolean hasVisualEssence() {
        // A persisted visual essence type counts first.
        if (visualEssenceTypeIndex >= 0) return true;
        // Otherwise check the essence slot
        return !inventory.get(ESSENCE_SLOT).isEmpty();
    }

    public float getSmoothedRiseProgress(float partialTick) {
        return Mth.lerp(partialTick, prevClientRiseProgress, clientRiseProgress);
    }

    public float getSmoothedRotation(float partialTick) {
        return BlockEntityUtil.lerpRotation(partialTick, prevClientRotation, clientRotation);
    }

    @Nullable
    public RiftSession getActiveSession() {
        return activeSession;
    }

    @Nullable
    public UUID getOwnerPlayerId() {
        return ownerPlayerId;
    }

    public boolean isCosmeticLightningEnabled() {
        return cosmeticLightningEnabled;
    }

    /** Toggle the cosmetic lightning effect on the rift beam. */
    public void toggleCosmeticLightning() {
        cosmeticLightningEnabled = !cosmeticLightningEnabled;
        BlockEntityUtil.markDirtyAndSync(this);
    }

    /** Check if there's enough open space around the altar for arena structures. */
    private boolean hasEnoughSpace(ServerLevel serverLevel) {
        long now = serverLevel.getGameTime();
        // The result is reused for 60 ticks (3 seconds) even if blocks change in between. The
        // initial -999 makes the first call always scan.
        if (now - lastSpaceCheckTick < 60) return lastSpaceCheckResult; // Cache for 3 seconds

        lastSpaceCheckTick = now;
        // Count spots on three rings around the altar that have a solid floor
        // near the altar's height with two open blocks above it.

        // Quick rejection: space directly above the altar must be open.
        for (int dy = 1; dy <= 3; dy++) {
            BlockPos above = worldPosition.above(dy);
            if (serverLevel.getBlockState(above).isRedstoneConductor(serverLevel, above)) {
                lastSpaceCheckResult = false;
                return false;
            }
        }

        // 8 rays on 3 rings give 24 sample spots, of which 16 must pass.
        final int rayCount = 8;
        final int requiredBlocks = 16; // Must have at least 16 spots with solid ground
        final int maxDrop = 5;

        final int[] offsets = {4, 7, 10};

        int solidFloorCount = 0;

        for (int offset : offsets) {
            for (int ray = 0; ray < rayCount; ray++) {
                double angle = (2 * Math.PI / rayCount) * ray;
                // The cast truncates toward zero, so diagonal spots fall closer than the ring
                // radius. At radius 4 and 45 degrees, cos * 4 ≈ 2.83 becomes 2.
                int cx = worldPosition.getX() + (int) (Math.cos(angle) * offset);
                int cz = worldPosition.getZ() + (int) (Math.sin(angle) * offset);

                boolean foundSolid = false;
                // Searches outward from the altar's height: 0, then +1 and -1, up to +5 and -5.
                // The first solid block found ends the search for that spot even when its headroom
                // is blocked, and such a spot does not count.
                for (int dy = 0; dy <= maxDrop && !foundSolid; dy++) {
                    for (int yDir : dy == 0 ? new int[]{0} : new int[]{dy, -dy}) {
                        BlockPos groundPos = new BlockPos(cx, worldPosition.getY() + yDir, cz);
                        if (serverLevel.getBlockState(groundPos).isRedstoneConductor(serverLevel, groundPos)) {
                            foundSolid = true;

                            // Need two open blocks above the floor
                            BlockPos air1 = groundPos.above();
                            BlockPos air2 = groundPos.above(2);
                            if (!serverLevel.getBlockState(air1).isRedstoneConductor(serverLevel, air1)
                                && !serverLevel.getBlockState(air2).isRedstoneConductor(serverLevel, air2)) {
                                solidFloorCount++;
                            }
                            // Leaves the up/down pair loop; the foundSolid condition then ends the
                            // outer one.
                            break;
                        }
                    }
                }

                // Returns as soon as 16 spots pass, without sampling the rest.
                if (solidFloorCount >= requiredBlocks) {
                    lastSpaceCheckResult = true;
                    return true;
                }
            }
        }

        lastSpaceCheckResult = solidFloorCount >= requiredBlocks;
        return lastSpaceCheckResult;
    }

    // ── Tick Logic ─────────────────────────────────────────────────────

    public static void serverTick(Level level, BlockPos pos, BlockState state, RiftAltarBlockEntity entity) {
        // Clear stale error code (shown for 3 seconds after failure)
        if (entity.errorCode != ERR_NONE && level.getGameTime() >= entity.errorClearTick) {
            entity.errorCode = ERR_NONE;
        }

        // Safety: without a session the visual phase returns to NONE.
        if (entity.activeSession == null && entity.clientRiftPhase != RIFT_PHASE_NONE) {
            boolean phaseIsTerminal = entity.clientRiftPhase == RIFT_PHASE_COMPLETED
                    || entity.clientRiftPhase == RIFT_PHASE_FAILED;
            // Terminal phases stay visible for 40 ticks first; others clear right away
            if (!phaseIsTerminal || level.getGameTime() - entity.clientPhaseChangeTime > 40) {
                entity.clientRiftPhase = RIFT_PHASE_NONE;
                entity.clientPhaseChangeTime = level.getGameTime();
                entity.setChanged();
                level.sendBlockUpdated(pos, entity.getBlockState(), entity.getBlockState(), 2);
            }
        }

        if (entity.activeSession != null) {
            // If the tick body throws, log it instead of crashing the server, then cancel
            // so the session can never get stuck half-ticked.
            boolean keepRunning;
            try {
                // tick() returns false once the session has ended. A thrown exception is handled
                // the same way after the session is cancelled.
                keepRunning = entity.activeSession.tick();
            } catch (Exception e) {
                com.melvinia.MelviNia.LOGGER.error(
                    "Rift at {}: the tick failed; the rift is cancelled", pos, e);
                try {
                    entity.activeSession.cancel();
                } catch (Exception ex) {
                    com.melvinia.MelviNia.LOGGER.error(
                        "Rift at {}: cancelling it failed too", pos, ex);
                }
                keepRunning = false;
            }

            // Sync visual phase to client every tick (event-driven, not timer-driven)
            syncVisualPhase(level, pos, entity);

            // Update tracked mob UUIDs for restart cleanup
            if (keepRunning && entity.activeSession.isMobTrackingDirty()) {
                entity.trackedMobUuids = new java.util.ArrayList<>(entity.activeSession.getActiveMobUuids());
                entity.trackedParticipantUuids = new java.util.ArrayList<>(entity.activeSession.getParticipants());
                entity.activeSession.clearMobTrackingDirty();
                entity.setChanged();
            }

            // Sync HUD to all participants every second
            if (keepRunning && level.getGameTime() % 20 == 0) {
                sendHudSync(entity.activeSession, (ServerLevel) level);
            }

            // Session ended (completed, failed, cancelled, or tick exception) —
            // clear the HUD and end the rift.
            if (!keepRunning) {
                // Must run before endRift, which sets activeSession to null and clears the tracked
                // participant list.
                sendHudClear(entity.activeSession, (ServerLevel) level);
                entity.endRift();
            }
        } else if (entity.riftActive && level instanceof ServerLevel serverLevel) {
            // ── Server/world restart cleanup ──
            // On first tick after load with no session, clean up orphaned entities.
            // Tracked mobs are retried for a grace period.
            if (!entity.restartCleanupStarted) {
                // restartCleanupStarted is not saved, so this one-time sweep runs once per load of
                // the block entity. It is re-armed when the cleanup finishes.
                entity.restartCleanupStarted = true;
                entity.restartCleanupTicksLeft = RESTART_CLEANUP_MAX_TICKS;
                // End rift weather immediately
                com.melvinia.rift.RiftWeather.endRiftWeather(serverLevel);
                // Remove all rift beam + bonus chest blocks near the altar immediately
                int scanXZ = 28;
                int scanY = 20;
                for (BlockPos scanPos : BlockPos.betweenClosed(
                        pos.offset(-scanXZ, -scanY, -scanXZ), pos.offset(scanXZ, scanY, scanXZ))) {
                    BlockState scanState = level.getBlockState(scanPos);
                    if (scanState.is(ModBlocks.RIFT_BEAM) || scanState.is(ModBlocks.RIFT_BONUS_CHEST)) {
                        level.removeBlock(scanPos, false);
                    }
                }
                // Sweep for display entities by tag
                AABB searchBox = new AABB(
                    pos.getX() - scanXZ, pos.getY() - scanY, pos.getZ() - scanXZ,
                    pos.getX() + scanXZ, pos.getY() + scanY, pos.getZ() + scanXZ
                );
                for (net.minecraft.world.entity.Entity vis : serverLevel.getEntitiesOfClass(
                        net.minecraft.world.entity.Entity.class, searchBox,
                        e -> e.entityTags().contains("rift_visual"))) {
                    vis.discard();
                }
                // Notify owner that the rift was cancelled
                if (entity.ownerPlayerId != null) {
                    ServerPlayer owner = serverLevel.getServer().getPlayerList().getPlayer(entity.ownerPlayerId);
                    if (owner != null) {
                        owner.sendSystemMessage(Component.literal("Your rift was cancelled (server restarted).")
                                .withStyle(ChatFormatting.GRAY));
                    }
                }
            }

            // Kill any tracked mobs that still exist
            entity.trackedMobUuids.removeIf(uuid -> {
                net.minecraft.world.entity.Entity e = serverLevel.getEntity(uuid);
                if (e != null) {
                    e.removeTag("rift_mob");
                    e.discard();
                    return true;
                }
                return false;
            });

            // Keep retrying until all tracked mobs are gone or the grace period runs out,
            // then clean up regardless.
            entity.restartCleanupTicksLeft--;
            boolean gracePeriodOver = entity.trackedMobUuids.isEmpty()
                    || entity.restartCleanupTicksLeft <= 0;

            if (gracePeriodOver) {
                if (!entity.trackedMobUuids.isEmpty()) {
                    com.melvinia.MelviNia.LOGGER.warn(
                        "Rift at {}: {} mobs were not found after {} ticks; the rift is cancelled",
                        pos, entity.trackedMobUuids.size(), RESTART_CLEANUP_MAX_TICKS);
                }

                // Resets the same state endRift resets; activeSession is already null here. The
                // owner is kept.
                entity.trackedMobUuids.clear();
                entity.riftActive = false;
                entity.currentLevel = 0;
                entity.visualEssenceTypeIndex = -1; // Clear visual essence — cylinder returns to natural state
                entity.restartCleanupStarted = false;
                entity.setChanged();
                level.sendBlockUpdated(pos, state, state, 3);

                // Clean up registries + HUD for tracked participants
                com.melvinia.rift.RiftSpawnSuppression.unregister(pos, level.dimension());
                com.melvinia.rift.RiftArenaCache.unregister(level, pos);
                RiftHudSyncPayload clear = RiftHudSyncPayload.clear();
                for (UUID uuid : entity.trackedParticipantUuids) {
                    ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(uuid);
                    if (player != null) {
                        ServerPlayNetworking.send(player, clear);
                    }
                }
                entity.trackedParticipantUuids.clear();
                if (entity.ownerPlayerId != null) {
                    com.melvinia.rift.RiftPlayerRegistry.unregister(entity.ownerPlayerId);
                }
                entity.setChunksForced(serverLevel, false);
            }
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, RiftAltarBlockEntity entity) {
        if (level == null) return;

        // Determine if altar should rise based on visual essence
        boolean shouldRise = entity.hasVisualEssence();

        // Save previous values for interpolation
        entity.prevClientRiseProgress = entity.clientRiseProgress;
        entity.prevClientRotation = entity.clientRotation;

        // Rotation, orbit angle and rift tick count are left unchanged while there is no visual
        // essence.
        if (!shouldRise) {
            // Settle downward smoothly
            float riseSmooth = 0.104f;
            // Closes 10.4% of the gap per tick and snaps to 0 below 0.001, so the value settles
            // exactly.
            entity.clientRiseProgress += (0.0f - entity.clientRiseProgress) * riseSmooth;
            if (Math.abs(entity.clientRiseProgress) < 0.001f) entity.clientRiseProgress = 0.0f;
            return;
        }

        // Slowly revolve the cylinder — faster while a rift is active
        float baseRotation = entity.isRiftActive() ? 6.0f : 3.0f;
        // 3 degrees per tick when idle and 6 while active, which is a full turn in 120 or 60
        // ticks.
        entity.clientRotation = (entity.clientRotation + baseRotation) % 360.0f;

        // Smooth rise/descent based on rift state
        if (entity.isRiftActive()) {
            // Rise toward full height
            float riseSmooth = 0.13f;
            // Each tick closes 13% of the remaining gap. After 10 ticks the cylinder is about 75%
            // risen (1 - 0.87^10 ≈ 0.75), and it approaches 1 without an exact snap.
            entity.clientRiseProgress += (1.0f - entity.clientRiseProgress) * riseSmooth;
            
            // Systematic orbit — smooth, constant speed, no oscillation
            entity.clientOrbitAngle += 0.09f;
            if (entity.clientOrbitAngle > Math.PI * 2) {
                entity.clientOrbitAngle -= (float)(Math.PI * 2);
            }
            entity.clientRiftTicks++;
        } else {
            // Settle downward gradually
            float descendSmooth = 0.104f;
            entity.clientRiseProgress += (0.0f - entity.clientRiseProgress) * descendSmooth;
            if (Math.abs(entity.clientRiseProgress) < 0.001f) entity.clientRiseProgress = 0.0f;
            entity.clientRiftTicks = 0;
        }
    }

    /** Check if the rift can be started (has enough essence, not already active). */
    private boolean canStart() {
        // Only the server answers; on the client this is always false.
        if (riftActive || activeSession != null) return false;
        if (level == null || level.isClientSide()) return false;

        // Check if the required essence is available for the selected level
        int count = com.melvinia.rift.RiftLevelData.getEssenceCount(selectedLevel);
        int typeIdx = com.melvinia.rift.RiftLevelData.getEssenceTypeIndex(selectedLevel);
        Item essenceItem = getEssenceItem(typeIdx);
        ItemStack essence = inventory.get(ESSENCE_SLOT);
        if (essence.isEmpty() || !essence.is(essenceItem) || essence.getCount() < count) {
            return false;
        }

        return true;
    }

    private static Item getEssenceItem(int typeIndex) {
        return switch (typeIndex) {
            case 0 -> ModItems.PURE_ESSENCE;
            case 1 -> ModItems.GREATER_PURE_ESSENCE;
            case 2 -> ModItems.PERFECT_PURE_ESSENCE;
            default -> ModItems.PURE_ESSENCE;
        };
    }

    // ── Container Implementation ───────────────────────────────────────

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    @Override
    public boolean isEmpty() {
        return inventory.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return inventory.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(inventory, slot, amount);
        if (!result.isEmpty()) {
            BlockEntityUtil.markDirtyAndSync(this);
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = ContainerHelper.takeItem(inventory, slot);
        BlockEntityUtil.markDirtyAndSync(this);
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        inventory.set(slot, stack);
        // The stored stack is the same object, so clamping it after the set still limits what the
        // slot holds.
        if (stack.getCount() > this.getMaxStackSize()) {
            stack.setCount(this.getMaxStackSize());
        }
        BlockEntityUtil.markDirtyAndSync(this);
    }

    /**
     * Marks the altar changed and syncs it to clients after its slot contents changed.
     */
    public void onInventoryChanged() {
        BlockEntityUtil.markDirtyAndSync(this);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the three essence tiers are accepted, and the altar has no other slot.
        if (slot == ESSENCE_SLOT) {
            Item item = stack.getItem();
            return item == ModItems.PURE_ESSENCE 
                || item == ModItems.GREATER_PURE_ESSENCE 
                || item == ModItems.PERFECT_PURE_ESSENCE;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        inventory.clear();
    }

    public void dropInventory(Level level, BlockPos pos) {
        Containers.dropContents(level, pos, this.inventory);
    }

    // ── NBT Persistence ───────────────────────────────────────────────

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, inventory);
        output.putBoolean("RiftActive", riftActive);
        output.putInt("RiftLevel", currentLevel);
        output.putInt("SelectedLevel", selectedLevel);
        output.putInt("VisualEssenceType", visualEssenceTypeIndex);
        output.putByte("RiftVisualPhase", clientRiftPhase);
        output.putLong("RiftVisualPhaseTime", clientPhaseChangeTime);
        output.putLong("RiftVisualSeed", riftVisualSeed);
        // Save tracked mob UUIDs for restart cleanup
        if (!trackedMobUuids.isEmpty()) {
            ValueOutput.TypedOutputList<UUID> mobList = output.list("RiftMobUuids", UUIDUtil.CODEC);
            for (UUID uuid : trackedMobUuids) {
                mobList.add(uuid);
            }
        }
        // Save participant UUIDs for HUD cleanup on restart
        if (!trackedParticipantUuids.isEmpty()) {
            ValueOutput.TypedOutputList<UUID> pList = output.list("RiftParticipants", UUIDUtil.CODEC);
            for (UUID uuid : trackedParticipantUuids) pList.add(uuid);
        }
        // Save owner player
        if (ownerPlayerId != null) {
            output.store("OwnerPlayer", UUIDUtil.CODEC, ownerPlayerId);
        }
        output.putBoolean("CosmeticLightning", cosmeticLightningEnabled);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        inventory.clear();
        ContainerHelper.loadAllItems(input, inventory);
        riftActive = input.getBooleanOr("RiftActive", false);
        currentLevel = input.getIntOr("RiftLevel", 0);
        selectedLevel = input.getIntOr("SelectedLevel", 0);
        // A missing or non-positive selected level falls back to level 1
        if (selectedLevel <= 0) selectedLevel = 1;
        visualEssenceTypeIndex = input.getIntOr("VisualEssenceType", -1);
        // Sanity: only allow known type indices (0=Pure, 1=Greater, 2=Perfect)
        if (visualEssenceTypeIndex < -1 || visualEssenceTypeIndex > 2) {
            visualEssenceTypeIndex = -1;
        }
        clientRiftPhase = input.getByteOr("RiftVisualPhase", RIFT_PHASE_NONE);
        // Anything outside NONE..FAILED (0-8) from stored data is reset to NONE.
        if (clientRiftPhase < 0 || clientRiftPhase > RIFT_PHASE_FAILED) clientRiftPhase = RIFT_PHASE_NONE;
        clientPhaseChangeTime = input.getLongOr("RiftVisualPhaseTime", 0);
        riftVisualSeed = input.getLongOr("RiftVisualSeed", 0);
        // Load tracked mob UUIDs
        trackedMobUuids.clear();
        input.listOrEmpty("RiftMobUuids", UUIDUtil.CODEC)
                .stream()
                .forEach(trackedMobUuids::add);
        // Load participant UUIDs
        trackedParticipantUuids.clear();
        input.listOrEmpty("RiftParticipants", UUIDUtil.CODEC).stream()
                .forEach(trackedParticipantUuids::add);
        // Load owner
        input.read("OwnerPlayer", UUIDUtil.CODEC).ifPresent(owner -> ownerPlayerId = owner);
        cosmeticLightningEnabled = input.getBooleanOr("CosmeticLightning", true);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // The update tag is the full saved state, so clients receive the inventory, visual phase,
        // seed and essence type that the renderer reads.
        return saveWithoutMetadata(provider);
    }

    @Override
    public void setRemoved() {
        // Client-side: the server session must not be cleaned up from the client.
        // Just remove the client BE normally.
        if (level != null && level.isClientSide()) {
            super.setRemoved();
            return;
        }

        if (riftActive) {
            // Clear HUD for all participants.
            if (level instanceof ServerLevel serverLevel) {
                RiftHudSyncPayload clear = RiftHudSyncPayload.clear();
                // A live session's participants are used when present. After a load, only the
                // saved list exists.
                for (UUID uuid : (activeSession != null ? activeSession.getParticipants() : trackedParticipantUuids)) {
                    ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(uuid);
                    if (player != null) {
                        ServerPlayNetworking.send(player, clear);
                    }
                }
            }
            // Kill all tracked mobs and end the rift weather.
            if (level instanceof ServerLevel serverLevel) {
                for (UUID uuid : trackedMobUuids) {
                    net.minecraft.world.entity.Entity entity = serverLevel.getEntity(uuid);
                    if (entity != null) {
                        entity.removeTag("rift_mob");
                        entity.discard();
                    }
                }
                trackedMobUuids.clear();
                com.melvinia.rift.RiftWeather.endRiftWeather(serverLevel);
            }
            // Clean up spawn suppression
            if (level != null) {
                com.melvinia.rift.RiftSpawnSuppression.unregister(worldPosition, level.dimension());
            }
            com.melvinia.rift.RiftArenaCache.unregister(level, worldPosition);
            if (ownerPlayerId != null) {
                com.melvinia.rift.RiftPlayerRegistry.unregister(ownerPlayerId);
            }
            // Release forced chunks
            if (level instanceof ServerLevel serverLevel) {
                setChunksForced(serverLevel, false);
            }
            trackedParticipantUuids.clear();
            riftActive = false;
            activeSession = null;
            visualEssenceTypeIndex = -1; // Clear visual essence state so cylinder is properly reset
        }
        super.setRemoved();
    }

    /** Force or unforce the 3x3 grid of chunks centered on the altar. */
    private void setChunksForced(ServerLevel serverLevel, boolean forced) {
        // The chunk holding the altar plus its 8 neighbours.
        ChunkPos centerChunk = ChunkPos.containing(this.worldPosition);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                serverLevel.setChunkForced(centerChunk.x() + x, centerChunk.z() + z, forced);
            }
        }
    }

    /**
     * Called when the altar block is removed: cancels an active rift server-side
     * and drops the inventory.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) return;
        if (!level.isClientSide() && isRiftActive()) {
            // Cancelled through the same path a player cancel uses, before the inventory drops.
            cancelRift();
        }
        dropInventory(level, pos);
    }

}
