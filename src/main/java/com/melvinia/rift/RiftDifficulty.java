/*
 * Describes level brackets, each with a label, colour, inclusive level range, tooltip lines and an
 * optional flashing colour. The loaded list sits in a static volatile field that is swapped whole
 * on each publish. Both load and applySynced go through publish, which decodes the JSON, sorts the
 * brackets by minimum level and keeps the raw map for snapshotRaw. forLevel returns the first
 * bracket covering a level, or a grey "???" fallback.
 */
package com.melvinia.rift;

import com.melvinia.data.DataTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

/** Level brackets with name, colour, and flavour tooltip. Config/data driven. */
public final class RiftDifficulty {

    private final String label;
    private final int color;
    private final int levelMin;
    private final int levelMax;

    private final List<String> tooltipLines;

    private final boolean flash;

    RiftDifficulty(String label, int color, int levelMin, int levelMax,
                   List<String> tooltipLines, boolean flash) {
        this.label = label;
        this.color = color;
        this.levelMin = levelMin;
        this.levelMax = levelMax;
        this.tooltipLines = tooltipLines;
        this.flash = flash;
    }

    public String getLabel() { return label; }
    public int getLevelMin() { return levelMin; }
    public List<String> getTooltipLines() { return tooltipLines; }

    public int getDisplayColor(long gameTick) {
        if (!flash) return color;
        // A flashing tier alternates every 10 ticks: ticks 0 to 9 show 0xFFAA00, ticks 10 to 19
        // show 0xFF5555.
        return (gameTick / 10) % 2 == 0 ? 0xFFAA00 : 0xFF5555;
    }

    /** Fallback for levels that no loaded tier covers. */
    private static final RiftDifficulty UNLISTED =
            new RiftDifficulty("???", 0xAAAAAA, 1, 178, List.of(), false);
    private static volatile List<RiftDifficulty> tiers = List.of();
    private static volatile Map<String, String> rawTiers = Map.of();

    public static void load(ResourceManager rm) {
        publish(Map.of("difficulty.json", RiftData.readFile(rm, "difficulty")));
    }

    public static void applySynced(Map<String, String> raw) { publish(raw); }

    public static Map<String, String> snapshotRaw() { return rawTiers; }

    private static void publish(Map<String, String> raw) {
        // If decoding yields nothing, the previous tiers are kept, while rawTiers is still
        // replaced with the new map.
        List<RiftDifficulty> loaded = new ArrayList<>(DataTable.decodeFile(
                "rift/difficulty.json", raw.getOrDefault("difficulty.json", ""),
                RiftCodecs::decodeDifficulty, "rift/difficulty").orElse(tiers));
        // Because of this sort, forLevel picks the bracket with the lowest levelMin when ranges
        // overlap.
        loaded.sort(Comparator.comparingInt(RiftDifficulty::getLevelMin));
        tiers = List.copyOf(loaded);
        rawTiers = Map.copyOf(raw);
    }

    public static RiftDifficulty forLevel(int level) {
        for (RiftDifficulty diff : tiers) {
            if (level >= diff.levelMin && level <= diff.levelMax) return diff;
        }
        return UNLISTED;
    }

    public static float getBarProgress(int level) {
        // Maps levels 1 to 178 onto 0 to 1; level 89 gives 88/177 ≈ 0.497, and levels outside that
        // range clamp to the ends.
        return Math.clamp((level - 1) / 177.0f, 0.0f, 1.0f);
    }
}
