/*
 * Keeps the book's viewed pages, bookmarks and revealed lines in static collections and mirrors
 * them to one JSON file in the config directory. Every public method first calls load, which reads
 * the file at most once per run, so the collections are filled before any query or change. Each
 * change that actually alters a collection rewrites the whole file through save. Viewed pages and
 * revealed lines are sets in insertion order; bookmarks are a list ordered oldest first, without
 * duplicates.
 */
package com.melvinia.client.book;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.MelviNia;
import com.melvinia.platform.fabric.loader.FabricLoader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * The book's client-side memory: which pages have been seen, which are
 * bookmarked, and which lines were revealed. Stored as plain client config.
 */
public final class BookMemory {
    private BookMemory() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Set<Identifier> viewed = new LinkedHashSet<>();
    private static final List<Identifier> bookmarks = new ArrayList<>();
    private static final Set<String> revealed = new LinkedHashSet<>();
    /**
     * Set before reading, so a missing or broken file is not read again on later calls.
     */
    private static boolean loaded = false;

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("melvinia-book.json");
    }

    private static void load() {
        if (loaded) return;
        loaded = true;

        Path path = file();
        // With no file yet, memory starts empty and the first change creates the file.
        if (!Files.exists(path)) return;

        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            // A top-level value other than an object is ignored, leaving all three collections
            // empty.
            if (!parsed.isJsonObject()) return;
            JsonObject root = parsed.getAsJsonObject();

            if (root.has("viewed")) {
                for (JsonElement entry : root.getAsJsonArray("viewed")) {
                    // Entries that do not parse as identifiers are skipped; a non-string entry
                    // throws, which ends the load but keeps whatever was read before it.
                    Identifier id = Identifier.tryParse(entry.getAsString());
                    if (id != null) viewed.add(id);
                }
            }
            if (root.has("revealed")) {
                for (JsonElement entry : root.getAsJsonArray("revealed")) {
                    revealed.add(entry.getAsString());
                }
            }
            if (root.has("bookmarks")) {
                for (JsonElement entry : root.getAsJsonArray("bookmarks")) {
                    Identifier id = Identifier.tryParse(entry.getAsString());
                    // The contains check stops an entry repeated in the file from appearing twice
                    // in the list.
                    if (id != null && !bookmarks.contains(id)) bookmarks.add(id);
                }
            }
        } catch (Exception e) {
            // a broken file is logged and otherwise ignored
            MelviNia.LOGGER.warn("[book] {} could not be read: {}", path, e.toString());
        }
    }

    private static void save() {
        JsonObject root = new JsonObject();

        JsonArray seen = new JsonArray();
        for (Identifier id : viewed) seen.add(id.toString());
        root.add("viewed", seen);

        JsonArray marked = new JsonArray();
        for (Identifier id : bookmarks) marked.add(id.toString());
        root.add("bookmarks", marked);

        JsonArray unfolded = new JsonArray();
        for (String line : revealed) unfolded.add(line);
        root.add("revealed", unfolded);

        try {
            // The file is rewritten whole; if the write fails, memory keeps the change but the
            // file stays stale until a later save succeeds.
            Files.writeString(file(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception e) {
            MelviNia.LOGGER.warn("[book] {} could not be written: {}", file(), e.toString());
        }
    }

    public static boolean isViewed(Identifier page) {
        load();
        return viewed.contains(page);
    }

    public static void markViewed(Identifier page) {
        load();
        // Set.add returns false for a page already seen, so repeat visits cause no write.
        if (viewed.add(page)) save();
    }

    public static boolean isRevealed(String line) {
        load();
        return revealed.contains(line);
    }

    public static void reveal(String line) {
        load();
        if (revealed.add(line)) save();
    }

    // ---- bookmarks ----

    /** Bookmarked pages, in the order they were added (oldest first). */
    public static List<Identifier> bookmarks() {
        load();
        // An unmodifiable copy, so callers cannot change the list that gets saved.
        return List.copyOf(bookmarks);
    }

    public static boolean isBookmarked(Identifier page) {
        load();
        return bookmarks.contains(page);
    }

    /**
     * Add the page if it has no ribbon, remove it if it has one. Adding
     * past {@code limit} drops the oldest.
     */
    public static void toggleBookmark(Identifier page, int limit) {
        load();
        // remove returns true only when the page was already marked, which makes this the untoggle
        // path.
        if (bookmarks.remove(page)) {
            save();
            return;
        }
        // With limit 3 and bookmarks A, B, C, adding D gives A, B, C, D, then the loop below drops
        // A. A limit of zero removes even the page just added.
        bookmarks.add(page);
        while (bookmarks.size() > limit) bookmarks.remove(0);
        save();
    }
}
