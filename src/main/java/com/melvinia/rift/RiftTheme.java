package com.melvinia.rift;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Rift theme weight modifiers.
 * Each theme covers a level range and provides weight multipliers for specific table keys.
 */
public final class RiftTheme {

    private RiftTheme() {}

    /** Default theme weight. */
    public static final double DEFAULT_WEIGHT = 1.0;

    record Theme(int levelMin, int levelMax, String name, Map<String, Double> weights,
                 Map<String, String> nameOverrides, @Nullable String background) {
        /**
         * Shorthand for a theme with no name overrides and no background.
         */
        Theme(int levelMin, int levelMax, String name, Map<String, Double> weights) {
            this(levelMin, levelMax, name, weights, Map.of(), null);
        }
        /** Background for this theme, or null for none. */
        @Nullable
        public String background() { return background; }
    }

    private static volatile java.util.List<Theme> themes = java.util.List.of();

    /** Install the parsed theme table (sorted by level range start; written atomically). */
    static void install(java.util.List<Theme> parsed) {
        java.util.List<Theme> sorted = new java.util.ArrayList<>(parsed);
        // Themes are sorted by start level. When ranges overlap, the lowest-starting theme wins in
        // every lookup. Equal starts keep their input order.
        sorted.sort(java.util.Comparator.comparingInt(t -> t.levelMin));
        // The immutable snapshot is swapped in one volatile write, so readers iterate either the
        // old list or the new one in full.
        themes = java.util.List.copyOf(sorted);
    }

    /**
     * Get weight modifiers for a rift level.
     * Returns a map of table keys -> weight, or null if no theme covers this level.
     */
    @Nullable
    public static Map<String, Double> getThemeWeights(int riftLevel) {
        for (Theme theme : themes) {
            if (riftLevel >= theme.levelMin && riftLevel <= theme.levelMax) {
                return theme.weights;
            }
        }
        return null;
    }

    /** Background for a theme by name, or null. */
    @Nullable
    public static String getBackground(@Nullable String themeName) {
        if (themeName == null) return null;
        for (Theme theme : themes) {
            // If several themes share a name, the lowest-starting one supplies the background.
            if (themeName.equals(theme.name)) return theme.background();
        }
        return null;
    }

    /** Get the theme name for a rift level (null if no theme covers it). */
    @Nullable
    public static String getThemeName(int riftLevel) {
        for (Theme theme : themes) {
            if (riftLevel >= theme.levelMin && riftLevel <= theme.levelMax) {
                return theme.name;
            }
        }
        return null;
    }

    /**
     * Get a display name override for a table key at a given rift level.
     * Returns null if no override exists.
     */
    @Nullable
    public static String getDisplayName(String tableKey, int riftLevel) {
        for (Theme theme : themes) {
            if (riftLevel >= theme.levelMin && riftLevel <= theme.levelMax) {
                // Only the first covering theme is consulted. A missing key returns null rather
                // than falling through to a later theme.
                return theme.nameOverrides.getOrDefault(tableKey, null);
            }
        }
        return null;
    }
}
