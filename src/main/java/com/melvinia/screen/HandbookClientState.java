package com.melvinia.screen;

import com.melvinia.network.HandbookSyncPayload;

import net.minecraft.client.Minecraft;

/**
 * Client-side cache of the handbook unlock state, updated from a
 * {@link HandbookSyncPayload}.
 *
 * <p>Also tracks the daily dissolution cap client-side, resetting the count
 * when the overworld day changes.</p>
 */
public final class HandbookClientState {
    private HandbookClientState() {}

    private static boolean dissolutionUnlocked = false;
    private static boolean classBrowserUnlocked = false;
    private static boolean guidebookBound = false;
    private static int dissolutionUsesToday = 0;
    private static long dissolutionLastDay = 0L;

    private static final int MAX_DAILY_USES = 3;

    /**
     * Epoch millis until which the unlock glow is shown.
     */
    private static long glowUntilMs = 0L;

    // ─── update from server ───────────────────────────────────────────────────

    public static void update(HandbookSyncPayload payload) {
        // Previous flags are kept so the glow starts only on a false-to-true change; since both
        // start false, the first sync with an already unlocked feature also glows.
        boolean wasDissolution = dissolutionUnlocked;
        boolean wasClassBrowser = classBrowserUnlocked;

        dissolutionUnlocked = payload.dissolutionUnlocked();
        classBrowserUnlocked = payload.classBrowserUnlocked();
        guidebookBound = payload.guidebookBound();
        dissolutionUsesToday = payload.dissolutionUsesToday();
        dissolutionLastDay = payload.dissolutionLastDay();

        // Start the glow if a feature just unlocked
        if ((!wasDissolution && dissolutionUnlocked) || (!wasClassBrowser && classBrowserUnlocked)) {
            triggerGlow();
        }
    }

    // ─── queries ─────────────────────────────────────────────────────────────

    public static boolean isDissolutionUnlocked() { return dissolutionUnlocked; }

    public static boolean isGuidebookBound() { return guidebookBound; }

    public static boolean isClassBrowserUnlocked() { return classBrowserUnlocked; }

    public static int getMaxDailyUses() { return MAX_DAILY_USES; }

    /**
     * How many dissolution charges the player has left today. If a level is
     * loaded and the overworld day changed since the last sync, the client
     * count resets immediately.
     */
    public static int getRemainingUses() {
        var mc = Minecraft.getInstance();
        // Without a loaded level the day is not checked, and the last synced count stands.
        if (mc.level != null) {
            // A day is 24000 ticks, so a clock of 50000 is day 2.
            long currentDay = mc.level.getOverworldClockTime() / 24000L;
            // Any different day resets the local count, even an earlier one; the next sync
            // overwrites it.
            if (currentDay != dissolutionLastDay) {
                dissolutionUsesToday = 0;
                dissolutionLastDay = currentDay;
            }
        }
        // Clamped so a count above the cap, e.g. 5 uses, yields 0 instead of -2.
        return Math.max(0, MAX_DAILY_USES - dissolutionUsesToday);
    }

    /**
     * Whether the player can use the dissolution today (client-side check).
     */
    public static boolean canUseDissolution() {
        // When locked this returns before the day check, so no reset happens.
        if (!dissolutionUnlocked) return false;
        var mc = Minecraft.getInstance();
        if (mc.level != null) {
            long currentDay = mc.level.getOverworldClockTime() / 24000L;
            if (currentDay != dissolutionLastDay) {
                dissolutionUsesToday = 0;
                dissolutionLastDay = currentDay;
            }
        }
        return dissolutionUsesToday < MAX_DAILY_USES;
    }

    /**
     * Increments the client-side dissolution use counter.
     */
    public static void incrementDissolutionUse() {
        // Not capped here; the count can pass the cap and is replaced by the next sync.
        dissolutionUsesToday++;
    }

    // ─── visual glow system ──────────────────────────────────────────────────

    /**
     * Triggers the unlock glow for 5 seconds.
     */
    public static void triggerGlow() {
        // Wall-clock millis, so the glow lasts five real seconds regardless of game ticks.
        glowUntilMs = System.currentTimeMillis() + 5000L;
    }

    /**
     * Whether the unlock glow should currently be rendered.
     *
     * @return true if a recent unlock is still glowing
     */
    public static boolean shouldShowUnlockGlow() {
        return System.currentTimeMillis() < glowUntilMs;

    }
}
