/*
 * Seeds a "melvinia" folder in the loader's config directory with bundled defaults on first use
 * and records whether the bundled class defaults have changed since they were last seeded. init
 * creates the folders, copies the class and mapping JSONs only into folders holding no .json file,
 * copies the blacklist and attribute ranges only when missing, and then compares a SHA-256 of the
 * bundled defaults with a hash marker file. The outcome is kept in the static classesStale flag,
 * which isClassesStale reads. The path getters hand the same locations to the code that loads
 * these files.
 */
package com.melvinia.config;

import com.melvinia.MelviNia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

public class ConfigManager {

    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("melvinia");
    private static final Path HASH_MARKER = CONFIG_DIR.resolve(".defaults_hash");
    /**
     * Written only by updateStaleState, so it stays false if init never runs or throws before
     * reaching it.
     */
    private static boolean classesStale = false;

    public static void init() {
        try {
            // createDirectories does not fail on existing folders, and it must run before the
            // copies because Files.copy cannot create missing parent folders.
            Files.createDirectories(CONFIG_DIR);
            Files.createDirectories(CONFIG_DIR.resolve("classes"));
            Files.createDirectories(CONFIG_DIR.resolve("class_mappings"));

            // Both are always seeded; only seeding both counts, so kept older files still flag
            // staleness.
            boolean classesSeeded = copyDefaultsIfEmpty("classes");
            // &= evaluates its right side even when classesSeeded is already false, so
            // class_mappings is always offered its defaults.
            classesSeeded &= copyDefaultsIfEmpty("class_mappings");
            // These two copies do not affect classesSeeded, but their bundled contents are still
            // part of the hash.
            copyBlacklistIfMissing();
            copyAttributeRangesIfMissing();

            // Skipped when any IOException is thrown above, which leaves classesStale unchanged.
            updateStaleState(classesSeeded);
        } catch (IOException e) {
            MelviNia.LOGGER.error("Failed to initialize config", e);
        }
    }

    /**
     * A fresh seed stores the current hash as the baseline. Otherwise, after one bundled JSON
     * changes, the new hash differs from the stored one and the flag turns true.
     */
    private static void updateStaleState(boolean seededThisRun) {
        String bundled = computeBundledHash();
        if (seededThisRun) {
            writeHash(bundled);
            classesStale = false;
            return;
        }
        if (bundled.isEmpty()) {
            // Couldn't hash the bundled defaults - don't false-flag staleness.
            classesStale = false;
            return;
        }
        String stored = readHash();
        // readHash returns null both when the marker is absent and when reading fails, and both
        // cases count as stale.
        classesStale = stored == null || !stored.equals(bundled);
    }

    /**
     * The digest follows the order of the list files, so reordering their lines changes the hash
     * even when no content changes.
     */
    private static String computeBundledHash() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (String sub : new String[] {"classes", "class_mappings"}) {
                for (String name : loadFileList(sub)) {
                    digestResource(md, "/data/melvinia/defaults/" + sub + "/" + name + ".json");
                }
            }
            digestResource(md, "/data/melvinia/defaults/class_mappings/BlacklistedFromClasses.txt");
            digestResource(md, "/data/melvinia/defaults/attribute_ranges.json");
            return HexFormat.of().formatHex(md.digest());
        } catch (Exception e) {
            MelviNia.LOGGER.warn("Failed to hash bundled defaults; skipping staleness check", e);
            return "";
        }
    }

    private static void digestResource(MessageDigest md, String resourcePath) throws IOException {
        md.update(resourcePath.getBytes(StandardCharsets.UTF_8));
        // The zero byte separates each path from its content, so bytes cannot shift between the
        // two. A missing resource hashes to a fixed marker, so adding or removing a bundled file
        // also changes the digest.
        md.update((byte) 0);
        try (InputStream is = ConfigManager.class.getResourceAsStream(resourcePath)) {
            md.update(is == null ? "MISSING".getBytes(StandardCharsets.UTF_8) : is.readAllBytes());
        }
    }

    private static String readHash() {
        try {
            // trim drops a trailing newline, for example one added by hand-editing the marker.
            return Files.exists(HASH_MARKER) ? Files.readString(HASH_MARKER).trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeHash(String hash) {
        try { Files.writeString(HASH_MARKER, hash); }
        catch (IOException e) { MelviNia.LOGGER.warn("Failed to write defaults hash marker", e); }
    }

    public static boolean isClassesStale() {
        return classesStale;
    }

    private static String[] loadFileList(String subdir) {
        // Any subdir other than "classes" falls back to MappingsToLoad.txt.
        String fileName = subdir.equals("classes") ? "ClassesToLoad.txt" : "MappingsToLoad.txt";
        String resourcePath = "/data/melvinia/defaults/" + subdir + "/" + fileName;
        try (InputStream is = ConfigManager.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                MelviNia.LOGGER.error("{} not found for {}", fileName, subdir);
                return new String[0];
            }
            // Each kept line is a base name without ".json". No charset is given, so the platform
            // default is used.
            return new BufferedReader(new InputStreamReader(is)).lines()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .toArray(String[]::new);
        } catch (IOException e) {
            MelviNia.LOGGER.error("Failed to load {} for {}", fileName, subdir, e);
            return new String[0];
        }
    }

    /**
     * Copies default files to the config directory if it contains no .json files.
     * Returns true if at least one default was copied (vs. an existing config that was
     * left untouched).
     */
    private static boolean copyDefaultsIfEmpty(String subdir) throws IOException {
        // Only .json files count. A class_mappings folder holding just BlacklistedFromClasses.txt
        // is therefore treated as empty and gets reseeded.
        Path targetDir = CONFIG_DIR.resolve(subdir);

        // Check if directory already has json files
        if (Files.exists(targetDir)) {
            try (Stream<Path> files = Files.list(targetDir)) {
                boolean hasExistingFiles = files
                    .filter(p -> p.toString().endsWith(".json"))
                    .findAny()
                    .isPresent();

                if (hasExistingFiles) {
                    return false; // User has existing files, don't overwrite
                }
            }
        }

        // Load the list of files to copy from the bundled list resource
        String[] fileNames = loadFileList(subdir);

        // A missing or unreadable list also lands here, which makes init's classesSeeded false.
        if (fileNames.length == 0) {
            MelviNia.LOGGER.warn("No default files listed for {}", subdir);
            return false;
        }

        MelviNia.LOGGER.info("Copying default {} files...", subdir);

        int copied = 0;
        for (String name : fileNames) {
            String resourcePath = "/data/melvinia/defaults/" + subdir + "/" + name + ".json";
            try (InputStream is = ConfigManager.class.getResourceAsStream(resourcePath)) {
                if (is != null) {
                    Path target = targetDir.resolve(name + ".json");
                    // A name listed twice is copied over itself and counted twice.
                    Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                    copied++;
                } else {
                    MelviNia.LOGGER.warn("Default file not found: {}", resourcePath);
                }
            }
        }

        MelviNia.LOGGER.info("Copied {} default {} files", copied, subdir);
        // Partial success counts as seeded: if 3 of 5 resources exist, the result is true and the
        // hash baseline is rewritten.
        return copied > 0;
    }

    /**
     * Copies the default BlacklistedFromClasses.txt to the config directory if it doesn't exist.
     */
    private static void copyBlacklistIfMissing() {
        // Existence is the only check here, so an empty user file is kept as is.
        Path target = CONFIG_DIR.resolve("class_mappings").resolve("BlacklistedFromClasses.txt");
        if (Files.exists(target)) {
            return; // User has their own version, don't overwrite
        }

        String resourcePath = "/data/melvinia/defaults/class_mappings/BlacklistedFromClasses.txt";
        try (InputStream is = ConfigManager.class.getResourceAsStream(resourcePath)) {
            if (is != null) {
                Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                MelviNia.LOGGER.info("Copied default BlacklistedFromClasses.txt to config");
            } else {
                MelviNia.LOGGER.warn("BlacklistedFromClasses.txt not found in JAR resources");
            }
        } catch (IOException e) {
            MelviNia.LOGGER.error("Failed to copy BlacklistedFromClasses.txt", e);
        }
    }

    /**
     * Copies the default attribute_ranges.json to the config directory if it doesn't exist.
     */
    private static void copyAttributeRangesIfMissing() {
        Path target = CONFIG_DIR.resolve("attribute_ranges.json");
        if (Files.exists(target)) {
            return; // User has their own version, don't overwrite
        }

        String resourcePath = "/data/melvinia/defaults/attribute_ranges.json";
        try (InputStream is = ConfigManager.class.getResourceAsStream(resourcePath)) {
            if (is != null) {
                Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                MelviNia.LOGGER.info("Copied default attribute_ranges.json to config");
            } else {
                MelviNia.LOGGER.warn("attribute_ranges.json not found in JAR resources");
            }
        } catch (IOException e) {
            MelviNia.LOGGER.error("Failed to copy attribute_ranges.json", e);
        }
    }

    /**
     * The getters resolve the same paths that init creates but do not check whether they exist.
     */
    public static Path getConfigDir() {
        return CONFIG_DIR;
    }

    public static Path getAttributeRangesFile() {
        return CONFIG_DIR.resolve("attribute_ranges.json");
    }

    public static Path getClassesDir() {
        return CONFIG_DIR.resolve("classes");
    }

    public static Path getMappingsDir() {
        return CONFIG_DIR.resolve("class_mappings");
    }
}
