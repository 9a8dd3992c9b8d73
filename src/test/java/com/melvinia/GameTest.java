package com.melvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.ModLoading;
import org.junit.jupiter.api.BeforeAll;
import updateserver.UpdateServer;

/**
 * Every job test starts the game the way the loader does (mixins applied by the agent), once per
 * JVM, on a new world, with the update check answered by the stand-in update server on this machine.
 * After a test stopped the server, the next start opens the world again.
 */
public abstract class GameTest {
    protected static ModLoading.Game game;
    protected static UpdateServer updates;

    @BeforeAll
    static void startGame() throws IOException {
        if (game == null) newWorld();
        startAndCheck();
    }

    /** Before the first start: what an earlier run saved is not read back. */
    static void newWorld() throws IOException {
        Path world = ModLoading.worldFolder();
        if (Files.exists(world)) try (Stream<Path> files = Files.walk(world)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        updates = UpdateServer.pointSettingsAt(FMLPaths.CONFIGDIR.get().resolve("melvinia/settings.json"), "0.9.94");
    }

    static void startAndCheck() {
        game = ModLoading.start();
        assertEquals(Map.of(), game.failures);
    }
}
