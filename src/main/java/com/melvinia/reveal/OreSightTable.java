package com.melvinia.reveal;

import com.melvinia.MelviNia;
import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The earth-sight table: which blocks the Sunstone reveals, grouped into entries with a name,
 * power, color, size and tier flags, matched by block or tag.
 *
 * <p>Loaded from {@code sunstone/ore_sight.json}; the raw JSON is kept so it can be synced.</p>
 */
public final class OreSightTable implements SimpleSynchronousResourceReloadListener {
    public static final OreSightTable INSTANCE = new OreSightTable();

    private OreSightTable() {
    }

    public record Entry(String name, int power, int rgb, double identityFar, float sizeMul,
                        boolean baseTier, boolean poweredTier,
                        Set<Block> blocks, List<TagKey<Block>> tags) {
    }

    /**
     * Each reload replaces the whole list, and readers use whichever list they read.
     */
    private static volatile List<Entry> ENTRIES = List.of();
    private static volatile String RAW = "";

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /** The current table JSON. */
    public static String rawJson() {
        return RAW;
    }

    /** The index of the first entry a block matches, or {@code -1} when none does. */
    public static int matchEither(List<Entry> entries, BlockState state) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            // The first matching entry wins, so entry order in the data decides overlaps.
            if (e.blocks().contains(state.getBlock())) return i;
            for (TagKey<Block> tag : e.tags()) if (state.is(tag)) return i;
        }
        return -1;
    }

    /** The common {@code c:ores} block tag. */
    private static final TagKey<Block> ORES = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath("c", "ores"));

    /**
     * One group as shown for a sight tier: its name, whether the data named it, whether any
     * member is ore-tagged, and whether only this tier reveals it.
     */
    public record Shown(String name, boolean named, boolean ore, boolean onlyThisStone) {
    }

    /** Groups the base or powered sight reveals; the first member that resolves to a group names it. */
    public static List<Shown> shown(boolean powered) {
        // Reads the table once so a concurrent reload cannot mix two tables in one call.
        List<Entry> ents = ENTRIES;
        List<Shown> out = new ArrayList<>();
        for (int i = 0; i < ents.size(); i++) {
            Entry e = ents.get(i);
            if (powered ? !e.poweredTier() : !e.baseTier()) continue;
            Block nicestOre = null;
            boolean anyOre = false;
            for (Block b : blocksOf(e)) {
                BlockState defaultState = b.defaultBlockState();
                // A block belongs only to the first entry that claims it through its default
                // state, so blocks claimed earlier are not listed here.
                if (matchEither(ents, defaultState) != i) continue;
                if (nicestOre == null) nicestOre = b; // first listed names the group
                if (defaultState.is(ORES)) anyOre = true;
            }
            // An entry whose blocks are all claimed earlier is not shown.
            if (nicestOre != null) {
                // The group's own name when data gave one; else the block's, else its id.
                String name = e.name().strip();
                boolean named = !name.isEmpty();
                if (!named) {
                    name = nicestOre.getName().getString().strip();
                    if (name.isEmpty()) name = BuiltInRegistries.BLOCK
                            .getKey(nicestOre).toString();
                }
                // In the powered view, "only this stone" means the entry is absent from the base
                // tier, and the reverse in the base view.
                out.add(new Shown(name, named, anyOre, powered ? !e.baseTier() : !e.poweredTier()));
            }
        }
        return out;
    }

    /** A group's concrete member blocks: direct blocks plus every tag member, for enumeration. */
    private static List<Block> blocksOf(Entry e) {
        // A block both listed directly and tagged appears twice; the first-match check above still
        // assigns it once.
        List<Block> out = new ArrayList<>(e.blocks());
        for (TagKey<Block> tag : e.tags()) {
            for (Holder<Block> h : BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) {
                out.add(h.value());
            }
        }
        return out;
    }

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "ore_sight");
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        String json = DataTable.readFile(manager, "sunstone/ore_sight.json", false);
        // A missing file keeps the previously loaded table.
        if (json.isEmpty()) {
            MelviNia.LOGGER.warn("sunstone/ore_sight.json does not exist; earth-sight shows no ores");
            return;
        }
        apply(json);
    }

    public static void applySynced(String json) {
        // Synced JSON goes through the same decoding as the server's file.
        apply(json);
    }

    private static void apply(String json) {
        DataTable.decodeFile("sunstone/ore_sight.json", json, TableCodecs::decodeOreSight, "sunstone/ore_sight")
                .ifPresent(entries -> {
                    // The entries and raw JSON change only on a successful decode; a failed decode
                    // keeps the previous table.
                    ENTRIES = entries;
                    RAW = json;
                });
    }
}
