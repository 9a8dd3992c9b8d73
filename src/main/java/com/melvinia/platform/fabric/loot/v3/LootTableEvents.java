package com.melvinia.platform.fabric.loot.v3;

import com.melvinia.platform.fabric.event.Event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

public final class LootTableEvents {
    private LootTableEvents() {
    }

    /** Event fired to modify loaded loot tables. */
    public static final Event<Modify> MODIFY = new Event<>(listeners -> (key, tableBuilder, source, registries) -> {
        // Every listener gets the same builder, so pools added by one are already in the table for
        // the next.
        for (Modify listener : listeners) {
            listener.modifyLootTable(key, tableBuilder, source, registries);
        }
    });

    /** Callback that receives access to a loading loot table. */
    @FunctionalInterface
    public interface Modify {
        void modifyLootTable(
                ResourceKey<LootTable> key,
                TableBuilder tableBuilder,
                LootTableSource source,
                HolderGetter.Provider registries
        );
    }

    /** Builder that appends pools to the loot table under construction. */
    public static final class TableBuilder {
        private final LootTable table;

        public TableBuilder(LootTable table) {
            this.table = table;
        }

        /** Appends a pool to the loot table being loaded. */
        public TableBuilder pool(LootPool pool) {
            // The pool goes straight into the wrapped table as soon as this is called.
            table.addPool(pool);
            return this;
        }
    }

    /** Origin of the loot table resource being loaded. */
    public enum LootTableSource {
        /**
         * VANILLA and MOD count as builtin and DATA_PACK does not.
         */
        VANILLA(true),
        MOD(true),
        DATA_PACK(false);

        private final boolean builtin;

        LootTableSource(boolean builtin) {
            this.builtin = builtin;
        }

        /** Returns true for loot tables shipped by Minecraft or built-in mods. */
        public boolean isBuiltin() {
            return builtin;
        }
    }

    // Caches the pack source of each loot-table resource while it is parsed.
    private static final ThreadLocal<Map<Identifier, LootTableSource>> SOURCES =
            ThreadLocal.withInitial(HashMap::new);

    /** Records the pack source before Minecraft parses a loot-table resource. */
    public static void noteSource(Identifier id, @Nullable Resource resource) {
        // The map is per thread, so noteSource, sourceOf and forgetSource for one id must run on
        // the same thread. Noting an id again overwrites its source.
        SOURCES.get().put(id, determineSource(resource));
    }

    /** Removes a cached source after the corresponding parse finishes. */
    public static void forgetSource(Identifier id) {
        // Without this call the entry stays in this thread's map.
        SOURCES.get().remove(id);
    }

    /** Returns the cached source for a loot-table resource being parsed. */
    public static LootTableSource sourceOf(Identifier id) {
        // An id never noted on this thread, or already forgotten, counts as DATA_PACK, which is
        // not builtin.
        return SOURCES.get().getOrDefault(id, LootTableSource.DATA_PACK);
    }

    private static LootTableSource determineSource(@Nullable Resource resource) {
        // Without a resource there is no pack to inspect, so it falls back to the non-builtin
        // source.
        if (resource == null) {
            return LootTableSource.DATA_PACK;
        }
        // Only resources from a built-in pack source count as vanilla.
        if (resource.source().location().source() == PackSource.BUILT_IN) {
            return LootTableSource.VANILLA;
        }

        String packId = resource.sourcePackId();
        // "mod_data" or any id starting with "mod/" (for example "mod/foo") is MOD. Every other
        // pack id is DATA_PACK.
        return packId.equals("mod_data") || packId.startsWith("mod/")
                ? LootTableSource.MOD
                : LootTableSource.DATA_PACK;
    }
}
