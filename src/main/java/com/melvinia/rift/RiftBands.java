/*
 * Decodes band entries, read from the "bands" resource directory or passed in as a raw map, into
 * themes, final bosses, optional miniboss bands and main and extra chest entries. It installs
 * these into RiftTheme, RiftBossPool and RiftLootTable. Only after that does it record the raw map
 * for snapshotRaw. Both load and applySynced run the same path.
 */
package com.melvinia.rift;

import com.melvinia.data.DataTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

/** The Rift bands table: each band adds to the theme, boss pool and loot tables. */
public final class RiftBands {

    private RiftBands() {}

    /**
     * Volatile, so a thread reading snapshotRaw sees the last map published; it starts empty.
     */
    private static volatile Map<String, String> rawBands = Map.of();

    public static void load(ResourceManager mgr) {
        publish(RiftData.readDir(mgr, "bands"));
    }

    /**
     * Skips resource reading and runs the same decode and install steps on the given map.
     */
    public static void applySynced(Map<String, String> raw) {
        publish(raw);
    }

    public static Map<String, String> snapshotRaw() {
        return rawBands;
    }

    private static void publish(Map<String, String> raw) {
        List<RiftTheme.Theme> themes = new ArrayList<>();
        List<RiftBossPool.FinalBossDef> finals = new ArrayList<>();
        List<RiftBossPool.MinibossBand> minis = new ArrayList<>();
        List<RiftLootTable.ChestEntry> main = new ArrayList<>();
        List<RiftLootTable.ChestEntry> extras = new ArrayList<>();

        Map<String, RiftCodecs.Band> bands = DataTable.decodeAll(raw, RiftCodecs::decodeBand, "rift/bands");
        for (RiftCodecs.Band b : bands.values()) {
            themes.add(b.theme());
            finals.addAll(b.bosses());
            // A band may have no miniboss band; such bands add nothing to that list.
            b.minibosses().ifPresent(minis::add);
            main.addAll(b.main());
            extras.addAll(b.extras());
        }

        RiftTheme.install(themes);
        RiftBossPool.installFinal(finals);
        RiftBossPool.installMinibosses(minis);
        RiftLootTable.installChests(main, extras);
        // Copied after the installs, so snapshotRaw returns the previous map until every table has
        // been replaced.
        rawBands = Map.copyOf(raw);
    }
}
