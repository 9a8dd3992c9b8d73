package com.melvinia.data;

import com.melvinia.block.entity.InfusionTableBlockEntity;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;
import com.melvinia.screen.InfusionTableScreenHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Runtime API for gem, gem block and essence configuration, loaded from the
 * {@code infusion/} data tables.
 */
public final class GemData implements SimpleSynchronousResourceReloadListener {

    public static final GemData INSTANCE = new GemData();

    private GemData() {}

    public record GemEntry(String namespace, String path, int power, int boostChance, int selectionWeight, String displayName) {}
    public record BlockEntry(String namespace, String path, String gemNamespace, String gemPath, String displayName) {}
    public record EssenceEntry(String path, int power, String displayName, int boostChance) {}
    /** One immutable snapshot: readers get all four parts from the same generation. */
    private record Table(List<GemEntry> gems, List<BlockEntry> blocks, List<EssenceEntry> essences,
                         double blockMultiplier, int version) {}
    /**
     * In use until the first reload or sync: no entries, multiplier 9.0, version 0.
     */
    private static final Table EMPTY = new Table(List.of(), List.of(), List.of(), 9.0, 0);
    /**
     * Volatile, so a thread reading table after a publish sees the whole new Table.
     */
    private static volatile Table table = EMPTY;

    // Hot path queries — never null, never allocating after load
    public static List<GemEntry> gems() { return table.gems(); }
    public static List<BlockEntry> blocks() { return table.blocks(); }
    public static List<EssenceEntry> essences() { return table.essences(); }
    public static double blockMultiplier() { return table.blockMultiplier(); }

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "infusion_gems");
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        // Built into fresh maps and published in ONE replace, so readers
        // cannot see the gems of one generation next to the blocks of another.
        Map<String, GemEntry> gems = new LinkedHashMap<>();
        Map<String, BlockEntry> blocks = new LinkedHashMap<>();
        Map<String, EssenceEntry> essences = new LinkedHashMap<>();
        // Stays at 9.0 when the tuning file is missing or fails to decode.
        double[] multiplier = {9.0};

        // One gem file carries its block part too.
        for (var parsed : DataTable.decodeAll(DataTable.readDir(manager, "infusion/gems", "infusion/gems/",
                        false), TableCodecs::decodeGem, "infusion/gems").values()) {
            // Keyed by namespace:path. A later file with the same key replaces the entry but keeps
            // the first one's position in the order.
            gems.put(parsed.gem().namespace() + ":" + parsed.gem().path(), parsed.gem());
            parsed.block().ifPresent(b -> blocks.put(b.namespace() + ":" + b.path(), b));
        }

        for (var parsed : DataTable.decodeAll(DataTable.readDir(manager, "infusion/essences",
                        "infusion/essences/", false), TableCodecs::decodeEssence, "infusion/essences").values())
            essences.put(parsed.path(), parsed);

        multiplier[0] = DataTable.decodeFile("infusion/tuning.json",
                        DataTable.readFile(manager, "infusion/tuning.json", false),
                        TableCodecs::decodeInfusionTuning, "infusion/tuning")
                .orElse(multiplier[0]);

        // Published even when every file failed, so a broken reload leaves empty lists rather than
        // the previous generation.
        publish(gems, blocks, essences, multiplier[0]);
    }

    private static void publish(Map<String, GemEntry> gems, Map<String, BlockEntry> blocks,
                                Map<String, EssenceEntry> essences, double multiplier) {
        // The lists are copied into unmodifiable ones, and the version is one past the current
        // table's.
        install(new Table(List.copyOf(gems.values()), List.copyOf(blocks.values()),
                List.copyOf(essences.values()), multiplier, table.version() + 1));
    }

    private static void install(Table fresh) {
        // The table is replaced before the caches are invalidated, so anything rebuilt reads the
        // new generation.
        table = fresh;
        // Cached gem data in block entities and open screens is dropped so it
        // is rebuilt from the new generation.
        InfusionTableBlockEntity.invalidateGemData();
        InfusionTableScreenHandler.invalidateGemData();
    }

    /** Installs server-authored gem configuration atomically on a logical client. */
    public static void applySynced(List<GemEntry> gems, List<BlockEntry> blocks,
                                   List<EssenceEntry> essences, double multiplier) {
        install(new Table(List.copyOf(gems), List.copyOf(blocks), List.copyOf(essences),
                multiplier, table.version() + 1));
    }

    /** One immutable table generation for payload construction. */
    public static List<GemEntry> snapshotGems() {
        return table.gems();
    }

    public static List<BlockEntry> snapshotBlocks() {
        return table.blocks();
    }

    public static List<EssenceEntry> snapshotEssences() {
        return table.essences();
    }

    public static double snapshotBlockMultiplier() {
        return table.blockMultiplier();
    }

}
