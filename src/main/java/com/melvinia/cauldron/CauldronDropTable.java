package com.melvinia.cauldron;

import com.melvinia.MelviNia;
import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The cauldron's drop pool, read from cauldron/drops.json through {@code DataTable}.
 *
 * <p>A missing file or one that fails to decode keeps the current drops.
 *
 * <p>Unknown items fall out of the pool rather than failing everything: a data pack
 * naming an item this version does not have loses that one drop, not the cauldron.
 */
public final class CauldronDropTable implements SimpleSynchronousResourceReloadListener {
    public static final CauldronDropTable INSTANCE = new CauldronDropTable();

    private CauldronDropTable() {}

    /** An item id and its cost in numen. */
    public record Drop(String itemId, int cost) {}

    private record Table(List<Drop> drops, int minDropCost, int budgetCap) {}

    /**
     * This table is used until the first successful load: no drops, minDropCost 40, budgetCap
     * 10000.
     */
    private static final Table EMPTY = new Table(List.of(), 40, 10000);
    /**
     * The table is replaced whole and never mutated. Being volatile, readers on other threads see
     * either the old table or the complete new one.
     */
    private static volatile Table table = EMPTY;

    public static List<Drop> drops() { return table.drops(); }
    public static int minDropCost()  { return table.minDropCost(); }
    public static int budgetCap()    { return table.budgetCap(); }

    private static final String FILE = "cauldron/drops.json";

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "cauldron_drops");
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        Table next = table;
        String text = DataTable.readFile(resourceManager, FILE, false);
        if (!text.isEmpty()) {
            // A decode failure keeps the current table, which publish then filters again.
            next = DataTable.decodeFile(FILE, text, TableCodecs::decodeCauldron, "cauldron")
                .map(t -> new Table(t.drops(), t.minDropCost(), t.budgetCap()))
                .orElse(table);
        } else {
            // A missing file also keeps the current table.
            MelviNia.LOGGER.warn("{} does not exist; the cauldron drops use the built-in defaults", FILE);
        }
        publish(next);
    }

    /** Keeps only items this version actually has, cheapest first. */
    private static void publish(Table next) {
        List<Drop> kept = new ArrayList<>();
        for (Drop drop : next.drops()) {
            Identifier id = Identifier.tryParse(drop.itemId());
            // Ids that parse but are not registered resolve to the registry default, air. They are
            // skipped along with air itself.
            if (id == null || BuiltInRegistries.ITEM.getValue(id) == Items.AIR) continue;
            kept.add(drop);
        }
        // The sort is stable, so equal costs keep their file order.
        kept.sort(Comparator.comparingInt(Drop::cost));
        table = new Table(List.copyOf(kept), next.minDropCost(), next.budgetCap());
    }

    /**
     * Installs a pool a client received from the server, cheapest first. Unlike
     * {@link #onResourceManagerReload}, no items are filtered out here.
     */
    public static void applySynced(List<Drop> drops, int minDropCost, int budgetCap) {
        List<Drop> sorted = new ArrayList<>(drops);
        // This sorts the same way as publish, so both paths keep the pool cheapest first.
        sorted.sort(Comparator.comparingInt(Drop::cost));
        table = new Table(List.copyOf(sorted), minDropCost, budgetCap);
    }

    /** The drop's item; {@code Items.AIR} when the id does not parse. */
    public static Item itemOf(Drop drop) {
        Identifier id = Identifier.tryParse(drop.itemId());
        // An id that parses but is not registered also gives air, through the registry default.
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
    }
}
