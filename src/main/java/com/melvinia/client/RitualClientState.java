package com.melvinia.client;

import com.melvinia.network.RitualMobCostsPayload;

import java.util.ArrayList;
import java.util.List;

/** Client-side cache of the synced ritual data: mob costs and whether rites are unlocked. */
public final class RitualClientState {
    private RitualClientState() {}

    private static final List<RitualMobCostsPayload.Entry> MOBS = new ArrayList<>();
    private static boolean rites = false;

    /**
     * Replaces the whole cache with a copy of the given entries; null leaves it empty.
     */
    public static void setMobs(List<RitualMobCostsPayload.Entry> list) {
        MOBS.clear();
        if (list != null) MOBS.addAll(list);
    }

    public static void setRites(boolean unlocked) {
        rites = unlocked;
    }

    public static boolean ritesUnlocked() {
        return rites;
    }

    public static List<RitualMobCostsPayload.Entry> mobs() {
        // Returns the live backing list, so callers see later syncs and could modify the cache.
        return MOBS;
    }

    /** The synced cost for this entity id, or null if none was synced. */
    public static Integer mobCost(String entityId) {
        for (RitualMobCostsPayload.Entry e : MOBS) {
            // The first matching entry wins if an id was synced twice; a null id never matches.
            if (e.entityId().equals(entityId)) return e.cost();
        }
        return null;
    }
}
