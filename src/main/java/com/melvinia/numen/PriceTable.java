package com.melvinia.numen;

import com.melvinia.numen.core.Entry;
import com.melvinia.numen.core.PriceList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Prices by registered item id, supplied by a server and used by all readers.
 */
public final class PriceTable {

    /** One priced item, compressed to plain numbers. */
    public record Row(double value, double full, double base, Entry.Rule rule) {}

    /**
     * The array is indexed by raw item registry id, and a null slot means the item has no price.
     */
    private final Row[] byRawId;
    private final int size;

    /**
     * The array is kept as given, not copied. size is counted once, here.
     */
    public PriceTable(Row[] byRawId) {
        this.byRawId = byRawId;
        int count = 0;
        for (Row row : byRawId) if (row != null) count++;
        this.size = count;
    }

    public @Nullable Row of(Item item) {
        int id = BuiltInRegistries.ITEM.getId(item);
        // The bounds check covers a negative id from getId and a table shorter than the local
        // registry.
        return id < 0 || id >= byRawId.length ? null : byRawId[id];
    }

    /** How many items carry a price. */
    public int size() {
        return size;
    }

    /** The row captured for a raw item id, or null when that item has no price in it. */
    public @Nullable Row at(int rawId) {
        return rawId < 0 || rawId >= byRawId.length ? null : byRawId[rawId];
    }

    /** One slot per registered item: what a server must size an array to. */
    public int capacity() {
        return byRawId.length;
    }

    /** Build from a finished price list. */
    static PriceTable of(PriceList list) {
        // The array is sized to the item registry as it stands when the list is turned into a
        // table.
        Row[] rows = new Row[BuiltInRegistries.ITEM.size()];
        for (int item = 0; item < list.graph().items(); item++) {
            Entry entry = list.entry(item);
            if (entry == null) continue;
            var key = Identifier.parse(list.graph().id(item));
            Item resolved = BuiltInRegistries.ITEM.getValue(key);
            int id = BuiltInRegistries.ITEM.getId(resolved);
            // Ids outside the array are skipped rather than failing the whole table.
            if (id >= 0 && id < rows.length) {
                rows[id] = new Row(entry.value(), entry.full(), entry.base(), entry.rule());
            }
        }
        return new PriceTable(rows);
    }
}
