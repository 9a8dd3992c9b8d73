package com.melvinia.rift;

import net.minecraft.server.level.ServerLevel;

/**
 * Sets the weather for a rift level: a storm while it runs and clear weather
 * once it ends.
 */
public final class RiftWeather {

    private RiftWeather() {}

    /**
     * Starts rain for 18200 ticks. From level 65 the storm is thunderous; below
     * it is rain only.
     */
    public static void startRiftWeather(ServerLevel level, int targetLevel) {
        // The first argument is 0 clear ticks, so the rain starts at once.
        level.getServer().setWeatherParameters(0, 18_200, true, targetLevel >= 65);
    }

    /**
     * Restores a clear sky. While more than one zone is active the weather is
     * left untouched.
     */
    public static void endRiftWeather(ServerLevel level) {
        // With a count above one, a storm running for another zone is left in place.
        if (RiftSpawnSuppression.activeZoneCount() > 1) return;
        // 6000 ticks of clear weather, no rain or thunder.
        level.getServer().setWeatherParameters(6000, 0, false, false);
    }
}
