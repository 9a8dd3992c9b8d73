package com.melvinia.client.book;

import com.melvinia.book.BookData;
import com.melvinia.book.BookFlow;
import com.melvinia.book.BookLoader;
import com.melvinia.book.BookText;
import com.melvinia.book.OreWords;
import com.melvinia.client.panel.HitBox;
import com.melvinia.client.render.GuiEntities;
import com.melvinia.client.render.TextInk;
import com.melvinia.screen.HandbookClientState;
import com.melvinia.screen.InventoryPanelHelper;
import com.melvinia.util.KnownRecipes;
import com.melvinia.util.RecipeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The guide book (and the pack book), drawn as two-page spreads.
 *
 * <ul>
 *   <li><b>Path tab</b> - the {@code path} chapters as a chooser on the left page;
 *   the chosen chapter's steps run on the right page. A step with a link opens
 *   the linked entry in the Knowledge tab.</li>
 *   <li><b>Knowledge tab</b> - categories on the left, the browsed category's
 *   entries (or the search results) on the right; an unviewed entry wears a mark.</li>
 * </ul>
 *
 * <p>Item tooltips need Mojang's deferred tooltip, hence {@link
 * net.minecraft.client.gui.GuiGraphicsExtractor#setTooltipForNextFrame} during
 * render. What the player has done is read from {@link BookProgress}; what they
 * have seen, from {@link BookMemory}.
 */
public class GuideBookScreen extends Screen {

    private static final int CHAP_TOP = 20;      // Path list top, below the progress gauge
    private static final int CHAP_GUTTER = 12;   // Path row indent
    private static final int ROW_GUTTER = 12;    // entry row indent (room for a half-size icon)
    private static final int CAT_GUTTER = 21;    // category row indent (a 16px item icon)
    private static final int ROW_RESERVE = 10;   // entry rows reserve the unviewed-mark column
    /**
     * Both lists start at the same offset, so the Path and Knowledge lists share the page walk's
     * top.
     */
    private static final int LIST_TOP = CHAP_TOP;
    private static final int TITLE_MARGIN = 16;
    private static final int LIST_MARGIN = 8;
    private static final int SPOTLIGHT_BODY = 34; // y of a spotlight page's body below the page top

    /** The two book faces: the Path and the Knowledge. */
    private enum Tab { PATH, KNOWLEDGE }

    /** A clickable spread rectangle. */
    private record Hot(int x, int y, int w, int h, Runnable action, @Nullable Component tip) implements HitBox {
        public @Nullable Component tip() {
            return tip;
        }
    }

    private static final Identifier ARROW_BACK = Identifier.withDefaultNamespace("widget/page_backward");
    private static final Identifier ARROW_BACK_HOT = Identifier.withDefaultNamespace("widget/page_backward_highlighted");
    private static final Identifier ARROW_NEXT = Identifier.withDefaultNamespace("widget/page_forward");
    private static final Identifier ARROW_NEXT_HOT = Identifier.withDefaultNamespace("widget/page_forward_highlighted");
    private static final int ARROW_WIDTH = 23;
    private static final int ARROW_HEIGHT = 13;

    /** Most bookmark tabs shown down the right margin. */
    private static final int MAX_BOOKMARKS = 10;

    /** Chrome tabs over the top edge of the book. */
    private static final int TAB_W = 96;
    private static final int TAB_H = 12;

    private static final Identifier PATH = Identifier.fromNamespaceAndPath("melvinia", "path");

    // ---- Landing memory -------------------------------------------------------------
    // Where the guide book last rested, kept in statics while the process lives, so a
    // reopen returns to the tab, chapter, category, entry and spread it was closed on.
    // A different connection (see lastSession) starts from the top instead.

    private static Tab lastTab = Tab.PATH;
    private static @Nullable Identifier lastChapter;
    private static @Nullable Identifier lastCategory;
    private static @Nullable Identifier lastEntry;
    private static boolean lastFromPath;
    private static int lastSpread;

    /** The session the place above was made in; another session starts where the book starts. */
    private static WeakReference<Object> lastSession = new WeakReference<>(null);

    public enum Kind { GUIDE, PACK }

    /** Where the pack book rests between openings. */
    private static @Nullable Identifier packCategory, packEntry;
    private static int packSpread;

    private final Kind kind;
    @Nullable private final Screen parent;
    private Tab tab = Tab.PATH;
    @Nullable private Identifier chapter;   // the chosen Path chapter (its steps show right)
    @Nullable private Identifier category;  // the browsed category
    @Nullable private Identifier entry;     // an open knowledge entry
    private boolean cameFromPath;           // the open entry was reached from a Path step link
    private boolean placed;                 // the landing has been decided (init re-runs on resize)
    private int spread;                     // current spread (two pages)
    private int bookLeft;
    private int bookTop;
    private int ticks;
    private float partial;                  // frame-fraction from the last render
    private final List<Hot> hots = new ArrayList<>();
    private ItemStack hoverStack = ItemStack.EMPTY;
    // Text-only hover (step links, bookmarks, runs), applied on the next frame
    // when no item tooltip is pending.
    private @Nullable List<Component> hoverTip;

    private EditBox search;                 // search field (inside Knowledge)

    // ---- Entry pages ----------------------------------------------------------------
    private final Map<Identifier, LivingEntity> creatures = new HashMap<>();
    private final Map<String, BookTextLayout> layouts = new HashMap<>();
    private long lastFlip = -100L;   // paced page-turn sound

    public GuideBookScreen(@Nullable Screen parent) {
        this(parent, Kind.GUIDE);
    }

    public GuideBookScreen(@Nullable Screen parent, Kind kind) {
        super(Component.translatable(kind == Kind.PACK ? "packbook.melvinia.title" : "book.melvinia.title"));
        this.parent = parent;
        this.kind = kind;
        if (kind == Kind.PACK) this.tab = Tab.KNOWLEDGE;
    }

    @Override
    protected void init() {
        super.init();
        // The 280 x 180 book is centred in the screen; each page column is 116px wide, starting
        // 13px and 151px in from the left edge.
        bookLeft = (this.width - BookSheet.FULL_W) / 2;
        bookTop = (this.height - BookSheet.FULL_H) / 2;

        // Knowledge search field; its text is kept through resize.
        final String query = search == null ? "" : search.getValue();
        search = new PaperTextField(this.font, 0, 0, 92, 10, Component.empty());
        search.setMaxLength(32);
        search.setBordered(false);
        search.setTextColor(BookSheet.INK_BODY);
        // The saved query is restored before the responder is attached, so a resize does not close
        // the open entry or reset the spread.
        search.setValue(query);
        // Any change to the query drops the open entry and returns to spread 0, so results always
        // start on their first spread. The responder also fires when code calls setValue, as the
        // category click and the Path link do.
        search.setResponder(t -> { spread = 0; entry = null; });
        addRenderableWidget(search);

        // Decide the landing once (init re-runs on resize; the choice must not).
        if (!placed) {
            restoreWhereWeWere();
            placed = true;
        }
        // With no remembered chapter, default to the next unfinished one, else the first.
        if (kind == Kind.GUIDE && chapter == null) {
            BookData.Entry next = nextChapter();
            if (next != null) chapter = next.id();
            else { List<BookData.Entry> pe = book().entriesOf(PATH); if (!pe.isEmpty()) chapter = pe.get(0).id(); }
        }
        if (category == null) {
            // The first category in sorted order other than the Path, whether or not it is open.
            for (BookData.Category c : book().categoriesSorted()) {
                if (!c.id().equals(PATH)) { category = c.id(); break; }
            }
        }
    }

    /**
     * The landing place. The guide restores what it last looked at if the
     * connection it was looked at in is still the current one; otherwise it
     * starts at the top. Remembered chapters, categories and entries are
     * re-checked against progress, so a page that is not open fails soft to
     * the tab's default. The pack book keeps its last page.
     */
    private void restoreWhereWeWere() {
        if (kind == Kind.PACK) {
            tab = Tab.KNOWLEDGE;
            // A remembered category or entry that left the book is dropped silently.
            if (packCategory != null && book().categories().containsKey(packCategory)) category = packCategory;
            BookData.Entry pe = packEntry == null ? null : book().entries().get(packEntry);
            if (pe != null) {
                entry = packEntry;
                if (category == null) category = pe.category();
            }
            // Clamped after category and entry are set, because spreads() depends on them; a
            // shorter book pulls a remembered spread back to its last one.
            spread = Math.max(0, Math.min(packSpread, spreads() - 1));
            return;
        }
        // A different session forgets the place; a reopen in the same one keeps it.
        if (lastSession.get() != session()) forgetPlace();
        tab = lastTab;
        // A remembered chapter or category is restored only while still open; otherwise the
        // defaults chosen in init apply.
        if (lastChapter != null && openPathEntry(lastChapter)) chapter = lastChapter;
        if (lastCategory != null && book().categoriesSorted().stream().anyMatch(
                c -> c.id().equals(lastCategory) && BookProgress.open(c))) category = lastCategory;
        if (lastEntry != null) {
            BookData.Entry open = book().entries().get(lastEntry);
            if (open != null && BookProgress.open(book(), open)) {
                entry = lastEntry;
                cameFromPath = lastFromPath;
                if (category == null) category = open.category();
            }
        }
        // spreads() reads tab, entry and category, so the clamp must come after they are restored.
        // A remembered spread 4 on a list that now fills 3 spreads lands on spread 2.
        spread = Math.max(0, Math.min(lastSpread, spreads() - 1));
    }

    private static Object session() {
        return Minecraft.getInstance().getConnection();
    }

    private static void forgetPlace() {
        lastTab = Tab.PATH; lastChapter = null; lastCategory = null;
        lastEntry = null; lastFromPath = false; lastSpread = 0;
    }

    /** Whether the id names a Path entry that is open, or false. */
    private boolean openPathEntry(Identifier id) {
        BookData.Entry e = book().entries().get(id);
        return e != null && e.category().equals(PATH) && BookProgress.open(book(), e);
    }

    @Override
    public void removed() {
        // Keep the place in memory for the next opening of this book.
        if (kind == Kind.PACK) {
            packCategory = category;
            packEntry = entry;
            packSpread = spread;
        } else {
            lastTab = tab;
            lastChapter = chapter;
            lastCategory = category;
            lastEntry = entry;
            lastFromPath = cameFromPath;
            lastSpread = spread;
            // Held weakly so the statics do not keep a closed connection alive after the player
            // leaves.
            lastSession = new WeakReference<>(session());
        }
        super.removed();
    }

    @Override public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void tick() { ticks++; }

    // ---- Layout ---------------------------------------------------------------------

    private int listTop() { return bookTop + 8; }
    /** The lowest y a row may reach. */
    private int pageFoot() { return bookTop + BookSheet.TOP + BookSheet.TEXT_BOTTOM; }

    private BookData.Book book() { return kind == Kind.PACK ? BookLoader.PACK.current() : BookLoader.book(); }
    private String tr(@Nullable String key) { return key == null ? "" : Component.translatable(key).getString(); }

    // ---- Navigation -----------------------------------------------------------------

    private void openTab(Tab target) {
        // Clicking the tab already shown is a no-op unless an entry is open, in which case it
        // returns to that tab's list.
        if (tab == target && entry == null) return; // already here, not in an entry
        tab = target; entry = null; cameFromPath = false; spread = 0;
        layouts.clear(); flip();
    }

    /**
     * Open a knowledge entry. When reached from a Path step link, the Knowledge
     * tab is steered to the entry's category and going back returns to the Path.
     */
    private void openEntry(Identifier id) { openEntry(id, false); }

    private void openEntry(Identifier id, boolean fromPath) {
        BookData.Entry e = book().entries().get(id);
        if (e == null) return;
        if (fromPath) {
            tab = Tab.KNOWLEDGE;
            category = e.category();
            // Clearing the field fires the search responder, which nulls entry and zeroes spread,
            // so this must run before entry and spread are set below; moved after them, the link
            // would land back on the list.
            search.setValue("");
        }
        cameFromPath = fromPath;
        entry = id; spread = 0;
        layouts.clear();
        // Opening an entry by any route marks it viewed, so its row loses the unviewed mark.
        BookMemory.markViewed(id); // viewing clears the "new" mark
        flip();
    }

    private void backToList() {
        if (entry == null) return;
        if (cameFromPath) {
            // back from a page opened by a Path link returns to the Path
            cameFromPath = false;
            tab = Tab.PATH;
        }
        entry = null; spread = 0;
        layouts.clear();
        flip();
    }

    private void flip() {
        // Plays at most one page-turn sound per 6 ticks; rapid clicks or scrolls turn pages
        // silently. lastFlip starts at -100 so the first turn always sounds.
        if (ticks - lastFlip < 6L) return;
        lastFlip = ticks;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    private int spreads() {
        if (tab == Tab.PATH) return pagesFor(book().entriesOf(PATH), CHAP_TOP, CHAP_GUTTER, 0);
        if (entry != null) {
            BookData.Entry e = book().entries().get(entry);
            // an entry's pages are packed two per spread
            return e == null ? 1 : Math.max(1, (planOf(e).size() + 1) / 2);
        }
        return pagesFor(listed(), LIST_TOP, ROW_GUTTER, ROW_RESERVE);
    }

    private void turn(int delta) {
        int s = spread + delta;
        // Out-of-range turns do nothing and play no sound.
        if (s < 0 || s >= spreads()) return;
        spread = s;
        flip();
    }

    // ---- Render ---------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The hot list and hover state are rebuilt every frame; clicks use whatever the last frame
        // drew.
        this.partial = partialTick;
        hots.clear();
        hoverStack = ItemStack.EMPTY;
        hoverTip = null;

        // 1. Unselected chrome tabs behind the sheet.
        drawTabs(g, mouseX, mouseY, false);

        // 2. The spread art.
        BookSheet.drawSpread(g, bookLeft, bookTop);

        // 3. The selected chrome tab over the sheet.
        drawTabs(g, mouseX, mouseY, true);

        // 4. Contents + page-turn arrows + bookmark tabs.
        search.visible = tab == Tab.KNOWLEDGE && entry == null;
        if (tab == Tab.PATH) drawPath(g, mouseX, mouseY);
        else if (entry == null) drawKnowledge(g, mouseX, mouseY);
        else drawEntry(g, mouseX, mouseY);
        drawArrows(g, mouseX, mouseY);
        drawRibbons(g, mouseX, mouseY);
        drawHandbookKey(g, mouseX, mouseY);

        // Drawn after the contents so the field sits over its paper tag.
        if (search.visible) search.extractRenderState(g, mouseX, mouseY, partialTick);

        // An item tooltip wins over a text tip when both were noted this frame.
        if (!hoverStack.isEmpty()) g.setTooltipForNextFrame(this.font, hoverStack, mouseX, mouseY);
        else if (hoverTip != null) g.setComponentTooltipForNextFrame(this.font, hoverTip, mouseX, mouseY);
    }

    /** The chrome tabs ("Path" / "Knowledge") in two passes: behind the pages, then over them. */
    private void drawTabs(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean foreground) {
        // The tab row ends 1px below bookTop - 2, overlapping the book's top border by a pixel.
        int ty = bookTop - 2 - TAB_H + 1;
        Tab[] tabs = kind == Kind.PACK ? new Tab[]{Tab.KNOWLEDGE} : new Tab[]{Tab.PATH, Tab.KNOWLEDGE};
        String[] labels = kind == Kind.PACK
            ? new String[]{tr(book().titleKey())}
            : new String[]{tr("book.melvinia.tab.path"), tr("book.melvinia.tab.knowledge")};
        // Every tab takes the width of the widest label plus 16, at least 96. Two 96px tabs with
        // the 6px gap span 198px, so they start at bookLeft + 41.
        int w = TAB_W;
        for (String l : labels) w = Math.max(w, this.font.width(l) + 16);
        int totalW = w * tabs.length + (tabs.length - 1) * 6;
        int startX = bookLeft + (BookSheet.FULL_W - totalW) / 2;
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = tab == tabs[i];
            // Each tab is drawn and made clickable in only one of the two passes.
            if (selected != foreground) continue;
            int tx = startX + i * (w + 6);
            boolean hov = mouseX >= tx && mouseX < tx + w && mouseY >= ty && mouseY < ty + TAB_H;
            if (selected) {
                // the selected tab runs down into the page and takes the paper's tone
                seelkaTab(g, tx, ty, w, bookTop + 5, 0, 0);
                centered(g, labels[i], tx + w / 2, ty + 3, 0xFFA11F18);
            } else {
                int fillTone = hov ? BookSheet.LEATHER_LIT : BookSheet.LEATHER;
                seelkaTab(g, tx, ty, w, bookTop - 1 /* stops at the sheet's top edge */, fillTone, BookSheet.LEATHER_LIT);
                centered(g, labels[i], tx + w / 2, ty + 3, hov ? 0xFFFFFAEE : 0xFFE3D4B1);
            }
            final Tab target = tabs[i];
            hots.add(new Hot(tx, ty, w, TAB_H, () -> openTab(target), null));
        }
    }

    /**
     * A chamfered tab: a 1px outline with the two top corners cut, filled down to
     * {@code bottom}. A {@code fill} of 0 takes the sheet's paper tone column by
     * column; a non-zero {@code shade} colours the top row inside the outline.
     */
    private void seelkaTab(GuiGraphicsExtractor g, int x, int y, int w, int bottom, int fill, int shade) {
        final int EDGE = BookSheet.SEELKA_OUTLINE;
        g.fill(x + 2, y, x + w - 2, y + 1, EDGE);             // flat top edge
        g.fill(x + 1, y + 1, x + 2, y + 2, EDGE);             // top-left step
        g.fill(x + w - 2, y + 1, x + w - 1, y + 2, EDGE);     // top-right step
        g.fill(x, y + 2, x + 1, bottom, EDGE);                // left side
        g.fill(x + w - 1, y + 2, x + w, bottom, EDGE);        // right side
        for (int cx = x + 1; cx < x + w - 1; cx++) {
            // the corner columns start one row lower, under the chamfer step
            int hole = cx == x + 1 || cx == x + w - 2 ? 1 : 0;
            int top = y + 1 + hole;
            // The shade row skips the two corner columns, which start under the chamfer step
            // instead.
            if (shade != 0 && hole == 0) { g.fill(cx, y + 1, cx + 1, y + 2, shade); top = y + 2; }
            // A fill of 0 means paper, so fully transparent black cannot be asked for as a fill.
            int paper = fill != 0 ? fill : BookSheet.paperAt(cx - bookLeft);
            g.fill(cx, top, cx + 1, bottom, paper);
        }
    }

    // ---- Page turning ---------------------------------------------------------------

    /** Page-turn arrows at the bottom corners of the spread; back steps, forward advances. */
    private void drawArrows(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // lifts the arrows a little off the bottom margin
        final int ARROW_LIFT = 3;
        int backX = bookLeft + BookSheet.LEFT_X - 1;
        int nextX = bookLeft + BookSheet.FULL_W - 13 - ARROW_WIDTH + 1;
        int y = bookTop + BookSheet.FULL_H - 18 - ARROW_LIFT;
        if (spread > 0) arrow(g, backX, y, true, mouseX, mouseY);
        // The forward arrow shows only when a later spread exists.
        if (spread + 1 < spreads()) arrow(g, nextX, y, false, mouseX, mouseY);
    }

    private void arrow(GuiGraphicsExtractor g, int x, int y, boolean back, int mouseX, int mouseY) {
        boolean hov = mouseX >= x && mouseX < x + ARROW_WIDTH && mouseY >= y && mouseY < y + ARROW_HEIGHT;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, back ? (hov ? ARROW_BACK_HOT : ARROW_BACK) : (hov ? ARROW_NEXT_HOT : ARROW_NEXT), x, y, ARROW_WIDTH, ARROW_HEIGHT);
        hots.add(new Hot(x, y, ARROW_WIDTH, ARROW_HEIGHT, () -> turn(back ? -1 : 1), null));
    }

    /**
     * A small tab on the chrome row that returns to the inventory handbook.
     * Guarded by {@link HandbookClientState} so it appears only when it would work.
     */
    private void drawHandbookKey(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Pack book has no handbook key.
        if (kind == Kind.PACK || !HandbookClientState.isGuidebookBound()) return;
        final int w = 22, h = TAB_H;
        final int x = bookLeft + 10, y = bookTop - 2 - h + 1;
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        final int fill = hov ? 0xFFFFFAEE : 0xFFFFF0CB;
        seelkaTab(g, x, y, w, bookTop - 1, fill, 0);
        // the writable book at half scale
        g.pose().pushMatrix();
        g.pose().translate(x + 7, y + 3);
        g.pose().scale(0.5F, 0.5F);
        g.item(new ItemStack(Items.WRITABLE_BOOK), 0, 0);
        g.pose().popMatrix();
        Component label = Component.translatable("book.melvinia.to_handbook");
        hots.add(new Hot(x, y, w, h, this::openHandbook, label));
        if (hov) hoverTip = List.of(label);
    }

    private void openHandbook() {
        final Minecraft mc = Minecraft.getInstance();
        InventoryPanelHelper.openHandbookNext();
        if (mc.player != null) mc.gui.setScreen(new InventoryScreen(mc.player));
    }

    /**
     * The bookmark column down the right outer margin: every saved entry as a
     * tab (its icon; hover it for the name), then - when the open entry is not
     * yet bookmarked and there is room - a blank tab that adds it. Click a saved
     * tab to open it; on the open entry its own tab removes the bookmark.
     */
    private void drawRibbons(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (kind == Kind.PACK) return; // bookmarks belong to the guide book only
        final int x = bookLeft + BookSheet.FULL_W - 5, y0 = bookTop + 18, w = BookSheet.RIBBON_W, h = BookSheet.RIBBON_H;
        final java.util.List<Identifier> saved = BookMemory.bookmarks();
        int row = 0;
        for (Identifier id : saved) {
            BookData.Entry e = book().entries().get(id);
            // Bookmarks whose entry no longer exists are skipped and take no row.
            if (e == null) continue;
            int y = y0 + row * 16;
            boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            BookSheet.drawUnblended(g, x, y, BookSheet.RIBBON_U + (hov ? 18 : 0), BookSheet.RIBBON_SET_V, BookSheet.RIBBON_W, h);
            drawIconHalf(g, e.icon(), x + (hov ? 4 : 2), y + 3);
            boolean onThis = id.equals(entry);
            Component tip = onThis
                ? Component.translatable("book.melvinia.bookmark.remove")
                : Component.literal(tr(e.nameKey()));
            hots.add(new Hot(x, y, w, h, onThis
                ? () -> BookMemory.toggleBookmark(id, MAX_BOOKMARKS)
                : () -> { tab = Tab.KNOWLEDGE; category = e.category(); openEntry(id); }, tip));
            if (hov) hoverTip = List.of(tip);
            // At most 10 tabs, 16px apart, so the column spans up to 160px below y0.
            if (++row >= MAX_BOOKMARKS) break;
        }
        // The add tab shows only while fewer than MAX_BOOKMARKS saved tabs are drawn.
        if (entry != null && row < MAX_BOOKMARKS && !BookMemory.isBookmarked(entry)) {
            int y = y0 + row * 16;
            boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            BookSheet.drawUnblended(g, x, y, BookSheet.RIBBON_U + (hov ? 18 : 0), BookSheet.RIBBON_EMPTY_V, BookSheet.RIBBON_W, h);
            Component tip = Component.translatable("book.melvinia.bookmark.add");
            final Identifier here = entry;
            hots.add(new Hot(x, y, w, h, () -> BookMemory.toggleBookmark(here, MAX_BOOKMARKS), tip));
            if (hov) hoverTip = List.of(tip);
        }
    }

    // ---- Path contents (left page: the chapter list) --------------------------------

    /** One laid-out text row: pre-wrapped lines in a vertically centred cell. */
    private record Row(List<FormattedCharSequence> lines, int height, int textTop) { }

    /** Wrap a row the way every list in the book does: the page width MINUS an indent
     *  and MINUS the right-hand {@code reserve}, at least one line tall, vertically
     *  centred in a cell at least {@code minHeight} tall. */
    private Row rowOf(String text, int indent, int reserve, int minHeight) {
        // Rows wrap at the 116px page width minus indent and reserve. An entry row (indent 12,
        // reserve 10) wraps at 94px; two lines give a block of 18, a height of 20 and a text top
        // of 1. A one-line category row with minHeight 18 is 18 tall with its text 4px down.
        List<FormattedCharSequence> lines = this.font.split(Component.literal(text), BookSheet.PAGE_W - indent - reserve);
        int block = Math.max(1, lines.size()) * BookSheet.LINE_H;
        int height = Math.max(minHeight, block + 2);
        return new Row(lines, height, (height - block) / 2);
    }

    // The chosen row is highlighted with an accent bar at its left edge.
    private void chosenRow(GuiGraphicsExtractor g, int x, int ry, int h) {
        g.fill(x - 3, ry, x + BookSheet.PAGE_W + 3, ry + h, BookSheet.PAPER_BAND);
        g.fill(x - 3, ry, x - 1, ry + h, 0xFFA11F18);
    }

    private void hoverRow(GuiGraphicsExtractor g, int x, int ry, int h) {
        g.fill(x - 3, ry, x + BookSheet.PAGE_W + 3, ry + h, BookSheet.HOVER_WASH);
    }

    private void drawRow(GuiGraphicsExtractor g, Row row, int x, int ry, int indent, int color) {
        for (int i = 0; i < row.lines().size(); i++) {
            g.text(this.font, row.lines().get(i), x + indent, ry + row.textTop() + i * BookSheet.LINE_H, TextInk.opaque(color), false);
        }
    }

    /** The entry's name as its row reads: optional entries wear a tag. */
    private String rowName(BookData.Entry e) {
        String base = tr(e.nameKey());
        if (!e.optional()) return base;
        return base + "  " + tr(e.unfinished()
            ? "book.melvinia.optional_unfinished" : "book.melvinia.optional");
    }

    /** The index of the first row on spread {@code s}, found by re-walking the
     *  pages before it exactly as they are filled, so the number of spreads
     *  ({@link #pagesFor}) agrees with what is drawn. */
    private int firstOn(List<BookData.Entry> entries, int s, int offset, int indent, int reserve) {
        int start = 0;
        for (int i = 0; i < s; i++) start = afterPage(entries, start, offset, indent, reserve);
        return start;
    }

    /** The index of the first row that no longer fits the page starting at {@code start}. */
    private int afterPage(List<BookData.Entry> entries, int start, int offset, int indent, int reserve) {
        int rowY = listTop() + offset;
        int i = start;
        while (i < entries.size()) {
            Row row = rowOf(rowName(entries.get(i)), indent, reserve, 0);
            if (rowY + row.height() > pageFoot()) break;
            rowY += row.height();
            i++;
        }
        // a page always carries at least one row, so the walk always advances
        return Math.max(i, start + 1);
    }

    /** How many pages a list fills. */
    private int pagesFor(List<BookData.Entry> entries, int offset, int indent, int reserve) {
        int pages = 0;
        int i = 0;
        while (i < entries.size()) { i = afterPage(entries, i, offset, indent, reserve); pages++; }
        return Math.max(1, pages);
    }

    /** The first Path chapter that is open but not complete. */
    @Nullable
    private BookData.Entry nextChapter() {
        for (BookData.Entry e : book().entriesOf(PATH)) {
            if (!BookProgress.open(book(), e)) continue;
            if (BookProgress.complete(e)) continue;
            return e;
        }
        return null;
    }

    /** Steps done and steps total across all Path chapters. */
    private int[] pathTally() {
        int met = 0, total = 0;
        for (BookData.Entry e : book().entriesOf(PATH)) {
            int[] t = BookProgress.tally(e);
            met += t[0]; total += t[1];
        }
        return new int[]{met, total};
    }

    /** Left page: a progress gauge over the chapter chooser, with marks for complete
     *  chapters and the next chapter. Right page: the chosen chapter's steps as a
     *  checklist, the first unfinished step marked; a step with a link opens that
     *  entry (hovering it shows the entry's name). */
    private void drawPath(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int L = bookLeft + BookSheet.LEFT_X;
        int ty = listTop();
        int R = bookLeft + BookSheet.RIGHT_X;
        int ry = listTop();

        // -- progress gauge over the chapter list --
        int[] tally = pathTally();
        centered(g, tr("book.melvinia.progress").replace("{done}", String.valueOf(tally[0]))
            .replace("{total}", String.valueOf(tally[1])), L + 58, ty + 1, BookSheet.INK_BODY);
        int bx = L + 8, by = ty + 12, bw = 100, bh = 5;
        keyOutline(g, bx, by, bw, bh);
        g.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, 0xFFE3D4B1);
        // Skips the fill when there are no steps, avoiding a division by zero. Otherwise the 98px
        // interior is filled by ratio: 7 of 20 steps gives round(98 * 0.35) = 34px.
        if (tally[1] > 0) {
            int filled = Math.round((bw - 2) * ((float) tally[0] / tally[1]));
            g.fill(bx + 1, by + 1, bx + 1 + filled, by + bh - 1, 0xFF306830);
            g.fill(bx + 1, by + 1, bx + 1 + filled, by + 2, 0xFF488440); // a lighter top line on the fill
        }
        List<BookData.Entry> chapters = book().entriesOf(PATH);
        BookData.Entry marked = nextChapter();
        int cy = ty + CHAP_TOP;
        // Each spread shows one page of chapters on the left; firstOn skips the chapters that
        // filled earlier spreads.
        for (int i = firstOn(chapters, spread, CHAP_TOP, CHAP_GUTTER, 0); i < chapters.size(); i++) {
            BookData.Entry e = chapters.get(i);
            boolean open = BookProgress.open(book(), e);
            // The indent here is LIST_MARGIN + 4 = 12, which must equal CHAP_GUTTER, the value
            // spreads() measures with; if they differ, rows wrap differently from the page walk.
            Row row = rowOf(rowName(e), LIST_MARGIN + 4, 0, 0);
            if (cy + row.height() > pageFoot()) break;
            boolean current = e.id().equals(chapter);
            boolean hov = mouseX >= L && mouseX < L + BookSheet.PAGE_W && mouseY >= cy && mouseY < cy + row.height();
            if (current) chosenRow(g, L, cy, row.height()); else if (hov) hoverRow(g, L, cy, row.height());
            // complete chapters and the next chapter each wear a mark
            boolean done = BookProgress.complete(e);
            // A complete chapter shows the complete mark even if it is also the next chapter.
            int mark = done ? BookSheet.MARK_DONE_U : marked != null && marked.id().equals(e.id()) ? BookSheet.MARK_WAITING_U : -1;
            if (mark >= 0) BookSheet.mark(g, L + 1, cy + row.textTop(), mark);
            drawRow(g, row, L, cy, LIST_MARGIN + 4, open ? BookSheet.INK_BODY : BookSheet.INK_LOCKED);
            final Identifier id = e.id();
            hots.add(new Hot(L, cy, BookSheet.PAGE_W, row.height(), () -> {
                chapter = id;
                layouts.clear();
                flip();
            }, null));
            cy += row.height();
        }

        BookData.Entry open = chapter == null ? null : book().entries().get(chapter);
        if (open == null) return;
        // RIGHT: the title (wrapped) over the steps below.
        int th = centeredWrapped(g, tr(open.nameKey()), R, ry, BookSheet.INK_HEADER);
        BookSheet.separator(g, R, ry + th + 3);
        int y = ry + th + 13;
        boolean curtained = false;
        for (BookData.Step step : open.steps()) {
            // A step with no advancement never counts as done.
            boolean satisfied = step.advancement() != null && BookProgress.done(step.advancement());
            // Only the first unsatisfied step is marked; curtained stays set for the rest of the
            // loop.
            boolean curtains = !satisfied && !curtained;
            if (curtains) curtained = true;
            // Step text starts at R + 20, after the mark and the checkbox, so it wraps at 116 - 20
            // = 96. The key is the step's text key alone, so chapters sharing a step share one
            // layout.
            BookTextLayout sl = layout("step:" + step.textKey(), tr(step.textKey()), 96);
            int lines = Math.max(1, sl.lines());
            int h = lines * BookSheet.LINE_H + 2;
            boolean step_hov = step.link() != null && mouseX >= R && mouseX < R + BookSheet.PAGE_W
                && mouseY >= y - 1 && mouseY < y - 1 + h;
            if (step_hov) hoverRow(g, R, y - 1, h);
            // the first unfinished step is marked with a "»"
            if (curtains) g.text(this.font, "»", R, y, 0xFFA11F18, false);
            BookSheet.draw(g, R + 8, y, BookSheet.BOX_U + (satisfied ? 9 : 0), BookSheet.BOX_V, BookSheet.BOX_SIZE, BookSheet.BOX_SIZE);
            sl.draw(g, this.font, R + 20, y, 0, lines, mouseX, mouseY);
            if (step.link() != null) {
                final Identifier target = step.link();
                BookData.Entry targetEntry = book().entries().get(target);
                hots.add(new Hot(R, y - 1, BookSheet.PAGE_W, h, () -> openEntry(target, true), targetEntry == null ? null : Component.literal(tr(targetEntry.nameKey()))));
                if (step_hov && targetEntry != null) hoverTip = List.of(Component.literal(tr(targetEntry.nameKey())));
            }
            // Two pixels more than the hover height h, leaving a gap between steps.
            y += lines * BookSheet.LINE_H + 4;
        }
        // checklist page text follows the steps (same right column)
        for (BookData.Page p : open.pages()) {
            if (!(p instanceof BookData.ChecklistPage cp) || cp.textKey() == null) continue;
            BookTextLayout tl = layout("chapter:" + open.id(), tr(cp.textKey()), BookSheet.PAGE_W);
            // Lines that fit between the text top and the page foot, never negative.
            int fits = Math.max(0, (pageFoot() - (y + 4)) / BookSheet.LINE_H);
            tl.draw(g, this.font, R, y + 4, 0, fits, mouseX, mouseY);
        }
    }

    // ---- Knowledge tab: categories (left) + entries (right) -------------------------

    private List<BookData.Entry> listed() {
        // The query is lower-cased and trimmed; entry words are compared as stored, so only words
        // stored in lower case can match.
        final String q = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT).trim();
        List<BookData.Entry> out = new ArrayList<>();
        if (!q.isEmpty()) {
            // A search spans every category except the Path and ignores the browsed category.
            for (BookData.Entry e : book().entries().values()) {
                if (e.category().equals(PATH)) continue;
                if (e.secret() && !BookProgress.open(book(), e)) continue;
                boolean hit = tr(e.nameKey()).toLowerCase(Locale.ROOT).contains(q);
                if (!hit) for (String wd : e.words()) if (wd.contains(q)) { hit = true; break; }
                // Fall back to the names of the items spotlighted on the entry's pages.
                if (!hit) pages: for (BookData.Page page : e.pages()) {
                    if (page instanceof BookData.SpotlightPage sp) {
                        for (ItemStack st : sp.items()) if (st.getHoverName().getString().toLowerCase(Locale.ROOT).contains(q)) { hit = true; break pages; }
                    }
                }
                if (hit) out.add(e);
            }
            // Results are sorted by translated name; category lists keep the book's order.
            out.sort(Comparator.comparing(e -> tr(e.nameKey())));
            return out;
        }
        if (category == null) return out;
        for (BookData.Entry e : book().entriesOf(category)) {
            if (e.secret() && !BookProgress.open(book(), e)) continue; // secrets stay hidden until open
            out.add(e);
        }
        return out;
    }

    /** Left page: the search field over the category list. Right page: the entry
     *  list for the current category or the search matches, then the category's
     *  description if there is room. */
    private void drawKnowledge(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int L = bookLeft + BookSheet.LEFT_X;
        int ty = listTop();
        int R = bookLeft + BookSheet.RIGHT_X;
        int ry = listTop();

        // -- search field (inset on its paper tag) --
        int sx = L + 8;
        BookSheet.draw(g, sx, ty, BookSheet.WELL_U, BookSheet.WELL_V, BookSheet.WELL_W, BookSheet.WELL_H);
        search.setX(sx + 4);
        search.setY(ty + 2);
        // hint text while the field is empty and unfocused
        if (search.getValue().isEmpty() && !search.isFocused()) {
            g.text(this.font, tr("book.melvinia.search"), sx + 4, ty + 2, BookSheet.INK_SOFT, false);
        }

        boolean searching = !search.getValue().isEmpty();
        List<BookData.Entry> list = listed();

        int cy = ty + 18;
        for (BookData.Category c : book().categoriesSorted()) {
            if (c.id().equals(PATH)) continue;
            boolean open = BookProgress.open(c);
            // An unopened category still shows, greyed, unless it is secret.
            if (!open && c.secret()) continue;
            Row row = rowOf(tr(c.nameKey()), CAT_GUTTER, 0, 18);
            // The category list does not run onto later spreads; rows past the page foot are left
            // out.
            if (cy + row.height() > pageFoot()) break;
            boolean selected = !searching && c.id().equals(category);
            boolean hov = mouseX >= L && mouseX < L + BookSheet.PAGE_W && mouseY >= cy && mouseY < cy + row.height();
            if (selected) chosenRow(g, L, cy, row.height()); else if (hov) hoverRow(g, L, cy, row.height());
            drawIcon(g, c.icon(), L + 1, cy + (row.height() - 16) / 2);
            drawRow(g, row, L, cy, CAT_GUTTER, open ? BookSheet.INK_BODY : BookSheet.INK_LOCKED);
            final Identifier id = c.id();
            hots.add(new Hot(L, cy, BookSheet.PAGE_W, row.height(), () -> {
                category = id;
                search.setValue("");
                spread = 0;
                flip();
            }, null));
            cy += row.height() + 2;
        }

        // RIGHT: the entry column - a heading (the match count while searching,
        // else the category name), then the rows.
        if (searching) {
            String heading = list.isEmpty() ? tr("book.melvinia.no_results")
                : tr("book.melvinia.results").replace("{count}", String.valueOf(list.size()));
            g.text(this.font, heading, R, ry, BookSheet.INK_SOFT, false);
        } else {
            BookData.Category cat = category == null ? null : book().categories().get(category);
            if (cat != null) centered(g, tr(cat.nameKey()), R + 58, ry, BookSheet.INK_HEADER);
        }
        BookSheet.separator(g, R, ry + 12);
        // LIST_TOP (20) goes to the page walk as its top offset and must equal the 20 added to ry
        // here, since ry is listTop().
        int listY = drawRows(g, list, LIST_TOP, R, ry + 20, mouseX, mouseY);

        // the category description fills the space below, if at least two lines fit
        if (!searching && category != null) {
            BookData.Category cat = book().categories().get(category);
            int descY = listY + 6;
            int fits = Math.max(0, (pageFoot() - descY) / BookSheet.LINE_H);
            // The description is drawn only when at least two 9px lines fit above the page foot.
            if (cat != null && fits >= 2) {
                layout("cat:" + cat.id(), tr(cat.descKey()), BookSheet.PAGE_W)
                    .draw(g, this.font, R, descY, 0, fits, mouseX, mouseY);
            }
        }
    }

    /**
     * The clickable entry rows of the current spread, each with its half-size icon
     * and a mark when not yet viewed. Returns the y below the last row drawn.
     */
    private int drawRows(GuiGraphicsExtractor g, List<BookData.Entry> entries, int gutter, int x, int y0, int mouseX, int mouseY) {
        int cy = y0;
        for (int i = firstOn(entries, spread, gutter, ROW_GUTTER, ROW_RESERVE); i < entries.size(); i++) {
            BookData.Entry e = entries.get(i);
            boolean unlocked = BookProgress.open(book(), e);
            // LIST_MARGIN + 4 = 12 must equal ROW_GUTTER, and ROW_RESERVE must match what
            // spreads() passes, so the rows wrap as pagesFor counted them.
            Row row = rowOf(rowName(e), LIST_MARGIN + 4, ROW_RESERVE, 0);
            if (cy + row.height() > pageFoot()) break;
            boolean hov = mouseX >= x && mouseX < x + BookSheet.PAGE_W && mouseY >= cy && mouseY < cy + row.height();
            if (hov) hoverRow(g, x, cy, row.height());
            drawIconHalf(g, e.icon(), x + 1, cy + row.textTop());
            drawRow(g, row, x, cy, LIST_MARGIN + 4, unlocked ? BookSheet.INK_BODY : BookSheet.INK_LOCKED);
            // unviewed rows wear a mark in the reserved column
            if (!BookMemory.isViewed(e.id())) BookSheet.mark(g, x + BookSheet.PAGE_W - 9, cy + row.textTop(), BookSheet.MARK_UNREAD_U);
            final Identifier id = e.id();
            hots.add(new Hot(x, cy, BookSheet.PAGE_W, row.height(), () -> openEntry(id), null));
            cy += row.height();
        }
        return cy;
    }

    // ---- Entry pages ----------------------------------------------------------------
    // An entry's pages are laid out by BookFlow into page columns, two per spread; a
    // page's head (title, item, grid, picture, ...) is drawn whole and its body text
    // may continue on following columns.

    private record Piece(BookData.Page page, int index, boolean head, int fromLine, int lines, int y) { }

    /** The laid-out body text of a page, or {@code null} when it has none. */
    @Nullable private BookTextLayout bodyLayout(BookData.Entry entry, BookData.Page page, int pageIndex) {
        String key = bodyKeyOf(page);
        if (key == null) return null;
        return layout(entry.id() + "#" + pageIndex, tr(key), BookSheet.PAGE_W);
    }

    /** The flow plan ({@link BookFlow}) of an entry's pages: a list of page columns,
     *  each holding the pieces drawn on it. */
    private List<List<Piece>> planOf(BookData.Entry entry) {
        List<BookData.Page> pages = pagesOf(entry);
        List<BookFlow.Shape> shapes = new ArrayList<>(pages.size());
        for (int i = 0; i < pages.size(); i++) {
            BookTextLayout l = bodyLayout(entry, pages.get(i), i);
            shapes.add(new BookFlow.Shape(bodyTop(entry, pages.get(i), i), l == null ? 0 : l.lines()));
        }
        List<List<Piece>> plan = new ArrayList<>();
        // The loop variable shadows the spread field; here it is one page column of the plan. 144
        // is the page height and 9 the line height, matching the draw code.
        for (List<BookFlow.Slot> spread : BookFlow.plan(shapes, BookSheet.TEXT_BOTTOM, BookSheet.LINE_H, 6)) {
            List<Piece> drawn = new ArrayList<>(spread.size());
            // s.shape() is the index into pages, so each piece keeps its page's index for headings
            // and layout keys.
            for (BookFlow.Slot s : spread) drawn.add(new Piece(pages.get(s.shape()), s.shape(), s.head(), s.fromLine(), s.lines(), s.y()));
            plan.add(drawn);
        }
        return plan;
    }

    /** A revealed spoiler stands for its inner page; an unrevealed one stays a cover. */
    private BookData.Page real(BookData.Page page) {
        // Recurses, so a revealed spoiler inside a revealed spoiler unwraps fully.
        if (page instanceof BookData.SpoilerPage sp && BookMemory.isRevealed(sp.id())) return real(sp.inner());
        return page;
    }

    /** The body text key of a page ({@code null} = the page has none; an
     *  unrevealed spoiler has none). */
    @Nullable private String bodyKeyOf(BookData.Page page) {
        BookData.Page p = real(page);
        if (p instanceof BookData.SpoilerPage) return null;
        if (p instanceof BookData.TextPage t) return t.textKey();
        if (p instanceof BookData.SpotlightPage sp) return sp.textKey();
        if (p instanceof BookData.CraftingPage cp) return cp.textKey();
        if (p instanceof BookData.SmeltingPage sm) return sm.textKey();
        if (p instanceof BookData.EntityPage en) return en.textKey();
        if (p instanceof BookData.ImagePage im) return im.textKey();
        if (p instanceof BookData.DiagramPage dg) return dg.textKey();
        if (p instanceof BookData.ChecklistPage cl) return cl.textKey();
        return null;
    }

    /**
     * Where a page's body starts below the page top, from the same metrics
     * {@link #drawPage} draws with.
     */
    private int bodyTop(BookData.Entry entry, BookData.Page page, int pageIndex) {
        BookData.Page p = real(page);
        // An unrevealed cover fills its whole page.
        if (p instanceof BookData.SpoilerPage) return BookSheet.TEXT_BOTTOM;
        if (p instanceof BookData.TextPage) return headHeight(headingOf(entry, page, pageIndex));
        if (p instanceof BookData.SpotlightPage sp) return SPOTLIGHT_BODY + spotExtraLines(entry, sp, pageIndex) * BookSheet.LINE_H;
        if (p instanceof BookData.EntityPage) return 118;
        if (p instanceof BookData.CraftingPage cp) return 12 + 78 + (cp.recipe2() != null ? 78 : 0) + 4;
        if (p instanceof BookData.SmeltingPage sm) return 12 + 48 + (sm.recipe2() != null ? 48 : 0) + 4;
        if (p instanceof BookData.ImagePage im) return (im.titleKey() != null ? 12 : 0) + 106;
        if (p instanceof BookData.DiagramPage dg) // heading, stage, then the body below
            return headHeight(headingOf(entry, page, pageIndex)) + diagramHeight(entry, dg, pageIndex) + 4;
        if (p instanceof BookData.ChecklistPage cl) {
            int h = headHeight(headingOf(entry, page, pageIndex));
            for (BookData.Step step : cl.steps()) h += Math.max(1, stepLayout(entry, pageIndex, step).lines()) * BookSheet.LINE_H + 3;
            return h + 2;
        }
        return 0;
    }

    private int diagramHeight(BookData.Entry entry, BookData.DiagramPage page, int pageIndex) {
        int full = BookDiorama.height(page.diagram());
        // The full stage when the body text fits below it on the page; otherwise the
        // stage shrinks, by at most 30px and never below 40px.
        if (page.textKey() == null) return full;
        int diaryTop = BookSheet.TEXT_BOTTOM - headHeight(headingOf(entry, page, pageIndex)) - 4;
        // Uses the same cache key and width as bodyLayout, so the measured line count matches the
        // body that is drawn.
        int diary = layout(entry.id() + "#" + pageIndex, tr(page.textKey()), BookSheet.PAGE_W).lines() * BookSheet.LINE_H;
        int room = diaryTop - diary;
        if (room >= full) return full;
        return Math.max(full - 30, Math.max(40, room));
    }

    private List<BookData.Page> pagesOf(BookData.Entry entry) {
        List<BookData.Page> out = new ArrayList<>();
        for (BookData.Page p : entry.pages()) {
            // relations pages are not drawn as entry pages; gated pages wait for their advancement
            if (p instanceof BookData.RelationsPage) continue;
            if (p.gate() != null && !BookProgress.done(p.gate())) continue;
            out.add(p);
        }
        return out;
    }

    private void drawEntry(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        BookData.Entry current = entry == null ? null : book().entries().get(entry);
        // The open entry has left the book, so the screen falls back to the list.
        if (current == null) { entry = null; return; }

        // "« Back" above the left page
        String arrow = "«";
        String txt = arrow + " " + tr("book.melvinia.back");
        int bb_w = this.font.width(txt) + 6;
        int bb_x = bookLeft + BookSheet.LEFT_X - 2;
        int bb_y = bookTop + 6;
        boolean bb_hov = mouseX >= bb_x && mouseX < bb_x + bb_w && mouseY >= bb_y && mouseY < bb_y + 10;
        if (bb_hov) g.fill(bb_x, bb_y, bb_x + bb_w, bb_y + 10, BookSheet.HOVER_WASH);
        g.text(this.font, arrow, bb_x + 3, bb_y + 1, 0xFFA11F18, false);
        g.text(this.font, txt.substring(arrow.length()), bb_x + 3 + this.font.width(arrow), bb_y + 1, BookSheet.INK_BODY, false);
        hots.add(new Hot(bb_x, bb_y, bb_w, 10, this::backToList, null));

        // Two page columns per spread.
        List<List<Piece>> plan = planOf(current);
        // Spread n shows plan columns 2n and 2n + 1; the right page stays blank when the plan has
        // an odd count.
        int first = spread * 2;
        int second = first + 1;

        if (first < plan.size()) {
            drawBookPage(g, current, plan.get(first), first, bookLeft + BookSheet.LEFT_X, bookTop + BookSheet.TOP, mouseX, mouseY);
        }
        if (second < plan.size()) {
            drawBookPage(g, current, plan.get(second), second, bookLeft + BookSheet.RIGHT_X, bookTop + BookSheet.TOP, mouseX, mouseY);
        }
    }

    /** One page column of an entry, with its page number at the foot. */
    private void drawBookPage(GuiGraphicsExtractor g, BookData.Entry current, List<Piece> column, int pageNo,
                              int x, int y0, int mouseX, int mouseY) {
        // The number sits just below the 144px body area.
        centered(g, String.valueOf(pageNo + 1), x + 58, y0 + BookSheet.PAGE_NUM_Y, BookSheet.INK_SOFT);
        for (Piece part : column) {
            if (part.head()) {
                drawPage(g, current, part.page(), part.index(), x, y0 + part.y(), mouseX, mouseY, part.lines());
            } else {
                BookTextLayout layout = bodyLayout(current, part.page(), part.index());
                if (layout == null) continue;
                layout.draw(g, this.font, x, y0 + part.y(), part.fromLine(), part.lines(), mouseX, mouseY);
                var run = layout.hit(x, y0 + part.y(), part.fromLine(), part.lines(), mouseX, mouseY);
                if (run != null && run.style().tooltip() != null) hoverTip = List.of(Component.literal(run.style().tooltip()));
            }
        }
    }

    /** Draw a page's head (its title, spotlight item, recipe grids, ...) and the
     *  first {@code lines} rows of its body. */
    private void drawPage(GuiGraphicsExtractor g, BookData.Entry current, BookData.Page page, int pageIndex,
                          int x, int y0, int mouseX, int mouseY, int lines) {
        if (page instanceof BookData.SpoilerPage sp && !BookMemory.isRevealed(sp.id())) {
            drawCover(g, current, sp, pageIndex, x, y0, mouseX, mouseY);
            return;
        }
        BookData.Page p = real(page);
        if (p instanceof BookData.TextPage) {
            int y = y0 + drawHeading(g, headingOf(current, p, pageIndex), x, y0);
            body(g, current, p, pageIndex, x, y, mouseX, mouseY, lines);
        } else if (p instanceof BookData.SpotlightPage sp) {
            // Shows one item per 20 ticks, cycling through the list.
            ItemStack item = sp.items().get((ticks / 20) % sp.items().size());
            // After page 0 the heading falls back to the current item's name, so it changes each
            // time the item cycles.
            drawHeading(g, pageIndex == 0 ? headingOf(current, p, pageIndex)
                : new Heading(sp.titleKey() != null ? tr(sp.titleKey()) : item.getHoverName().getString(), false), x, y0);
            int y = y0 + SPOTLIGHT_BODY + spotExtraLines(current, sp, pageIndex) * BookSheet.LINE_H;
            // The item sits 2px under the 12px heading line, centred in the 116px column (58 - 8),
            // and moves down one line per extra heading line, like the body.
            int ix = x + 58 - 8, iy = y0 + 12 + 2 + spotExtraLines(current, sp, pageIndex) * BookSheet.LINE_H;
            g.item(item, ix, iy);
            if (mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16) hoverStack = item;
            body(g, current, p, pageIndex, x, y, mouseX, mouseY, lines);
        } else if (p instanceof BookData.CraftingPage cp) {
            // The grid's title is drawn 12px above y, inside this reserved row.
            int y = y0 + 12; // room for the grid's title row
            int h = crafting(g, cp.recipe(), x, y, cp.titleKey(), mouseX, mouseY);
            // A second recipe gets no title of its own, so crafting falls back to its result's
            // name.
            if (cp.recipe2() != null) h += crafting(g, cp.recipe2(), x, y + h, null, mouseX, mouseY);
            body(g, current, p, pageIndex, x, y + h + 4, mouseX, mouseY, lines);
        } else if (p instanceof BookData.SmeltingPage sm) {
            int y = y0 + 12;
            int h = smelting(g, sm.recipe(), x, y, sm.titleKey(), mouseX, mouseY);
            if (sm.recipe2() != null) h += smelting(g, sm.recipe2(), x, y + h, null, mouseX, mouseY);
            body(g, current, p, pageIndex, x, y + h + 4, mouseX, mouseY, lines);
        } else if (p instanceof BookData.EntityPage ep) {
            creature(g, ep, x, y0, mouseX, mouseY);
            body(g, current, p, pageIndex, x, y0 + 118, mouseX, mouseY, lines);
        } else if (p instanceof BookData.ImagePage iv) {
            int y = y0;
            if (iv.titleKey() != null) {
                centered(g, tr(iv.titleKey()), x + 58, y, BookSheet.INK_HEADER);
                y += 12;
            }
            // Cycles through the images every 60 ticks.
            Identifier tex = iv.images().get((ticks / 60) % iv.images().size()); // ~3s per slide
            int ix = x + 58 - 50, iy = y;
            if (iv.border()) g.fill(ix - 1, iy - 1, ix + 101, iy + 101, 0xFF7A6A52);
            // The image is drawn at a fixed 100 x 100, centred in the 116px column.
            g.blit(RenderPipelines.GUI_TEXTURED, tex, ix, iy, 0.0F, 0.0F, 100, 100, 100, 100);
            body(g, current, p, pageIndex, x, iy + 106, mouseX, mouseY, lines);
        } else if (p instanceof BookData.DiagramPage dg) {
            int hh = drawHeading(g, headingOf(current, p, pageIndex), x, y0);
            int dh = diagramHeight(current, dg, pageIndex);
            BookDiorama.draw(g, dg.diagram(), x, y0 + hh, BookSheet.PAGE_W, dh, ticks + partial);
            body(g, current, p, pageIndex, x, y0 + hh + dh + 4, mouseX, mouseY, lines);
        } else if (p instanceof BookData.ChecklistPage cl) {
            int y = y0 + drawHeading(g, headingOf(current, p, pageIndex), x, y0);
            for (BookData.Step step : cl.steps()) {
                boolean satisfied = step.advancement() != null && BookProgress.done(step.advancement());
                BookSheet.draw(g, x, y, BookSheet.BOX_U + (satisfied ? 9 : 0), BookSheet.BOX_V, BookSheet.BOX_SIZE, BookSheet.BOX_SIZE);
                BookTextLayout sl = stepLayout(current, pageIndex, step);
                int stepLines = Math.max(1, sl.lines());
                sl.draw(g, this.font, x + 12, y, 0, stepLines, mouseX, mouseY);
                y += stepLines * BookSheet.LINE_H + 3;
            }
            body(g, current, p, pageIndex, x, y + 2, mouseX, mouseY, lines);
        }
    }

    /** A spoiler cover: the page's heading, a "show" button that reveals it, and
     *  the body drawn as runes beneath. */
    private void drawCover(GuiGraphicsExtractor g, BookData.Entry current, BookData.SpoilerPage sp, int pageIndex,
                           int x, int y0, int mouseX, int mouseY) {
        // the inner page's own title if it has one; a spoiler on page 0 carries the entry's name
        BookData.Page revealed = sp.inner();
        String coverTitle =
            revealed instanceof BookData.TextPage t && t.titleKey() != null ? tr(t.titleKey())
            : revealed instanceof BookData.DiagramPage d && d.titleKey() != null ? tr(d.titleKey())
            : pageIndex == 0 ? tr(current.nameKey())
            : tr("book.melvinia.spoiler.title");
        int y = y0 + drawHeading(g, new Heading(coverTitle, pageIndex == 0), x, y0);
        // the reveal button
        String show = tr("book.melvinia.spoiler.show");
        int kw = this.font.width(show) + 14, kh = 14;
        int kx = x + (BookSheet.PAGE_W - kw) / 2, ky = y;
        boolean hov = mouseX >= kx && mouseX < kx + kw && mouseY >= ky && mouseY < ky + kh;
        g.fill(kx, ky, kx + kw, ky + kh, hov ? 0xFFFFFAEE : 0xFFFFF0CB);
        keyOutline(g, kx, ky, kw, kh);
        g.text(this.font, show, kx + 7, ky + 3, TextInk.opaque(hov ? 0xFF1C1410 : 0xFFA11F18), false);
        final String pageId = sp.id();
        // Clearing the layouts makes the revealed body re-measure, since bodyTop and bodyKeyOf
        // change once the page is revealed.
        hots.add(new Hot(kx, ky, kw, kh, () -> { BookMemory.reveal(pageId); layouts.clear(); flip(); }, null));
        int over = y + (kh + 6);
        // the hidden body, drawn as runes
        String bodyKey = bodyKeyOf(revealed);
        if (bodyKey != null) {
            BookTextLayout layout = layout(current.id() + "#" + pageIndex, tr(bodyKey), BookSheet.PAGE_W);
            // Only the lines left below the button within the 144px page are drawn.
            int linesFit = Math.max(0, (BookSheet.TEXT_BOTTOM - (over - y0)) / BookSheet.LINE_H);
            layout.drawRunic(g, this.font, x, over, 0, linesFit);
        }
    }

    /** A 1px outline. */
    private static void keyOutline(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        final int INK = 0xFF9B8A6E;
        g.fill(x, y, x + w, y + 1, INK);
        g.fill(x, y + h - 1, x + w, y + h, INK);
        g.fill(x, y, x + 1, y + h, INK);
        g.fill(x + w - 1, y, x + w, y + h, INK);
    }

    private record Heading(String text, boolean entry) { }

    /** The first page wears the entry's name; later pages their own title, if any. */
    private Heading headingOf(BookData.Entry entry, BookData.Page page, int pageIndex) {
        if (pageIndex == 0) return new Heading(tr(entry.nameKey()), true);
        BookData.Page real = real(page);
        String t = real instanceof BookData.TextPage x ? tr(x.titleKey())
            : real instanceof BookData.SpotlightPage x ? tr(x.titleKey())
            : real instanceof BookData.DiagramPage x ? tr(x.titleKey())
            : real instanceof BookData.ChecklistPage x ? tr(x.titleKey())
            : real instanceof BookData.ImagePage x ? tr(x.titleKey())
            : real instanceof BookData.RelationsPage x ? tr(x.titleKey())
            : "";
        return new Heading(t == null ? "" : t, false);
    }

    /** How many extra lines a spotlight page's heading takes beyond its first: the
     *  entry name on page 0, else the page title, else the longest item name. */
    private int spotExtraLines(BookData.Entry entry, BookData.SpotlightPage sp, int pageIndex) {
        int longest = 1;
        if (pageIndex == 0) {
            longest = titleLines(tr(entry.nameKey())).size();
        } else if (sp.titleKey() != null) {
            longest = sectionLines(tr(sp.titleKey())).size();
        } else {
            for (ItemStack s : sp.items()) longest = Math.max(longest, sectionLines(s.getHoverName().getString()).size());
        }
        return Math.max(0, longest - 1);
    }

    /** The height a heading takes above the body: an entry title or a section heading. */
    private int headHeight(Heading head) {
        if (head.text() == null || head.text().isEmpty()) return 0;
        return head.entry()
            ? Math.max(1, titleLines(head.text()).size()) * BookSheet.LINE_H + 9
            : Math.max(1, sectionLines(head.text()).size()) * BookSheet.LINE_H + 6;
    }

    /** Section titles wrap at the page text width. */
    private List<FormattedCharSequence> sectionLines(String text) {
        return this.font.split(Component.literal(text), BookSheet.PAGE_W);
    }

    /** A heading, wrapped and centred, with a rule underneath; returns its height. */
    private int drawHeading(GuiGraphicsExtractor g, Heading head, int x, int y) {
        if (head.text() == null || head.text().isEmpty()) return 0;
        if (head.entry()) {
            // an entry title is followed by the page separator
            int h = centeredWrapped(g, head.text(), x, y, BookSheet.INK_HEADER);
            BookSheet.separator(g, x, y + h + 2);
            // Returns the title height plus 9 for the separator, as headHeight expects.
            return h + 9;
        }
        java.util.List<FormattedCharSequence> lines = sectionLines(head.text());
        int widest = 0;
        for (int i = 0; i < lines.size(); i++) {
            int w = this.font.width(lines.get(i));
            g.text(this.font, lines.get(i), x + (BookSheet.PAGE_W - w) / 2, y + i * BookSheet.LINE_H, BookSheet.INK_HEADER, false);
            widest = Math.max(widest, w);
        }
        // the rule spans the widest line
        int rw = Math.min(widest, BookSheet.PAGE_W);
        int rx = x + (BookSheet.PAGE_W - rw) / 2;
        int ry = y + lines.size() * BookSheet.LINE_H;
        g.fill(rx, ry, rx + rw, ry + 1, BookSheet.INK_RULE);
        return lines.size() * BookSheet.LINE_H + 6;
    }

    /** A checklist step's text - measured and drawn from the same layout. */
    private BookTextLayout stepLayout(BookData.Entry entry, int pageIndex, BookData.Step step) {
        // The step text starts 12px in, after the checkbox, so it wraps at 116 - 12 = 104.
        return layout(entry.id() + "#" + pageIndex + ":" + step.textKey(), tr(step.textKey()), 104);
    }

    /**
     * Draws the first {@code lines} rows of a page's body and notes a hovered
     * run's tooltip.
     */
    private void body(GuiGraphicsExtractor g, BookData.Entry current, BookData.Page page, int pageIndex,
                      int x, int y, int mouseX, int mouseY, int lines) {
        BookTextLayout layout = bodyLayout(current, page, pageIndex);
        if (layout == null || lines <= 0) return;
        layout.draw(g, this.font, x, y, 0, lines, mouseX, mouseY);
        var run = layout.hit(x, y, 0, lines, mouseX, mouseY);
        if (run != null && run.style().tooltip() != null) hoverTip = List.of(Component.literal(run.style().tooltip()));
    }

    /**
     * Layouts are cached by key alone and parsed once, so a key must not be reused for different
     * text or width. Bound key names are resolved at parse time, and a rebinding shows only after
     * the cache is cleared on navigation.
     */
    private BookTextLayout layout(String key, String raw, int width) {
        return layouts.computeIfAbsent(key, k -> new BookTextLayout(this.font, BookText.parse(OreWords.expand(raw), this::keyName), width));
    }

    /** {@code {use}}-style key tokens resolve to the player's bound key, with mouse buttons worded
     *  out ("left click"); an unknown token keeps its literal name. */
    private String keyName(String name) {
        Minecraft mc = Minecraft.getInstance();
        KeyMapping key = switch (name) {
            case "use" -> mc.options.keyUse;
            case "attack" -> mc.options.keyAttack;
            case "sneak" -> mc.options.keyShift;
            case "jump" -> mc.options.keyJump;
            case "inventory" -> mc.options.keyInventory;
            case "drop" -> mc.options.keyDrop;
            default -> null;
        };
        if (key == null) return name;
        // Mouse buttons are matched by saved name and worded out; any other binding uses its
        // translated key name.
        return switch (key.saveString()) {
            case "key.mouse.left" -> "left click";
            case "key.mouse.right" -> "right click";
            case "key.mouse.middle" -> "middle click";
            default -> key.getTranslatedKeyMessage().getString();
        };
    }

    // ---- Crafting grid --------------------------------------------------------------

    /** One crafting grid with its title and result. 78px tall; returns that height. */
    private int crafting(GuiGraphicsExtractor g, Identifier recipeId, int x, int y,
                         @Nullable String title, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        int gx = x + 0;
        // With no level the recipe reads as missing, so the registry lookups below only run when a
        // level exists.
        RecipeHolder<?> holder = mc.level == null ? null
            : KnownRecipes.client.byKey(ResourceKey.create(Registries.RECIPE, recipeId));
        if (holder == null) {
            g.text(this.font, tr("book.melvinia.no_recipe"), gx, y, BookSheet.INK_SOFT, false);
            // A missing recipe still returns the full 78px, keeping the layout bodyTop measured.
            return 78;
        }
        Recipe<?> recipe = holder.value();
        ItemStack result = RecipeView.result(recipe, mc.level.registryAccess());

        // title row (the page's own label, else the result's name) centred over the grid
        centered(g, title != null ? tr(title) : result.getHoverName().getString(), x + 58, y - 12, BookSheet.INK_HEADER);
        // the grid art, then the ingredients and the result
        BookSheet.drawCraft(g, gx, y, 0, 0, BookSheet.CRAFT_FRAME_W, BookSheet.CRAFT_FRAME_H);
        int width = 3;
        List<Optional<Ingredient>> ingredients = new ArrayList<>();
        if (recipe instanceof ShapedRecipe shaped) {
            // Shaped ingredients are stored row-major at the recipe's own width. At width 2, index
            // 3 falls in column 1, row 1. Other recipes lay out three to a row.
            width = shaped.getWidth();
            ingredients.addAll(shaped.getIngredients());
        } else {
            for (var ing : RecipeView.ingredients(recipe)) ingredients.add(Optional.of(ing));
            if (!(recipe instanceof ShapelessRecipe)) {
                g.text(this.font, tr("book.melvinia.special_recipe"), gx + 3, y + BookSheet.CRAFT_FRAME_H + 2, BookSheet.INK_SOFT, false);
            }
        }
        if (!(recipe instanceof ShapedRecipe)) BookSheet.drawCraft(g, gx + 62, y + 2, BookSheet.SHAPELESS_U, BookSheet.SHAPELESS_V, BookSheet.SHAPELESS_SIZE, BookSheet.SHAPELESS_SIZE); // shapeless mark
        for (int i = 0; i < ingredients.size() && i < 9; i++) {
            int col = recipe instanceof ShapedRecipe ? i % width : i % 3;
            int row = recipe instanceof ShapedRecipe ? i / width : i / 3;
            // Cells past the 3 x 3 grid end the loop.
            if (row >= 3 || col >= 3) break;
            // An empty Optional is a blank cell in a shaped grid.
            if (ingredients.get(i).isEmpty()) continue;
            ItemStack[] shown = RecipeView.shown(ingredients.get(i).get(), mc.level.registryAccess());
            if (shown.length == 0) continue;
            // Each ingredient shows one of its matching items, cycling every 20 ticks.
            slot(g, shown[(ticks / 20) % shown.length], gx + BookSheet.CRAFT_COL[col], y + BookSheet.CRAFT_ROW[row], mouseX, mouseY);
        }
        slot(g, result, gx + BookSheet.CRAFT_RESULT_X, y + BookSheet.CRAFT_RESULT_Y, mouseX, mouseY);
        slot(g, new ItemStack(Items.CRAFTING_TABLE), gx + BookSheet.CRAFT_STATION_X, y + BookSheet.CRAFT_STATION_Y, mouseX, mouseY);
        return 78;
    }

    /** One furnace recipe: title, the smelting panel, the cycling input and the
     *  result. 48px tall; returns that height. */
    private int smelting(GuiGraphicsExtractor g, Identifier recipeId, int x, int y,
                         @Nullable String title, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        int gx = x + 0;
        RecipeHolder<?> holder = mc.level == null ? null
            : KnownRecipes.client.byKey(ResourceKey.create(Registries.RECIPE, recipeId));
        // A recipe that exists but is not a cooking recipe is shown as missing.
        if (holder == null || !(holder.value() instanceof AbstractCookingRecipe recipe)) {
            g.text(this.font, tr("book.melvinia.no_recipe"), gx, y, BookSheet.INK_SOFT, false);
            return 48;
        }
        ItemStack result = RecipeView.result(recipe, mc.level.registryAccess());
        centered(g, title != null ? tr(title) : result.getHoverName().getString(), x + 58, y - 12, BookSheet.INK_HEADER);
        BookSheet.drawCraft(g, gx, y, 0, BookSheet.SMELT_V, BookSheet.SMELT_W, BookSheet.SMELT_H); // smelting panel
        // the input cycles through its matching items
        ItemStack[] shown = RecipeView.shown(recipe.input(), mc.level.registryAccess());
        if (shown.length > 0) slot(g, shown[(ticks / 20) % shown.length], gx + BookSheet.SMELT_IN_X, y + BookSheet.SMELT_IN_Y, mouseX, mouseY);
        slot(g, result, gx + BookSheet.SMELT_OUT_X, y + BookSheet.SMELT_OUT_Y, mouseX, mouseY);
        return 48;
    }

    /** An item slot; draws the item and notes hover for the deferred tooltip. */
    private void slot(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        // Empty stacks draw nothing and raise no tooltip.
        if (stack.isEmpty()) return;
        g.item(stack, x, y);
        g.itemDecorations(this.font, stack, x, y);
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) hoverStack = stack;
    }

    // ---- Spotlight / diorama / creature ---------------------------------------------

    /**
     * The creature pane: a 106px frame with the name above and the live model,
     * scaled to fit, spinning or at its set rotation, clipped inside the frame.
     */
    private void creature(GuiGraphicsExtractor g, BookData.EntityPage page, int x, int y0, int mouseX, int mouseY) {
        LivingEntity entity = this.creatures.get(page.entity());
        Minecraft mc = Minecraft.getInstance();
        // Both a made creature and a failed one (null) are cached; containsKey tells "tried and
        // failed" from "not tried", so a type that cannot be made is not retried every frame.
        if (entity == null && mc.level != null && !this.creatures.containsKey(page.entity())) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(page.entity()).orElse(null);
            Object made = type == null ? null : GuiEntities.make(type, mc.level);
            entity = made instanceof LivingEntity le ? le : null;
            this.creatures.put(page.entity(), entity);
        }

        int ix = x + 58 - 53;
        int iy = y0 + 7;
        BookSheet.draw(g, ix, iy, BookSheet.WINDOW_U, BookSheet.WINDOW_V, BookSheet.WINDOW_SIZE, BookSheet.WINDOW_SIZE);
        String entityName = page.nameKey() != null ? tr(page.nameKey())
            : entity != null ? entity.getType().getDescription().getString() : "";
        centered(g, entityName, x + 58, y0, 0xFFA11F18);
        if (entity == null) return;

        // The larger bounding-box side is scaled to 80px times the page scale. A 0.6 x 1.8 mob
        // gives 100 / 1.8 * 0.8 = 44.4, drawn at 0.7 of that. The 0.5 floor caps very small mobs
        // at 160.
        float size = 100.0F / Math.max(0.5F, Math.max(entity.getBbWidth(), entity.getBbHeight())) * 0.80F * page.scale();
        // Spinning turns 2 degrees per tick, a full turn every 180 ticks.
        float spin = page.rotate() ? (ticks % 360) * 2.0F : page.defaultRotation();
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        pose.mul(new Quaternionf().rotateY((float) Math.toRadians(spin)));
        Vector3f offset = new Vector3f(0.0F, entity.getBbHeight() / 2.0F + page.offset(), 0.0F);
        // Clip to the frame's window: the figure is drawn at a variable size.
        g.enableScissor(ix + BookSheet.WINDOW_IN_X, iy + BookSheet.WINDOW_IN_Y, ix + BookSheet.WINDOW_IN_X + BookSheet.WINDOW_IN_W, iy + BookSheet.WINDOW_IN_Y + BookSheet.WINDOW_IN_H);
        GuiEntities.draw(g, ix + BookSheet.WINDOW_IN_X + 36.0F, iy + BookSheet.WINDOW_IN_Y + 61.92F, size * 0.7f, offset, pose, null, entity);
        g.disableScissor();
    }

    // ---- Text helpers ---------------------------------------------------------------

    /** Entry titles wrap narrower than the page. */
    private List<FormattedCharSequence> titleLines(String text) {
        return this.font.split(Component.literal(text), 100);
    }

    /** A title wrapped and each line centred on the page; returns its height. */
    private int centeredWrapped(GuiGraphicsExtractor g, String text, int cx, int y, int color) {
        List<FormattedCharSequence> lines = titleLines(text);
        // An empty title still takes one line's height, matching the max(1, …) in headHeight.
        if (lines.isEmpty()) return BookSheet.LINE_H;
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            int lx = cx + (BookSheet.PAGE_W - this.font.width(line)) / 2;
            g.text(this.font, line, lx, y + i * BookSheet.LINE_H, TextInk.opaque(color), false);
        }
        return lines.size() * BookSheet.LINE_H;
    }

    private void centered(GuiGraphicsExtractor g, String text, int cx, int y, int color) {
        g.text(this.font, text, cx - this.font.width(text) / 2, y, TextInk.opaque(color), false);
    }

    private void drawIcon(GuiGraphicsExtractor g, BookData.Icon icon, int x, int y) {
        if (icon.isTexture()) g.blit(RenderPipelines.GUI_TEXTURED, icon.texture(), x, y, 0, 0, 16, 16, 16, 16);
        else g.item(icon.stack(), x, y);
    }

    /** An icon at half scale. */
    private void drawIconHalf(GuiGraphicsExtractor g, BookData.Icon icon, int x, int y) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.5F, 0.5F);
        drawIcon(g, icon, 0, 0);
        g.pose().popMatrix();
    }

    // ---- Input ---------------------------------------------------------------------
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // A click outside the search field unfocuses it, so keys reach the book again.
        if (search != null && search.visible && (!(mouseX >= search.getX() - 4) || !(mouseX < search.getX() + search.getWidth() + 4)
                || !(mouseY >= search.getY() - 2) || !(mouseY < search.getY() + 12))) {
            search.setFocused(false);
            this.setFocused(null);
        }
        if (button == 1) {
            // Hot areas come from the last rendered frame; the first one hit wins and takes the
            // click, so areas added earlier in a frame take precedence where they overlap.
            for (Hot h : hots) if (h.hit(mouseX, mouseY)) { h.action().run(); return true; }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY < 0.0) turn(1);   // scroll down -> forward
        else if (scrollY > 0.0) turn(-1);
        // Always consumes the scroll, even when there is no page to turn to.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // While the field has focus, every key goes to it, so typing O or P does not turn pages.
        if (search.isFocused() && search.visible) return super.keyPressed(event);
        // 80 = P (back), 79 = O (forward)
        if (key == 80) { turn(-1); return true; }
        if (key == 79) { turn(1); return true; }
        // Key 42 goes back to the list only while an entry is open; otherwise it falls through.
        if (key == 42 && entry != null) { backToList(); return true; }
        return super.keyPressed(event);
    }
}
