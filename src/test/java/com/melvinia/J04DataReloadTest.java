/*
 * Checks that a server resource reload re-reads the shipped tables together with JSON files
 * written under the config overrides folder, and queues the sync payloads to each joined player.
 * The first test runs a full reload and reads the gem table back from the newest gem sync packet.
 * The second calls the DataTable helpers directly to fix the merge rules one file at a time. Both
 * tests write real files into the shared overrides folder and delete them in finally, and the
 * first reloads again so later tests see only shipped data.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.data.DataTable;
import com.melvinia.data.GemData;
import com.melvinia.data.TableCodecs;
import com.melvinia.network.GemSyncPayload;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** J04: a data reload reads the shipped data and config/melvinia/overrides again and sends the tables to every player. */
class J04DataReloadTest extends GameTest {
    /**
     * Shared with other tests, which write their own override files under the same folder.
     */
    static final Path OVERRIDES = FMLPaths.CONFIGDIR.get().resolve("melvinia/overrides");
    /**
     * Payload names each player must have been sent after a reload; checked with containsAll, so
     * order and extra packets do not matter.
     */
    static final List<String> SYNCS = List.of("tuning_sync", "gem_sync", "ink_potency_sync", "cauldron_drop_sync",
            "class_data_sync", "rift_data_sync", "ore_sight_sync", "rift_loot_preview", "discovery_sync");

    @Test
    void aReloadMergesTheOverridesAndSyncsEveryPlayer() throws Exception {
        Path gems = Files.createDirectories(OVERRIDES.resolve("infusion/gems"));
        // Two players at different positions, so the check covers each player on the server and
        // not just one.
        ServerPlayer a = Joins.join("J04a", 40_000), b = Joins.join("J04b", 40_010);
        try {
            Files.writeString(gems.resolve("emerald.json"), "{\"power\": 75}"); // over the shipped file: only power changes
            // The table key comes from the item field, not the file name: power() keys entries by
            // namespace and path, and this file shows up as minecraft:lapis_lazuli.
            Files.writeString(gems.resolve("j04_lapis.json"), "{\"item\": \"minecraft:lapis_lazuli\", \"power\": 30}");
            Files.writeString(gems.resolve("j04_bad.json"), "{\"item\": \"minecraft:redstone\", \"power\": -5}"); // refused: skipped
            // Empties both queues before the reload so the names checked afterwards were queued by
            // it.
            a.connection.getUnsentPackets().clear();
            b.connection.getUnsentPackets().clear();

            game.server.reloadResources(List.of()).join(); // what /reload does
            for (ServerPlayer p : List.of(a, b)) {
                assertTrue(Joins.sent(p).containsAll(SYNCS), p.getName().getString() + " got " + Joins.sent(p));
                var sync = Joins.sent(p, GemSyncPayload.ID, GemSyncPayload.CODEC).getLast();
                // Diamond and amethyst keep their shipped power, emerald takes 75 from its
                // override, lapis is added, and redstone is missing because its negative power was
                // refused.
                assertEquals(Map.of("minecraft:diamond", 100, "minecraft:emerald", 75, "minecraft:amethyst_shard", 20,
                        "minecraft:lapis_lazuli", 30), power(sync.gems()));
            }
        } finally {
            // Runs in finally so a failed assertion still removes the files; the reload after it
            // puts the shipped tables back for the tests that follow.
            for (String f : List.of("emerald.json", "j04_lapis.json", "j04_bad.json")) Files.deleteIfExists(gems.resolve(f));
            game.server.reloadResources(List.of()).join();
            Joins.leave(a);
            Joins.leave(b);
        }
        assertEquals(60, power(GemData.snapshotGems()).get("minecraft:emerald"), "without the override the shipped file stands");
    }

    private static Map<String, Integer> power(List<GemData.GemEntry> gems) {
        // Collectors.toMap throws on a repeated key, so two entries for one item fail the test
        // instead of hiding one.
        return gems.stream().collect(java.util.stream.Collectors.toMap(g -> g.namespace() + ":" + g.path(), GemData.GemEntry::power));
    }

    /** The override rules every table rests on: objects merge key by key, the rest is replaced, broken files are skipped. */
    @Test
    void overridesMergeByFileNameAndBrokenFilesAreSkipped() throws Exception {
        var rm = game.server.getResourceManager();
        Path inks = OVERRIDES.resolve("scribes/inks.json"), tuning = OVERRIDES.resolve("infusion/tuning.json");
        Path essences = Files.createDirectories(OVERRIDES.resolve("infusion/essences"));
        // Writing fails without the parent folder; the essences call above already made infusion,
        // which the tuning file needs.
        Files.createDirectories(inks.getParent());
        try {
            Files.writeString(inks, "{\"glow\": 12, \"extra\": {\"a\": [1]}}");
            JsonObject merged = JsonParser.parseString(DataTable.readFile(rm, "scribes/inks.json", false)).getAsJsonObject();
            assertEquals(5, merged.get("crude").getAsInt(), "fields the override does not name stay");
            assertEquals(12, merged.get("glow").getAsInt());
            assertEquals(1, merged.getAsJsonObject("extra").getAsJsonArray("a").size());
            Files.writeString(inks, "[1, 2]"); // not an object: ignored, the shipped file is used
            // Equality with the plain shipped resource shows the non-object override was dropped
            // whole, not partly merged.
            assertEquals(DataTable.resource(rm, "scribes/inks.json"), DataTable.readFile(rm, "scribes/inks.json", false));
            Files.writeString(inks, "   ");
            assertEquals(DataTable.resource(rm, "scribes/inks.json"), DataTable.readFile(rm, "scribes/inks.json", false));
            Files.writeString(tuning, "{\"block_multiplier\": 0}"); // decodes but is refused: the default stays
            assertTrue(DataTable.decodeFile("infusion/tuning.json", DataTable.readFile(rm, "infusion/tuning.json", false),
                    TableCodecs::decodeInfusionTuning, "infusion/tuning").isEmpty());

            // Same file name as a shipped essence, so it replaces that entry instead of adding
            // one.
            Files.writeString(essences.resolve("pure_essence.json"), "{\"power\": 250}");
            Files.writeString(essences.resolve("j04_new.json"), "{\"item\": \"minecraft:sugar\", \"power\": 7}");
            Files.writeString(essences.resolve("j04_broken.json"), "{\"item\": ");
            Files.writeString(essences.resolve("j04_empty.json"), "");
            // Files read from the config folder are keyed with an override: prefix before their
            // relative path.
            var files = DataTable.readDir(rm, "infusion/essences", "infusion/essences/", false);
            assertTrue(files.containsKey("override:infusion/essences/j04_new.json"), files.keySet().toString());
            var decoded = DataTable.decodeAll(files, TableCodecs::decodeEssence, "infusion/essences");
            // Four, not five: pure_essence.json replaces the shipped entry, and the two unreadable
            // files add nothing.
            assertEquals(4, decoded.size(), "the three shipped essences and the new one; the broken and empty files are skipped");
            assertEquals(250, decoded.values().stream().filter(e -> e.path().equals("pure_essence")).findFirst().orElseThrow().power());
        } finally {
            // No reload follows, because this test only reads through the helpers and never calls
            // reloadResources.
            Files.deleteIfExists(inks);
            Files.deleteIfExists(tuning);
            for (String f : List.of("pure_essence.json", "j04_new.json", "j04_broken.json", "j04_empty.json"))
                Files.deleteIfExists(essences.resolve(f));
        }
    }
}
