/*
 * Immutable records describing a guide book: a Book holds its categories and entries in maps keyed
 * by id, each Entry holds its pages in order, and each page is one variant of the sealed Page
 * interface. Icons and spotlight pages hold Shown values, which build a fresh ItemStack whenever
 * one is asked for and stamp ink only when ink is non-negative. Book orders categories and a
 * category's entries for display, and Entry gathers checklist steps out of its pages in page
 * order.
 */
package com.melvinia.book;

import com.melvinia.item.GlyphItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The guide book as data: its categories, its entries and the pages each entry shows.
 */
public final class BookData {

    /**
     * Only the nested types are used, so the holder itself is never instantiated.
     */
    private BookData() {}

    /** An item to show, and the strength of the ink it is to stand as. */
    public record Shown(Item item, int count, int ink) {
        /**
         * Each call builds a new stack, so a caller may change the returned stack without touching
         * the record.
         */
        public ItemStack stack() {
            ItemStack s = new ItemStack(item, count);
            // A negative ink, which BookLoader gives as -1, means the stack stays a plain item
            // with no ink stamped.
            if (ink >= 0) GlyphItem.stampInk(s, ink);
            return s;
        }
    }

    /** What a category or an entry shows its face as: a stack to hold up, or a PNG from a pack. */
    public record Icon(@Nullable Shown item, @Nullable Identifier texture) {
        /**
         * BookLoader fills exactly one of item and texture, so this decides which of the two a
         * renderer should draw.
         */
        public boolean isTexture() {
            return texture != null;
        }

        public ItemStack stack() {
            // A texture icon has no item, so this returns ItemStack.EMPTY rather than null and
            // callers need no null check.
            return item == null ? ItemStack.EMPTY : item.stack();
        }
        @Override @Nullable public Shown item() { return this.item; }
        @Override @Nullable public Identifier texture() { return this.texture; }
    }

    // ---------------------------------------------------------------- the directory

    public record Category(Identifier id, String nameKey, String descKey, Icon icon, int sort,
                           boolean secret, @Nullable Identifier gate) {
        @Override
        @Nullable
        public Identifier gate() {
            return gate;
        }
    }

    public record Entry(Identifier id, Identifier category, String nameKey, Icon icon,
                        @Nullable Identifier gate, @Nullable Identifier after, boolean secret,
                        boolean priority, boolean optional, boolean unfinished, int sort,
                        List<Page> pages, List<String> words) {
        /**
         * The steps this entry keeps, gathered out of its checklist pages.
         */
        public List<Step> steps() {
            // Only checklist pages at the top level of the entry are read; a checklist wrapped in
            // a SpoilerPage is not unwrapped here.
            List<Step> out = new ArrayList<>();
            // Steps keep the order of their pages and, within a page, the order of that page's
            // list.
            for (Page p : pages) if (p instanceof ChecklistPage c) out.addAll(c.steps());
            return out;
        }
        @Override @Nullable public Identifier gate() { return this.gate; }
        @Override @Nullable public Identifier after() { return this.after; }
    }

    /**
     * Being sealed to ten records lets a switch over Page cover every kind of page without a
     * default branch.
     */
    public sealed interface Page permits
            TextPage, SpotlightPage, CraftingPage, SmeltingPage, EntityPage, ImagePage,
            DiagramPage, RelationsPage, ChecklistPage, SpoilerPage {
        /** What must be unlocked before the page is shown, if anything. */
        @Nullable Identifier gate();
    }

    /** A page of text. */
    public record TextPage(@Nullable String titleKey, String textKey,
                           @Nullable Identifier gate) implements Page {
        @Override @Nullable public String titleKey() { return this.titleKey; }
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /**
     * One or more items shown on a page of their own.
     */
    public record SpotlightPage(List<Shown> shown, @Nullable String titleKey,
                                @Nullable String textKey, boolean linkRecipe,
                                @Nullable Identifier gate) implements Page {
        /**
         * Each Shown builds a new stack in list order; toList returns a list that cannot be
         * modified.
         */
        public List<ItemStack> items() {
            return shown.stream().map(Shown::stack).toList();
        }
        @Override @Nullable public String titleKey() { return this.titleKey; }
        @Override @Nullable public String textKey() { return this.textKey; }
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /**
     * A crafting recipe, named by id.
     */
    public record CraftingPage(Identifier recipe, @Nullable Identifier recipe2,
                               @Nullable String titleKey, @Nullable String textKey,
                               @Nullable Identifier gate) implements Page {
        /**
         * recipe2 is an optional second recipe shown alongside the first.
         */
        @Override @Nullable public Identifier recipe2() { return this.recipe2; }
        @Override @Nullable public String titleKey() { return this.titleKey; }
        @Override @Nullable public String textKey() { return this.textKey; }
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /** Same, for a smelting recipe. */
    public record SmeltingPage(Identifier recipe, @Nullable Identifier recipe2,
                               @Nullable String titleKey, @Nullable String textKey,
                               @Nullable Identifier gate) implements Page {
        @Override @Nullable public Identifier recipe2() { return this.recipe2; }
        @Override @Nullable public String titleKey() { return this.titleKey; }
        @Override @Nullable public String textKey() { return this.textKey; }
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /** An entity shown on the page, optionally rotating. */
    public record EntityPage(Identifier entity, float scale, float offset, boolean rotate,
                             float defaultRotation, @Nullable String nameKey,
                             @Nullable String textKey, @Nullable Identifier gate)
            implements Page {
        @Override @Nullable public String nameKey() { return this.nameKey; }
        @Override @Nullable public String textKey() { return this.textKey; }
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /** Pictures from the pack. */
    public record ImagePage(List<Identifier> images, @Nullable String titleKey,
                            boolean border, @Nullable String textKey,
                            @Nullable Identifier gate) implements Page {
        @Override @Nullable public String titleKey() { return this.titleKey; }
        @Override @Nullable public String textKey() { return this.textKey; }
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /**
     * A small diagram written as text.
     */
    public record DiagramPage(String diagram, @Nullable String titleKey,
                              @Nullable String textKey, @Nullable Identifier gate) implements Page {
        @Override @Nullable public String titleKey() { return this.titleKey; }
        @Override @Nullable public String textKey() { return this.textKey; }
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /** A list of related entries, named by id. */
    public record RelationsPage(List<Identifier> entries, @Nullable String titleKey,
                                @Nullable String textKey, @Nullable Identifier gate) implements Page {
        @Override @Nullable public String titleKey() { return this.titleKey; }
        @Override @Nullable public String textKey() { return this.textKey; }
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /** Another page, kept behind a spoiler. */
    public record SpoilerPage(String id, Page inner,
                              @Nullable Identifier gate) implements Page {
        /**
         * inner is the page that is actually rendered once the spoiler is opened; id names the
         * spoiler itself.
         */
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /** A single row of the checklist. */
    public record Step(String textKey, @Nullable Identifier advancement,
                       @Nullable Identifier link) {
        @Override @Nullable public Identifier advancement() { return this.advancement; }
        @Override @Nullable public Identifier link() { return this.link; }
    }

    /**
     * A page listing steps.
     */
    public record ChecklistPage(@Nullable String titleKey, List<Step> steps,
                                @Nullable String textKey, @Nullable Identifier gate) implements Page {
        @Override @Nullable public String titleKey() { return this.titleKey; }
        @Override @Nullable public String textKey() { return this.textKey; }
        @Override @Nullable public Identifier gate() { return this.gate; }
    }

    /**
     * The whole book: its title keys, categories and entries.
     */
    public record Book(String titleKey, String landingKey, String editionKey,
                       Map<Identifier, Category> categories, Map<Identifier, Entry> entries) {
        /**
         * Held by every loader until its first reload; its translation keys are those of the main
         * book and both of its maps are empty.
         */
        public static final Book EMPTY = new Book("book.melvinia.title",
                "book.melvinia.landing", "book.melvinia.edition", Map.of(), Map.of());

        /**
         * The copy is needed because the values of the immutable map cannot be sorted in place.
         */
        public List<Category> categoriesSorted() {
            List<Category> list = new ArrayList<>(categories.values());
            // Categories are sorted by ascending sort, and ties fall to the id string: with sort
            // -1, 0 and 0, the -1 comes first, then "melvinia:a" before "melvinia:b".
            list.sort(Comparator.comparingInt(Category::sort)
                    .thenComparing(c -> c.id().toString()));
            return list;
        }

        /**
         * The method scans every entry on each call; no per-category index is kept.
         */
        public List<Entry> entriesOf(Identifier category) {
            List<Entry> list = new ArrayList<>();
            for (Entry e : entries.values())
                if (e.category().equals(category)) list.add(e);
            // Booleans sort false before true, so negating priority puts priority entries first. A
            // priority entry with sort 5 therefore comes before a plain entry with sort 0, and
            // ties fall to sort and then to the id string.
            list.sort(Comparator.comparing((Entry e) -> !e.priority())
                    .thenComparingInt(Entry::sort)
                    .thenComparing(e -> e.id().toString()));
            // A new mutable list is returned on each call.
            return list;
        }
    }
}
