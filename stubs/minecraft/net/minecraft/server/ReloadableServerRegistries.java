// Stand-in for Minecraft 26.x (common side): the data-driven tables of a server (loot tables).
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.LootTableParser;
import net.neoforged.neoforge.common.CommonHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReloadableServerRegistries {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReloadableServerRegistries");

    private ReloadableServerRegistries() {}

    /** Reads data/<ns>/loot_table/**.json; a file that fails to parse is logged and skipped. */
    public static Holder load(ResourceManager resources, HolderLookup.Provider registries) {
        Map<ResourceKey<LootTable>, LootTable> tables = new HashMap<>();
        FileToIdConverter files = FileToIdConverter.json("loot_table");
        for (Map.Entry<Identifier, Resource> e : files.listMatchingResources(resources).entrySet()) {
            Identifier id = files.fileToId(e.getKey());
            LootTable table = parse(registries, id, e.getValue());
            if (table != null) tables.put(ResourceKey.create(Registries.LOOT_TABLE, id), table);
        }
        return new Holder(tables);
    }

    /** One table, after NeoForge's load event; null when it fails to parse or a listener drops it. */
    private static LootTable parse(HolderLookup.Provider registries, Identifier id, Resource resource) {
        try (Reader r = resource.openAsReader()) {
            return CommonHooks.loadLootTable(registries, id, LootTableParser.parse(JsonParser.parseReader(r).getAsJsonObject()));
        } catch (Exception ex) {
            LOGGER.error("Couldn't parse loot table {}", id, ex);
            return null;
        }
    }

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables;

        Holder(Map<ResourceKey<LootTable>, LootTable> lootTables) { this.lootTables = lootTables; }

        public LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables.getOrDefault(key, LootTable.EMPTY); }

        /** The ids of the loaded loot tables (the only reloadable registry here). */
        public java.util.List<Identifier> getKeys(ResourceKey<? extends net.minecraft.core.Registry<?>> registry) {
            return registry.equals(Registries.LOOT_TABLE) ? lootTables.keySet().stream().map(ResourceKey::identifier).toList() : java.util.List.of();
        }
    }
}
