/*
 * Static helpers for a player's Rift progress, all of it read from and written to the player
 * through PlayerDataAccessor, which each call casts the ServerPlayer to. This class keeps no state
 * of its own. The best clear and the fastest time per level change only when beaten, and the
 * counters are read and then written back with the new value. Unlock and entry decisions are
 * handed to RiftLevelData, with the player's highest cleared value as the input.
 */
package com.melvinia.data;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.rift.RiftLevelData;

import net.minecraft.server.level.ServerPlayer;

/**
 * Static access layer for per-player Rift progress.
 * All data is stored in PlayerDataAccessor interface methods on the player;
 * this layer is what the rest of the codebase calls.
 */
public class PlayerRiftData {

    // ----- Highest cleared -----

    public static int getHighestCleared(ServerPlayer player) {
        return ((PlayerDataAccessor) player).melvinia$getRiftHighestCleared();
    }

    /**
     * Writes the value whatever it was before, so unlike recordClear it can also lower the record.
     */
    public static void setHighestCleared(ServerPlayer player, int seals) {
        ((PlayerDataAccessor) player).melvinia$setRiftHighestCleared(seals);
    }

    /** Records a clear. Only updates if this is a new record. */
    public static void recordClear(ServerPlayer player, int seals) {
        // The comparison is strict: with a record of 5, a clear of 5 or 3 changes nothing and a
        // clear of 7 stores 7.
        if (seals > getHighestCleared(player)) {
            setHighestCleared(player, seals);
        }
    }

    /** The highest level unlocked for the player, based on the highest cleared. */
    public static int getMaxUnlockedLevel(ServerPlayer player) {
        // The unlocked level comes only from the highest cleared value; per-level cleared flags
        // and attempts play no part here.
        return RiftLevelData.getMaxUnlockedLevel(getHighestCleared(player));
    }

    // ----- Entry gate -----

    /** Whether the player is allowed to attempt a Rift at this level right now. */
    public static boolean canAttemptLevel(ServerPlayer player, int level) {
        // The gate is decided from the level and the highest cleared value alone, so markAttempted
        // and markCleared do not affect it.
        return RiftLevelData.canAttemptLevel(level, getHighestCleared(player));
    }

    /** Mark a level as attempted. */
    public static void markAttempted(ServerPlayer player, int level) {
        ((PlayerDataAccessor) player).melvinia$markRiftAttempted(level);
    }

    public static boolean hasAttempted(ServerPlayer player, int level) {
        return ((PlayerDataAccessor) player).melvinia$hasRiftAttempted(level);
    }

    // ----- Statistics -----

    public static int getTotalCompleted(ServerPlayer player) {
        return ((PlayerDataAccessor) player).melvinia$getRiftTotalCompleted();
    }

    public static int getTotalFailed(ServerPlayer player) {
        return ((PlayerDataAccessor) player).melvinia$getRiftTotalFailed();
    }

    public static int getTotalCancelled(ServerPlayer player) {
        return ((PlayerDataAccessor) player).melvinia$getRiftTotalCancelled();
    }

    public static int getTotalBossKills(ServerPlayer player) {
        return ((PlayerDataAccessor) player).melvinia$getRiftTotalBossKills();
    }

    public static int getTotalMobsKilled(ServerPlayer player) {
        return ((PlayerDataAccessor) player).melvinia$getRiftTotalMobsKilled();
    }

    public static int getTotalDeaths(ServerPlayer player) {
        return ((PlayerDataAccessor) player).melvinia$getRiftTotalDeaths();
    }

    public static void incrementCompleted(ServerPlayer player) {
        var accessor = (PlayerDataAccessor) player;
        // Read, add one, write back; the same pattern is used by each increment method below.
        accessor.melvinia$setRiftTotalCompleted(accessor.melvinia$getRiftTotalCompleted() + 1);
    }

    public static void incrementFailed(ServerPlayer player) {
        var accessor = (PlayerDataAccessor) player;
        accessor.melvinia$setRiftTotalFailed(accessor.melvinia$getRiftTotalFailed() + 1);
    }

    public static void incrementCancelled(ServerPlayer player) {
        var accessor = (PlayerDataAccessor) player;
        accessor.melvinia$setRiftTotalCancelled(accessor.melvinia$getRiftTotalCancelled() + 1);
    }

    public static void incrementBossKills(ServerPlayer player) {
        var accessor = (PlayerDataAccessor) player;
        accessor.melvinia$setRiftTotalBossKills(accessor.melvinia$getRiftTotalBossKills() + 1);
    }

    public static void addMobsKilled(ServerPlayer player, int count) {
        // Zero or negative counts return at once, so this method never lowers the total.
        if (count <= 0) return;
        var accessor = (PlayerDataAccessor) player;
        accessor.melvinia$setRiftTotalMobsKilled(accessor.melvinia$getRiftTotalMobsKilled() + count);
    }

    public static void incrementDeaths(ServerPlayer player) {
        var accessor = (PlayerDataAccessor) player;
        accessor.melvinia$setRiftTotalDeaths(accessor.melvinia$getRiftTotalDeaths() + 1);
    }

    // ----- Per-level data -----

    public static void markCleared(ServerPlayer player, int level) {
        ((PlayerDataAccessor) player).melvinia$markRiftCleared(level);
    }

    public static boolean hasCleared(ServerPlayer player, int level) {
        return ((PlayerDataAccessor) player).melvinia$hasRiftCleared(level);
    }

    public static void recordTime(ServerPlayer player, int level, int seconds) {
        int existing = ((PlayerDataAccessor) player).melvinia$getRiftFastestTime(level);
        // -1 means no time is stored yet, so the first run is always kept. After that only a
        // strictly faster run replaces it: 120 stored and 95 given stores 95, while 120 given
        // keeps 120.
        if (existing == -1 || seconds < existing) {
            ((PlayerDataAccessor) player).melvinia$setRiftFastestTime(level, seconds);
        }
    }

    public static int getFastestTime(ServerPlayer player, int level) {
        // Gives -1 for a level with no recorded time, the same value recordTime checks for.
        return ((PlayerDataAccessor) player).melvinia$getRiftFastestTime(level);
    }

    public static int getLevelCompletionCount(ServerPlayer player, int level) {
        return ((PlayerDataAccessor) player).melvinia$getRiftLevelCompletionCount(level);
    }

    public static void incrementLevelCompletionCount(ServerPlayer player, int level) {
        var accessor = (PlayerDataAccessor) player;
        // This per-level count is separate from the total in incrementCompleted; neither method
        // updates the other, so a completion that should count in both needs both calls.
        accessor.melvinia$setRiftLevelCompletionCount(level,
                accessor.melvinia$getRiftLevelCompletionCount(level) + 1);
    }
}
