package com.melvinia.rift;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Lightweight mapping from level to expected mobs, wave count, and boss identity.
 * Does NOT spawn any entities — purely for HUD breakdown display.
 */
public final class RiftExpectedMobs {

    private RiftExpectedMobs() {}

    public static RiftBossPool.FinalBossDef getBoss(int level) {
        return RiftBossPool.getFinalBoss(level);
    }

    /**
     * Returns the theme name for the given level, or null.
     */
    @Nullable
    public static String getThemeName(int level) {
        return RiftTheme.getThemeName(level);
    }

    /**
     * Gets the expected mob names for a level.
     * Returns up to {@code count} entity names.
     */
    public static java.util.List<String> getExpectedMobNames(int level, int count) {
        Map<String, Double> weights = RiftTheme.getThemeWeights(level);
        if (weights == null || weights.isEmpty()) {
            // Fixed display names are used when the level has no theme weights.
            return java.util.List.of("Zombies", "Skeletons", "Spiders");
        }
        var sorted = new java.util.ArrayList<>(weights.entrySet());
        // Zero and negative weights are dropped. The rest are listed from heaviest to lightest.
        sorted.removeIf(e -> e.getValue() <= 0);
        sorted.sort(Map.Entry.<String, Double>comparingByValue().reversed());

        var result = new java.util.ArrayList<String>(count);
        // Returns fewer than count names when fewer positive weights exist. A negative count makes
        // the ArrayList constructor throw.
        for (int i = 0; i < Math.min(count, sorted.size()); i++) {
            result.add(sorted.get(i).getKey());
        }
        return result;
    }

    /**
     * Returns the number of waves for a given level (clean count from wave engine).
     */
    public static int getWaveCount(int level) {
        RiftLevelData.Era era = RiftLevelData.getEra(level);
        int eraLevel = RiftLevelData.getEraLevel(level);
        // The index depends only on the era: greater uses 1, pure and perfect use 0.
        int myIndex = 0;
        switch (era) {
            case PURE -> myIndex = RiftConstants.PURE_ERA_WAVE_OFFSET;
            case GREATER -> myIndex = RiftConstants.GREATER_ERA_WAVE_OFFSET;
            case PERFECT -> myIndex = RiftConstants.PERFECT_ERA_WAVE_OFFSET;
        }
        return RiftWaveEngine.getWaveCount(eraLevel, myIndex);
    }
}
