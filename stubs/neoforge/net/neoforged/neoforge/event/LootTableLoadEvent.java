// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted for each loot table as it loads; listeners may change the table in place or cancel (drop) it. */
public class LootTableLoadEvent extends Event implements ICancellableEvent {
    private final HolderLookup.Provider registries;
    private final Identifier name;
    private final LootTable table;

    public LootTableLoadEvent(HolderLookup.Provider registries, Identifier name, LootTable table) {
        this.registries = registries;
        this.name = name;
        this.table = table;
    }

    public Identifier getName() {
        return name;
    }

    public ResourceKey<LootTable> getKey() {
        return ResourceKey.create(Registries.LOOT_TABLE, name);
    }

    public LootTable getTable() {
        return table;
    }

    public HolderLookup.Provider getRegistries() {
        return registries;
    }
}
