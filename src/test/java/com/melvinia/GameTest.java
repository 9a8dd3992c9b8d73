package com.melvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.ModLoading;
import org.junit.jupiter.api.BeforeAll;
import updateserver.UpdateServer;

/**
 * Every job test starts the game the way the loader does (mixins applied by the agent), once per
 * JVM, with the update check answered by the stand-in update server on this machine.
 */
public abstract class GameTest {
    protected static ModLoading.Game game;
    protected static UpdateServer updates;

    @BeforeAll
    static void startGame() throws IOException {
        if (game == null) {
            updates = UpdateServer.pointSettingsAt(FMLPaths.CONFIGDIR.get().resolve("melvinia/settings.json"), "0.9.94");
            game = ModLoading.start();
        }
        assertEquals(Map.of(), game.failures);
    }
}
