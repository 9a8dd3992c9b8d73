package com.melvinia.access;

import com.melvinia.effect.GrimoireBuff;
import com.melvinia.practice.PlayerPracticeData;
import com.melvinia.rift.OwedRiftKey;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * Per-player data accessor.
 */
public interface PlayerDataAccessor {

    /**
     * Progress is kept per glyph and indexed by the int glyph passed in.
     */
    int melvinia$getGlyphProgress(int glyph);
    void melvinia$bumpGlyphProgress(int glyph);
    /**
     * The whole table goes in and out as a single int array, with the same indices the per-glyph
     * methods take.
     */
    int[] melvinia$getGlyphProgressAll();
    void melvinia$setGlyphProgressAll(int[] v);

    int melvinia$getTaintPurity();
    void melvinia$setTaintPurity(int v);

    boolean melvinia$hasReceivedCauldronGuide();
    void    melvinia$setReceivedCauldronGuide(boolean v);

    boolean melvinia$isDissolutionUnlocked();
    void    melvinia$setDissolutionUnlocked(boolean v);

    boolean melvinia$isClassBrowserUnlocked();
    void    melvinia$setClassBrowserUnlocked(boolean v);

    /** Daily uses of the Dissolution rune and the day they were counted on. */
    int  melvinia$getDissolutionUsesToday();
    /**
     * The count only holds for the day stored beside it, so the two must always be read and
     * written as a pair.
     */
    void melvinia$setDissolutionUsesToday(int v);
    long melvinia$getDissolutionLastDay();
    void melvinia$setDissolutionLastDay(long day);

    boolean melvinia$hasReceivedStarterGuide();
    void    melvinia$setReceivedStarterGuide(boolean v);

    boolean melvinia$isGuidebookBound();
    void    melvinia$setGuidebookBound(boolean v);

    int  melvinia$getRiftHighestCleared();
    void melvinia$setRiftHighestCleared(int v);

    /** Rift loot staged for this player. */
    List<ItemStack> melvinia$getPendingRiftLoot();
    /**
     * Loot is staged here, so it is not handed to the player at once.
     */
    void melvinia$setPendingRiftLoot(List<ItemStack> v);
    void melvinia$addPendingRiftLoot(ItemStack stack);

    /** Rift keys this player owes, keyed by UUID. */
    List<OwedRiftKey> melvinia$getOwedRiftKeys();
    void melvinia$setOwedRiftKeys(List<OwedRiftKey> v);
    /**
     * Entries are keyed by the UUID. The same UUID is the handle for removing the entry later.
     */
    void melvinia$putOwedRiftKey(UUID key, ItemStack previousGive);
    void melvinia$removeOwedRiftKey(UUID key);

    /**
     * Attempted and cleared are separate per-level flags. A level can be attempted without being
     * cleared.
     */
    void    melvinia$markRiftAttempted(int level);
    boolean melvinia$hasRiftAttempted(int level);

    /** Per-level Runic Fragment claim tracking. */
    boolean melvinia$hasClaimedRiftFragments(int level);
    /**
     * This is a one-way setter that only takes the level, with no boolean, so the interface gives
     * no way to unmark a claim.
     */
    void    melvinia$setClaimedRiftFragments(int level);

    // ── Lifetime rift statistics ──────────────────────────────────────────────
    int  melvinia$getRiftTotalCompleted();
    void melvinia$setRiftTotalCompleted(int v);
    int  melvinia$getRiftTotalFailed();
    void melvinia$setRiftTotalFailed(int v);
    int  melvinia$getRiftTotalCancelled();
    void melvinia$setRiftTotalCancelled(int v);
    int  melvinia$getRiftTotalBossKills();
    void melvinia$setRiftTotalBossKills(int v);
    int  melvinia$getShadeKills();
    void melvinia$setShadeKills(int v);
    int  melvinia$getRiftTotalMobsKilled();
    void melvinia$setRiftTotalMobsKilled(int v);
    int  melvinia$getRiftTotalDeaths();
    void melvinia$setRiftTotalDeaths(int v);

    /** Per-level cleared flag, best time and completion count. */
    void melvinia$markRiftCleared(int level);
    boolean melvinia$hasRiftCleared(int level);
    int melvinia$getRiftFastestTime(int level);
    void melvinia$setRiftFastestTime(int level, int seconds);
    int melvinia$getRiftLevelCompletionCount(int level);
    /**
     * The best time is stored in seconds.
     */
    void melvinia$setRiftLevelCompletionCount(int level, int count);

    /** Copy the rift collection fields onto this data from {@code other}, in place. */
    void melvinia$copyRiftCollectionsFrom(PlayerDataAccessor other);
    // ── Sigil collection (per-player) ───────────────────────────────────────
    Set<String> melvinia$getDiscoveredSigils();
    boolean melvinia$addDiscoveredSigil(String id);
    boolean melvinia$hasDiscoveredSigil(String id);

    /** Bitmask of revealed cells for the sigil {@code id}. */
    int  melvinia$getSigilMask(String id);
    /**
     * The mask is an int, so one sigil can track at most 32 cells, one bit per cell.
     */
    boolean melvinia$revealSigilCell(String id, int cell);
    Map<String, Integer> melvinia$getDiscoveredSigilMasks();
    /**
     * This is the bulk form of the per-id masks, in the same id-to-mask pairing as getSigilMask.
     */
    void melvinia$setDiscoveredSigilMasks(Map<String, Integer> v);

    /** Sigil hint charges and the day they were counted on. */
    int  melvinia$getSigilHintCharges();
    /**
     * Like the Dissolution counter, the charge count is tied to the day stored next to it.
     */
    void melvinia$setSigilHintCharges(int v);
    long melvinia$getSigilHintLastDay();
    void melvinia$setSigilHintLastDay(long day);

    /** Active Grimoire buffs. */
    List<GrimoireBuff> melvinia$getGrimoireBuffs();
    void melvinia$setGrimoireBuffs(List<GrimoireBuff> v);

    boolean melvinia$isPossessed();
    void melvinia$setPossessed(boolean v);

    PlayerPracticeData melvinia$getPracticeData();
}
