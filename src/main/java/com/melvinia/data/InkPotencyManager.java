package com.melvinia.data;

import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The level thresholds of the ink economy, from {@code scribes/inks.json}.
 * Order is progression: each value is the level at which that ink tier
 * starts working. A level above the strongest threshold counts as empowered.
 */
public class InkPotencyManager implements SimpleSynchronousResourceReloadListener {

    public static final InkPotencyManager INSTANCE = new InkPotencyManager();

    /** Machine keys, weakest first — the order of the file. */
    private static final String[] KEYS = {"crude", "glow", "numen", "arcane"};

    /** A short machine key for an ink tier, for event logs. */
    public static String key(int tier) {
        // Any tier out of range gets "ink".
        return (tier >= 0 && tier < KEYS.length) ? KEYS[tier] : "ink";
    }

    private static final int[] DEFAULTS = {5, 10, 20, 40};

    /**
     * Only ever replaced whole, never written into, and cloned so it never shares an array with
     * DEFAULTS.
     */
    private static volatile int[] values = DEFAULTS.clone();

    private InkPotencyManager() {}

    public static int potency(int tier) {
        // The tier is clamped: -1 reads crude and 7 reads arcane.
        return values[Math.max(0, Math.min(KEYS.length - 1, tier))];
    }

    /** The strongest tier whose threshold does not exceed the level. */
    public static int tierOf(int level) {
        int tier = 0;
        // With 5, 10, 20, 40: level 12 gives 1 and level 3 gives 0. The result is never below 0,
        // even under the lowest threshold.
        for (int i = 0; i < KEYS.length; i++) if (values[i] <= level) tier = i;
        return tier;
    }

    /** Empowered ink applies above the strongest tier's threshold. */
    public static boolean isEmpowered(int level) {
        // With 40 as the strongest threshold, level 40 is not empowered and 41 is.
        return level > values[KEYS.length - 1];
    }

    /** Snapshot of level thresholds, indexed as {@link #KEYS}. */
    public static int[] snapshot() {
        return values.clone();
    }

    /** Installs the server-authored level thresholds on a logical client. */
    public static void setSynced(int[] thresholds) {
        // An array of the wrong length is ignored and the current thresholds stay.
        if (thresholds == null || thresholds.length != KEYS.length) return;
        values = thresholds.clone();
    }

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "ink_potencies");
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        // A missing or invalid file falls back to the defaults, not to the previous values.
        values = DataTable.decodeFile("scribes/inks.json",
                        DataTable.readFile(manager, "scribes/inks.json", false), TableCodecs::decodeInks,
                        "scribes/inks")
                .orElse(DEFAULTS.clone());
    }
}
