package com.melvinia.chalk;

import com.melvinia.entity.RitualEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Cached rosters per level and member. An entry stays valid while the
 * generations of the chunks it watches are unchanged.
 */
public final class ChalkIndex {
    private ChalkIndex() {}

    /**
     * gens[i] is the counter of chunk watch[i] at discovery time.
     */
    private record Entry(Roster roster, long[] watch, long[] gens) {}
    private static final Map<ResourceKey<Level>, Map<UUID, Entry>> INDEX = new ConcurrentHashMap<>();

    /** Drops the cached entry of one member. */
    public static void forget(Level level, UUID id) {
        Map<UUID, Entry> entries = INDEX.get(level.dimension());
        if (entries != null) entries.remove(id);
    }

    /**
     * The roster of the cluster this stone belongs to. A cached entry is
     * reused while its watched chunks are unchanged; otherwise the cluster is
     * discovered again and the result shared by all its members. Off the
     * server the stone stands alone.
     */
    public static Roster clusterFor(RitualEntity entity) {
        if (!(entity.level() instanceof ServerLevel level))
            return Roster.solo(entity.getUUID(), entity.rank(), entity.blockPosition());
        Map<UUID, Entry> entries = INDEX.computeIfAbsent(level.dimension(), d -> new ConcurrentHashMap<>());
        Entry cached = entries.get(entity.getUUID());
        // Any change of one watched chunk's counter forces a new discovery.
        if (cached != null && fresh(level, cached)) return cached.roster();
        ChalkDiscovery.Found found = ChalkDiscovery.discover(level, entity);
        long[] gens = new long[found.watch().length];
        for (int i = 0; i < gens.length; i++) gens[i] = ChalkWeb.generation(level, found.watch()[i]);
        Entry entry = new Entry(found.roster(), found.watch(), gens);
        // Share the entry with every member of the cluster
        for (Roster.Member m : found.roster().members()) entries.put(m.id(), entry);
        // Covers a stone missing from the roster without replacing a shared entry.
        entries.putIfAbsent(entity.getUUID(), entry);
        return entry.roster();
    }

    private static boolean fresh(Level level, Entry e) {
        for (int i = 0; i < e.watch().length; i++)
            if (ChalkWeb.generation(level, e.watch()[i]) != e.gens()[i]) return false;
        return true;
    }

    public static void clearAll() { INDEX.clear(); }
}
