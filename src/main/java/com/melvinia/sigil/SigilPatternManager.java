package com.melvinia.sigil;

import com.melvinia.MelviNia;
import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Loads sigil/patterns.json: maps each 3×3 force grid to its attribute id and keeps
 * every id's grid, file order and model index. The raw file text is kept alongside
 * the indexes.
 */
public class SigilPatternManager implements SimpleSynchronousResourceReloadListener {

    /**
     * Single shared instance that GrimoireRoll reads directly.
     */
    public static final SigilPatternManager INSTANCE = new SigilPatternManager();

    private static final String PATH = "sigil/patterns.json";
    private static final Identifier FILE =
            Identifier.fromNamespaceAndPath("melvinia", PATH);
    private static final String CLASSPATH = "data/melvinia/" + PATH;

    // Copy-on-write: swapped wholesale on reload; every reader scans immutable snapshots.
    /** Grid's canonical key to root id. */
    private volatile Map<String, String> gridKeyToAttr = Map.of();
    /** Root id to its full grid. */
    private volatile Map<String, List<SigilForce>> attrToGrid = Map.of();
    /** Root ids in file order. */
    private volatile List<String> orderedIds = List.of();
    /** Root id to its item-model index. */
    private volatile Map<String, Integer> attrToModel = Map.of();
    /** The raw text behind the indexes. */
    private volatile String raw = "";

    private SigilPatternManager() {}

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "sigil_pattern_manager");
    }

    public void onResourceManagerReload(ResourceManager manager) {
        String body = DataTable.readFile(manager, PATH, false);
        // A missing file leaves the previously loaded patterns in place.
        if (body.isEmpty()) {
            MelviNia.LOGGER.error("Sigil patterns: {} does not exist", FILE);
            return;
        }
        applySynced(body);
    }

    /** The raw text last loaded. */
    public String snapshotRaw() {
        return raw;
    }

    /** Loads the given text and keeps it as the raw text when it decodes;
     *  null or empty text is ignored. */
    public void applySynced(String raw) {
        // Blank input is ignored, so an empty sync cannot wipe the loaded patterns.
        if (raw == null || raw.isEmpty()) return;
        // The raw text changes only on a successful decode. A failed decode keeps both the old
        // indexes and the old text.
        if (load(raw)) this.raw = raw;
    }

    /** Loads the patterns bundled in the mod jar if none are loaded yet. */
    public void ensureLoaded() {
        // Skips only when ids are already loaded. A file that decodes to zero patterns leaves the
        // list empty, so the jar is read again on each call.
        if (!orderedIds.isEmpty()) return;
        try (InputStream in = SigilPatternManager.class.getClassLoader()
                .getResourceAsStream(CLASSPATH)) {
            if (in == null) {
                MelviNia.LOGGER.error(
                        "Sigil patterns: {} is not in the mod jar", CLASSPATH);
                return;
            }
            // Text from the jar is not stored as raw, so snapshotRaw keeps whatever it held
            // before.
            load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            MelviNia.LOGGER.error(
                    "Sigil patterns could not be read from the mod jar", e);
        }
    }

    private boolean load(String body) {
        Optional<List<TableCodecs.SigilPattern>> patterns
                = DataTable.decodeFile(PATH, body,
                TableCodecs::decodeSigils, "sigil/patterns");
        // A decode failure returns before any field is touched.
        if (patterns.isEmpty()) return false;

        Map<String, String> byKey = new HashMap<>();
        Map<String, List<SigilForce>> byId = new HashMap<>();
        Map<String, Integer> modelOf = new HashMap<>();
        List<String> ids = new ArrayList<>();

        for (TableCodecs.SigilPattern pattern : patterns.get()) {
            // If two patterns share a grid or an id, the later one wins in the maps, while ids
            // lists every entry.
            byKey.put(key(pattern.grid()), pattern.id());
            byId.put(pattern.id(), pattern.grid());
            modelOf.put(pattern.id(), pattern.model());
            ids.add(pattern.id());
        }

        // Each field is swapped on its own. A reader between these writes can see the new grids
        // next to the old order.
        gridKeyToAttr = Map.copyOf(byKey);
        attrToGrid = Map.copyOf(byId);
        attrToModel = Map.copyOf(modelOf);
        orderedIds = List.copyOf(ids);
        return true;
    }

    /** Canonical key: the forces' ids joined in cell order. Internal to the lookup, never serialized. */
    private static String key(List<SigilForce> grid) {
        // The capacity of 64 leaves room for nine ids and their commas.
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < grid.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(grid.get(i).id());
        }
        return sb.toString();
    }

    /** The root this grid writes, or null. Every one of the nine cells must hold a force. */
    public String match(List<SigilForce> grid) {
        // Size and null cells are checked first; key() would throw on a null cell.
        if (grid == null || grid.size() != 9 || grid.contains(null)) return null;
        return gridKeyToAttr.get(key(grid));
    }

    /** The grid for a root, in cell order, or null. */
    public List<SigilForce> gridFor(String attributeId) {
        List<SigilForce> grid = attrToGrid.get(attributeId);
        return grid == null ? null : Collections.unmodifiableList(grid);
    }

    /** Every known root, in file order. */
    public List<String> orderedIds() {
        return Collections.unmodifiableList(orderedIds);
    }

    /** Item-model index for a root, or 0 for an unknown root. */
    public int modelIndexOf(String attributeId) {
        // An unknown root and a root with model index 0 give the same result.
        return attrToModel.getOrDefault(attributeId, 0);
    }
}
