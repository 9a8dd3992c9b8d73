package com.melvinia.value;

import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The material table, loaded from the {@code numen/materials} data directory. Each entry names a
 * material by an item id or an item tag, and the table is republished whole on every reload.
 */
public final class MaterialRegistry implements SimpleSynchronousResourceReloadListener {

    public static final MaterialRegistry INSTANCE = new MaterialRegistry();

    private MaterialRegistry() {
    }

    /**
     * A material's name, tier and additive value.
     */
    public record Material(String name, double tier, int additive) {
    }

    private record TagEntry(TagKey<Item> tag, Material material) {
    }

    private record Table(Map<Item, Material> byItem, List<TagEntry> byTag) {
    }

    private static final Table EMPTY = new Table(Map.of(), List.of());
    /**
     * Replaced whole on every reload, never changed in place. The item map and tag list a reader
     * sees therefore always come from the same load.
     */
    private static volatile Table table = EMPTY;
    private static volatile int version;

    /** Bumped on every publish; caches compare it to know the table changed. */
    public static int version() {
        return version;
    }

    public static boolean isMaterial(ItemStack stack) {
        return of(stack) != null;
    }

    /** A published entry for clients: an item or tag id, the tag flag, and the material's fields. */
    public record SyncedRow(String id, boolean tag, String name, double tier, int additive) {
    }

    public static List<SyncedRow> snapshotForSync() {
        Table t = table;
        List<SyncedRow> rows = new ArrayList<>();
        t.byItem().forEach((item, m) -> rows.add(new SyncedRow(
                BuiltInRegistries.ITEM.getKey(item).toString(), false, m.name(), m.tier(), m.additive())));
        for (TagEntry e : t.byTag()) {
            rows.add(new SyncedRow(e.tag().location().toString(), true,
                    e.material().name(), e.material().tier(), e.material().additive()));
        }
        return rows;
    }

    /** The material for a stack: an exact item hit first, then the tags in load order — first match
     *  wins. Null for a null or empty stack, or one with no material. */
    @Nullable
    public static Material of(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        // Read once into a local, so the item lookup and the tag scan use the same table even if a
        // reload publishes a new one during the call.
        Table t = table;
        // An exact item entry beats every tag, whatever the order of the tags.
        Material m = t.byItem().get(stack.getItem());
        if (m != null) return m;
        for (TagEntry e : t.byTag()) {
            // A stack carrying several listed tags gets the material of the earliest one in the
            // list.
            if (stack.is(e.tag())) return e.material();
        }
        return null;
    }

    private static final String DIRECTORY = "numen/materials";

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "numen_materials");
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<Item, Material> itemHits = new HashMap<>();
        List<TagEntry> tags = new ArrayList<>();
        for (Optional<TableCodecs.MaterialEntry> slot : DataTable.decodeAll(
                DataTable.readDir(manager, DIRECTORY, "", false),
                TableCodecs::decodeMaterial, DIRECTORY).values()) {
            // An empty slot adds nothing to the table.
            slot.ifPresent(e -> {
                if (e.tag()) {
                    // A later entry for the same tag replaces the earlier one instead of sitting beside it.
                    tags.removeIf(t -> t.tag().location().equals(e.id()));
                    tags.add(new TagEntry(TagKey.create(Registries.ITEM, e.id()), e.material()));
                } else {
                    // A later entry for the same item overwrites the earlier one.
                    itemHits.put(BuiltInRegistries.ITEM.getValue(e.id()), e.material());
                }
            });
        }
        // Always publishes, so a reload that finds no entries clears every material from the
        // previous load.
        publish(itemHits, tags);
    }

    private static void publish(Map<Item, Material> byItem, List<TagEntry> byTag) {
        // The copies are immutable, and later changes to the loader's own collections cannot reach
        // readers.
        table = new Table(Map.copyOf(byItem), List.copyOf(byTag));
        version++;
    }
}
