package com.melvinia.numen.game;

import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Fixed prices from {@code numen/prices/*.json}, decoded by {@link TableCodecs#decodePrice}. Entries name either an item
 * or an item tag.
 */
public final class PriceFiles implements SimpleSynchronousResourceReloadListener {

    public static final PriceFiles INSTANCE = new PriceFiles();

    private static final String DIRECTORY = "numen/prices";

    private PriceFiles() {
    }

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "numen_prices");
    }

    /** Item entries keyed by item; tag entries kept in a list because they are matched, not looked up. */
    private static volatile Table table = new Table(Map.of(), List.of());

    private record Table(Map<Item, Double> byItem, List<TagRow> byTag) {
    }

    private record TagRow(TagKey<Item> tag, double numen) {
    }

    @Override
    public void onResourceManagerReload(ResourceManager resources) {
        var byItem = new HashMap<Item, Double>();
        var byTag = new ArrayList<TagRow>();

        var files = DataTable.decodeAll(
            DataTable.readDir(resources, DIRECTORY, "", false),
            TableCodecs::decodePrice,
            DIRECTORY
        );

        for (var decoded : files.values()) decoded.ifPresent(entry -> {
            if (entry.tag()) {
                // A later entry for the same tag replaces the earlier one and moves to the end.
                byTag.removeIf(row -> row.tag().location().equals(entry.id()));
                byTag.add(new TagRow(TagKey.create(Registries.ITEM, entry.id()), entry.numen()));
            } else {
                // For item entries, a later entry for the same item replaces the earlier one.
                byItem.put(BuiltInRegistries.ITEM.getValue(entry.id()), entry.numen());
            }
        });

        table = new Table(Map.copyOf(byItem), List.copyOf(byTag));
    }

    /**
     * The price an entry gives {@code stack}, or {@code null} where there is none. An item entry wins over tag entries;
     * among tags the first match in the list is used.
     */
    @Nullable
    static Double of(ItemStack stack) {
        // The table is read once, so both lookups below use the same table even if a reload
        // happens meanwhile.
        var t = table;
        var specific = t.byItem().get(stack.getItem());
        if (specific != null) return specific;

        for (var row : t.byTag()) {
            // Tags re-added on reload move to the end, so among several matching tags the one
            // listed earliest wins.
            if (stack.is(row.tag())) return row.numen();
        }
        return null;
    }
}
