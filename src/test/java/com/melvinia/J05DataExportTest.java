/*
 * Runs the data export command twice as the default player. With the lower source level it returns
 * 0 and creates nothing; with level 2 it returns 1, empties the export folder, writes the merged
 * tables and reports how many files it wrote. An inks override and a stale file planted between
 * the runs show that exported files hold override values over shipped ones and that old exports
 * are gone.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** J05: /melvinia data export writes the effective tables (shipped data under the overrides) afresh to config/melvinia/export/. */
class J05DataExportTest extends GameTest {
    static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("melvinia");
    static final Path EXPORT = CONFIG.resolve("export"), INKS = CONFIG.resolve("overrides/scribes/inks.json");

    @Test
    void anOperatorExportsTheEffectiveTablesAndAPlayerIsRefused() throws Exception {
        var p = game.player;
        p.getSystemMessages().clear();
        // Starts with no export folder so the refused run can be shown to create none.
        delete(EXPORT);
        Files.createDirectories(INKS.getParent());
        Files.writeString(INKS, "{\"glow\": 12}");
        try {
            assertEquals(0, game.server.getCommands().performPrefixedCommand(Joins.source(p, 1), "/melvinia data export"));
            assertFalse(Files.exists(EXPORT), "below gamemaster nothing is written");
            assertFalse(Joins.said(p, "Exported"));
            // Planted after the refused run, so only the permitted run can have removed it.
            Path stale = Files.createDirectories(EXPORT.resolve("rift/mobs")).resolve("gone.json"); // left by an older export
            Files.writeString(stale, "{}");

            assertEquals(1, game.server.getCommands().performPrefixedCommand(Joins.source(p, 2), "/melvinia data export"));
            long files;
            // Counts regular files only, since the message must name exactly that number.
            try (Stream<Path> walk = Files.walk(EXPORT)) {
                files = walk.filter(Files::isRegularFile).count();
            }
            assertTrue(Joins.said(p, "Exported " + files + " files to config/melvinia/export/"), p.getSystemMessages().toString());
            var inks = JsonParser.parseString(Files.readString(EXPORT.resolve("scribes/inks.json"))).getAsJsonObject();
            assertEquals(12, inks.get("glow").getAsInt());
            // glow comes from the override and crude from the shipped file, so the export holds
            // the merged table.
            assertEquals(5, inks.get("crude").getAsInt());
            assertTrue(Files.exists(EXPORT.resolve("infusion/gems/diamond.json")));
            assertFalse(Files.exists(stale), "each export starts from an empty folder");
            assertTrue(Files.exists(EXPORT.resolve("class_mappings/blacklisted_from_classes.txt")));
        } finally {
            Files.deleteIfExists(INKS);
        }
    }

    private static void delete(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts each path after everything beneath it, so files and inner folders
            // are deleted before the folder holding them.
            for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
