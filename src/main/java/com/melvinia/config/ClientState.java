/*
 * Keeps a few per-client flags and the last practice page for each page key in one shared
 * instance, persisted as a properties file in the config directory. load() replaces the in-memory
 * values from the file when the file exists. Each setter changes a field and rewrites the whole
 * file only when the value really changes, so repeated calls with the same value cause no disk
 * work. Read and write failures are logged, never thrown.
 */
package com.melvinia.config;

import com.melvinia.MelviNia;
import com.melvinia.platform.fabric.loader.FabricLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class ClientState {

    public static final ClientState INSTANCE = new ClientState();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("melvinia").resolve("client-state.properties");

    /**
     * Persisted under the key "hasOpenedGuidebook", not under the field's own name.
     */
    private boolean hasOpenedHandbook = false;

    /** Last viewed practice page per page key (never negative). */
    private final Map<String, Integer> practicePages = new HashMap<>();

    /**
     * Defaults to true, both before load and when the file lacks the key.
     */
    private boolean deskToShelf = true;

    private boolean oreFlamesHintShown = false;

    private ClientState() {}

    public void load() {
        // With no file, load returns at once and keeps the current values, including any practice
        // pages already in the map.
        if (!Files.exists(FILE)) return;
        try (BufferedReader reader = Files.newBufferedReader(FILE)) {
            final Properties props = new Properties();
            props.load(reader);
            hasOpenedHandbook = Boolean.parseBoolean(props.getProperty("hasOpenedGuidebook", "false"));
            // Cleared first so that a second load drops page keys that are no longer in the file.
            practicePages.clear();
            for (final String key : props.stringPropertyNames()) {
                if (!key.startsWith("practicePage.")) continue;
                try {
                    // A line practicePage.intro=3 stores page 3 under "intro"; a value of -2 is
                    // stored as 0, and a non-numeric value skips only that one key.
                    practicePages.put(key.substring("practicePage.".length()),
                            Math.max(0, Integer.parseInt(props.getProperty(key))));
                } catch (final NumberFormatException ignored) {
                }
            }
            deskToShelf = Boolean.parseBoolean(props.getProperty("deskToShelf", "true"));
            oreFlamesHintShown = Boolean.parseBoolean(
                    props.getProperty("oreFlamesHintShown", "false"));
        } catch (final IOException e) {
            // Every assignment comes after props.load, so a failure to open or read the file
            // leaves all previous values in place.
            MelviNia.LOGGER.warn("[client-state] {} could not be read: {}", FILE, e.toString());
        }
    }

    private void save() {
        try {
            Files.createDirectories(FILE.getParent());
            final Properties props = new Properties();
            props.setProperty("hasOpenedGuidebook", String.valueOf(hasOpenedHandbook));
            for (final Map.Entry<String, Integer> entry : practicePages.entrySet()) {
                props.setProperty("practicePage." + entry.getKey(), String.valueOf(entry.getValue()));
            }
            props.setProperty("deskToShelf", String.valueOf(deskToShelf));
            props.setProperty("oreFlamesHintShown", String.valueOf(oreFlamesHintShown));
            // Each save rebuilds the file from the fields alone, so a key the file held that this
            // class does not read is dropped.
            try (BufferedWriter writer = Files.newBufferedWriter(FILE)) {
                props.store(writer, "Infused Power client state");
            }
        } catch (final IOException e) {
            MelviNia.LOGGER.warn("[client-state] {} could not be written: {}", FILE, e.toString());
        }
    }

    public boolean hasOpenedHandbook() { return hasOpenedHandbook; }

    public int practicePage(final String pageKey) {
        return practicePages.getOrDefault(pageKey, 0);
    }

    public boolean deskToShelf() { return deskToShelf; }

    /** Whether the Ore of Flames hint has already been shown on this client. */
    public boolean oreFlamesHintShown() { return oreFlamesHintShown; }

    /**
     * One-way: nothing in this class sets the flag back to false.
     */
    public void setOreFlamesHintShown() {
        if (!oreFlamesHintShown) {
            oreFlamesHintShown = true;
            save();
        }
    }

    public void setDeskToShelf(final boolean value) {
        if (value != deskToShelf) {
            deskToShelf = value;
            save();
        }
    }

    public void setPracticePage(final String pageKey, final int page) {
        final Integer current = practicePages.get(pageKey);
        // Compares after clamping, so with 0 stored, a call with -5 clamps to 0, finds no change
        // and skips the save.
        if (current == null || current != Math.max(0, page)) {
            practicePages.put(pageKey, Math.max(0, page));
            save();
        }
    }

    public void markHandbookOpened() {
        if (!hasOpenedHandbook) {
            hasOpenedHandbook = true;
            save();
        }
    }
}
