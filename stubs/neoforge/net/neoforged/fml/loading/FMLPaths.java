// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Under the system property "melvinia.gameDir" or else the working directory; made on first use. */
    public Path get() {
        Path dir = Path.of(System.getProperty("melvinia.gameDir", "")).toAbsolutePath().resolve(relative);
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
