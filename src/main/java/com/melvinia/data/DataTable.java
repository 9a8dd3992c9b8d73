package com.melvinia.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvinia.MelviNia;
import com.melvinia.platform.fabric.loader.FabricLoader;
import com.mojang.serialization.DataResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiFunction;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The data-driven pipeline shared by every JSON-configurable system:
 * shipped defaults read from the resource manager come first, then optional
 * overrides from {@code config/melvinia/overrides/}, then every file is
 * handed to the decoder given for it.
 */
public final class DataTable {

    private DataTable() {}

    /**
     * Pretty printing keeps merged files and export output readable. HTML escaping is off so
     * characters such as '<' and '=' stay literal in written text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Reads every JSON file under {@code dir} that currently ships in the pack. */
    public static Map<String, String> resources(ResourceManager manager, String dir) {
        Map<String, String> files = new LinkedHashMap<>();
        // Only ".json" paths are listed, so any other file under dir is never read here.
        Map<Identifier, Resource> found = manager.listResources(dir, id -> id.getPath().endsWith(".json"));
        // Copied into a TreeMap so files are read in identifier order rather than in listing
        // order. The LinkedHashMap then keeps that order for merging and decoding.
        for (Map.Entry<Identifier, Resource> e : new TreeMap<>(found).entrySet())
            try (Reader r = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                // A reading error is logged, because the table underneath
                // would be missing that file.
                files.put(e.getKey().toString(), readAll(r));
            } catch (Exception ex) {
                // The failed file is left out and the rest of the directory still loads.
                MelviNia.LOGGER.error("{} could not be read", e.getKey(), ex);
            }
        return files;
    }

    /** Reads the override files under {@code config/melvinia/overrides/dir/}. */
    public static Map<String, String> overrides(String dir, String folder) {
        Map<String, String> files = new LinkedHashMap<>();
        // Keys are "override:" + folder + file name, e.g. "override:infusion/gems/ruby.json" for
        // folder "infusion/gems/".
        readDirInto(configPath("overrides", dir), files, "override:" + folder);
        return files;
    }

    /**
     * The old flat layout of {@code config/melvinia/<dir>/}. No longer
     * read, so a directory found here is logged as ignored.
     */
    public static Map<String, String> legacy(String dir, String folder) {
        Path old = configPath(null, dir);
        if (Files.isDirectory(old))
            MelviNia.LOGGER.warn("config/melvinia/{}/ is no longer read; its files belong in "
                            + "config/melvinia/overrides/{}/",
                    dir, dir);
        // Always empty, so nothing from the old folder ever reaches a table.
        return Map.of();
    }

    /** Reads one shipped file by path in the {@code melvinia} namespace. */
    public static String resource(ResourceManager manager, String path) {
        Resource r = manager.getResource(Identifier.fromNamespaceAndPath("melvinia", path)).orElse(null);
        // A missing shipped file reads as an empty string, which readFile treats as having no
        // base.
        if (r == null) return "";
        try (Reader reader = new InputStreamReader(r.open(), StandardCharsets.UTF_8)) {
            return readAll(reader);
        } catch (Exception e) {
            MelviNia.LOGGER.error("{} could not be read", path, e);
            return "";
        }
    }

    /** The override file for one path, or {@code null} when there is none. */
    public static String overrideFile(String path) {
        Path file = configPath("overrides", path);
        // A missing file and an unreadable one both give null, so in either case the shipped file
        // stands.
        if (!Files.exists(file)) return null;
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            MelviNia.LOGGER.error("The override of {} could not be read", path, e);
            return null;
        }
    }

    /**
     * The flat layout of {@code config/melvinia/<path>}. No longer read,
     * and logged when it is found.
     */
    public static String legacyFile(String path) {
        if (Files.exists(configPath(null, path)))
            MelviNia.LOGGER.warn("config/melvinia/{} is no longer read; it belongs in "
                            + "config/melvinia/overrides/{}",
                    path, path);
        // Always null, so a legacy file is never applied.
        return null;
    }

    /**
     * Reads a whole directory table: the shipped files, overlaid with every
     * override and, when asked for, the legacy folder.
     */
    public static Map<String, String> readDir(ResourceManager manager, String dir, String folder, boolean legacy) {
        // Shipped files are keyed by their full datapack path and overrides
        // are keyed by file name, so the two are merged by file name instead
        // of by key: the override then replaces the file it is meant for.
        Map<String, String> merged = resources(manager, dir);
        // Overrides go over shipped files first, then legacy over both, so a later layer wins on
        // any field both set.
        mergeInto(merged, overrides(dir, folder));
        if (legacy) mergeInto(merged, legacy(dir, folder));
        return merged;
    }

    /**
     * Puts {@code extra} over {@code into}, joining by file name. An entry
     * whose name is already present is merged into that file, whatever key it
     * carries; a name that is new is added exactly as it was keyed.
     */
    private static void mergeInto(Map<String, String> into, Map<String, String> extra) {
        for (Map.Entry<String, String> e : extra.entrySet()) {
            String name = fileName(e.getKey());
            String target = null;
            for (String key : into.keySet())
                if (fileName(key).equals(name)) {
                    target = key;
                    break;
                }
            if (target == null) {
                // A new name keeps its "override:" key, and that is the key the decoder later
                // receives for the file.
                into.put(e.getKey(), e.getValue());
            } else {
                into.put(target, merge(into.get(target), e.getValue(), e.getKey()));
            }
        }
    }

    private static String fileName(String key) {
        // Keeps what follows the last '/' or ':'. Both "melvinia:infusion/gems/ruby.json" and
        // "override:infusion/gems/ruby.json" give "ruby.json". A key with neither character is
        // returned whole.
        return key.substring(Math.max(key.lastIndexOf('/'), key.lastIndexOf(':')) + 1);
    }

    /**
     * Lays {@code override} over {@code shipped} so that only the fields it
     * mentions change.
     *
     * <p>Objects are merged key by key and everything else is replaced whole.
     * An override that is blank or not a JSON object is ignored with the
     * reason logged, and the shipped file is used; when the shipped file
     * itself is not an object there is no base to merge into, so the
     * override stands.
     */
    static String merge(String shipped, String override) {
        return merge(shipped, override, "an override");
    }

    /**
     * {@link #merge(String, String)}, but with the name of the file being
     * merged in the log line.
     */
    static String merge(String shipped, String override, String file) {
        if (override == null || override.isBlank()) {
            MelviNia.LOGGER.warn("[data] {} is empty; it is ignored and the shipped file is used", file);
            return shipped;
        }
        JsonObject base = asObject(shipped);
        // When the shipped file is not an object, the override is returned as it stands, without
        // being parsed.
        if (base == null) return override;
        JsonObject over = asObject(override);
        if (over == null) {
            MelviNia.LOGGER.warn("[data] {} is empty or not valid JSON; it is ignored and the "
                    + "shipped file is used", file);
            return shipped;
        }
        // Mutates base in place. base is a fresh parse, so the shipped string itself is unchanged.
        mergeObjects(base, over);
        return GSON.toJson(base);
    }

    private static JsonObject asObject(String json) {
        try {
            return GSON.fromJson(json, JsonObject.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static void mergeObjects(JsonObject base, JsonObject over) {
        for (Map.Entry<String, JsonElement> e : over.entrySet()) {
            JsonElement current = base.get(e.getKey());
            // Recursion happens only when both sides are objects. Shipped {"a":{"x":1,"y":2}} with
            // override {"a":{"y":5}} gives {"a":{"x":1,"y":5}}. An override {"a":[1]} replaces "a"
            // whole.
            if (current != null && current.isJsonObject() && e.getValue().isJsonObject()) {
                mergeObjects(current.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                // Scalars and arrays replace whole.
                base.add(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Reads one shipped file and applies the override at {@code path} on top
     * of it. When no override exists the shipped file comes back untouched,
     * so this agrees with {@link #resource(ResourceManager, String)} in the
     * normal case. With {@code legacy} on, the legacy flat file is looked for
     * after the override.
     */
    public static String readFile(ResourceManager manager, String path, boolean legacy) {
        String base = resource(manager, path);
        // The override is merged over the shipped file, so only the fields it
        // mentions change.
        String over = overrideFile(path);
        // With nothing shipped there is no base to merge into, so the override is used whole.
        if (over != null) base = base.isEmpty() ? over : merge(base, over, "override " + path);
        if (legacy) {
            String legacyBody = legacyFile(path);
            if (legacyBody != null) base = base.isEmpty() ? legacyBody : merge(base, legacyBody, "legacy " + path);
        }
        return base;
    }

    static String readAll(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        // Reads until read returns -1. Closing the reader is left to the caller.
        for (int n; (n = reader.read(buf)) >= 0; ) sb.append(buf, 0, n);
        return sb.toString();
    }

    private static Path configPath(String sub, String dir) {
        // `dir` may contain separators ("rift/bands"), so each segment
        // becomes its own path component.
        Path p = FabricLoader.getInstance().getConfigDir().resolve("melvinia");
        if (sub != null) p = p.resolve(sub);
        // Empty segments are skipped, so "rift//bands" or a leading '/' adds no empty component.
        // "rift/bands" under "overrides" resolves to config/melvinia/overrides/rift/bands.
        for (String part : dir.split("/"))
            if (!part.isEmpty()) p = p.resolve(part);
        return p;
    }

    private static void readDirInto(Path dir, Map<String, String> into, String prefix) {
        // A missing directory simply means no overrides, and nothing is logged.
        if (!Files.isDirectory(dir)) return;
        try (var paths = Files.list(dir)) {
            // Files.list does not recurse, so subdirectories are not read. Sorting keeps the read
            // order stable.
            for (Path p : paths.filter(x -> x.toString().endsWith(".json")).sorted().toList())
                try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    into.put(prefix + p.getFileName(), readAll(r));
                } catch (Exception e) {
                    MelviNia.LOGGER.error("{} could not be read", p, e);
                }
        } catch (Exception e) {
            // If listing fails, the whole directory is dropped apart from files already put.
            MelviNia.LOGGER.error("{} could not be listed", dir, e);
        }
    }

    // ---- Export / diagnostics ---------------------------------------------

    /** Every directory and file the export tool writes. */
    private static final String[] DIRS = {
        "classes", "class_mappings",
        "rift/bands", "rift/mobs",
        "numen/materials", "numen/mobs", "numen/prices",
        "infusion/gems", "infusion/essences",
        "practice"
    };
    /**
     * Each path is resolved by readFile in the melvinia namespace, with its override at the
     * same path under overrides/.
     */
    private static final String[] FILES = {
        "class_mappings/blacklisted_from_classes.txt",
        "anvil/echo_ranges.json",
        "rift/equipment.json", "rift/chest_variants.json", "rift/tuning.json",
        "rift/difficulty.json", "rift/supplements.json", "rift/book_tiers.json",
        "rift/milestones.json", "rift/budget_items.json",
        "numen/tuning.json", "numen/recipe_formats.json",
        "ritual/tuning.json", "anvil/costs.json",
        "athanor/calcination_bonus.json", "cauldron/drops.json",
        "infusion/tuning.json", "sunstone/ore_sight.json",
        "scribes/inks.json", "sigil/patterns.json", "sigil/tuning.json",
        "kobalos/tuning.json", "kobalos/loot.json"
    };

    /**
     * Writes the full effective mod table to {@code config/melvinia/export/}:
     * shipped defaults, overlaid by every {@code overrides/} file. Returns the
     * number of files written.
     */
    public static int exportAll(ResourceManager manager) throws IOException {
        Path root = FabricLoader.getInstance().getConfigDir().resolve("melvinia").resolve("export");
        // The export is treated as disposable: its contents are erased and
        // rebuilt on every run.
        if (root.getFileName() != null && "export".equals(root.getFileName().toString()) && Files.isDirectory(root)) {
            try (var walk = Files.walk(root)) {
                // Reverse order puts children before their parents, so each directory is already
                // empty when it is deleted.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList())
                    if (!p.equals(root)) {
                        Files.deleteIfExists(p);
                    }
            }
        }
        int count = 0;
        for (String dir : DIRS) {
            // Passes legacy as false, so the export never consults the old layout.
            var files = readDir(manager, dir, dir + "/", false);
            for (Map.Entry<String, String> e : files.entrySet()) {
                // Same derivation as fileName, so keys such as "override:..." are written under
                // their bare file name.
                String name = e.getKey().substring(Math.max(e.getKey().lastIndexOf('/'),
                        e.getKey().lastIndexOf(':')) + 1);
                Path out = root.resolve(dir.replace('/', File.separatorChar)).resolve(name);
                Files.createDirectories(out.getParent());
                Files.writeString(out, e.getValue(), StandardCharsets.UTF_8);
                count++;
            }
        }
        for (String file : FILES) {
            // Same override-over-shipped resolution the loaders use, so the
            // export shows what the mod runs. Files without content are
            // logged and skipped.
            String body = readFile(manager, file, false);
            // A missing shipped file with no override gives an empty body. It is neither written
            // nor counted.
            if (body.isEmpty()) {
                MelviNia.LOGGER.warn("[export] '{}' has no content", file);
                continue;
            }
            Path out = root.resolve(file.replace('/', File.separatorChar));
            Files.createDirectories(out.getParent());
            Files.writeString(out, body, StandardCharsets.UTF_8);
            count++;
        }
        return count;
    }

    // ---- Decode pipeline ---------------------------------------------------

    /**
     * Runs one JSON document through a decoder, logging every failure.
     * A missing or blank document yields an empty result.
     */
    public static <T> Optional<T> decodeFile(String path, String json,
                                             BiFunction<String, JsonObject, DataResult<T>> decode, String context) {
        // Blank input is skipped silently here, whereas decodeAll logs a file that is empty.
        if (json == null || json.isBlank()) return Optional.empty();
        // The map holds one entry, so the result is that file's value, or empty when it failed to
        // parse or decode.
        return decodeAll(Map.of(path, json), decode, context).values().stream().findFirst();
    }

    /** Decodes a whole directory table, skipping — with a log line — anything invalid. */
    public static <T> Map<String, T> decodeAll(Map<String, String> files,
                                               BiFunction<String, JsonObject, DataResult<T>> decode, String context) {
        Map<String, T> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : files.entrySet()) {
            JsonObject o;
            try {
                o = GSON.fromJson(e.getValue(), JsonObject.class);
            } catch (Exception ex) {
                MelviNia.LOGGER.error("[{}] {} is not valid JSON ({}); the file is not loaded",
                        context, e.getKey(), ex.getMessage());
                continue;
            }
            // Gson returns null when the input holds no JSON value, for example whitespace only.
            if (o == null) {
                MelviNia.LOGGER.error("[{}] {} is empty; the file is not loaded", context, e.getKey());
                continue;
            }
            DataResult<T> r = decode.apply(e.getKey(), o);
            if (r.isError()) {
                // A file that failed to decode is not loaded at all.
                MelviNia.LOGGER.error("[{}] {} is not loaded: {}", context, e.getKey(),
                        r.error().map(DataResult.Error::message).orElse("unknown error"));
                continue;
            }
            // get() cannot fail here because error results were skipped above.
            out.put(e.getKey(), r.result().get());
        }
        return out;
    }
}
