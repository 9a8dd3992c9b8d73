/*
 * Caches the latest rift sync payload for the HUD renderer and adds client-side timing that the
 * payload does not carry. update copies each payload, starts a fade-in when the HUD was inactive
 * and, when the wave number rises, records which pip finished and when. clear starts a fade-out
 * and resets wave tracking. isActive can end a finished fade-out, which changes what
 * getGlobalAlpha returns. All timing uses wall-clock milliseconds, including lastUpdateTick.
 */
package com.melvinia.client;

import com.melvinia.network.RiftHudSyncPayload;

/**
 * Client-side cache of the latest RiftHudSyncPayload data.
 */
public final class RiftHudState {

    private RiftHudState() {}

    private static int level = 0;
    private static int currentWave = 0;
    private static int totalWaves = 0;
    private static int timerTicks = 0;
    private static int mobsAlive = 0;
    private static boolean bossAlive = false;
    private static boolean active = false;
    private static int bonusChestCount = 0;
    private static boolean bonusChestFading = false;
    private static long lastUpdateTick = 0;

    // Wave completion animation tracking
    private static int previousWave = -1;
    private static long waveCompleteMillis = 0;
    private static int completedPipIndex = -1;

    // HUD fade-in/fade-out
    private static final long FADE_MS = 300;
    private static long hudShowMillis = 0;
    private static long hudFadeOutMillis = 0;
    private static boolean fadingOut = false;

    public static void update(RiftHudSyncPayload payload) {
        // A rise is only animated within one active session: previousWave is -1 after clear, so
        // the first payload of a new session never marks a pip. If the wave jumps from 2 to 4,
        // only pip index 2 animates.
        if (active && payload.currentWave() > previousWave && previousWave >= 0) {
            waveCompleteMillis = System.currentTimeMillis();
            completedPipIndex = previousWave;
        }
        previousWave = payload.currentWave();

        if (!active) hudShowMillis = System.currentTimeMillis(); // start fade-in
        level = payload.level();
        currentWave = payload.currentWave();
        totalWaves = payload.totalWaves();
        timerTicks = payload.timerTicks();
        mobsAlive = payload.mobsAlive();
        bossAlive = payload.bossAlive();
        bonusChestCount = payload.bonusChestCount();
        bonusChestFading = payload.bonusChestFading();
        active = true;
        fadingOut = false;
        lastUpdateTick = System.currentTimeMillis();
    }

    public static void clear() {
        // Guarding on fadingOut keeps repeated clear calls from restarting the fade-out timer.
        if (active && !fadingOut) {
            hudFadeOutMillis = System.currentTimeMillis();
            fadingOut = true;
        }
        active = false;
        previousWave = -1;
        bonusChestCount = 0;
        bonusChestFading = false;
    }

    public static boolean isActive() {
        if (fadingOut) {
            // Keep rendering during fade-out animation
            if (System.currentTimeMillis() - hudFadeOutMillis < FADE_MS) return true;
            // Clearing the flag here ends the fade-out, so getGlobalAlpha stops applying it.
            fadingOut = false;
            return false;
        }
        if (!active) return false;
        // Auto-clear if no update for 40 ticks (~2 seconds)
        return (System.currentTimeMillis() - lastUpdateTick) < 2000;
    }

    public static int getLevel() {
        return level;
    }

    public static int getCurrentWave() {
        return currentWave;
    }

    public static int getTotalWaves() {
        return totalWaves;
    }

    public static int getTimerTicks() {
        return timerTicks;
    }

    public static int getMobsAlive() {
        return mobsAlive;
    }

    public static boolean isBossAlive() {
        return bossAlive;
    }

    public static int getBonusChestCount() {
        return bonusChestCount;
    }

    public static boolean isBonusChestFading() {
        return bonusChestFading;
    }

    public static long getWaveCompleteMillis() {
        return waveCompleteMillis;
    }

    public static int getCompletedPipIndex() {
        return completedPipIndex;
    }

    /**
     * Returns the global HUD alpha for fade-in/fade-out (0.0 - 1.0).
     */
    public static float getGlobalAlpha() {
        long now = System.currentTimeMillis();
        if (fadingOut) {
            // For example, 150 ms into the fade-out gives 1 - 150/300 = 0.5.
            return Math.max(0F, 1F - (float) (now - hudFadeOutMillis) / FADE_MS);
        }
        // hudShowMillis stays set after the first update, so once 300 ms have passed this branch
        // keeps returning 1.
        if (hudShowMillis > 0) {
            return Math.min(1F, (float) (now - hudShowMillis) / FADE_MS);
        }
        return 1F;
    }

    public static String getTimerString() {
        // Smooth interpolation between server syncs (1 tick = 50ms)
        int elapsedTicks = (int) ((System.currentTimeMillis() - lastUpdateTick) / 50);
        int interpolated = Math.max(0, timerTicks - elapsedTicks);
        int totalSeconds = interpolated / 20;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }
}
