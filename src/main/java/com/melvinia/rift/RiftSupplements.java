package com.melvinia.rift;

import com.melvinia.data.DataTable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Rift loot supplements: extra items granted on specific rift-level criteria.
 * Data-driven; the {@code plus_one_every} rule adds one item per given number of
 * rift levels past the row's minimum level.
 */
public final class RiftSupplements {

    private RiftSupplements() {}

    /** One supplement row. All levels are inclusive. */
    public record Row(Item item, int levelMin, int levelMax,
                      int count, double plusOneEvery, int randomMin, int randomMax, int color) {
        /** Does this rule apply at the given level? */
        public boolean covers(int level) {
            return level >= levelMin && level <= levelMax;
        }

        /** True when the count is a random range rather than a fixed (growing) amount. */
        public boolean random() {
            // Any positive randomMax switches the row to the random range, and count and
            // plusOneEvery are then ignored.
            return randomMax > 0;
        }

        /** Count granted at this level: base + 1 per plusOneEvery levels past levelMin. */
        public int grownCount(int level) {
            // Example: count 2, plusOneEvery 5, levelMin 100, level 112 gives 2 + floor(12 / 5) =
            // 4. A plusOneEvery of 0 or less means no growth.
            return count + (plusOneEvery > 0 ? (int) Math.floor((level - levelMin) / plusOneEvery) : 0);
        }
    }

    private static volatile List<Row> ROWS = List.of();
    private static volatile Map<String, String> rawRows = Map.of();

    public static void load(ResourceManager resourceManager) {
        publish(Map.of("supplements.json", RiftData.readFile(resourceManager, "supplements")));
    }

    /** Install from synced raw file content. */
    public static void applySynced(Map<String, String> rows) {
        publish(rows);
    }

    /** Raw row content for syncing. */
    public static Map<String, String> snapshotRaw() {
        return rawRows;
    }

    private static void publish(Map<String, String> raw) {
        // Missing content decodes from an empty string. A failed decode keeps the previous rows,
        // but the raw map is still replaced.
        ROWS = List.copyOf(DataTable.decodeFile("rift/supplements.json",
                raw.getOrDefault("supplements.json", ""),
                RiftCodecs::decodeSupplements, "rift/supplements").orElse(ROWS));
        rawRows = Map.copyOf(raw);
    }

    /** All rules. */
    public static List<Row> rows() {
        return ROWS;
    }

    /** Append the supplement stacks granted at this rift level. */
    public static void roll(int riftLevel, List<ItemStack> out) {
        for (Row row : ROWS) {
            if (!row.covers(riftLevel)) continue;
            // The range includes both ends, so randomMin must not exceed randomMax. Otherwise
            // nextInt gets a bound of 0 or less and throws.
            int count = row.random()
                    ? row.randomMin() + ThreadLocalRandom.current().nextInt(row.randomMax() - row.randomMin() + 1)
                    : row.grownCount(riftLevel);
            // Counts of zero or less add nothing.
            if (count > 0) out.add(new ItemStack(row.item(), count));
        }
    }
}
