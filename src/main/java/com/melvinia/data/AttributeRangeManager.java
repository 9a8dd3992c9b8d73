package com.melvinia.data;

import com.melvinia.MelviNia;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class AttributeRangeManager implements SimpleSynchronousResourceReloadListener {

    public static final AttributeRangeManager INSTANCE = new AttributeRangeManager();

    private AttributeRangeManager() {}

    // Fabric's reload identifier for this resource source
    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "attribute_range_manager");
    }

    // Attribute name -> [min, max]
    private record Ranges(Map<String, double[]> weapon, Map<String, double[]> armor) {}
    private static final Ranges EMPTY = new Ranges(Map.of(), Map.of());
    /**
     * Readers take one reference to a whole Ranges, so weapon and armor always come from the same
     * publish; the maps are swapped in whole, never edited once published.
     */
    private volatile Ranges ranges = EMPTY;
    // The raw document the current ranges were parsed from.
    private volatile String rawRanges = "";

    // Called during the resource reload
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        publish(DataTable.readFile(manager, "anvil/echo_ranges.json", false));
    }

    // Replaces the ranges with a synced echo_ranges document.
    public void applySynced(String json) {
        publish(json);
    }

    // The currently loaded raw document.
    public String snapshotRaw() { return rawRanges; }

    // One parse + build path for both resource reload and sync. Missing or blank input clears the
    // ranges; an unparseable document keeps the ranges already loaded.
    private void publish(String json) {
        Map<String, double[]> weapon = new HashMap<>();
        Map<String, double[]> armor  = new HashMap<>();

        if (json == null || json.isBlank()) {
            MelviNia.LOGGER.warn("anvil/echo_ranges.json is empty; an Echo Gem applying an attribute outside the class pool uses the built-in ranges");
        } else {
            Optional<TableCodecs.Ranges> decoded = DataTable.decodeFile("anvil/echo_ranges.json", json, TableCodecs::decodeRanges, "anvil/echo_ranges");
            if (decoded.isEmpty()) {
                // A corrupt/unparseable document: keep the last good ranges rather than wipe them.
                MelviNia.LOGGER.error("anvil/echo_ranges.json is not valid; the ranges already loaded stay ({} weapon, {} armor)",
                        ranges.weapon().size(), ranges.armor().size());
                // Returning here also leaves rawRanges untouched, so snapshotRaw keeps matching
                // the ranges still in use.
                return;
            }
            weapon.putAll(decoded.get().weapon());
            armor.putAll(decoded.get().armor());
        }
        // Both maps are filled before this swap, so getRange never sees a half-built table.
        ranges = new Ranges(weapon, armor);
        // Null is stored as an empty string, so snapshotRaw never returns null.
        rawRanges = json == null ? "" : json;
    }

    // Look up a [min, max] range for an attribute, keyed by the last '.'-separated part of its path.
    // An attribute resolves in its declared slot; if it isn't declared there but is declared in the
    // other slot, that entry is used.
    // Returns a copy of [min, max] or null if the attribute is undeclared in both slots.
    public double[] getRange(Identifier attributeId, boolean isWeapon) {
        String path = attributeId.getPath();
        int dot = path.lastIndexOf('.');
        // For example "generic.attack_damage" gives "attack_damage"; a path with no dot is used
        // whole.
        String key = dot >= 0 ? path.substring(dot + 1) : path;
        // Read the field once so both slot lookups use the same snapshot even if a reload lands
        // mid-call.
        Ranges r = ranges;
        double[] range = (isWeapon ? r.weapon() : r.armor()).get(key);
        if (range == null) {
            // Not declared in the matching slot; fall back to the other slot.
            range = (isWeapon ? r.armor() : r.weapon()).get(key);
        }
        // A copy, so callers cannot change the stored range.
        return range == null ? null : new double[] { range[0], range[1] };
    }

}
