/*
 * Mixes per-player custom state into Player: flags, counters, sigil reveal masks, grimoire buffs,
 * practice data, a health ratio, banked rift loot, owed rift keys, rift history and glyph
 * progress, all reached through PlayerDataAccessor getters and setters. The values live in fields
 * on each player between saves. At the end of addAdditionalSaveData most fields are gathered into
 * one CompoundTag and handed to NbtBridge, and at the end of readAdditionalSaveData that tag is
 * read back, with out-of-range entries clamped or skipped. A tail hook on tick records health as a
 * fraction of max health, and after a load it first raises health back to the saved fraction
 * before it records again. Empty collections are left out of the save, and every collection is
 * cleared before loading, so a missing key loads as empty.
 */
package com.melvinia.mixin;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.effect.GrimoireBuff;
import com.melvinia.effect.StatStealTracker;
import com.melvinia.practice.PlayerPracticeData;
import com.melvinia.rift.OwedRiftKey;
import com.melvinia.util.NbtBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public class PlayerDataMixin implements PlayerDataAccessor {

    /**
     * The setter accepts any int; the lower bound of -100 is applied only when a save is read.
     */
    @Unique
    private int melvinia$taintPurity = 0;
    private static final String NBT_TAINT_PURITY = "melvinia_taint_purity";

    @Override public int melvinia$getTaintPurity() { return melvinia$taintPurity; }
    @Override public void melvinia$setTaintPurity(int value) { this.melvinia$taintPurity = value; }

    /** Whether this player has already been given the cauldron guide. */
    @Unique
    private boolean melvinia$receivedCauldronGuide = false;
    private static final String NBT_RECEIVED_GUIDE = "melvinia_received_cauldron_guide";

    @Override public boolean melvinia$hasReceivedCauldronGuide() { return melvinia$receivedCauldronGuide; }
    @Override public void melvinia$setReceivedCauldronGuide(boolean value) { this.melvinia$receivedCauldronGuide = value; }

    /** Onboarding and dissolution flags. */
    @Unique private boolean melvinia$dissolutionUnlocked = false;
    @Unique private boolean melvinia$classBrowserUnlocked = false;
    /**
     * Daily use counter and the day it belongs to are plain storage; nothing in this class resets
     * the count when the day changes.
     */
    @Unique private int melvinia$dissolutionUsesToday = 0;
    @Unique private long melvinia$dissolutionLastDay = 0L;
    @Unique private boolean melvinia$receivedStarterGuide = false;
    @Unique private boolean melvinia$guidebookBound = false;

    private static final String NBT_DISSOLUTION_UNLOCKED = "melvinia_dissolution_unlocked";
    private static final String NBT_CLASS_BROWSER_UNLOCKED = "melvinia_class_browser_unlocked";
    private static final String NBT_DISSOLUTION_USES_TODAY = "melvinia_dissolution_uses_today";
    private static final String NBT_DISSOLUTION_LAST_DAY = "melvinia_dissolution_last_day";
    private static final String NBT_RECEIVED_STARTER_GUIDE = "melvinia_received_starter_guide";
    private static final String NBT_GUIDEBOOK_BOUND = "melvinia_guidebook_bound";

    @Override public boolean melvinia$isDissolutionUnlocked() { return melvinia$dissolutionUnlocked; }
    @Override public void melvinia$setDissolutionUnlocked(boolean v) { this.melvinia$dissolutionUnlocked = v; }
    @Override public boolean melvinia$isGuidebookBound() { return melvinia$guidebookBound; }
    @Override public void melvinia$setGuidebookBound(boolean v) { this.melvinia$guidebookBound = v; }

    @Override public boolean melvinia$isClassBrowserUnlocked() { return melvinia$classBrowserUnlocked; }
    @Override public void melvinia$setClassBrowserUnlocked(boolean v) { this.melvinia$classBrowserUnlocked = v; }
    @Override public int melvinia$getDissolutionUsesToday() { return melvinia$dissolutionUsesToday; }
    @Override public void melvinia$setDissolutionUsesToday(int v) { this.melvinia$dissolutionUsesToday = v; }
    @Override public long melvinia$getDissolutionLastDay() { return melvinia$dissolutionLastDay; }
    @Override public void melvinia$setDissolutionLastDay(long v) { this.melvinia$dissolutionLastDay = v; }
    @Override public boolean melvinia$hasReceivedStarterGuide() { return melvinia$receivedStarterGuide; }
    @Override public void melvinia$setReceivedStarterGuide(boolean v) { this.melvinia$receivedStarterGuide = v; }

    /**
     * Discovered protection-sigil layouts: sigil id to a 3x3 mask of revealed
     * cells. A sigil counts as discovered once all nine cells are revealed.
     */
    @Unique private final Map<String, Integer> melvinia$discoveredSigilMasks = new HashMap<>();
    /**
     * Hint charges start at 3, and the last day starts at Long.MIN_VALUE, the same values a save
     * without a charges field loads with.
     */
    @Unique private int melvinia$sigilHintCharges = 3;
    @Unique private long melvinia$sigilHintLastDay = Long.MIN_VALUE;
    /**
     * Nine low bits, one per cell of the 3x3 grid, with cell n (0..8) as bit n: (1 << 9) - 1 =
     * 511, binary 111111111.
     */
    @Unique private static final int FULL_SIGIL_MASK = (1 << 9) - 1;

    private static final String NBT_DISCOVERED_SIGILS = "melvinia_discovered_sigils";
    private static final String NBT_DISCOVERED_SIGIL_MASKS = "melvinia_discovered_sigil_masks";
    private static final String NBT_SIGIL_HINT_CHARGES = "melvinia_sigil_hint_charges";
    private static final String NBT_SIGIL_HINT_LAST_DAY = "melvinia_sigil_hint_last_day";

    /**
     * Builds a fresh set on every call, keeping only ids whose mask equals 511; partly revealed
     * sigils are left out, and the returned set is read-only.
     */
    @Override public Set<String> melvinia$getDiscoveredSigils() {
        Set<String> complete = new HashSet<>();
        for (var entry : melvinia$discoveredSigilMasks.entrySet()) {
            if (entry.getValue() != null && entry.getValue() == FULL_SIGIL_MASK) {
                complete.add(entry.getKey());
            }
        }
        return Collections.unmodifiableSet(complete);
    }
    /**
     * Reveals all cells at once. Returns true when the sigil was unknown or only partly revealed,
     * so a previous mask of 19 gives true and a previous 511 gives false; null or empty ids are
     * rejected without touching the map.
     */
    @Override public boolean melvinia$addDiscoveredSigil(String id) {
        if (id == null || id.isEmpty()) return false;
        Integer previous = melvinia$discoveredSigilMasks.put(id, FULL_SIGIL_MASK);
        return previous == null || previous != FULL_SIGIL_MASK;
    }
    @Override public boolean melvinia$hasDiscoveredSigil(String id) {
        Integer mask = melvinia$discoveredSigilMasks.get(id);
        return mask != null && mask == FULL_SIGIL_MASK;
    }
    /**
     * An unknown id reads as 0, the same as a sigil with no revealed cells; no path in this class
     * stores a zero mask, since the setter and loader skip zeros and the reveal paths always set a
     * bit.
     */
    @Override public int melvinia$getSigilMask(String id) {
        Integer mask = melvinia$discoveredSigilMasks.get(id);
        return mask == null ? 0 : mask;
    }
    /**
     * Sets bit cell in the sigil's mask and reports whether anything changed. Example: mask 3
     * (cells 0 and 1) with cell 4 gives 3 | 16 = 19 and returns true; revealing cell 4 again
     * leaves 19 and returns false. Cells outside 0..8 are rejected before any shift.
     */
    @Override public boolean melvinia$revealSigilCell(String id, int cell) {
        if (id == null || id.isEmpty() || cell < 0 || cell > 8) return false;
        int oldMask = melvinia$getSigilMask(id);
        int newMask = (oldMask | (1 << cell)) & FULL_SIGIL_MASK;
        if (newMask == oldMask) return false;
        melvinia$discoveredSigilMasks.put(id, newMask);
        return true;
    }
    /**
     * Read-only view over the live map, so later reveals show through a view obtained earlier.
     */
    @Override public Map<String, Integer> melvinia$getDiscoveredSigilMasks() {
        return Collections.unmodifiableMap(melvinia$discoveredSigilMasks);
    }
    /**
     * Replaces the whole map. Null keys, null values and zero masks are dropped, and bits above
     * the ninth are cut off, so 1023 is stored as 511; a null argument leaves the map empty.
     */
    @Override public void melvinia$setDiscoveredSigilMasks(Map<String, Integer> masks) {
        melvinia$discoveredSigilMasks.clear();
        if (masks == null) return;
        for (var entry : masks.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() == 0) continue;
            melvinia$discoveredSigilMasks.put(entry.getKey(), entry.getValue() & FULL_SIGIL_MASK);
        }
    }
    @Override public int melvinia$getSigilHintCharges() { return melvinia$sigilHintCharges; }
    @Override public void melvinia$setSigilHintCharges(int v) { melvinia$sigilHintCharges = v; }
    @Override public long melvinia$getSigilHintLastDay() { return melvinia$sigilHintLastDay; }
    @Override public void melvinia$setSigilHintLastDay(long v) { melvinia$sigilHintLastDay = v; }

    /** Active grimoire buffs on this player. */
    @Unique private final List<GrimoireBuff> melvinia$grimoireBuffs = new ArrayList<>();
    private static final String NBT_GRIMOIRE_BUFFS = "melvinia_grimoire_buffs";

    /**
     * Returns the live list, so whatever callers add, remove or change in it is what the next save
     * writes.
     */
    @Override public List<GrimoireBuff> melvinia$getGrimoireBuffs() { return melvinia$grimoireBuffs; }
    /**
     * Copies the given buffs into the existing list object instead of replacing it, so a list
     * obtained from the getter stays current; null just clears it.
     */
    @Override public void melvinia$setGrimoireBuffs(List<GrimoireBuff> buffs) {
        melvinia$grimoireBuffs.clear();
        if (buffs != null) melvinia$grimoireBuffs.addAll(buffs);
    }

    /** True once this player has been possessed. */
    @Unique private boolean melvinia$possessed = false;
    private static final String NBT_POSSESSED = "melvinia_possessed";

    @Override public boolean melvinia$isPossessed() { return melvinia$possessed; }
    @Override public void melvinia$setPossessed(boolean value) { this.melvinia$possessed = value; }

    /**
     * Created once per player and never replaced; its own writeNbt and readNbt use the same player
     * tag as the keys in this class.
     */
    @Unique private final PlayerPracticeData melvinia$practice = new PlayerPracticeData();

    @Override public PlayerPracticeData melvinia$getPracticeData() { return melvinia$practice; }

    private static final String NBT_HEALTH_RATIO = "melvinia_health_ratio";

    /**
     * Tracks the player's health as a fraction of max health, updated each tick.
     * After loading, following a short delay, raises current health up to this
     * ratio of the player's current max health.
     *
     * Ratio semantics:
     *   -1.0 = uninitialized / no tracking (fresh save)
     *    0.5 = half health
     *    1.0 = full health
     */
    @Unique private float melvinia$healthRatio = -1f;
    /**
     * Set by the loader when a ratio of 0 or more was read, and cleared once the delayed restore
     * has run.
     */
    @Unique private boolean melvinia$healthRestorePending = false;
    /**
     * Counts ticks since the load while a restore is pending; it is reset to 0 both when the
     * restore is armed and when it finishes.
     */
    @Unique private int melvinia$restoreTicks = 0;
    @Unique private static final int melvinia$RESTORE_AFTER = 5; // 5 ticks after load

    @Inject(method = "tick", at = @At("TAIL"))
    private void melvinia$updateHealthRatio(CallbackInfo ci) {
        Player self = (Player)(Object)this;
        // Phase 1: after load, wait melvinia$RESTORE_AFTER server ticks,
        // then apply the stored fraction once.
        if (melvinia$healthRestorePending) {
            // Only the server side counts and applies the restore. The counter is pre-incremented,
            // so with a wait of 5 the restore happens on the fifth server tick after loading.
            if (!self.level().isClientSide() && ++melvinia$restoreTicks >= melvinia$RESTORE_AFTER) {
                // Example: a saved ratio of 0.5 with a current max health of 40 gives a target of
                // 20. Health 12 is raised to 20, while health 25 is left alone because this
                // restore never lowers health.
                float target = melvinia$healthRatio * self.getMaxHealth();
                if (self.getHealth() < target) {
                    self.setHealth(target);
                }
                melvinia$healthRestorePending = false;
                melvinia$restoreTicks = 0;
            }
            return; // do NOT capture getHealth() as the ratio until settled
        }
        // Phase 2: rolling ratio capture, only while no restore is pending.
        float maxHp = self.getMaxHealth();
        // A max of 0 is skipped to avoid dividing by zero, and the previous ratio is kept in that
        // case.
        if (maxHp > 0) {
            melvinia$healthRatio = self.getHealth() / maxHp;
        }
    }

    /**
     * Tracks the highest Rift Stone level this player has cleared.
     * Negative values clamped to 0.
     */
    @Unique private int melvinia$riftHighestCleared = 0;
    private static final String NBT_RIFT_HIGHEST_CLEARED = "melvinia_rift_highest_cleared";

    @Override public int melvinia$getRiftHighestCleared() { return melvinia$riftHighestCleared; }
    @Override public void melvinia$setRiftHighestCleared(int level) { this.melvinia$riftHighestCleared = Math.max(0, level); }

    /** Rift loot banked for this player, persisted in NBT until collected. */
    @Unique private List<ItemStack> melvinia$pendingRiftLoot = new ArrayList<>();
    private static final String NBT_PENDING_RIFT_LOOT = "melvinia_pending_rift_loot";

    @Override public List<ItemStack> melvinia$getPendingRiftLoot() { return melvinia$pendingRiftLoot; }
    @Override public void melvinia$setPendingRiftLoot(List<ItemStack> loot) {
        // Stores a copy of the list, so later changes to the caller's list do not affect the
        // banked loot; null gives an empty list.
        this.melvinia$pendingRiftLoot = loot != null ? new ArrayList<>(loot) : new ArrayList<>();
    }
    @Override public void melvinia$addPendingRiftLoot(ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            // Stores a copy, so the caller can go on changing or using up its own stack without
            // altering the banked one; null and empty stacks are ignored.
            melvinia$pendingRiftLoot.add(stack.copy());
        }
    }

    /** Rift keys owed to this player, at most one per rift instance; persisted in NBT. */
    @Unique private List<OwedRiftKey> melvinia$owedRiftKeys = new ArrayList<>();
    private static final String NBT_OWED_RIFT_KEYS = "melvinia_owed_rift_keys";

    @Override public List<OwedRiftKey> melvinia$getOwedRiftKeys() { return melvinia$owedRiftKeys; }
    @Override public void melvinia$setOwedRiftKeys(List<OwedRiftKey> keys) {
        this.melvinia$owedRiftKeys = keys != null ? new ArrayList<>(keys) : new ArrayList<>();
    }
    /**
     * Removes any entry for the same rift before appending, so a second call for one rift replaces
     * its key and moves it to the end of the list; the stored key is a copy. Null ids and null or
     * empty keys are ignored.
     */
    @Override public void melvinia$putOwedRiftKey(UUID riftId, ItemStack key) {
        if (riftId == null || key == null || key.isEmpty()) return;
        melvinia$owedRiftKeys.removeIf(k -> k.riftId().equals(riftId));
        melvinia$owedRiftKeys.add(new OwedRiftKey(riftId, key.copy()));
    }
    /**
     * Removes every entry with this rift id; nothing happens when none matches.
     */
    @Override public void melvinia$removeOwedRiftKey(UUID riftId) {
        if (riftId == null) return;
        melvinia$owedRiftKeys.removeIf(k -> k.riftId().equals(riftId));
    }

    /** Rift levels this player has entered, and levels whose fragments were claimed. */
    @Unique private final Set<Integer> melvinia$riftAttemptedLevels = new HashSet<>();
    @Unique private final Set<Integer> melvinia$claimedRiftLevels = new HashSet<>();
    private static final String NBT_RIFT_ATTEMPTED = "melvinia_rift_attempted_levels";
    private static final String NBT_CLAIMED_RIFT_LEVELS = "melvinia_claimed_rift_levels";

    /**
     * Levels below 1 are ignored, and marking a level twice changes nothing because the store is a
     * set.
     */
    @Override public void melvinia$markRiftAttempted(int level) {
        if (level >= 1) melvinia$riftAttemptedLevels.add(level);
    }
    @Override public boolean melvinia$hasRiftAttempted(int level) {
        return melvinia$riftAttemptedLevels.contains(level);
    }
    @Override public boolean melvinia$hasClaimedRiftFragments(int level) {
        return melvinia$claimedRiftLevels.contains(level);
    }
    /**
     * Levels below 1 are ignored here as well, the same bound the loader applies to the claimed
     * levels.
     */
    @Override public void melvinia$setClaimedRiftFragments(int level) {
        if (level >= 1) melvinia$claimedRiftLevels.add(level);
    }

    /** Cumulative aggregate stats. */
    @Unique private int melvinia$riftTotalCompleted = 0;
    @Unique private int melvinia$riftTotalFailed = 0;
    @Unique private int melvinia$riftTotalCancelled = 0;
    @Unique private int melvinia$riftTotalBossKills = 0;
    @Unique private int melvinia$riftTotalMobsKilled = 0;
    @Unique private int melvinia$riftTotalDeaths = 0;

    /** Per-level records — keyed by riftLevel. */
    @Unique private final Set<Integer> melvinia$riftClearedLevels = new HashSet<>();
    @Unique private final Map<Integer, Integer> melvinia$riftFastestTimes = new HashMap<>();
    @Unique private final Map<Integer, Integer> melvinia$riftLevelCompletions = new HashMap<>();

    private static final String NBT_RIFT_TOTAL_COMPLETED = "melvinia_rift_total_completed";
    private static final String NBT_RIFT_TOTAL_FAILED = "melvinia_rift_total_failed";
    private static final String NBT_RIFT_TOTAL_CANCELLED = "melvinia_rift_total_cancelled";
    private static final String NBT_RIFT_TOTAL_BOSS_KILLS = "melvinia_rift_total_boss_kills";
    /**
     * The shade kill count sits among the rift totals and is saved and loaded under its own key
     * along with them.
     */
    @Unique private int melvinia$shadeKills = 0;
    private static final String NBT_SHADE_KILLS = "melvinia_shade_kills";
    private static final String NBT_RIFT_TOTAL_MOBS_KILLED = "melvinia_rift_total_mobs_killed";
    private static final String NBT_RIFT_TOTAL_DEATHS = "melvinia_rift_total_deaths";
    private static final String NBT_RIFT_CLEARED_LEVELS = "melvinia_rift_cleared_levels";
    private static final String NBT_RIFT_FASTEST_TIMES = "melvinia_rift_fastest_times";
    private static final String NBT_RIFT_LEVEL_COMPLETIONS = "melvinia_rift_level_completions";

    @Override public int melvinia$getRiftTotalCompleted() { return melvinia$riftTotalCompleted; }
    @Override public void melvinia$setRiftTotalCompleted(int v) { this.melvinia$riftTotalCompleted = v; }
    @Override public int melvinia$getRiftTotalFailed() { return melvinia$riftTotalFailed; }
    @Override public void melvinia$setRiftTotalFailed(int v) { this.melvinia$riftTotalFailed = v; }
    @Override public int melvinia$getRiftTotalCancelled() { return melvinia$riftTotalCancelled; }
    @Override public void melvinia$setRiftTotalCancelled(int v) { this.melvinia$riftTotalCancelled = v; }
    @Override public int melvinia$getRiftTotalBossKills() { return melvinia$riftTotalBossKills; }
    @Override public void melvinia$setRiftTotalBossKills(int v) { this.melvinia$riftTotalBossKills = v; }

    @Override public int melvinia$getShadeKills() { return melvinia$shadeKills; }
    @Override public void melvinia$setShadeKills(int v) { this.melvinia$shadeKills = v; }
    @Override public int melvinia$getRiftTotalMobsKilled() { return melvinia$riftTotalMobsKilled; }
    @Override public void melvinia$setRiftTotalMobsKilled(int v) { this.melvinia$riftTotalMobsKilled = v; }
    @Override public int melvinia$getRiftTotalDeaths() { return melvinia$riftTotalDeaths; }
    @Override public void melvinia$setRiftTotalDeaths(int v) { this.melvinia$riftTotalDeaths = v; }

    @Override public void melvinia$markRiftCleared(int level) {
        if (level >= 1) melvinia$riftClearedLevels.add(level);
    }
    @Override public boolean melvinia$hasRiftCleared(int level) {
        return melvinia$riftClearedLevels.contains(level);
    }

    /**
     * Returns -1 when no time is recorded for the level. This can't be mistaken for a stored time,
     * because only positive tick counts are kept.
     */
    @Override public int melvinia$getRiftFastestTime(int level) {
        return melvinia$riftFastestTimes.getOrDefault(level, -1);
    }
    /**
     * Overwrites without comparing, so keeping the fastest time is up to the caller. Levels below
     * 1 and times of 0 or less are ignored, so an entry cannot be cleared through this method.
     */
    @Override public void melvinia$setRiftFastestTime(int level, int ticks) {
        if (level >= 1 && ticks > 0) melvinia$riftFastestTimes.put(level, ticks);
    }

    /**
     * Levels with no recorded completions report 0.
     */
    @Override public int melvinia$getRiftLevelCompletionCount(int level) {
        return melvinia$riftLevelCompletions.getOrDefault(level, 0);
    }
    /**
     * Stores the count as given; a count of 0 or less leaves any existing entry untouched rather
     * than removing it.
     */
    @Override public void melvinia$setRiftLevelCompletionCount(int level, int count) {
        if (level >= 1 && count > 0) melvinia$riftLevelCompletions.put(level, count);
    }

    /**
     * Replaces this player's attempted, cleared, fastest-time, completion and claimed collections
     * with the other player's entries, while the aggregate totals and the highest cleared level
     * are not copied here. The casts require the other accessor to be a Player carrying this
     * mixin.
     */
    @Override public void melvinia$copyRiftCollectionsFrom(PlayerDataAccessor other) {
        melvinia$riftAttemptedLevels.clear();
        melvinia$riftAttemptedLevels.addAll(((PlayerDataMixin)other).melvinia$riftAttemptedLevels);
        melvinia$riftClearedLevels.clear();
        melvinia$riftClearedLevels.addAll(((PlayerDataMixin)other).melvinia$riftClearedLevels);
        melvinia$riftFastestTimes.clear();
        melvinia$riftFastestTimes.putAll(((PlayerDataMixin)other).melvinia$riftFastestTimes);
        melvinia$riftLevelCompletions.clear();
        melvinia$riftLevelCompletions.putAll(((PlayerDataMixin)other).melvinia$riftLevelCompletions);
        melvinia$claimedRiftLevels.clear();
        melvinia$claimedRiftLevels.addAll(((PlayerDataMixin)other).melvinia$claimedRiftLevels);
    }

    /** Glyph progress for 12 slots, each clamped to 0..6. */
    @Unique private final int[] melvinia$glyphProgress = new int[12];

    /**
     * Returns a copy, so callers cannot change the stored progress through the returned array.
     */
    @Override public int[] melvinia$getGlyphProgressAll() { return java.util.Arrays.copyOf(melvinia$glyphProgress, melvinia$glyphProgress.length); }
    /**
     * Always fills all 12 slots. Each value is clamped into 0..6, and slots past the end of src,
     * or every slot when src is null, become 0; for example {9, -2} gives [6, 0, 0, ...].
     */
    @Override public void melvinia$setGlyphProgressAll(int[] src) {
        for (int i = 0; i < 12; i++) {
            melvinia$glyphProgress[i] = src != null && i < src.length ? Math.max(0, Math.min(6, src[i])) : 0;
        }
    }
    @Override public int melvinia$getGlyphProgress(int slot) {
        return (slot >= 0 && slot < 12) ? melvinia$glyphProgress[slot] : 0;
    }
    /**
     * Adds one and stops at 6; slots outside 0..11 are ignored.
     */
    @Override public void melvinia$bumpGlyphProgress(int slot) {
        if (slot >= 0 && slot < 12) melvinia$glyphProgress[slot] = Math.min(6, melvinia$glyphProgress[slot] + 1);
    }

    /**
     * Runs at the end of Player's save: the fields are gathered into a fresh tag, and that tag is
     * passed to NbtBridge.write together with the output view.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void melvinia$writeNbt(ValueOutput view, CallbackInfo ci) {
        CompoundTag nbtToWrite = new CompoundTag();
        melvinia$writeNbtTag(nbtToWrite);
        NbtBridge.write(view, nbtToWrite);
    }

    @Unique
    private void melvinia$writeNbtTag(CompoundTag nbt) {
        // The glyph array is saved as a copy under its own literal key rather than one of the
        // constants.
        nbt.putIntArray("ipGlyphProgress", java.util.Arrays.copyOf(melvinia$glyphProgress, melvinia$glyphProgress.length));
        nbt.putInt(NBT_TAINT_PURITY, melvinia$taintPurity);
        nbt.putBoolean(NBT_RECEIVED_GUIDE, melvinia$receivedCauldronGuide);
        nbt.putBoolean(NBT_DISSOLUTION_UNLOCKED, melvinia$dissolutionUnlocked);
        nbt.putBoolean(NBT_CLASS_BROWSER_UNLOCKED, melvinia$classBrowserUnlocked);
        nbt.putBoolean(NBT_GUIDEBOOK_BOUND, melvinia$guidebookBound);
        nbt.putInt(NBT_DISSOLUTION_USES_TODAY, melvinia$dissolutionUsesToday);
        nbt.putLong(NBT_DISSOLUTION_LAST_DAY, melvinia$dissolutionLastDay);
        nbt.putBoolean(NBT_RECEIVED_STARTER_GUIDE, melvinia$receivedStarterGuide);
        nbt.putBoolean(NBT_POSSESSED, melvinia$possessed);
        // Practice data writes its keys into this same tag, so its key names must not clash with
        // the ones used here.
        melvinia$practice.writeNbt(nbt);
        // Written even when it is -1, so a player who never ticked saves -1 and, on load, arms no
        // restore.
        nbt.putFloat(NBT_HEALTH_RATIO, melvinia$healthRatio);
        nbt.putInt(NBT_RIFT_HIGHEST_CLEARED, melvinia$riftHighestCleared);
        // Stat-steal state is written into the same tag by a static helper that is given this
        // player.
        StatStealTracker.writeNbt((Player)(Object)this, nbt);
        // Protection-sigil masks; zero masks are skipped.
        if (!melvinia$discoveredSigilMasks.isEmpty()) {
            CompoundTag masks = new CompoundTag();
            for (var entry : melvinia$discoveredSigilMasks.entrySet()) {
                if (entry.getValue() != null && entry.getValue() != 0) {
                    masks.putInt(entry.getKey(), entry.getValue());
                }
            }
            if (!masks.isEmpty()) nbt.put(NBT_DISCOVERED_SIGIL_MASKS, masks);
        }
        nbt.putInt(NBT_SIGIL_HINT_CHARGES, melvinia$sigilHintCharges);
        nbt.putLong(NBT_SIGIL_HINT_LAST_DAY, melvinia$sigilHintLastDay);
        // Active grimoire buffs — only persist non-expired entries.
        if (!melvinia$grimoireBuffs.isEmpty()) {
            net.minecraft.nbt.ListTag buffList = new net.minecraft.nbt.ListTag();
            for (GrimoireBuff gb : melvinia$grimoireBuffs) {
                // Buffs with 0 or fewer ticks left are dropped. Each kept buff stores its
                // attribute id, magnitude and remaining ticks under attr, mag and ticks, the names
                // the loader reads.
                if (gb.ticksRemaining > 0) {
                    CompoundTag gbTag = new CompoundTag();
                    gbTag.putString("attr", gb.attributeId);
                    gbTag.putDouble("mag", gb.magnitude);
                    gbTag.putInt("ticks", gb.ticksRemaining);
                    buffList.add(gbTag);
                }
            }
            if (!buffList.isEmpty()) nbt.put(NBT_GRIMOIRE_BUFFS, buffList);
        }
        // Rift attempt history
        if (!melvinia$riftAttemptedLevels.isEmpty()) {
            // Sets are saved as int arrays in HashSet iteration order, which is arbitrary; the
            // loader only adds the values back to a set, so order does not matter.
            nbt.putIntArray(NBT_RIFT_ATTEMPTED,
                melvinia$riftAttemptedLevels.stream().mapToInt(Integer::intValue).toArray());
        }
        if (!melvinia$claimedRiftLevels.isEmpty()) {
            nbt.putIntArray(NBT_CLAIMED_RIFT_LEVELS,
                melvinia$claimedRiftLevels.stream().mapToInt(Integer::intValue).toArray());
        }
        // Cumulative aggregate stats
        nbt.putInt(NBT_RIFT_TOTAL_COMPLETED, melvinia$riftTotalCompleted);
        nbt.putInt(NBT_RIFT_TOTAL_FAILED, melvinia$riftTotalFailed);
        nbt.putInt(NBT_RIFT_TOTAL_CANCELLED, melvinia$riftTotalCancelled);
        nbt.putInt(NBT_RIFT_TOTAL_BOSS_KILLS, melvinia$riftTotalBossKills);
        nbt.putInt(NBT_SHADE_KILLS, melvinia$shadeKills);
        nbt.putInt(NBT_RIFT_TOTAL_MOBS_KILLED, melvinia$riftTotalMobsKilled);
        nbt.putInt(NBT_RIFT_TOTAL_DEATHS, melvinia$riftTotalDeaths);
        // Per-level records
        if (!melvinia$riftClearedLevels.isEmpty()) {
            nbt.putIntArray(NBT_RIFT_CLEARED_LEVELS,
                melvinia$riftClearedLevels.stream().mapToInt(Integer::intValue).toArray());
        }
        // Map keys become decimal strings because compound tags are keyed by string; level 3 with
        // 1200 ticks is written as "3": 1200, and the loader parses the key back to an int.
        if (!melvinia$riftFastestTimes.isEmpty()) {
            CompoundTag times = new CompoundTag();
            for (var e : melvinia$riftFastestTimes.entrySet()) {
                times.putInt(String.valueOf(e.getKey()), e.getValue());
            }
            nbt.put(NBT_RIFT_FASTEST_TIMES, times);
        }
        if (!melvinia$riftLevelCompletions.isEmpty()) {
            CompoundTag comps = new CompoundTag();
            for (var e : melvinia$riftLevelCompletions.entrySet()) {
                comps.putInt(String.valueOf(e.getKey()), e.getValue());
            }
            nbt.put(NBT_RIFT_LEVEL_COMPLETIONS, comps);
        }
        // Pending Rift loot
        if (!melvinia$pendingRiftLoot.isEmpty()) {
            // Item stacks are encoded with the player's registry access, and empty stacks are
            // skipped.
            RegistryAccess regs = ((Player)(Object)this).registryAccess();
            net.minecraft.nbt.ListTag lootList = new net.minecraft.nbt.ListTag();
            for (ItemStack s : melvinia$pendingRiftLoot) {
                if (!s.isEmpty()) {
                    lootList.add(NbtBridge.saveStack(regs, s));
                }
            }
            nbt.put(NBT_PENDING_RIFT_LOOT, lootList);
        }
        // Owed Rift keys
        if (!melvinia$owedRiftKeys.isEmpty()) {
            RegistryAccess regs = ((Player)(Object)this).registryAccess();
            net.minecraft.nbt.ListTag keyList = new net.minecraft.nbt.ListTag();
            for (OwedRiftKey ok : melvinia$owedRiftKeys) {
                // Owed keys whose stack is empty are dropped. Each entry is a compound with RiftId
                // as a UUID tag and Key as the encoded stack, the first field names the loader
                // looks for.
                if (ok.key().isEmpty()) continue;
                CompoundTag okTag = new CompoundTag();
                okTag.put("RiftId", NbtBridge.uuidTag(ok.riftId()));
                okTag.put("Key", NbtBridge.saveStack(regs, ok.key()));
                keyList.add(okTag);
            }
            nbt.put(NBT_OWED_RIFT_KEYS, keyList);
        }
    }

    /**
     * Runs at the end of Player's load, with the tag obtained from NbtBridge.read.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void melvinia$readNbt(ValueInput view, CallbackInfo ci) {
        melvinia$readNbtTag(NbtBridge.read(view));
    }

    @Unique
    private void melvinia$readNbtTag(CompoundTag nbt) {
        // A missing or short array loads zeros into the remaining slots, and each value is clamped
        // to 0..6 just as in the setter.
        int[] gp = nbt.getIntArray("ipGlyphProgress").orElse(new int[0]);
        for (int i = 0; i < 12; i++) {
            melvinia$glyphProgress[i] = i < gp.length ? Math.max(0, Math.min(6, gp[i])) : 0;
        }
        // Stored values below -100 are raised to -100.
        melvinia$taintPurity = Math.max(-100, nbt.getIntOr(NBT_TAINT_PURITY, 0));
        melvinia$receivedCauldronGuide = nbt.getBooleanOr(NBT_RECEIVED_GUIDE, false);
        melvinia$dissolutionUnlocked = nbt.getBooleanOr(NBT_DISSOLUTION_UNLOCKED, false);
        melvinia$classBrowserUnlocked = nbt.getBooleanOr(NBT_CLASS_BROWSER_UNLOCKED, false);
        melvinia$guidebookBound = nbt.getBooleanOr(NBT_GUIDEBOOK_BOUND, false);
        melvinia$dissolutionUsesToday = nbt.getIntOr(NBT_DISSOLUTION_USES_TODAY, 0);
        melvinia$dissolutionLastDay = nbt.getLongOr(NBT_DISSOLUTION_LAST_DAY, 0L);
        melvinia$receivedStarterGuide = nbt.getBooleanOr(NBT_RECEIVED_STARTER_GUIDE, false);
        melvinia$possessed = nbt.getBooleanOr(NBT_POSSESSED, false);
        melvinia$practice.readNbt(nbt);
        // Health ratio: -1 = uninitialized, otherwise restored after a short delay
        melvinia$healthRatio = nbt.contains(NBT_HEALTH_RATIO) ? nbt.getFloatOr(NBT_HEALTH_RATIO, 0f) : -1f;
        melvinia$riftHighestCleared = Math.max(0, nbt.getIntOr(NBT_RIFT_HIGHEST_CLEARED, 0));
        StatStealTracker.readNbt((Player)(Object)this, nbt);
        // Current bitmask map; a plain id list is also read, each id counting
        // as a fully revealed layout.
        melvinia$discoveredSigilMasks.clear();
        // Masks are trimmed to nine bits and zero masks are skipped, matching the setter.
        if (nbt.get(NBT_DISCOVERED_SIGIL_MASKS) instanceof CompoundTag masks) {
            for (String id : masks.keySet()) {
                int mask = masks.getIntOr(id, 0) & FULL_SIGIL_MASK;
                if (mask != 0) melvinia$discoveredSigilMasks.put(id, mask);
            }
        }
        if (nbt.contains(NBT_DISCOVERED_SIGILS)) {
            ListTag list = nbt.getListOrEmpty(NBT_DISCOVERED_SIGILS);
            for (int i = 0; i < list.size(); i++) {
                String id = list.getStringOr(i, "");
                // putIfAbsent keeps a mask already read from the mask map, even a partial one, so
                // the id list only adds ids the map lacks.
                if (id != null && !id.isEmpty()) melvinia$discoveredSigilMasks.putIfAbsent(id, FULL_SIGIL_MASK);
            }
        }
        // Saves without the field start with 3 charges.
        if (nbt.contains(NBT_SIGIL_HINT_CHARGES)) {
            melvinia$sigilHintCharges = nbt.getIntOr(NBT_SIGIL_HINT_CHARGES, 0);
            // When charges are present but the last-day key is missing, the day defaults to 0
            // rather than Long.MIN_VALUE.
            melvinia$sigilHintLastDay = nbt.getLongOr(NBT_SIGIL_HINT_LAST_DAY, 0L);
        } else {
            melvinia$sigilHintCharges = 3;
            melvinia$sigilHintLastDay = Long.MIN_VALUE;
        }
        // Grimoire buffs — restore the tracking list
        melvinia$grimoireBuffs.clear();
        if (nbt.get(NBT_GRIMOIRE_BUFFS) instanceof net.minecraft.nbt.ListTag buffs) {
            for (int i = 0; i < buffs.size(); i++) {
                // Entries without an attribute id are skipped, and a missing magnitude or tick
                // count defaults to 0; a buff loaded with 0 ticks is dropped again on the next
                // save.
                CompoundTag gbTag = buffs.getCompoundOrEmpty(i);
                String attr = gbTag.getStringOr("attr", "");
                if (!attr.isEmpty()) {
                    melvinia$grimoireBuffs.add(new GrimoireBuff(
                        attr, gbTag.getDoubleOr("mag", 0.0), gbTag.getIntOr("ticks", 0)));
                }
            }
        }
        // Rift attempt history
        melvinia$riftAttemptedLevels.clear();
        if (nbt.contains(NBT_RIFT_ATTEMPTED)) {
            int[] arr = nbt.getIntArray(NBT_RIFT_ATTEMPTED).orElse(new int[0]);
            // Values below 1 are discarded on load, the same bound the mark methods enforce.
            for (int v : arr) if (v >= 1) melvinia$riftAttemptedLevels.add(v);
        }
        melvinia$claimedRiftLevels.clear();
        if (nbt.contains(NBT_CLAIMED_RIFT_LEVELS)) {
            int[] arr = nbt.getIntArray(NBT_CLAIMED_RIFT_LEVELS).orElse(new int[0]);
            for (int v : arr) if (v >= 1) melvinia$claimedRiftLevels.add(v);
        }
        // Cumulative aggregate stats
        melvinia$riftTotalCompleted = nbt.getIntOr(NBT_RIFT_TOTAL_COMPLETED, 0);
        melvinia$riftTotalFailed = nbt.getIntOr(NBT_RIFT_TOTAL_FAILED, 0);
        melvinia$riftTotalCancelled = nbt.getIntOr(NBT_RIFT_TOTAL_CANCELLED, 0);
        melvinia$riftTotalBossKills = nbt.getIntOr(NBT_RIFT_TOTAL_BOSS_KILLS, 0);
        melvinia$shadeKills = nbt.getIntOr(NBT_SHADE_KILLS, 0);
        melvinia$riftTotalMobsKilled = nbt.getIntOr(NBT_RIFT_TOTAL_MOBS_KILLED, 0);
        melvinia$riftTotalDeaths = nbt.getIntOr(NBT_RIFT_TOTAL_DEATHS, 0);
        // Per-level records
        melvinia$riftClearedLevels.clear();
        if (nbt.contains(NBT_RIFT_CLEARED_LEVELS)) {
            int[] arr = nbt.getIntArray(NBT_RIFT_CLEARED_LEVELS).orElse(new int[0]);
            for (int v : arr) if (v >= 1) melvinia$riftClearedLevels.add(v);
        }
        melvinia$riftFastestTimes.clear();
        if (nbt.get(NBT_RIFT_FASTEST_TIMES) instanceof CompoundTag ft) {
            for (String k : ft.keySet()) {
                try {
                    // Keys that do not parse as integers are skipped silently, as are entries with
                    // a level below 1 or a tick count of 0 or less.
                    int lv = Integer.parseInt(k);
                    int ticks = ft.getIntOr(k, 0);
                    if (lv >= 1 && ticks > 0) melvinia$riftFastestTimes.put(lv, ticks);
                } catch (NumberFormatException ignored) {}
            }
        }
        melvinia$riftLevelCompletions.clear();
        if (nbt.get(NBT_RIFT_LEVEL_COMPLETIONS) instanceof CompoundTag lc) {
            for (String k : lc.keySet()) {
                try {
                    int lv = Integer.parseInt(k);
                    int count = lc.getIntOr(k, 0);
                    if (lv >= 1 && count > 0) melvinia$riftLevelCompletions.put(lv, count);
                } catch (NumberFormatException ignored) {}
            }
        }
        // Flag delayed health restore when a ratio was loaded
        if (melvinia$healthRatio >= 0f) {
            melvinia$healthRestorePending = true;
            melvinia$restoreTicks = 0;
        }
        // Pending Rift loot
        melvinia$pendingRiftLoot.clear();
        if (nbt.get(NBT_PENDING_RIFT_LOOT) instanceof net.minecraft.nbt.ListTag lootList) {
            // Stacks that come back empty from NbtBridge.parseStack are dropped instead of being
            // kept in the list.
            RegistryAccess regs = ((Player)(Object)this).registryAccess();
            for (int i = 0; i < lootList.size(); i++) {
                ItemStack parsed = NbtBridge.parseStack(regs, lootList.getCompoundOrEmpty(i));
                if (!parsed.isEmpty()) melvinia$pendingRiftLoot.add(parsed);
            }
        }
        // Owed Rift keys
        melvinia$owedRiftKeys.clear();
        if (nbt.get(NBT_OWED_RIFT_KEYS) instanceof net.minecraft.nbt.ListTag keyList) {
            RegistryAccess regs = ((Player)(Object)this).registryAccess();
            for (int i = 0; i < keyList.size(); i++) {
                CompoundTag okTag = keyList.getCompoundOrEmpty(i);
                // Accept both the RiftId/Key and the lowercase riftId/key field names.
                String riftIdKey = okTag.contains("RiftId") ? "RiftId" : "riftId";
                String keyIdKey = okTag.contains("Key") ? "Key" : "key";
                if (!okTag.contains(riftIdKey) || !okTag.contains(keyIdKey)) continue;
                UUID riftId = NbtBridge.uuidOf(okTag.get(riftIdKey));
                ItemStack parsed = NbtBridge.parseStack(regs, okTag.getCompoundOrEmpty(keyIdKey));
                // Entries whose key stack parses as empty are dropped.
                if (!parsed.isEmpty()) {
                    melvinia$owedRiftKeys.add(new OwedRiftKey(riftId, parsed));
                }
            }
        }
    }
}
