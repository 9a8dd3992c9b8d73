/*
 * Rebuilds a guide book from JSON resources under a root folder on each resource reload. It reads
 * an optional book.json for the title keys, then the category files, then the entry files, whose
 * pages become BookData page records. Categories must be read before entries, because any entry
 * whose category is not among them is dropped. The finished Book replaces the volatile field in
 * one write, so readers see either the old book or the new one, never a half-built one. Unreadable
 * files, bad pages and unknown items are logged and then skipped or replaced, and the loading goes
 * on.
 */
package com.melvinia.book;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.MelviNia;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.item.GlyphItem;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the book out of the resource manager every time resources reload, warning about
 * entries and pages it has to skip.
 */
public final class BookLoader implements SimpleSynchronousResourceReloadListener {

    /**
     * The book that ships with the mod.
     */
    public static final BookLoader INSTANCE = new BookLoader("book",
            Identifier.fromNamespaceAndPath("melvinia", "guidebook"));

    /**
     * A second book, read from the {@code packbook} folder.
     */
    public static final BookLoader PACK = new BookLoader("packbook",
            Identifier.fromNamespaceAndPath("melvinia", "packbook"));

    /**
     * root is both the folder that is searched and the prefix of every default translation key.
     */
    private final String root;
    private final Identifier id;
    /**
     * It is volatile because reload writes it while other threads may call current() or book() at
     * any time.
     */
    private volatile BookData.Book current = BookData.Book.EMPTY;

    private BookLoader(String root, Identifier id) {
        this.root = root;
        this.id = id;
    }

    /** The main book as last loaded. */
    public static BookData.Book book() {
        // Only the main loader is read here; the pack book is reached through PACK.current().
        return INSTANCE.current;
    }

    /** This loader's own book as last loaded. */
    public BookData.Book current() {
        return current;
    }

    /**
     * This id tells the Fabric reload system which listener this is, so each of the two instances
     * registers apart.
     */
    @Override public Identifier getFabricId() {
        return id;
    }

    public void onResourceManagerReload(ResourceManager manager) {
        // Defaults follow the root, e.g. "packbook.melvinia.title" for the pack book.
        String title = root + ".melvinia.title";
        String landing = root + ".melvinia.landing";
        String edition = root + ".melvinia.edition";
        // If several namespaces ship book.json, each file read overrides only the keys it
        // contains, so the file iterated last wins per key.
        for (Map.Entry<Identifier, Resource> e
                : manager.listResources(root, r -> r.getPath().equals(root + "/book.json")).entrySet()) {
            JsonObject o = read(e.getValue(), e.getKey());
            if (o == null) continue;
            title = str(o, "title", title);
            landing = str(o, "landing", landing);
            edition = str(o, "edition", edition);
        }

        Map<Identifier, BookData.Category> categories = new HashMap<>();
        for (Map.Entry<Identifier, Resource> e
                : manager.listResources(root + "/categories", r -> r.getPath().endsWith(".json"))
                .entrySet()) {
            JsonObject o = read(e.getValue(), e.getKey());
            if (o == null) continue;
            // The id takes the file's namespace and its path relative to the categories folder,
            // without ".json": melvinia:book/categories/tools.json becomes melvinia:tools, and a
            // subfolder is kept, as in a/b.
            Identifier cid = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(),
                    name(e.getKey().getPath(), root + "/categories/"));
            // For melvinia:tools in the main book, the default keys are
            // "book.melvinia.category.tools" and "book.melvinia.category.tools.desc".
            categories.put(cid, new BookData.Category(cid,
                    str(o, "name", root + "." + cid.getNamespace() + ".category." + cid.getPath()),
                    str(o, "description",
                            root + "." + cid.getNamespace() + ".category." + cid.getPath() + ".desc"),
                    icon(o.get("icon")),
                    o.has("sort") ? o.get("sort").getAsInt() : 0,
                    bool(o, "secret", false),
                    ident(o, "gate")));
        }

        Map<Identifier, BookData.Entry> entries = new HashMap<>();
        for (Map.Entry<Identifier, Resource> e
                : manager.listResources(root + "/entries", r -> r.getPath().endsWith(".json"))
                .entrySet()) {
            JsonObject o = read(e.getValue(), e.getKey());
            if (o == null) continue;
            // Entries may sit in subfolders; the entry id is the file name alone.
            String raw = name(e.getKey().getPath(), root + "/entries/");
            // Example: book/entries/basics/intro.json gives raw "basics/intro" and id
            // melvinia:intro. Two files with the same name in different subfolders share one id,
            // and the later put replaces the earlier entry.
            int slash = raw.lastIndexOf('/');
            Identifier eid = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(),
                    slash < 0 ? raw : raw.substring(slash + 1));
            Identifier category = ident(o, "category");
            // This catches both a missing or unparseable "category" and one whose file was skipped
            // or never existed.
            if (category == null || !categories.containsKey(category)) {
                MelviNia.LOGGER.warn("[book] entry {} names a category that does not exist ({})",
                        eid, category);
                continue;
            }
            List<BookData.Page> pages = new ArrayList<>();
            // The pages keep their JSON order, and any page that page() rejects is left out
            // without leaving a gap.
            if (o.has("pages"))
                for (JsonElement p : o.getAsJsonArray("pages")) {
                    BookData.Page page = page(p, eid);
                    if (page != null) pages.add(page);
                }
            List<String> words = new ArrayList<>();
            // The words are lowercased with Locale.ROOT, so the result does not depend on the
            // player's locale.
            if (o.has("words"))
                for (JsonElement w : o.getAsJsonArray("words"))
                    words.add(w.getAsString().toLowerCase(Locale.ROOT));

            entries.put(eid, new BookData.Entry(eid, category,
                    str(o, "name", root + "." + eid.getNamespace() + ".entry." + eid.getPath()),
                    icon(o.get("icon")),
                    ident(o, "gate"),
                    ident(o, "after"),
                    bool(o, "secret", false),
                    bool(o, "priority", false),
                    bool(o, "optional", false),
                    bool(o, "unfinished", false),
                    o.has("sort") ? o.get("sort").getAsInt() : 0,
                    List.copyOf(pages),
                    List.copyOf(words)));
        }
        // Map.copyOf makes both maps immutable before the single publishing write.
        current = new BookData.Book(title, landing, edition, Map.copyOf(categories), Map.copyOf(entries));
    }

    @Nullable
    private static BookData.Page page(JsonElement el, Identifier entry) {
        // A bare string is shorthand for a text page with no title and no gate; the string is the
        // text key.
        if (el.isJsonPrimitive()) return new BookData.TextPage(null, el.getAsString(), null);
        // Arrays and JSON null give no page, and unlike the cases below no warning is logged.
        if (!el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();

        // A page with a "spoiler" key is read without it and wrapped in a spoiler page.
        String spoiler = strOrNull(o, "spoiler");
        if (spoiler != null) {
            // The copy keeps the caller's object unchanged, and once "spoiler" is removed the
            // recursive call cannot wrap the page again. "gate" stays in the copy, so the inner
            // page and the wrapper both carry it.
            JsonObject stripped = o.deepCopy();
            stripped.remove("spoiler");
            BookData.Page inner = page(stripped, entry);
            // If the inner page is rejected, the whole spoiler is dropped; the warning has already
            // been logged by the inner call.
            return inner == null ? null
                    : new BookData.SpoilerPage(spoiler, inner, ident(o, "gate"));
        }

        // With no "type", the page is read as text.
        String type = str(o, "type", "text");
        Identifier gate = ident(o, "gate");
        String title = strOrNull(o, "title");
        String text = strOrNull(o, "text");
        return switch (type) {
            case "text" -> {
                if (text == null) { warn(entry, "a text page with no text"); yield null; }
                yield new BookData.TextPage(title, text, gate);
            }
            case "spotlight" -> {
                List<BookData.Shown> shown = new ArrayList<>();
                // When both keys are given, "items" wins and "item" is ignored.
                if (o.has("items"))
                    for (JsonElement i : o.getAsJsonArray("items")) shown.add(stack(i.getAsString()));
                else if (o.has("item"))
                    shown.add(stack(o.get("item").getAsString()));
                if (shown.isEmpty()) { warn(entry, "a spotlight with nothing to show"); yield null; }
                // Linking the recipe is on unless the page sets "link_recipe" to false.
                yield new BookData.SpotlightPage(List.copyOf(shown), title, text,
                        bool(o, "link_recipe", true), gate);
            }
            case "crafting" -> {
                Identifier recipe = ident(o, "recipe");
                if (recipe == null) { warn(entry, "a crafting page with no recipe"); yield null; }
                yield new BookData.CraftingPage(recipe, ident(o, "recipe2"), title, text, gate);
            }
            case "smelting" -> {
                Identifier recipe = ident(o, "recipe");
                if (recipe == null) { warn(entry, "a smelting page with no recipe"); yield null; }
                yield new BookData.SmeltingPage(recipe, ident(o, "recipe2"), title, text, gate);
            }
            case "entity" -> {
                Identifier entity = ident(o, "entity");
                if (entity == null) { warn(entry, "an entity page with no entity"); yield null; }
                // The defaults are scale 1, offset 0, rotation on and a resting angle of -45.
                yield new BookData.EntityPage(entity,
                        o.has("scale") ? o.get("scale").getAsFloat() : 1.0f,
                        o.has("offset") ? o.get("offset").getAsFloat() : 0.0f,
                        bool(o, "rotate", true),
                        o.has("default_rotation") ? o.get("default_rotation").getAsFloat() : -45.0f,
                        strOrNull(o, "name"), text, gate);
            }
            case "image" -> {
                List<Identifier> images = new ArrayList<>();
                if (o.has("images"))
                    for (JsonElement i : o.getAsJsonArray("images")) {
                        // tryParse leaves out ids it cannot read, without a warning; the page is
                        // skipped only when none are left.
                        Identifier image = Identifier.tryParse(i.getAsString());
                        if (image != null) images.add(image);
                    }
                if (images.isEmpty()) { warn(entry, "an image page with no image"); yield null; }
                yield new BookData.ImagePage(List.copyOf(images), title, bool(o, "border", false), text, gate);
            }
            case "diagram" -> {
                String diagram = strOrNull(o, "diagram");
                if (diagram == null) { warn(entry, "a diagram page with no diagram"); yield null; }
                yield new BookData.DiagramPage(diagram, title, text, gate);
            }
            // Related entries, listed by id.
            case "relations" -> {
                List<Identifier> found = new ArrayList<>();
                if (o.has("entries"))
                    for (JsonElement i : o.getAsJsonArray("entries")) found.add(Identifier.parse(i.getAsString()));
                // A relations page with no entries is still kept.
                yield new BookData.RelationsPage(List.copyOf(found), title, text, gate);
            }
            // A page that is nothing but a sequence of steps.
            case "checklist" -> {
                List<BookData.Step> steps = new ArrayList<>();
                if (o.has("steps"))
                    for (JsonElement s : o.getAsJsonArray("steps")) {
                        // A bare string is a step with only a text key, with no advancement and no
                        // link.
                        if (s.isJsonPrimitive()) {
                            steps.add(new BookData.Step(s.getAsString(), null, null));
                            continue;
                        }
                        JsonObject so = s.getAsJsonObject();
                        String stepText = strOrNull(so, "text");
                        // Only the step is dropped here; the rest of the checklist is kept.
                        if (stepText == null) { warn(entry, "a step with no words"); continue; }
                        steps.add(new BookData.Step(stepText, ident(so, "advancement"), ident(so, "link")));
                    }
                // A checklist is kept even when it ends up with no steps.
                yield new BookData.ChecklistPage(title, List.copyOf(steps), text, gate);
            }
            default -> {
                warn(entry, "a page of unknown type " + type);
                yield null;
            }
        };
    }

    @Nullable
    private static JsonObject read(Resource resource, Identifier id) {
        // Try-with-resources closes the stream, and any failure, whether I/O or a JSON syntax
        // error, is logged and gives null.
        try (InputStreamReader r = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(r);
            if (el.isJsonObject()) return el.getAsJsonObject();
            MelviNia.LOGGER.warn("[book] {} is not a JSON object", id);
            return null;
        } catch (Exception e) {
            MelviNia.LOGGER.warn("[book] {} could not be read: {}", id, e.toString());
            return null;
        }
    }

    private static String name(String path, String prefix) {
        // Example: "book/categories/tools.json" with the prefix "book/categories/" gives "tools";
        // a path without the prefix keeps its full form before ".json" is cut off.
        String n = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        return n.endsWith(".json") ? n.substring(0, n.length() - 5) : n;
    }

    private static String str(JsonObject o, String key, String def) {
        // Objects, arrays and JSON null are not primitives, so they fall back to the default
        // instead of being read as text.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    @Nullable
    private static String strOrNull(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        // For a string value, Gson reads "true" as true, ignoring case; any other text gives
        // false.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsBoolean() : def;
    }

    @Nullable
    private static Identifier ident(JsonObject o, String key) {
        // An empty string counts as absent, and text that does not form an id also gives null.
        String s = strOrNull(o, key);
        return s == null || s.isEmpty() ? null : Identifier.tryParse(s);
    }

    private static BookData.Icon icon(@Nullable JsonElement el) {
        // A missing or non-string icon falls back to a single book item with no ink.
        if (el == null || !el.isJsonPrimitive())
            return new BookData.Icon(new BookData.Shown(Items.BOOK, 1, -1), null);
        String s = el.getAsString();
        // A value ending in ".png" is read as a texture id; any other value goes through stack()
        // as an item spec.
        if (s.endsWith(".png")) return new BookData.Icon(null, Identifier.parse(s));
        return new BookData.Icon(stack(s), null);
    }

    /**
     * The position of a name in this list is the index handed to InkPotencyManager.potency.
     */
    private static final List<String> INKS = List.of("crude", "glow", "numen", "arcane");

    /**
     * Reads an item spec such as "melvinia:glyph*2@glow": an item id, a count after a star,
     * and an ink name after an at sign.
     */
    private static BookData.Shown stack(String spec) {
        // Trace of "melvinia:glyph*2@glow": the ink becomes "glow" and the spec
        // "melvinia:glyph*2", then the count becomes 2 and the spec "melvinia:glyph".
        String inkName = null;
        int at = spec.indexOf('@');
        // The ink is split off first, so it must come last: "melvinia:glyph@glow*2" reads the
        // ink "glow*2", which is ignored. Because at must be above 0, a leading at sign is not
        // taken as a separator.
        if (at > 0) {
            inkName = spec.substring(at + 1).trim();
            spec = spec.substring(0, at).trim();
        }
        int times = spec.indexOf('*');
        int count = 1;
        // A count that is not a number, as in "glyph*x", leaves count at 1 but still cuts the star
        // part off.
        if (times > 0) {
            try { count = Integer.parseInt(spec.substring(times + 1).trim()); }
            catch (NumberFormatException ignored) {}
            spec = spec.substring(0, times).trim();
        }
        Identifier itemId = Identifier.tryParse(spec);
        Item item = itemId == null ? null
                : BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        // An unknown or unreadable item becomes a single barrier, so the page still renders and
        // shows where the error lies.
        if (item == null) {
            MelviNia.LOGGER.warn("[book] item {} does not exist", spec);
            return new BookData.Shown(Items.BARRIER, 1, -1);
        }
        // Only a glyph carries ink; an unknown ink or an ink on anything else is ignored.
        int ink = -1;
        if (inkName != null) {
            int index = INKS.indexOf(inkName);
            // The ink is used only when its name is in INKS and the item is a GlyphItem; otherwise
            // it stays -1 and a warning is logged.
            if (index >= 0 && item instanceof GlyphItem) ink = InkPotencyManager.potency(index);
            else MelviNia.LOGGER.warn(
                    "[book] {}: ink '{}' is ignored; an ink is a glyph, crude, glow, numen or arcane",
                    spec, inkName);
        }
        // The clamp turns a zero or negative count into 1, so "glyph*0" shows one item.
        return new BookData.Shown(item, Math.max(1, count), ink);
    }

    private static void warn(Identifier entry, String what) {
        // Every rejected page is logged in this one format, naming the entry.
        MelviNia.LOGGER.warn("[book] entry {} has {}; the page is skipped", entry, what);
    }
}
