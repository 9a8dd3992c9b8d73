package com.melvinia.screen;

/**
 * Client-side cache of the guidebook progression state.
 * Updated by packets from the server.
 */
public final class GuidebookClientState {
    private GuidebookClientState() {}

    private static boolean dissolutionUnlocked = false;
    private static boolean classBrowserUnlocked = false;
    private static int dissolutionUsesToday = 0;
    private static long dissolutionLastDay = 0;

    // Approach-experience glow: set when a chapter unlocks, expires after five seconds
    private static long glowUntilMs = 0;
    private static final int MAX_DAILY_USES = 3;

    public static void update(com.melvinia.network.GuidebookSyncPayload payload) {
        boolean wasDisUnlocked = dissolutionUnlocked;
        boolean wasCBUnlocked = classBrowserUnlocked;
        dissolutionUnlocked = payload.dissolutionUnlocked();
        classBrowserUnlocked = payload.classBrowserUnlocked();
        dissolutionUsesToday = payload.dissolutionUsesToday();
        dissolutionLastDay = payload.dissolutionLastDay();

        // Trigger glow if a new chapter just unlocked
        if ((!wasDisUnlocked && dissolutionUnlocked) || (!wasCBUnlocked && classBrowserUnlocked)) {
            triggerGlow();
        }
    }

    public static boolean isDissolutionUnlocked() { return dissolutionUnlocked; }
    public static boolean isClassBrowserUnlocked() { return classBrowserUnlocked; }

    public static int getDissolutionUsesToday() { return dissolutionUsesToday; }
    public static int getMaxDailyUses() { return MAX_DAILY_USES; }
    public static int getRemainingUses() {
        // Check if day has changed client-side
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        // With no level loaded, the day check is skipped and the cached count is used as it
        // stands.
        if (client.level != null) {
            // A day is 24000 ticks, so a day time of 50000 gives day 2. Any change of day, forward
            // or backward, resets the local count.
            long currentDay = client.level.getDayTime() / 24000L;
            if (currentDay != dissolutionLastDay) {
                dissolutionUsesToday = 0;
                dissolutionLastDay = currentDay;
            }
        }
        // Clamped so that more recorded uses than the cap reports 0, not a negative number.
        return Math.max(0, MAX_DAILY_USES - dissolutionUsesToday);
    }
    public static boolean canUseDissolution() {
        if (!dissolutionUnlocked) return false;
        // Check if day has changed client-side
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client.level != null) {
            long currentDay = client.level.getDayTime() / 24000L;
            if (currentDay != dissolutionLastDay) {
                dissolutionUsesToday = 0;
                dissolutionLastDay = currentDay;
            }
        }
        return dissolutionUsesToday < MAX_DAILY_USES;
    }
    /**
     * Local and uncapped; the next server sync replaces this value.
     */
    public static void incrementDissolutionUse() { dissolutionUsesToday++; }

    /** Trigger approach-experience glow when a chapter unlocks */
    public static void triggerGlow() {
        glowUntilMs = System.currentTimeMillis() + 5000; // 5 seconds of glow
    }

    /** Check if the approach-experience glow is active */
    public static boolean shouldShowUnlockGlow() {
        return System.currentTimeMillis() < glowUntilMs;
    }
}
