/*
 * Holds named numeric tuning values, with six fixed instances listed in ALL, each bound to its own
 * JSON data file path. A resource reload decodes the file into a new immutable map and swaps it
 * into the volatile values field in one write. Readers of get and getInt therefore see either the
 * old map or the new one whole. applySynced swaps in a map received from elsewhere in the same
 * way. A missing key always yields the caller's fallback.
 */
package com.melvinia.value;

import com.melvinia.MelviNia;
import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TuningTable implements SimpleSynchronousResourceReloadListener {

    public static final TuningTable NUMEN    = new TuningTable("numen/tuning",     "numen_tuning");
    public static final TuningTable RITUAL   = new TuningTable("ritual/tuning",    "ritual_tuning");
    public static final TuningTable ANVIL    = new TuningTable("anvil/costs",      "anvil_costs");
    public static final TuningTable RIFT     = new TuningTable("rift/tuning",      "rift_tuning");
    public static final TuningTable SIGIL    = new TuningTable("sigil/tuning",     "sigil_tuning");
    public static final TuningTable KOBALOS  = new TuningTable("kobalos/tuning",   "kobalos_tuning");

    public static final TuningTable[] ALL = {NUMEN, RITUAL, ANVIL, RIFT, SIGIL, KOBALOS};

    private final String path;
    private final String fabricId;
    private volatile Map<String, Double> values = Map.of();

    private TuningTable(String path, String fabricId) {
        this.path = path;
        this.fabricId = fabricId;
    }

    public String path() { return path; }

    public double get(String key, double fallback) {
        Double v = values.get(key);
        return v != null ? v : fallback;
    }

    public int getInt(String key, int fallback) {
        Double v = values.get(key);
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
        return v != null ? (int) Math.round(v) : fallback;
    }

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", fabricId);
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<String, Double> loaded = new LinkedHashMap<>();
        String source = "melvinia:" + path + ".json";
        String json = DataTable.readFile(manager, path + ".json", false);
        if (!json.isEmpty()) {
            // A file that fails to decode keeps the previous values.
            loaded.putAll(DataTable.decodeFile(source, json, TableCodecs::decodeTuning, "tuning")
                    .orElse(values));
        } else {
            // loaded stays empty here, so the swap below drops any earlier values and every lookup
            // then returns its fallback.
            MelviNia.LOGGER.warn(
                    "Tuning file {} does not exist; every value uses its built-in default", source);
        }
        values = Map.copyOf(loaded);
    }

    public void applySynced(Map<String, Double> synced) {
        values = Map.copyOf(synced);
    }

    /**
     * Returns the immutable map itself; a later reload replaces the field rather than changing
     * this map.
     */
    public Map<String, Double> snapshotForSync() {
        return values;
    }
}
