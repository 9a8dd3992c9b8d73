/*
 * Draws and hit-tests a parchment book panel that lists character classes and shows one class's
 * details, using only static methods and static caches. The sorted class list and the attribute
 * suggestions stay empty until refreshCache runs. refreshCache also clears both lazily built
 * suggestion lists, which later calls rebuild from the class and mapping managers. The list view
 * reads the search text and picks one of four modes: plain name filtering, "@" tag or "#"
 * attribute filtering, or, for a bare "@" or "#", a suggestion list. For the detail view,
 * buildDetailRows first flattens a class into typed rows, which renderDetailView and
 * renderDetailTooltip then page through using a scroll offset the caller keeps. Each click and
 * hover helper repeats the renderer's layout arithmetic inline, so a geometry change in one place
 * has to be mirrored in the others.
 */
package com.melvinia.screen;

import com.melvinia.config.SettingsManager;
import com.melvinia.data.ClassManager;
import com.melvinia.data.ClassMappingManager;
import com.melvinia.data.ClassRoller;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.Icons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Class browser panel drawn as a 148×182 book background,
 * with List View ↔ Detail View navigation.
 */
public final class ClassBrowserPanel {

    /**
     * The private constructor blocks instantiation; every member is static, so callers use the
     * class name directly.
     */
    private ClassBrowserPanel() {}

    // ── Dimensions ───────────────────────────────────────────────────────────
    private static final Identifier BOOK_TEXTURE = Identifier.fromNamespaceAndPath(
            "melvinia", "textures/gui/attribute_book.png");
    /**
     * The texture is sampled at its full 148×182 size and drawn at the same size, so the book is
     * not stretched; panelWidth and panelHeight report these values to the parent.
     */
    private static final int TEX_WIDTH = 148;
    private static final int TEX_HEIGHT = 182;
    private static final int BOOK_WIDTH = TEX_WIDTH;
    private static final int BOOK_HEIGHT = TEX_HEIGHT;

    // ── Content area within the book ─────────────────────────────────────────
    /** Left inset from book edge to content text. */
    private static final int TEXT_AREA_X = 14;
    /** Top of text content below the book's top edge. */
    private static final int TEXT_AREA_Y = 8;
    /** Width of the text content area. */
    private static final int TEXT_AREA_WIDTH = 126;
    /** Height of the text content area (full page interior). */
    private static final int TEXT_AREA_HEIGHT = 166;

    /**
     * Row pitch shared by the list and detail views; every row lookup divides a mouse offset by
     * it, e.g. a point 25 px below listTop lands in row 25 / 11 = 2.
     */
    private static final int ROW_HEIGHT = 11;
    /**
     * Only feeds the visible-row count; the renderers place the title, divider and search bar with
     * their own literal offsets of 2, 10 and 13 px.
     */
    private static final int TITLE_HEIGHT = 14;

    // ── Colours (parchment-friendly dark) ──────────────────────────────────
    private static final int COLOR_TITLE = 0xFF3B2710;
    /**
     * Colours are ARGB ints with alpha in the top byte; the text colours are opaque (FF), while
     * the background tints below use low alpha so the parchment shows through.
     */
    private static final int COLOR_DIVIDER = 0xFF9B8A6E;
    private static final int COLOR_ATTR_NAME = 0xFF4A3B28;   // Dark brown
    private static final int COLOR_POSITIVE = 0xFF1A6B1A;     // Dark green
    private static final int COLOR_NEGATIVE = 0xFFAA2020;     // Dark red
    /**
     * Alpha 0x18 keeps the hover band faint; it is drawn after the alternate-row tint, so both can
     * stack on one row.
     */
    private static final int COLOR_HOVER_BG = 0x18704020;
    private static final int COLOR_SECTION = 0xFF6B5A42;
    /**
     * The focused variant below only raises this fill's alpha from 0x44 to 0x55.
     */
    private static final int COLOR_SEARCH_BG = 0x44000000;
    private static final int COLOR_SEARCH_TEXT = 0xFF3B2710;
    private static final int COLOR_PLACEHOLDER = 0xFF9B8A6E;
    /**
     * Used for the result counters, suggestion counts, per-row class counts, source lines, affix
     * chances and mapping names.
     */
    private static final int COLOR_DIM = 0xFF888888;       // Dark gray for counters/hints
    /**
     * Applied to odd rows only; the list loops and the detail loop count odd and even differently,
     * as noted there.
     */
    private static final int COLOR_ALT_ROW = 0x0C6B5A42;      // Faint alternate row tint
    private static final int COLOR_SECTION_BG = 0x1F6B5A42;   // Tinted section background band
    private static final int COLOR_SEARCH_BG_FOCUSED = 0x55000000;
    /**
     * Lore lines at the top of the detail view use this colour.
     */
    private static final int COLOR_DESCRIPTION = 0xFF7A6B55; // Muted parchment description

    // ── Back button ─────────────────────────────────────────────────────────
    private static final Identifier BACK_ARROW = Identifier.withDefaultNamespace("widget/page_backward");
    /**
     * This sprite replaces the normal arrow while the mouse is inside the back-button rectangle;
     * isClickOnBack tests the same rectangle.
     */
    private static final Identifier BACK_ARROW_HOVER = Identifier.withDefaultNamespace("widget/page_backward_highlighted");
    /**
     * Sprite size and hit box for the back button; renderDetailView and isClickOnBack both use
     * these two values.
     */
    private static final int BACK_ARROW_WIDTH = 23;
    private static final int BACK_ARROW_HEIGHT = 13;

    /**
     * The bar is 12 px tall, so the counters drawn at searchBarY + 15 sit 3 px below its bottom
     * edge.
     */
    private static final int SEARCH_BAR_HEIGHT = 12;
    /**
     * (126 - 94) / 2 = 16, so the bar starts 16 px in from textLeft and ends 16 px before
     * textRight.
     */
    private static final int SEARCH_BAR_WIDTH = 94;   // centred in 126 content width

    /**
     * Added after the search bar height plus 1 px to give listTop, in renderListView and in every
     * list click helper.
     */
    private static final int TOP_SCROLL_MARGIN = 8;  // space between title divider and list
    /**
     * listBottom sits this far above the bottom of the content area: contentY + 8 + 166 - 16 =
     * contentY + 158.
     */
    private static final int BOTTOM_NAV_MARGIN = 16;  // space between list and nav buttons

    // ── Category priority for sort order ───────────────────────────────────
    private static final java.util.Map<String, Integer> CLASS_CATEGORY_ORDER = new java.util.LinkedHashMap<>();

    static {
        // Only membership matters here. Every listed id maps to 0 and any other id to 1, so listed
        // classes sort first, and each group is then sorted by display name; the order written
        // here does not change the sort.
        List<String> order = List.of(
                "warrior", "guardian", "berserker", "paladin", "juggernaut",
                "rogue", "assassin", "stalker", "hunter",
                "battlemage", "spellblade", "lichborn", "sanguine",
                "brawler", "gambler", "slimemaster", "turtlemaster", "beastmaster",
                "traveler", "arcane_archer"
        );
        // Every value put here is 0, so lookups in practice only answer whether an id is in the
        // list.
        for (String id : order) CLASS_CATEGORY_ORDER.put(id, 0);
    }

    /**
     * Returns 0 for listed ids and 1 for all others; the list rows also use it to choose a star
     * marker over a diamond.
     */
    private static int getClassPriority(ClassManager.ClassDef def) {
        return CLASS_CATEGORY_ORDER.getOrDefault(def.id, 1);
    }

    // ── Cache ───────────────────────────────────────────────────────────────
    private static List<ClassManager.ClassDef> cachedClasses = List.of();

    /** Refresh the cached class list from ClassManager (sorted categorically). */
    public static void refreshCache() {
        // Copies into a fresh ArrayList so the copy can be sorted in place without touching the
        // manager's collection.
        Collection<ClassManager.ClassDef> all = ClassManager.INSTANCE.getAllClasses();
        cachedClasses = new ArrayList<>(all);
        // The sort key is priority first, then lowercased display name, so a name starting with
        // "apple" sorts before "Bear" within the same priority.
        cachedClasses.sort(Comparator.comparing(ClassBrowserPanel::getClassPriority)
                .thenComparing(d -> d.displayName.toLowerCase()));
        // Both suggestion lists are built lazily and kept until these fields return to null;
        // attribute suggestions are derived from cachedClasses, so they must be rebuilt after
        // every refresh.
        cachedTagSuggestions = null; // Invalidate tag cache
        cachedAttributeSuggestions = null; // Invalidate attribute cache
    }

    /** Get filtered class list based on search query. */
    public static List<ClassManager.ClassDef> getFilteredClasses(String search) {
        // A null or empty search returns the cached list object itself rather than a copy, so
        // changing the result would change the cache; an empty "@" or "#" query does the same.
        if (search == null || search.isEmpty()) return cachedClasses;
        // The prefix is stripped and the rest lowercased, so "@Sword" and "@sword" give the same
        // result; a bare "@" reaches filterByTag with an empty query.
        if (search.startsWith("@")) {
            return filterByTag(search.substring(1).toLowerCase());
        }
        if (search.startsWith("#")) {
            return filterByAttribute(search.substring(1).toLowerCase());
        }
        // Plain search is a case-insensitive substring test on both the display name and the id,
        // and the result keeps cachedClasses order.
        String lower = search.toLowerCase();
        List<ClassManager.ClassDef> filtered = new ArrayList<>();
        for (ClassManager.ClassDef def : cachedClasses) {
            if (def.displayName.toLowerCase().contains(lower)
                    || def.id.toLowerCase().contains(lower)) {
                filtered.add(def);
            }
        }
        return filtered;
    }

    /** Filter classes by tag — show classes that have any items with this tag. */
    private static List<ClassManager.ClassDef> filterByTag(String query) {
        // An empty query returns every class; for a bare "@" the renderer shows tag suggestions
        // instead of this result.
        if (query.isEmpty()) return cachedClasses;
        // Collect all class IDs from mappings whose tag matches the query
        java.util.Set<String> matchingClassIds = new java.util.HashSet<>();
        // A mapping matches when the query appears in its tag after the colon, in the full tag, or
        // in its name, and then all of its classes are collected. For example, tag "mod:swords"
        // with query "ord" matches through "swords".
        for (ClassMappingManager.TagMapping mapping : ClassMappingManager.INSTANCE.getAllMappings()) {
            // A null tag or name becomes an empty string so the calls below never see null; an
            // empty string never contains a non-empty query.
            String tagKey = mapping.tag != null ? mapping.tag : "";
            String tagName = mapping.getName() != null ? mapping.getName() : "";
            // Takes everything after the first colon; a tag without a colon is used whole.
            String simpleTag = tagKey.contains(":") ? tagKey.substring(tagKey.indexOf(':') + 1) : tagKey;
            if (simpleTag.toLowerCase().contains(query) || tagKey.toLowerCase().contains(query) || tagName.toLowerCase().contains(query)) {
                for (ClassMappingManager.ClassEntry ce : mapping.classes) {
                    matchingClassIds.add(ce.classId());
                }
            }
        }
        // Walking cachedClasses keeps the sorted order, and mapping class ids that are not loaded
        // classes simply find no match.
        List<ClassManager.ClassDef> filtered = new ArrayList<>();
        for (ClassManager.ClassDef def : cachedClasses) {
            if (matchingClassIds.contains(def.id)) filtered.add(def);
        }
        return filtered;
    }

    /** Filter classes by attribute — show classes that roll this attribute on their weapon/armor. */
    private static List<ClassManager.ClassDef> filterByAttribute(String query) {
        // As with tags, an empty query returns every cached class.
        if (query.isEmpty()) return cachedClasses;
        List<ClassManager.ClassDef> filtered = new ArrayList<>();
        for (ClassManager.ClassDef def : cachedClasses) {
            if (classHasAttribute(def, query)) {
                filtered.add(def);
            }
        }
        return filtered;
    }

    /** Check if a class rolls any attribute matching the search query on weapon or armor pool (positive, negative, or static). */
    private static boolean classHasAttribute(ClassManager.ClassDef def, String query) {
        // Six pools are checked in turn, and the method returns at the first hit; the order of the
        // pools only affects how soon it stops.
        for (ClassManager.ClassAttribute ca : def.weaponPool) {
            if (matchesAttribute(ca.attribute(), query)) return true;
        }
        for (ClassManager.ClassAttribute ca : def.armorPool) {
            if (matchesAttribute(ca.attribute(), query)) return true;
        }
        for (ClassManager.StaticModifier sm : def.staticWeaponModifiers) {
            if (matchesAttribute(sm.attribute(), query)) return true;
        }
        for (ClassManager.StaticModifier sm : def.staticArmorModifiers) {
            if (matchesAttribute(sm.attribute(), query)) return true;
        }
        for (ClassManager.ClassAttribute ca : def.negativeWeaponPool) {
            if (matchesAttribute(ca.attribute(), query)) return true;
        }
        for (ClassManager.ClassAttribute ca : def.negativeArmorPool) {
            if (matchesAttribute(ca.attribute(), query)) return true;
        }
        return false;
    }

    /** Check if an attribute matches a search query (display name or path contains). */
    private static boolean matchesAttribute(Identifier attrId, String query) {
        // Compares against the formatted display name and the identifier path; getPath leaves out
        // the namespace, so the namespace is not matched through the path.
        String displayName = AttributeFormat.getDisplayName(attrId).toLowerCase();
        String path = attrId.getPath().toLowerCase();
        return displayName.contains(query) || path.contains(query);
    }

    // ── Tag suggestions ──────────────────────────────────────────────────────
    /** A tag suggestion entry showing a friendly name and the number of classes covered. */
    public record TagSuggestion(String simpleName, int classCount) {}

    /**
     * Null means not yet built; refreshCache resets it to null.
     */
    private static List<TagSuggestion> cachedTagSuggestions = null;

    /** True when the search query is exactly "@" (suggestion mode). */
    public static boolean isTagSuggestionMode(String search) {
        // Only the exact string "@" enters suggestion mode; "@a" already filters classes by tag.
        return "@".equals(search);
    }

    /** Get all available tag suggestions, grouped by simple tag name. */
    public static List<TagSuggestion> getTagSuggestions() {
        // Once built, the cached list is returned as is; mapping changes are not seen until
        // refreshCache clears it.
        if (cachedTagSuggestions != null) return cachedTagSuggestions;

        // Group tags by their simple name (after colon), collecting class IDs
        java.util.Map<String, java.util.Set<String>> tagClassIds = new java.util.LinkedHashMap<>();
        // Tags that share the part after the colon merge into one entry, and their class-id sets
        // are unioned. For example, "a:swords" with classes {x, y} and "b:swords" with {y, z} give
        // one "swords" entry counted as 3.
        for (ClassMappingManager.TagMapping mapping : ClassMappingManager.INSTANCE.getAllMappings()) {
            String tagKey = mapping.tag != null ? mapping.tag : "";
            String simpleTag = tagKey.contains(":") ? tagKey.substring(tagKey.indexOf(':') + 1) : tagKey;

            // If no simple tag, fall back to the mapping name
            if (simpleTag.isEmpty()) {
                // A mapping with no usable tag is listed under its name instead; a mapping with
                // neither is skipped.
                String mappingName = mapping.getName();
                if (mappingName == null || mappingName.isEmpty()) continue;
                simpleTag = mappingName;
            }

            // Creates the set on first sight so the get below never returns null; being a set, it
            // drops duplicate class ids.
            tagClassIds.computeIfAbsent(simpleTag, k -> new java.util.HashSet<>());
            for (ClassMappingManager.ClassEntry ce : mapping.classes) {
                tagClassIds.get(simpleTag).add(ce.classId());
            }
        }

        // Convert to suggestion list
        List<TagSuggestion> suggestions = new ArrayList<>();
        // classCount is the size of the merged id set, i.e. distinct classes, not mappings.
        for (var entry : tagClassIds.entrySet()) {
            suggestions.add(new TagSuggestion(entry.getKey(), entry.getValue().size()));
        }
        // Natural String order is case-sensitive, so names starting with uppercase letters sort
        // before lowercase ones.
        suggestions.sort(Comparator.comparing(TagSuggestion::simpleName));

        cachedTagSuggestions = suggestions;
        return cachedTagSuggestions;
    }

    /** Get the clicked tag suggestion at the given position (accounting for scroll). */
    public static String getClickedTagSuggestion(int mouseX, int mouseY, int contentX, int contentY, int scroll, Font font) {
        // Uses the same scroll clamping and row geometry as the tag branch of renderListView, so
        // the row hit matches the row drawn.
        List<TagSuggestion> suggestions = getTagSuggestions();
        int visibleRows = getListVisibleRows();
        // maxScroll is never negative; with 4 suggestions and 10 visible rows it is 0, and a stale
        // scroll of 7 is clamped to 0.
        int maxScroll = Math.max(0, suggestions.size() - visibleRows);
        int actualScroll = Math.max(0, Math.min(scroll, maxScroll));

        int textLeft = contentX + TEXT_AREA_X;
        int textRight = textLeft + TEXT_AREA_WIDTH;
        // contentY + 8 + 2 + 13 + 12 + 8 + 1 = contentY + 44, the same listTop that renderListView
        // derives from searchBarY.
        int listTop = contentY + TEXT_AREA_Y + 2 + 13 + SEARCH_BAR_HEIGHT + TOP_SCROLL_MARGIN + 1;
        // With 10 visible rows the hit area ends at contentY + 154, inside the clip region, which
        // ends at contentY + 158.
        int listBottom = listTop + visibleRows * ROW_HEIGHT;

        if (mouseX < textLeft || mouseX >= textRight) return null;
        if (mouseY < listTop) return null;
        if (mouseY >= listBottom) return null;

        // For example, scroll 3 and a click 30 px below listTop give row 30 / 11 = 2 and index 5.
        int clickedRow = (mouseY - listTop) / ROW_HEIGHT;
        int suggestionIndex = clickedRow + actualScroll;
        // Rejects rows below the end of a list shorter than the viewport.
        if (suggestionIndex >= 0 && suggestionIndex < suggestions.size()) {
            // Returns the bare simple name, without the "@" prefix.
            return suggestions.get(suggestionIndex).simpleName();
        }
        return null;
    }

    /** Get max scroll for tag suggestions. */
    public static int getTagSuggestionMaxScroll() {
        // The same formula the renderer uses to decide whether the down indicator appears.
        return Math.max(0, getTagSuggestions().size() - getListVisibleRows());
    }

    // ── Attribute suggestions ────────────────────────────────────────────────
    /** An attribute suggestion showing a friendly name and the number of classes that roll it. */
    public record AttributeSuggestion(String displayName, Identifier attributeId, int classCount) {}

    /**
     * Built from cachedClasses on first use and cleared by refreshCache.
     */
    private static List<AttributeSuggestion> cachedAttributeSuggestions = null;

    /** True when the search query is exactly "#" (attribute suggestion mode). */
    public static boolean isAttributeSuggestionMode(String search) {
        // Only the exact string "#" lists suggestions; longer "#" strings filter classes by
        // attribute.
        return "#".equals(search);
    }

    /** Get all unique attributes rolled by all classes, with the count of classes that roll each one. */
    public static List<AttributeSuggestion> getAttributeSuggestions() {
        // If this list is built before the first refreshCache, cachedClasses is still empty, and
        // the empty result is cached until the next refresh clears it.
        if (cachedAttributeSuggestions != null) return cachedAttributeSuggestions;

        // Collect all unique attributes from all classes: attrId → set of class IDs
        java.util.Map<Identifier, java.util.Set<String>> attrClassIds = new java.util.LinkedHashMap<>();
        // Each class adds its id to the set of every attribute it uses, so classCount counts
        // classes, not pool entries. A class that has an attribute in both its weapon and armor
        // pools is counted once.
        for (ClassManager.ClassDef def : cachedClasses) {
            collectAttributesFromClass(def, attrClassIds);
        }

        // Convert to suggestion list
        List<AttributeSuggestion> suggestions = new ArrayList<>();
        for (var entry : attrClassIds.entrySet()) {
            // Display names come from AttributeFormat; two identifiers with the same display name
            // stay separate entries.
            String displayName = AttributeFormat.getDisplayName(entry.getKey());
            suggestions.add(new AttributeSuggestion(displayName, entry.getKey(), entry.getValue().size()));
        }
        // Sort alphabetically by display name
        suggestions.sort(Comparator.comparing(s -> s.displayName().toLowerCase()));

        // The list is cached only after its case-insensitive sort by display name, so every caller
        // sees the same order as the click helper.
        cachedAttributeSuggestions = suggestions;
        return cachedAttributeSuggestions;
    }

    /** Collect all attributes from a class (all pools) into the accumulator map. */
    private static void collectAttributesFromClass(ClassManager.ClassDef def,
                                                    java.util.Map<Identifier, java.util.Set<String>> out) {
        // All six pools, positive, static and negative, feed the same map; these are the pools
        // classHasAttribute searches.
        for (ClassManager.ClassAttribute ca : def.weaponPool) {
            out.computeIfAbsent(ca.attribute(), k -> new java.util.HashSet<>()).add(def.id);
        }
        for (ClassManager.ClassAttribute ca : def.armorPool) {
            out.computeIfAbsent(ca.attribute(), k -> new java.util.HashSet<>()).add(def.id);
        }
        for (ClassManager.StaticModifier sm : def.staticWeaponModifiers) {
            out.computeIfAbsent(sm.attribute(), k -> new java.util.HashSet<>()).add(def.id);
        }
        for (ClassManager.StaticModifier sm : def.staticArmorModifiers) {
            out.computeIfAbsent(sm.attribute(), k -> new java.util.HashSet<>()).add(def.id);
        }
        for (ClassManager.ClassAttribute ca : def.negativeWeaponPool) {
            out.computeIfAbsent(ca.attribute(), k -> new java.util.HashSet<>()).add(def.id);
        }
        for (ClassManager.ClassAttribute ca : def.negativeArmorPool) {
            out.computeIfAbsent(ca.attribute(), k -> new java.util.HashSet<>()).add(def.id);
        }
    }

    /** Get the clicked attribute suggestion at the given position (accounting for scroll). */
    public static String getClickedAttributeSuggestion(int mouseX, int mouseY, int contentX, int contentY, int scroll, Font font) {
        // Mirrors getClickedTagSuggestion, but indexes the attribute list with the same geometry.
        List<AttributeSuggestion> suggestions = getAttributeSuggestions();
        int visibleRows = getListVisibleRows();
        int maxScroll = Math.max(0, suggestions.size() - visibleRows);
        int actualScroll = Math.max(0, Math.min(scroll, maxScroll));

        int textLeft = contentX + TEXT_AREA_X;
        int textRight = textLeft + TEXT_AREA_WIDTH;
        int listTop = contentY + TEXT_AREA_Y + 2 + 13 + SEARCH_BAR_HEIGHT + TOP_SCROLL_MARGIN + 1;
        int listBottom = listTop + visibleRows * ROW_HEIGHT;

        if (mouseX < textLeft || mouseX >= textRight) return null;
        if (mouseY < listTop) return null;
        if (mouseY >= listBottom) return null;

        int clickedRow = (mouseY - listTop) / ROW_HEIGHT;
        int suggestionIndex = clickedRow + actualScroll;
        if (suggestionIndex >= 0 && suggestionIndex < suggestions.size()) {
            // Returns the display name, not the identifier; a query built from it is matched by
            // matchesAttribute against lowercased display names.
            return suggestions.get(suggestionIndex).displayName();
        }
        return null;
    }

    /** Get max scroll for attribute suggestions. */
    public static int getAttributeSuggestionMaxScroll() {
        // The same formula the attribute branch of renderListView uses for its down indicator.
        return Math.max(0, getAttributeSuggestions().size() - getListVisibleRows());
    }

    // ── Viewport ────────────────────────────────────────────────────────────

    public static int getListVisibleRows() {
        // (166 - 14 - 12 - 8 - 16) / 11 = 116 / 11 = 10 rows; integer division drops the 6 px
        // remainder.
        return (TEXT_AREA_HEIGHT - TITLE_HEIGHT - SEARCH_BAR_HEIGHT - TOP_SCROLL_MARGIN - BOTTOM_NAV_MARGIN) / ROW_HEIGHT;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  List View Rendering (148×182 parchment book)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Renders the list view: book background + title + search bar + scrollable class rows.
     */
    public static void renderListView(
            GuiGraphicsExtractor g,
            int contentX,
            int contentY,
            int mouseX, int mouseY,
            int scroll,
            String search,
            boolean searchFocused,
            Font font
    ) {
        // The filter runs once per frame, and the same list feeds both the result counter and the
        // class rows.
        List<ClassManager.ClassDef> filtered = getFilteredClasses(search);
        int visibleRows = getListVisibleRows();

        // Draw book background
        g.blit(RenderPipelines.GUI_TEXTURED, BOOK_TEXTURE,
                contentX, contentY, 0, 0, BOOK_WIDTH, BOOK_HEIGHT,
                TEX_WIDTH, TEX_HEIGHT);

        // textLeft to textRight is the 126 px column that every row fill, clip and hit test uses.
        int textLeft = contentX + TEXT_AREA_X;
        int textRight = textLeft + TEXT_AREA_WIDTH;

        // Title
        String title = "Class List";
        // Centered in the column: x = textLeft + (126 - width) / 2.
        int titleW = PanelText.width(font, title);
        PanelText.draw(g, font, title,
                textLeft + (TEXT_AREA_WIDTH - titleW) / 2,
                contentY + TEXT_AREA_Y + 2,
                COLOR_TITLE);

        // Ornamental divider
        renderOrnamentalDivider(g, font, textLeft, textRight, contentY + TEXT_AREA_Y + 2 + 10);

        // Search bar
        int searchBarY = contentY + TEXT_AREA_Y + 2 + 13;
        // The bar top is contentY + 23 and its left edge textLeft + 16; isClickOnSearchBar repeats
        // this arithmetic.
        int searchBarLeft = textLeft + (TEXT_AREA_WIDTH - SEARCH_BAR_WIDTH) / 2;
        int searchBarRight = searchBarLeft + SEARCH_BAR_WIDTH;
        // The fill covers the whole bar, and the four 1 px edges drawn next paint over its border.
        g.fill(searchBarLeft, searchBarY, searchBarRight, searchBarY + SEARCH_BAR_HEIGHT,
                searchFocused ? COLOR_SEARCH_BG_FOCUSED : COLOR_SEARCH_BG);
        // 1px border frame
        int borderCol = searchFocused ? 0xFF8A7A5E : 0xFF7A6A4E;
        // Top and left edges are darker and bottom and right lighter, giving an inset look; focus
        // lightens both pairs.
        int borderColBright = searchFocused ? 0xFFCCBB99 : 0xFFB0A080;
        g.fill(searchBarLeft, searchBarY, searchBarRight, searchBarY + 1, borderCol);       // top
        g.fill(searchBarLeft, searchBarY, searchBarLeft + 1, searchBarY + SEARCH_BAR_HEIGHT, borderCol); // left
        g.fill(searchBarLeft, searchBarY + SEARCH_BAR_HEIGHT - 1, searchBarRight, searchBarY + SEARCH_BAR_HEIGHT, borderColBright); // bottom
        g.fill(searchBarRight - 1, searchBarY, searchBarRight, searchBarY + SEARCH_BAR_HEIGHT, borderColBright);  // right
        String displayText;
        int textColor;
        // A typed query is drawn in dark text with a blinking cursor; an empty bar shows a steady
        // "|" when focused, or else the placeholder hint.
        if (search != null && !search.isEmpty()) {
            displayText = search;
            textColor = COLOR_SEARCH_TEXT;
            // Add cursor blink if focused
            if (searchFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
                displayText += "|";
            }
        } else {
            displayText = searchFocused ? "|" : "Search, @tag, #attribute";
            textColor = COLOR_PLACEHOLDER;
        }
        // (94 - 6) / 0.8 = 110 width units; wider text is cut to 106 units and given "..".
        int maxSearchWidth = (int) ((searchBarRight - searchBarLeft - 6) / 0.8f);
        if (font.width(displayText) > maxSearchWidth) {
            displayText = font.plainSubstrByWidth(displayText, maxSearchWidth - 4) + "..";
        }
        // Text starts 3 px in from the bar's left edge and 2 px below its top.
        PanelText.draw(g, font, displayText, searchBarLeft + 3, searchBarY + 2, textColor);

        // Result count indicator (dark gray, small, bottom-right of search bar) — only when filtering by name
        String searchStr = search;
        // The counter shows matches over total, e.g. "3/20", and also covers "@x" and "#x"
        // filters; the bare "@" and "#" modes draw their own counts instead.
        if (searchStr != null && !searchStr.isEmpty()
                && !isTagSuggestionMode(searchStr) && !isAttributeSuggestionMode(searchStr)) {
            String countStr = filtered.size() + "/" + cachedClasses.size();
            int countW = PanelText.width(font, countStr);
            PanelText.draw(g, font, countStr, searchBarRight - countW - 3, searchBarY + 15, COLOR_DIM);
        }

        // Tag suggestion count (dark gray, small, bottom-right of search bar)
        if (isTagSuggestionMode(searchStr)) {
            // In suggestion mode the counter shows how many tags exist, in the same spot as the
            // result counter.
            List<TagSuggestion> suggestions = getTagSuggestions();
            String countStr = suggestions.size() + " tags";
            int countW = PanelText.width(font, countStr);
            PanelText.draw(g, font, countStr, searchBarRight - countW - 3, searchBarY + 15, COLOR_DIM);
        }

        // Attribute suggestion count (dark gray, small, bottom-right of search bar)
        if (isAttributeSuggestionMode(searchStr)) {
            List<AttributeSuggestion> suggestions = getAttributeSuggestions();
            String countStr = suggestions.size() + " attributes";
            int countW = PanelText.width(font, countStr);
            PanelText.draw(g, font, countStr, searchBarRight - countW - 3, searchBarY + 15, COLOR_DIM);
        }

        // Scrollable list
        int listTop = searchBarY + SEARCH_BAR_HEIGHT + TOP_SCROLL_MARGIN + 1;
        // listBottom, contentY + 158, is only the clip and indicator edge; how many rows are drawn
        // comes from getListVisibleRows.
        int listBottom = contentY + TEXT_AREA_Y + TEXT_AREA_HEIGHT - BOTTOM_NAV_MARGIN;

        // Three exclusive modes: tag suggestions for "@", attribute suggestions for "#", and
        // otherwise the filtered classes. Each branch clamps scroll exactly as its click helper
        // does.
        if (isTagSuggestionMode(searchStr)) {
            // Tag suggestion mode — show @tag entries
            List<TagSuggestion> suggestions = getTagSuggestions();
            int maxScroll = Math.max(0, suggestions.size() - visibleRows);
            int actualScroll = Math.max(0, Math.min(scroll, maxScroll));

            // The scissor clips fills and text to the list area; it is disabled before the scroll
            // indicators, which sit partly outside it.
            g.enableScissor(textLeft, listTop, textRight, listBottom);
            // Stops at visibleRows or at the end of the list, whichever comes first.
            for (int i = 0; i < visibleRows && (i + actualScroll) < suggestions.size(); i++) {
                TagSuggestion ts = suggestions.get(i + actualScroll);
                int rowY = listTop + i * ROW_HEIGHT;

                // Alternate row shading
                if ((i + actualScroll) % 2 == 1) {
                    // Shading uses the absolute index i + actualScroll, so each entry keeps its
                    // tint as the list scrolls.
                    g.fill(textLeft, rowY, textRight, rowY + ROW_HEIGHT, COLOR_ALT_ROW);
                }
                // Hover highlight
                if (mouseX >= textLeft && mouseX < textRight && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT) {
                    // Drawn after the tint, so a hovered odd row shows both.
                    g.fill(textLeft, rowY, textRight, rowY + ROW_HEIGHT, COLOR_HOVER_BG);
                }

            // @ symbol prefix
            PanelText.draw(g, font, "@", textLeft + 2, rowY + 2, COLOR_PLACEHOLDER);
            // The "@" glyph's width offsets the tag name so the two read as one token.
            int atW = PanelText.width(font, "@");

            // Tag name
            PanelText.draw(g, font, ts.simpleName(), textLeft + 2 + atW, rowY + 2, COLOR_TITLE);

            // Class count (right aligned, dark gray)
            String countStr = ts.classCount() + " classes";
            // The class count is right-aligned 2 px inside textRight.
            int countW = PanelText.width(font, countStr);
            PanelText.draw(g, font, countStr, textRight - countW - 2, rowY + 2, COLOR_DIM);
            }
            g.disableScissor();

            // Scroll indicators for tag mode
            renderListScrollIndicators(g, font, textLeft, textRight, listTop, listBottom, actualScroll, maxScroll);
        } else if (isAttributeSuggestionMode(searchStr)) {
            // Attribute suggestion mode — show #attribute entries
            List<AttributeSuggestion> suggestions = getAttributeSuggestions();
            int maxScroll = Math.max(0, suggestions.size() - visibleRows);
            int actualScroll = Math.max(0, Math.min(scroll, maxScroll));

            g.enableScissor(textLeft, listTop, textRight, listBottom);
            // Same loop shape as the tag branch, over attribute suggestions.
            for (int i = 0; i < visibleRows && (i + actualScroll) < suggestions.size(); i++) {
                AttributeSuggestion as = suggestions.get(i + actualScroll);
                int rowY = listTop + i * ROW_HEIGHT;

                // Alternate row shading
                if ((i + actualScroll) % 2 == 1) {
                    g.fill(textLeft, rowY, textRight, rowY + ROW_HEIGHT, COLOR_ALT_ROW);
                }
                // Hover highlight
                if (mouseX >= textLeft && mouseX < textRight && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT) {
                    g.fill(textLeft, rowY, textRight, rowY + ROW_HEIGHT, COLOR_HOVER_BG);
                }

                // # symbol prefix
                PanelText.draw(g, font, "#", textLeft + 2, rowY + 2, COLOR_PLACEHOLDER);
                // The "#" glyph's width offsets the display name, mirroring the "@" layout.
                int hashW = PanelText.width(font, "#");

                // Attribute display name
                PanelText.draw(g, font, as.displayName(), textLeft + 2 + hashW, rowY + 2, COLOR_TITLE);

                // Class count (right aligned, dark gray)
                String countStr = as.classCount() + " classes";
                int countW = PanelText.width(font, countStr);
                PanelText.draw(g, font, countStr, textRight - countW - 2, rowY + 2, COLOR_DIM);
            }
            g.disableScissor();

            // Scroll indicators for attribute mode
            renderListScrollIndicators(g, font, textLeft, textRight, listTop, listBottom, actualScroll, maxScroll);
        } else {
            // Normal class list mode
            int maxScroll = Math.max(0, filtered.size() - visibleRows);
            // Scroll is clamped against the filtered list, as in getClickedClass.
            int actualScroll = Math.max(0, Math.min(scroll, maxScroll));

            g.enableScissor(textLeft, listTop, textRight, listBottom);
            for (int i = 0; i < visibleRows && (i + actualScroll) < filtered.size(); i++) {
                ClassManager.ClassDef def = filtered.get(i + actualScroll);
                int rowY = listTop + i * ROW_HEIGHT;

                // Alternate row shading
                if ((i + actualScroll) % 2 == 1) {
                    g.fill(textLeft, rowY, textRight, rowY + ROW_HEIGHT, COLOR_ALT_ROW);
                }
                // Hover highlight
                if (mouseX >= textLeft && mouseX < textRight && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT) {
                    g.fill(textLeft, rowY, textRight, rowY + ROW_HEIGHT, COLOR_HOVER_BG);
                }

                // Class color indicator
                int classColor = def.color | 0xFF000000;
                // Listed classes (priority 0) get a star glyph; the others get a small pixel
                // diamond, both in the darkened class colour.
                int priority = getClassPriority(def);
                if (priority == 0) {
                    // Flagship class — draw a small ★ star
                    PanelText.draw(g, font, "\u2605", textLeft + 1, rowY + 2, darkenForParchment(classColor));
                } else {
                    // Regular class — draw a pixel diamond indicator
                    int dx = textLeft + 4;
                    // Three fills form a 5 px wide diamond around (dx, dy): a 3 px row on top, a 5
                    // px band two rows tall, and a 3 px row underneath.
                    int dy = rowY + 5;
                    g.fill(dx - 1, dy - 2, dx + 2, dy - 1, darkenForParchment(classColor));
                    g.fill(dx - 2, dy - 1, dx + 3, dy + 1, darkenForParchment(classColor));
                    g.fill(dx - 1, dy + 1, dx + 2, dy + 2, darkenForParchment(classColor));
                }

                // Class name
                String name = def.displayName;
                // The name starts 9 px in to clear the marker; (126 - 9) / 0.8 gives 146 width
                // units, and wider names are cut to 142 plus "..".
                int nameX = textLeft + 9;
                int maxNameW = (int) ((textRight - nameX) / 0.8f);
                if (font.width(name) > maxNameW) {
                    name = font.plainSubstrByWidth(name, maxNameW - 4) + "..";
                }
                PanelText.draw(g, font, name, nameX, rowY + 2, darkenForParchment(classColor));
            }
            g.disableScissor();

            // Scroll indicators for list mode
            renderListScrollIndicators(g, font, textLeft, textRight, listTop, listBottom, actualScroll, maxScroll);
        }
    }

    /** Check if mouse position is over the search bar in the content area. */
    public static boolean isClickOnSearchBar(int mouseX, int mouseY, int contentX, int contentY) {
        // Same bar geometry as renderListView: left at textLeft + 16, top at contentY + 23, 94 by
        // 12 px, with exclusive right and bottom edges.
        int textLeft = contentX + TEXT_AREA_X;
        int searchBarY = contentY + TEXT_AREA_Y + 2 + 13;
        int searchBarLeft = textLeft + (TEXT_AREA_WIDTH - SEARCH_BAR_WIDTH) / 2;
        return mouseX >= searchBarLeft && mouseX < searchBarLeft + SEARCH_BAR_WIDTH
                && mouseY >= searchBarY && mouseY < searchBarY + SEARCH_BAR_HEIGHT;
    }

    // ── Render scroll indicators for list mode ─────────────────────────────
    private static void renderListScrollIndicators(GuiGraphicsExtractor g, Font font,
            int textLeft, int textRight, int listTop, int listBottom,
            int actualScroll, int maxScroll) {
        // Labels are drawn at 70% size through the pose stack, so their width and height are
        // scaled by 0.7 before centering and sizing the dark backing box.
        float scale = 0.7f;
        // The up label appears only when scrolled past the top; the down label only while rows
        // remain below.
        if (actualScroll > 0) {
            String upLabel = "▲ Scroll";
            int upLabelW = (int)(font.width(upLabel) * scale);
            int upLabelH = (int)(font.lineHeight * scale);
            int upX = textLeft + (TEXT_AREA_WIDTH - upLabelW) / 2;
            // The up label sits 7 px above listTop, in the gap under the search bar.
            int upY = listTop - 1 - 6;
            g.fill(upX - 3, upY - 2, upX + upLabelW + 3, upY + upLabelH + 2, 0xAA000000);
            // push and pop bracket the translate and scale so later drawing is not affected.
            g.pose().pushMatrix();
            g.pose().translate(upX, upY);
            g.pose().scale(scale, scale);
            g.text(font, upLabel, 0, 0, 0xFFDDCCAA, false);
            g.pose().popMatrix();
        }
        if (actualScroll < maxScroll) {
            String downLabel = "Scroll ▼";
            int downLabelW = (int)(font.width(downLabel) * scale);
            int downLabelH = (int)(font.lineHeight * scale);
            int downX = textLeft + (TEXT_AREA_WIDTH - downLabelW) / 2;
            // The down label's bottom ends 3 px below listBottom.
            int downY = listBottom - downLabelH + 3;
            g.fill(downX - 3, downY - 2, downX + downLabelW + 3, downY + downLabelH + 2, 0xAA000000);
            g.pose().pushMatrix();
            g.pose().translate(downX, downY);
            g.pose().scale(scale, scale);
            g.text(font, downLabel, 0, 0, 0xFFDDCCAA, false);
            g.pose().popMatrix();
        }
    }

    /** Get the clicked class in list view. */
    public static ClassManager.ClassDef getClickedClass(int mouseX, int mouseY,
                                                         int contentX, int contentY,
                                                         int scroll, String search,
                                                         Font font) {
        // Recomputes the filter from the same search string, so the clicked index matches the list
        // the renderer drew.
        List<ClassManager.ClassDef> filtered = getFilteredClasses(search);
        int visibleRows = getListVisibleRows();
        int maxScroll = Math.max(0, filtered.size() - visibleRows);
        int actualScroll = Math.max(0, Math.min(scroll, maxScroll));

        int textLeft = contentX + TEXT_AREA_X;
        int textRight = textLeft + TEXT_AREA_WIDTH;
        // contentY + 44, the same listTop the renderer uses.
        int listTop = contentY + TEXT_AREA_Y + 2 + 13 + SEARCH_BAR_HEIGHT + TOP_SCROLL_MARGIN + 1;
        int listBottom = listTop + visibleRows * ROW_HEIGHT;

        if (mouseX < textLeft || mouseX >= textRight) return null;
        if (mouseY < listTop) return null;
        if (mouseY >= listBottom) return null;

        int clickedRow = (mouseY - listTop) / ROW_HEIGHT;
        int classIndex = clickedRow + actualScroll;
        // Returns null for clicks outside the column, above or below the rows, or on empty space
        // after a short list.
        if (classIndex >= 0 && classIndex < filtered.size()) {
            return filtered.get(classIndex);
        }
        return null;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Detail View Rendering
    // ══════════════════════════════════════════════════════════════════════════

    public static int getDetailVisibleRows() {
        // Space taken by the header, divider and gap above the rows
        int detailTitleHeight = 11 + 2 + 5 + 8;
        // (166 - 26 - 16) / 11 = 124 / 11 = 11 rows; the 26 px is 11 + 2 + 5 for the header and
        // divider plus the 8 px gap.
        return (TEXT_AREA_HEIGHT - detailTitleHeight - BOTTOM_NAV_MARGIN) / ROW_HEIGHT;
    }

    /**
     * SPACER draws a separator line and SECTION a tinted header; both reset the attribute tint
     * count. ATTRIBUTE rows alternate tint and support hover and tooltips, and INFO rows are
     * italic text.
     */
    public enum DetailRowType {
        SPACER, SECTION, ATTRIBUTE, INFO
    }

    /**
     * Field meaning depends on type: for ATTRIBUTE rows, text holds the formatted value and extra
     * the attribute name. attributeId is set only on ATTRIBUTE rows, and icon only on SECTION and
     * INFO rows built with one.
     */
    public record DetailRow(DetailRowType type, String text, String extra, int color,
                             Identifier attributeId, Icons.Icon icon) {
        /**
         * A spacer carries empty strings and no icon; the renderer only reads its type.
         */
        static DetailRow spacer() {
            return new DetailRow(DetailRowType.SPACER, "", "", 0, null, null);
        }
        static DetailRow section(String name) {
            return new DetailRow(DetailRowType.SECTION, name, "", 0, null, null);
        }
        static DetailRow section(Icons.Icon icon, String name) {
            return new DetailRow(DetailRowType.SECTION, name, "", 0, null, icon);
        }
        static DetailRow attribute(String value, String desc, int color, Identifier attrId) {
            return new DetailRow(DetailRowType.ATTRIBUTE, value, desc, color, attrId, null);
        }
        static DetailRow info(String text, int color) {
            return new DetailRow(DetailRowType.INFO, text, "", color, null, null);
        }
    static DetailRow info(Icons.Icon icon, String text, int color) {
        return new DetailRow(DetailRowType.INFO, text, "", color, null, icon);
    }
}

    /**
     * Build all content rows for a class detail view.
     */
    public static List<DetailRow> buildDetailRows(ClassManager.ClassDef def, Font font) {
        List<DetailRow> rows = new ArrayList<>();
        // The decimal setting is applied before any value below is formatted, so every row in this
        // build uses the same precision.
        AttributeFormat.setContextDecimals(SettingsManager.getHandbookDecimals());

        // Lore
        String lore = (def.lore != null && !def.lore.isEmpty()) ? def.lore : null;
        // Lore is wrapped at 147 px into one INFO row per line, followed by a spacer.
        if (lore != null) {
            for (String loreLine : PanelText.wrap(lore, font, 147)) {
                rows.add(DetailRow.info(loreLine, COLOR_DESCRIPTION));
            }
            rows.add(DetailRow.spacer());
        }

        // Static modifiers (Always On)
        if (!def.staticWeaponModifiers.isEmpty()) {
            // Each non-empty group adds a header, one row per entry and then a spacer; an empty
            // group adds nothing.
            rows.add(DetailRow.section(Icons.Icon.STAR4, "Always On (Weapon)"));
            for (ClassManager.StaticModifier sm : def.staticWeaponModifiers) {
                rows.add(buildStaticRow(sm));
            }
            rows.add(DetailRow.spacer());
        }
        if (!def.staticArmorModifiers.isEmpty()) {
            rows.add(DetailRow.section(Icons.Icon.DIAMOND, "Always On (Armor)"));
            for (ClassManager.StaticModifier sm : def.staticArmorModifiers) {
                rows.add(buildStaticRow(sm));
            }
            rows.add(DetailRow.spacer());
        }

        // Weapon pool (positive)
        if (!def.weaponPool.isEmpty()) {
            rows.add(DetailRow.section(Icons.Icon.SWORDS, "Weapon Attributes It Can Roll"));
            for (ClassManager.ClassAttribute pa : def.weaponPool) {
                rows.add(buildPoolRow(pa, false));
            }
            rows.add(DetailRow.spacer());
        }

        // Armor pool (positive)
        if (!def.armorPool.isEmpty()) {
            rows.add(DetailRow.section(Icons.Icon.SHIELD, "Armor Attributes It Can Roll"));
            for (ClassManager.ClassAttribute pa : def.armorPool) {
                rows.add(buildPoolRow(pa, false));
            }
            rows.add(DetailRow.spacer());
        }

        // Negative weapon pool
        if (!def.negativeWeaponPool.isEmpty()) {
            // Negative pools pass negative = true, which colours their rows red and is handed on
            // to formatValue.
            rows.add(DetailRow.section(Icons.Icon.SKULL_BONES, "Bad Weapon Attributes"));
            for (ClassManager.ClassAttribute pa : def.negativeWeaponPool) {
                rows.add(buildPoolRow(pa, true));
            }
            rows.add(DetailRow.spacer());
        }

        // Negative armor pool
        if (!def.negativeArmorPool.isEmpty()) {
            rows.add(DetailRow.section(Icons.Icon.SKULL_BONES, "Bad Armor Attributes"));
            for (ClassManager.ClassAttribute pa : def.negativeArmorPool) {
                rows.add(buildPoolRow(pa, true));
            }
            rows.add(DetailRow.spacer());
        }

        // Affix count weights
        if (def.hasCustomAffixWeights()) {
            // The weights are summed first; if the total is 0, the section is skipped and no
            // division by zero occurs.
            int total = 0;
            for (int w : def.affixCountWeights) total += w;
            if (total > 0) {
                rows.add(DetailRow.section("Attribute Roll Chances"));
                for (int idx = 0; idx < def.affixCountWeights.length; idx++) {
                    // Index idx stands for idx + 1 attributes. For example, weights {3, 1} give a
                    // total of 4, so "1 attribute: 75%" and "2 attributes: 25%".
                    int pct = (int) Math.round((double) def.affixCountWeights[idx] / total * 100);
                    // Weights that round to 0 are hidden, e.g. 1 out of 300 is 0.33, which rounds
                    // to 0; the shown percentages need not add up to 100.
                    if (pct == 0) continue;
                    int affixCount = idx + 1;
                    String label = affixCount == 1 ? "1 attribute" : affixCount + " attributes";
                    rows.add(DetailRow.info(label + ": " + pct + "%", COLOR_DIM));
                }
                rows.add(DetailRow.spacer());
            }
        }

        // Roll sources
        rows.add(DetailRow.section("Sources"));
        // An empty allowed set lists every RollSource constant; otherwise only the allowed ones,
        // in the set's iteration order.
        ClassRoller.RollSource[] sources = def.allowedSources.isEmpty()
                ? ClassRoller.RollSource.values()
                : def.allowedSources.toArray(new ClassRoller.RollSource[0]);
        for (ClassRoller.RollSource src : sources) {
            rows.add(DetailRow.info(sourceIcon(src), formatSourceName(src), COLOR_DIM));
        }

        // Linked item mappings
        List<String> linkedMappings = ClassMappingManager.INSTANCE.getMappingNamesForClass(def.id);
        if (!linkedMappings.isEmpty()) {
            rows.add(DetailRow.section("Items This Class Rolls On"));
            for (String name : linkedMappings) {
                rows.add(DetailRow.info(name, COLOR_DIM));
            }
        }

        // renderDetailView and renderDetailTooltip both take this list and a scroll value; passing
        // the same pair to both keeps hover lookups aligned with the drawn rows.
        return rows;
    }

    /**
     * Render the detail view: book background + back button + class header + scrollable content.
     */
    public static void renderDetailView(
            GuiGraphicsExtractor g,
            int contentX, int contentY,
            int mouseX, int mouseY,
            int scroll,
            ClassManager.ClassDef def,
            List<DetailRow> rows,
            Font font
    ) {
        // 11 rows, the same count the tooltip hit test uses.
        int detailVisibleRows = getDetailVisibleRows();

        // Book background
        g.blit(RenderPipelines.GUI_TEXTURED, BOOK_TEXTURE,
                contentX, contentY, 0, 0, BOOK_WIDTH, BOOK_HEIGHT,
                TEX_WIDTH, TEX_HEIGHT);

        int textLeft = contentX + TEXT_AREA_X;
        int textRight = textLeft + TEXT_AREA_WIDTH;

        // Back button (top-left)
        int backX = textLeft;
        // The back button top is 1 px above the text area, at contentY + 7, and overlaps the left
        // end of the header band.
        int backY = contentY + TEXT_AREA_Y - 1;
        // Same rectangle as isClickOnBack, with exclusive right and bottom edges.
        boolean hoverBack = mouseX >= backX && mouseX < backX + BACK_ARROW_WIDTH
                && mouseY >= backY && mouseY < backY + BACK_ARROW_HEIGHT;
        g.blitSprite(RenderPipelines.GUI_TEXTURED,
                hoverBack ? BACK_ARROW_HOVER : BACK_ARROW,
                backX, backY, BACK_ARROW_WIDTH, BACK_ARROW_HEIGHT);

        // Class name header (colored band)
        int titleY = contentY + TEXT_AREA_Y + 2;
        // OR-ing in FF makes a colour stored without alpha opaque before it is darkened.
        int classColor = def.color | 0xFF000000;
        // The band runs from 2 px above the title to 11 px below it; the fill keeps the class RGB
        // with alpha 0x0D for a light wash.
        int headerTop = titleY - 2;
        int headerBot = titleY + 11;
        g.fill(textLeft, headerTop, textRight, headerBot,
                (classColor & 0x00FFFFFF) | 0x0D000000);  // Tinted color band
        // Back button inline with title
        int backBtnMargin = BACK_ARROW_WIDTH + 2;
        String displayName = def.displayName;
        // Names wider than 142 width units are cut to 138 and given "..".
        int maxNameW = 142;
        if (font.width(displayName) > maxNameW) {
            displayName = font.plainSubstrByWidth(displayName, maxNameW - 4) + "..";
        }
        // The name is centered across the 126 px column in the darkened class colour.
        PanelText.draw(g, font, displayName,
                textLeft + (TEXT_AREA_WIDTH - PanelText.width(font, displayName)) / 2,
                titleY,
                darkenForParchment(classColor));

        // Ornamental divider
        renderOrnamentalDivider(g, font, textLeft, textRight, titleY + 10);

        // Scrollable content
        int contentTop = titleY + 13;
        // contentTop, contentY + 23, is the clip top; rows start 8 px lower at contentY + 31,
        // leaving room for the up indicator.
        int listTop = contentTop + 8;
        // Same contentY + 158 bottom as the list view; 11 rows end at contentY + 152.
        int listBottom = contentY + TEXT_AREA_Y + TEXT_AREA_HEIGHT - BOTTOM_NAV_MARGIN;
        int maxScroll = Math.max(0, rows.size() - detailVisibleRows);
        int actualScroll = Math.max(0, Math.min(scroll, maxScroll));
        // Counts ATTRIBUTE rows since the last section or spacer, so the first attribute under
        // each header is never tinted; INFO rows leave the count unchanged.
        int alternationIndex = 0;

        g.enableScissor(textLeft, contentTop, textRight, listBottom);
        for (int i = 0; i < detailVisibleRows && (i + actualScroll) < rows.size(); i++) {
            DetailRow row = rows.get(i + actualScroll);
            int rowY = listTop + i * ROW_HEIGHT;

            switch (row.type) {
                case SPACER -> {
                    // Thin decorative separator line between groups
                    int lineY = rowY + 5;  // centered vertically in row
                    // A 1 px line centred in the 11 px row and inset 4 px from each side.
                    g.fill(textLeft + 4, lineY, textRight - 4, lineY + 1, COLOR_DIVIDER);
                    alternationIndex = 0;  // Reset alternation after spacer
                }
                case SECTION -> {
                    // Tinted section background band
                    g.fill(textLeft, rowY, textRight, rowY + ROW_HEIGHT, COLOR_SECTION_BG);
                    // Section header with optional pixel icon
                    if (row.icon != null) {
                        // The icon overload draws the icon ahead of the header text, in the same
                        // colour.
                        PanelText.draw(g, font, row.icon, row.text, textLeft, rowY + 1, COLOR_SECTION);
                    } else {
                        PanelText.draw(g, font, row.text, textLeft, rowY + 1, COLOR_SECTION);
                    }
                    alternationIndex = 0;  // Reset alternation after section
                }
                case ATTRIBUTE -> {
                    // Alternation tint
                    if (alternationIndex % 2 == 1) {
                        // Odd-counted attribute rows get the faint tint; the hover band is drawn
                        // over it.
                        g.fill(textLeft, rowY, textRight, rowY + ROW_HEIGHT, COLOR_ALT_ROW);
                    }
                    // Hover highlight
                    if (mouseX >= textLeft && mouseX < textRight && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT) {
                        g.fill(textLeft, rowY, textRight, rowY + ROW_HEIGHT, COLOR_HOVER_BG);
                    }
                    // Attribute value (colored: positive/negative)
                    PanelText.draw(g, font, row.text, textLeft + 4, rowY + 2, row.color);
                    // Attribute name (dark brown)
                    int valueW = PanelText.width(font, row.text);
                    String desc = row.extra;
                    int descX = textLeft + 4 + valueW + 3;
                    // Width left for the name after the value text; (textRight - descX) / 0.8
                    // gives the width units, and longer names are cut with "..".
                    int maxDescW = (int) ((textRight - descX) / 0.8f);
                    if (font.width(desc) > maxDescW) {
                        desc = font.plainSubstrByWidth(desc, maxDescW - 4) + "..";
                    }
                    PanelText.draw(g, font, desc, descX, rowY + 2, COLOR_ATTR_NAME);
                    // Only ATTRIBUTE rows advance the count.
                    alternationIndex++;
                }
                case INFO -> {
                    if (row.icon != null) {
                        // INFO rows are drawn in italics and indented 4 px, like attribute rows.
                        PanelText.drawItalic(g, font, row.icon, row.text, textLeft + 4, rowY + 2, row.color);
                    } else {
                        PanelText.drawItalic(g, font, row.text, textLeft + 4, rowY + 2, row.color);
                    }
                }
            }
        }
        // The clip is disabled before the indicators, which sit at contentTop - 1 and just below
        // listBottom.
        g.disableScissor();

        // Scroll indicators (small text outside scissor)
        float indicatorScale = 0.7f;
        // The up indicator sits at contentTop - 1 = contentY + 22, over the gap above the first
        // row.
        if (actualScroll > 0) {
            String upLabel = "▲ Scroll";
            int upLabelW = (int)(font.width(upLabel) * indicatorScale);
            int upLabelH = (int)(font.lineHeight * indicatorScale);
            int upX = textLeft + (TEXT_AREA_WIDTH - upLabelW) / 2;
            int upY = contentTop - 1;
            // Semi-transparent background
            g.fill(upX - 3, upY - 2, upX + upLabelW + 3, upY + upLabelH + 2, 0xAA000000);
            // Draw small text
            g.pose().pushMatrix();
            g.pose().translate(upX, upY);
            g.pose().scale(indicatorScale, indicatorScale);
            g.text(font, upLabel, 0, 0, 0xFFDDCCAA, false);
            g.pose().popMatrix();
        }
        if (actualScroll < maxScroll) {
            String downLabel = "Scroll ▼";
            int downLabelW = (int)(font.width(downLabel) * indicatorScale);
            int downLabelH = (int)(font.lineHeight * indicatorScale);
            int downX = textLeft + (TEXT_AREA_WIDTH - downLabelW) / 2;
            // As in the list view, the down label's bottom ends 3 px below listBottom.
            int downY = listBottom - downLabelH + 3;
            // Semi-transparent background
            g.fill(downX - 3, downY - 2, downX + downLabelW + 3, downY + downLabelH + 2, 0xAA000000);
            // Draw small text
            g.pose().pushMatrix();
            g.pose().translate(downX, downY);
            g.pose().scale(indicatorScale, indicatorScale);
            g.text(font, downLabel, 0, 0, 0xFFDDCCAA, false);
            g.pose().popMatrix();
        }
    }

    /**
     * Check if mouse is over the back button in detail view.
     */
    public static boolean isClickOnBack(int mouseX, int mouseY, int contentX, int contentY, Font font) {
        // Same rectangle as the hover test in renderDetailView: 23 by 13 px at (textLeft, contentY
        // + 7).
        int backX = contentX + TEXT_AREA_X;
        int backY = contentY + TEXT_AREA_Y - 1;
        return mouseX >= backX && mouseX < backX + BACK_ARROW_WIDTH
                && mouseY >= backY && mouseY < backY + BACK_ARROW_HEIGHT;
    }

    // ── Row builders ──────────────────────────────────────────────────────

    private static DetailRow buildPoolRow(ClassManager.ClassAttribute pa, boolean negative) {
        // Both ends are formatted the same way; when the two strings match, a single value is
        // shown instead of a "min to max" range.
        String attrName = AttributeFormat.getDisplayName(pa.attribute());
        String minStr = AttributeFormat.formatValue(pa.attribute(), pa.min(), negative, pa.operation());
        String maxStr = AttributeFormat.formatValue(pa.attribute(), pa.max(), negative, pa.operation());
        String range = minStr.equals(maxStr) ? minStr : minStr + " to " + maxStr;
        return DetailRow.attribute(range, attrName, negative ? COLOR_NEGATIVE : COLOR_POSITIVE, pa.attribute());
    }

    private static DetailRow buildStaticRow(ClassManager.StaticModifier sm) {
        String attrName = AttributeFormat.getDisplayName(sm.attribute());
        // A static modifier counts as negative when its minimum is below zero; this choice sets
        // both the row colour and the flag passed to formatValue.
        boolean negative = sm.min() < 0;
        String val;
        // Fixed modifiers show only the minimum; the others show "min to max".
        if (sm.isFixed()) {
            val = AttributeFormat.formatValue(sm.attribute(), sm.min(), negative, sm.operation());
        } else {
            val = AttributeFormat.formatValue(sm.attribute(), sm.min(), negative, sm.operation())
                    + " to " + AttributeFormat.formatValue(sm.attribute(), sm.max(), negative, sm.operation());
        }
        return DetailRow.attribute(val, attrName, negative ? COLOR_NEGATIVE : COLOR_POSITIVE, sm.attribute());
    }

    // ── Utilities ─────────────────────────────────────────────────────────

    private static String formatSourceName(ClassRoller.RollSource source) {
        // A switch expression over an enum with no default must name every constant to compile, so
        // a new RollSource needs a case here and in sourceIcon.
        return switch (source) {
            case SUMMON -> "Ritual";
            case CRAFT -> "Crafting";
            case LOOT_CHEST -> "Chest Loot";
            case LOOT_ENTITY -> "Mob Drops";
            case LOOT_EQUIPMENT -> "Mob Gear";
            case INVENTORY -> "Other";
        };
    }

    /**
     * Paired with formatSourceName; each source gets an icon here and a label there.
     */
    private static Icons.Icon sourceIcon(ClassRoller.RollSource source) {
        return switch (source) {
            case SUMMON -> Icons.Icon.DIAMOND_HOLLOW;
            case CRAFT -> Icons.Icon.HAMMER_PICK;
            case LOOT_CHEST -> Icons.Icon.PACKAGE;
            case LOOT_ENTITY -> Icons.Icon.SKULL_BONES;
            case LOOT_EQUIPMENT -> Icons.Icon.SWORDS;
            case INVENTORY -> Icons.Icon.STAR4;
        };
    }

    /**
     * Render a tooltip when hovering over an ATTRIBUTE row in the detail view.
     */
    public static void renderDetailTooltip(
            GuiGraphicsExtractor g, int mouseX, int mouseY,
            int contentX, int contentY,
            int scroll, List<DetailRow> rows,
            Font font
    ) {
        // The tooltip lookup repeats the detail view's layout: listTop at contentY + 31 and bottom
        // at contentY + 158.
        int textLeft = contentX + TEXT_AREA_X;
        int textRight = textLeft + TEXT_AREA_WIDTH;
        int listTop = contentY + TEXT_AREA_Y + 2 + 13 + 8;
        int listBottom = contentY + TEXT_AREA_Y + TEXT_AREA_HEIGHT - BOTTOM_NAV_MARGIN;

        // No tooltip when the mouse is outside the column or the row band.
        if (mouseX < textLeft || mouseX >= textRight) return;
        if (mouseY < listTop || mouseY >= listBottom) return;

        int detailVisibleRows = getDetailVisibleRows();
        int maxScroll = Math.max(0, rows.size() - detailVisibleRows);
        int actualScroll = Math.max(0, Math.min(scroll, maxScroll));

        // The band reaches 6 px past the 11th row (contentY + 152 to 158); a mouse there gives row
        // 11, which is rejected because no row is drawn there.
        int clickedRow = (mouseY - listTop) / ROW_HEIGHT;
            if (clickedRow >= detailVisibleRows) return;
            int rowIndex = clickedRow + actualScroll;
            if (rowIndex < 0 || rowIndex >= rows.size()) return;

            DetailRow row = rows.get(rowIndex);
            // Only ATTRIBUTE rows that carry an identifier get a tooltip, and an empty description
            // suppresses it too.
            if (row.type() != DetailRowType.ATTRIBUTE) return;
            if (row.attributeId() == null) return;

            String description = AttributeFormat.getDescription(row.attributeId());
            if (description.isEmpty()) return;

            // Build tooltip lines: attribute name (colored) + description (lighter grey)
            List<Component> lines = new ArrayList<>();
            // The first line is the attribute name from extra in the row's colour, followed by a
            // blank line and then the description wrapped at 170 px in grey italics.
            lines.add(Component.literal(row.extra())
                    .withStyle(s -> s.withColor(row.color())));
            lines.add(Component.literal(""));  // blank line separator
            for (String wrapped : PanelText.wrap(description, font, 170)) {
                lines.add(Component.literal(wrapped)
                        .withStyle(s -> s.withColor(0x999999).withItalic(true)));
            }

            // The tooltip is queued on the graphics object for the next frame rather than drawn
            // inline here.
            g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    // ── Layout queries ──────────────────────────────────────────────────────

    /** Panel width for sizing by the parent. */
    public static int panelWidth() { return BOOK_WIDTH; }

    /** Panel height for sizing by the parent. */
    public static int panelHeight() { return BOOK_HEIGHT; }

    /**
     * Darken a colour so it reads well on the parchment book background.
     * Clamps the luminance to a dark ceiling while preserving hue saturation.
     */
    private static int darkenForParchment(int color) {
        // Only the RGB channels are read; the input alpha is ignored and the result is always
        // opaque.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Perceived luminance (BT.601)
        double lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        // Colours whose BT.601 luminance is above 0.45 are scaled down; darker colours pass
        // through unchanged apart from the forced alpha.
        double maxLum = 0.45;  // 45% – guarantees readability on cream parchment
        if (lum > maxLum) {
            // All three channels are scaled by the same factor, keeping their ratios. For example,
            // white (255, 255, 255) has luminance 1.0, so a scale of 0.45 gives (114, 114, 114);
            // yellow (255, 255, 0) has 0.886 and a scale near 0.508, giving (129, 129, 0).
            double scale = maxLum / lum;
            r = (int)(r * scale);
            g = (int)(g * scale);
            b = (int)(b * scale);
        }
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Render a horizontal ornamental divider with a small centered knot. */
    private static void renderOrnamentalDivider(GuiGraphicsExtractor g, Font font, int x1, int x2, int y) {
        // For the 126 px column, center = x1 + 63. The knot covers center - 1 to center + 1, and
        // the flanking lines run from x1 + 2 to center - 4 and from center + 4 to x2 - 2, leaving
        // small gaps on each side of the knot.
        int center = x1 + (x2 - x1) / 2;
        int knotHalfW = 1;
        int gap = 4;
        // Central ornamental knot
        g.fill(center - knotHalfW, y, center + knotHalfW + 1, y + 1, COLOR_DIVIDER);
        // Left flanking line
        g.fill(x1 + 2, y, center - gap, y + 1, COLOR_DIVIDER);
        // Right flanking line
        g.fill(center + gap, y, x2 - 2, y + 1, COLOR_DIVIDER);
    }
}
