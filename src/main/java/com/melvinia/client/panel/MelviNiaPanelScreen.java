package com.melvinia.client.panel;

import com.melvinia.client.DiscoveryLook;
import com.melvinia.client.EndBackdrop;
import com.melvinia.client.render.TextInk;
import com.melvinia.config.SettingsManager;
import com.melvinia.update.UpdateChecker;
import com.melvinia.util.Icons;
import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The in-game hub. Three tabs in one plaque: <u>News</u> (what's new in this
 * version, then the safety notice that always shows), <u>Changelog</u> (the
 * release history), and <u>Settings</u>.
 *
 * <p>The three tabs sit as keys along the top of the page.
 */
public class MelviNiaPanelScreen extends Screen {

    private static final int PARCH  = 0xFFE8E6DE; // main text
    private static final int MUTED  = 0xFFB59FAE; // supporting text
    private static final int LIGHT  = 0xFF3FE0E4; // accent ink (active key, head rows, help mark)
    private static final int EDGE   = 0xFF3A2C48; // rule / scrollbar-frame edge
    private static final int WELL   = 0xFF070410; // dark base tone
    private static final int RAISED = 0xFF30223F; // raised relief tone

    /** Minecraft's {@code alt} font, used to render a cryptic card body as runes. */
    private static final FontDescription RUNIC_FONT = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("minecraft", "alt"));

    /** Turn a card body into text: braced spans light up, and a cryptic card renders
     *  entirely in Minecraft's {@code alt} font. */
    private static Component buildCardBody(final UpdateShowcase.Card card) {
        // Splits the body on braced spans: "a {b} c" gives "a ", then "b" in the accent, then "
        // c". A brace with no closer leaves the rest as plain text, brace included. A second '{'
        // before the first '}' ends up inside the lit span. An empty body yields an empty
        // component.
        final String s = card.body();
        // A cryptic body skips the brace pass entirely, so any braces draw as written, in the
        // runic font.
        if (card.cryptic()) {
            return Component.literal(s).withStyle(st -> st.withFont(RUNIC_FONT));
        }
        final MutableComponent out = Component.empty();
        int i = 0;
        while (i < s.length()) {
            final int open = s.indexOf('{', i);
            if (open < 0) {
                out.append(Component.literal(s.substring(i)));
                break;
            }
            if (open > i) {
                out.append(Component.literal(s.substring(i, open)));
            }
            final int close = s.indexOf('}', open);
            if (close < 0) {
                out.append(Component.literal(s.substring(open)));
                break;
            }
            out.append(Component.literal(s.substring(open + 1, close))
                    .withStyle(st -> st.withColor(0x3FE0E4)));
            i = close + 1;
        }
        return out;
    }

    private static final int PANEL_W = 340;
    private static final int BAND = 6;

    private static final String[] LEAF_NAMES = {"NEWS", "CHANGELOG", "SETTINGS"};

    private static final int TAB_H = 14;

    private final Screen parent;
    private int tab;
    private static final int TAB_NEWS = 0;
    private static final int TAB_CHANGELOG = 1;
    private static final int TAB_SETTINGS = 2;

    /**
     * The scroll position is shared by all three tabs and reset to 0 on a tab switch. maxScrollY
     * is rewritten by whichever tab renders.
     */
    private double scrollY;
    private int maxScrollY;
    /**
     * These hold {x, y, w, h} of the last drawn thumb and channel, and are null when the content
     * fits.
     */
    private int[] thumbR;
    private int[] thumbTrack;
    /**
     * NaN means no drag is in progress. Otherwise it holds the press point's offset below the
     * thumb top.
     */
    private float thumbGrab = Float.NaN;

    /** The Settings content clip, captured while it renders, so clicks register only
     *  for rows inside it. */
    private int settingsClipTop = Integer.MIN_VALUE, settingsClipBottom = Integer.MAX_VALUE;

    /**
     * These are copied from each frame's mouse arguments so helpers can test hover without passing
     * them along.
     */
    private int mx, my;

    /** A clickable region plus what to run on click -- the same record backs the tabs
     *  and the Settings keys. */
    private record ClickRect(int x, int y, int w, int h, Runnable onClick) implements HitBox {}
    private final List<ClickRect> clicks = new ArrayList<>();

    /** The open credits card (0 = closed, else a {@link Credits} index). */
    private int credits = 0;
    /** Vertical read position inside the credits card, and its furthest. */
    private double creditsScroll = 0;
    private int creditsMaxScroll = 0;

    /** Versions expanded in the Changelog (collapsed by default). */
    private final Set<String> expandedVersions = new HashSet<>();

    public MelviNiaPanelScreen(final Screen parent) {
        super(Component.literal("Infused Power"));
        this.parent = parent;
    }

    /**
     * Open the panel. Marks the running version as seen first, then shows the
     * panel over the current screen.
     */
    public static void open() {
        // The running version is stored as seen only when it differs, so repeat opens don't
        // rewrite the settings file.
        final String current = UpdateChecker.currentVersion();
        if (!current.equals(SettingsManager.getWhatsNewLastSeen())) {
            SettingsManager.setWhatsNewLastSeen(current);
            SettingsManager.save();
        }
        final Minecraft mc = Minecraft.getInstance();
        // The screen open now becomes the parent that onClose returns to.
        mc.gui.setScreen(new MelviNiaPanelScreen(mc.gui.screen()));
    }

    /** Open straight onto the Settings tab. */
    public static MelviNiaPanelScreen settings(final Screen parent) {
        final MelviNiaPanelScreen s = new MelviNiaPanelScreen(parent);
        // The tab is set before init runs, and init does not read it.
        s.tab = TAB_SETTINGS;
        return s;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running behind the panel.
        return false;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private List<FormattedCharSequence> safetyLines1 = List.of();
    private List<FormattedCharSequence> safetyLines2 = List.of();

    @Override
    protected void init() {
        super.init();
        final int inner = contentW();
        // The notice wraps at contentW (302 px), and init runs again on a resize, so it rewraps to
        // the new layout.
        safetyLines1 = font.split(Component.literal("Official mod only on Modrinth and CurseForge."), inner);
        safetyLines2 = font.split(Component.literal("Verify links. This notice always appears in the real mod."), inner);
    }

    /** Height of the plaque, capped at 270. */
    private int panelH() {
        // The plaque leaves 24 px of window height spare on short windows and is never taller than
        // 270.
        return Math.min(this.height - 24, 270);
    }

    private int panelX() {
        return (this.width - PANEL_W) / 2;
    }

    private int panelY() {
        // The plaque stays at least 14 px from the top, so the banner and close key drawn at and
        // above its edge stay on screen.
        return Math.max(14, (this.height - panelH()) / 2);
    }

    /** The page well that holds the active tab's content, inset from the plaque frame. */
    private int pageX() {
        return panelX() + BAND;
    }

    private int pageY() {
        return panelY() + BAND;
    }

    private int pageW() {
        return PANEL_W - BAND * 2;
    }

    private int pageH() {
        return panelH() - BAND * 2;
    }

    /** Row for the three tab keys, inside the page well's upper edge. */
    private int tabY() {
        return pageY() + 2;
    }

    /** Y of the rule separating the sub-tabs from the content below. */
    private int ruleY() {
        return tabY() + TAB_H;
    }

    private int bodyTop() {
        return ruleY() + 5;
    }

    private int bodyBottom() {
        return pageY() + pageH();
    }

    /** X / width of the content column, inside the content well's side walls. */
    private int contentX() {
        return pageX() + 8;
    }

    private int contentW() {
        return pageW() - 16 - 10; // 8px inner margin each side + 10px scrollbar gutter
    }

    private boolean over(final int x, final int y, final int w, final int h) {
        // This tests against the mouse position stored at the start of the last frame. The right
        // and bottom edges are exclusive.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        mx = mouseX;
        my = mouseY;
        // Hit regions are rebuilt every frame from what is drawn. mouseClicked walks them in
        // insertion order and runs only the first hit, so regions added by the tab content come
        // before the close key and tab keys added after them.
        clicks.clear();
        final int px = panelX();
        final int py = panelY();
        final int w = PANEL_W;
        final int h = panelH();

        final int iteX = pageX();
        final int iteY = pageY();
        final int iteW = pageW();
        final int iteH = pageH();

        // A dark veil over whatever is behind the panel.
        g.fillGradient(0, 0, this.width, this.height, 0x40070410, 0x66070410);

        // The plaque and the page sheet the content sits on.
        PlaqueInk.leaf(g, px, py, w, h);
        PlaqueInk.page(g, iteX, iteY, iteW, iteH);

        // The live content: the active tab's page.
        if (tab == TAB_SETTINGS) {
            renderSettings(g);
        } else if (tab == TAB_CHANGELOG) {
            renderChangelog(g);
        } else {
            renderWhatsNew(g);
        }

        // The frame around the plaque, drawn over the content.
        PlaqueInk.frame(g, px, py, w, h, new int[][] {{ iteX, iteY, iteW, iteH }});

        // The title banner over the top edge.
        PlaqueInk.engravedBanner(g, font, "Infused Power", px + w / 2, py);
        // The close key at the top right corner.
        final int cx2 = px + w - 15;
        final int cy2 = py - 5;
        final boolean closeOn = over(cx2, cy2, 10, 10);
        PlaqueInk.face(g, cx2, cy2, 10, 10, 1.0f);
        PlaqueInk.barBead(g, cx2, cy2, 10, 10);
        if (closeOn) {
            PlaqueInk.touch(g, new int[] { cx2, cy2, 10, 10 });
        }
        final int cc = closeOn ? PARCH : MUTED;
        for (int i = 0; i < 6; i++) {
            // Two diagonals of six 1 px dots, from (2,2) to (7,7) and from (7,2) to (2,7), form
            // the close cross.
            g.fill(cx2 + 2 + i, cy2 + 2 + i, cx2 + 3 + i, cy2 + 3 + i, cc);
            g.fill(cx2 + 7 - i, cy2 + 2 + i, cx2 + 8 - i, cy2 + 3 + i, cc);
        }
        clicks.add(new ClickRect(cx2, cy2, 10, 10, this::onClose));

        // The three tab keys across the top of the page, above a rule.
        final int[][] tabs = PlaqueInk.threeAcross(iteX - 1, iteW + 2, 4, tabY(), TAB_H);
        PlaqueInk.beadRule(g, iteX - 1, ruleY(), iteW + 2);
        for (int i = 0; i < 3; i++) {
            if (i != tab) {
                drawLeaf(g, tabs[i], i); // the live one draws last, so nothing draws on top
            }
        }
        drawLeaf(g, tabs[tab], tab);

        // The open credits card floats above everything.
        if (credits != 0) {
            // The card is drawn last so it covers the frame, the banner and the keys.
            renderCredits(g);
        }
    }

    /** One tab key, lit when active and highlighted on hover. */
    private void drawLeaf(final GuiGraphicsExtractor g, final int[] r, final int idx) {
        final boolean on = idx == tab;
        final boolean hov = over(r[0], r[1], r[2], r[3]);
        PlaqueInk.face(g, r[0], r[1], r[2], r[3] + 1, on ? 1.0f : 0.35f);
        PlaqueInk.leafBead(g, r[0], r[1], r[2], r[3] + 1, on ? 1.0f : (hov ? 0.45f : 0.0f), true);
        if (hov) {
            PlaqueInk.touch(g, new int[] { r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 1 });
        }
        final String name = LEAF_NAMES[idx];
        final float s = 0.8f;
        final int w = PlaqueInk.spacedWidth(font, name, 1);
        // Centring uses scaled sizes: 0.8 of the spaced label width, 0.8 of the 8 px line height,
        // plus 1 px down.
        final float tx0 = r[0] + (r[2] - w * s) / 2f;
        final float ty0 = r[1] + (r[3] - 8f * s) / 2f + 1f;
        g.pose().pushMatrix();
        g.pose().translate(tx0, ty0);
        g.pose().scale(s, s);
        PlaqueInk.drawSpaced(g, font, name, 0, 0, on ? PARCH : MUTED, 1);
        g.pose().popMatrix();
        clicks.add(new ClickRect(r[0], r[1], r[2], r[3], () -> {
            tab = idx;
            // Changing tabs starts the new page at the top.
            scrollY = 0;
        }));
    }

    // ---- News: hero, then the showcase, then the fixed footer ----

    /** The hero element of the current showcase, or null if there is none. */
    private static UpdateShowcase.Hero heroOf() {
        for (final UpdateShowcase.Element el : UpdateShowcase.current()) {
            if (el instanceof UpdateShowcase.Hero hero) {
                return hero;
            }
        }
        return null;
    }

    private void renderWhatsNew(final GuiGraphicsExtractor g) {
        final int x = contentX();
        final int w = contentW();
        final int ax = pageX();
        final int aw = pageW();
        final int lineH = 13;

        // The safety notice and the links hold a fixed band at the page foot; only the
        // showcase above it scrolls.
        final int footerH = (safetyLines1.size() + safetyLines2.size()) * 9 + 4
                + (lineH + 3) * 2 + 2;
        final int footerY = bodyBottom() - 4 - footerH;
        final int bodyTop = bodyTop();
        // The scroll view ends 6 px above the footer, 2 px above the rule drawn at footerY - 4.
        final int bodyView = footerY - 6;

        PlaqueInk.beadRule(g, ax - 1, footerY - 4, aw + 2);

        g.enableScissor(ax, bodyTop, ax + aw, bodyView);
        int y = bodyTop + 4 - (int) scrollY;

        final UpdateShowcase.Hero hero = heroOf();
        if (hero != null) {
            // the tagline as a centered, double-size headline
            final String tagline = hero.tagline().toUpperCase(Locale.ROOT);
            // The tagline is drawn at 2x, so its measured width is doubled for centring. The whole
            // hero block takes 46 px before the list starts.
            final int thw = PlaqueInk.spacedWidth(font, tagline, 2) * 2;
            g.pose().pushMatrix();
            g.pose().translate(x + (w - thw) / 2f, y + 3);
            g.pose().scale(2f, 2f);
            PlaqueInk.drawSpaced(g, font, tagline, 0, 0, 0xFFFAC775, 2);
            g.pose().popMatrix();
            final String ver = "Version " + hero.version();
            g.text(font, ver, x + (w - font.width(ver)) / 2, y + 23, MUTED, false);
            PlaqueInk.beadRule(g, x, y + 36, w);
            y += 46;
        }

        y = renderShowcase(g, x, y, w, UpdateShowcase.current());
        g.disableScissor();

        // Adding scrollY back undoes the scroll offset, which gives the unscrolled height of
        // everything drawn above.
        final int contentH = y + (int) scrollY - (bodyTop + 4);
        // The 2 px matches the scrollbar channel's inset (top + 1, bottom - 1), so maxScrollY
        // equals contentH minus the channel height drawn below.
        maxScrollY = Math.max(0, contentH - (bodyView - bodyTop - 2));
        drawScrollbar(g, ax + aw - 8, bodyTop + 1, bodyView - 1, contentH);

        // The fixed foot: safety notice first, then two rows of link keys.
        int fy = footerY;
        for (final FormattedCharSequence line : safetyLines1) {
            g.text(font, line, x, fy, PARCH, false);
            fy += 9;
        }
        for (final FormattedCharSequence line : safetyLines2) {
            g.text(font, line, x, fy, MUTED, false);
            fy += 9;
        }
        fy += 4;

        // First row: the official pages and the Discord, three equal keys.
        final int gap = 4;
        // This gives three equal keys across the page, less 16 px of margins and two 4 px gaps:
        // (328 - 16 - 8) / 3 = 101.
        final int kw = (aw - 16 - gap * 2) / 3;
        linkKey(g, x, fy, kw, lineH, "Modrinth", 0xFF8FE0B8, "https://modrinth.com/mod/infused-power");
        linkKey(g, x + kw + gap, fy, kw, lineH, "CurseForge", 0xFFF0A878, "https://www.curseforge.com/minecraft/mc-mods/infused-power");
        linkKey(g, x + (kw + gap) * 2, fy, kw, lineH,
                Component.literal("Discord ").append(Icons.of(Icons.Icon.SMILEY)),
                0xFFB5C4F4, "https://discord.com/invite/example");
        // Second row: bug tracker, two X links with credit help, and the two credits keys.
        final int ky2 = fy + (lineH + 3);
        // The second row spans exactly the first row's three keys and their gaps.
        final int kwh = kw * 3 + gap * 2;
        final int artW = font.width("Art") + 8;
        final int otherW = font.width("Other") + 8;
        // The three link keys share what is left after the two credits keys' natural widths and
        // four gaps.
        final int mw2 = (kwh - artW - otherW - gap * 4) / 3;
        // Taking the credits span as the remainder makes the row fill kwh exactly despite the
        // integer division above.
        final int creditsW = kwh - mw2 * 3 - gap * 4;
        // Art and Other each get their label width plus half the spare. An odd spare pixel goes to
        // Other.
        final int artCreditsW = artW + (creditsW - artW - otherW) / 2;
        final int otherCreditsW = creditsW - artCreditsW;
        linkKey(g, x, ky2, mw2, lineH, "Report a bug", 0xFFDCD3F0, "https://github.com/ExampleDev/melvinia-issues/issues/");
        linkKeyWithHelp(g, x + mw2 + gap, ky2, mw2, lineH, "X: ExampleDev", 0xFFDCD3F0, "https://x.com/ExampleDev", 1);
        linkKeyWithHelp(g, x + (mw2 + gap) * 2, ky2, mw2, lineH, "X: ExampleArtist", 0xFFDCD3F0, "https://x.com/ExampleArtist", 2);
        // Credits indices 1 and 2 come from the X keys' caps, and 3 and 4 from these keys. 0 means
        // no card is open.
        creditsKey(g, x + (mw2 + gap) * 3, ky2, artCreditsW, lineH, "Art", 3);
        creditsKey(g, x + (mw2 + gap) * 3 + artCreditsW + gap, ky2, otherCreditsW, lineH, "Other", 4);
    }

    /** A small key that opens a credits card. */
    private void creditsKey(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final int h, final String label, final int idx) {
        PlaqueInk.socket(g, x, y, w, h, over(x, y, w, h), false, false);
        final int lw = font.width(label);
        // The + 1 rounds the centring offset up when the spare width is odd.
        g.text(font, label, x + (w - lw + 1) / 2, y + 3, TextInk.opaque(0xFFDCD3F0), false);
        clicks.add(new ClickRect(x, y, w, h, () -> { credits = idx; creditsScroll = 0; }));
    }

    /** A link key: a socket with a centered label that opens the URL behind the confirm dialog. */
    private void linkKey(final GuiGraphicsExtractor g, final int x, final int y,
            final int w, final int h, final Component body, final int accent, final String url) {
        PlaqueInk.socket(g, x, y, w, h, over(x, y, w, h), false, false);
        final int lw = font.width(body);
        final int bx = x + Math.max(3, (w - lw) / 2);
        g.text(font, body, bx, y + 3, TextInk.opaque(accent), false);
        clicks.add(new ClickRect(x, y, w, h, () -> openLink(url)));
    }

    private void linkKey(final GuiGraphicsExtractor g, final int x, final int y,
            final int w, final int h, final String body, final int accent, final String url) {
        PlaqueInk.socket(g, x, y, w, h, over(x, y, w, h), false, false);
        final String label = trim(body, w - 6);
        final int lw = font.width(label);
        final int bx = x + Math.max(3, (w - lw) / 2);
        g.text(font, label, bx, y + 3, TextInk.opaque(accent), false);
        clicks.add(new ClickRect(x, y, w, h, () -> openLink(url)));
    }

    /** A link key with a small "?" cap on the right: the main part opens the link,
     *  the cap opens a credits card. */
    private void linkKeyWithHelp(final GuiGraphicsExtractor g, final int x, final int y,
            final int w, final int h, final String body, final int accent, final String url,
            final int creditsIdx) {
        final int helpW = 11;
        // Only the part left of the cap lights on hover and opens the link. The cap has its own
        // region, which opens the credits card.
        PlaqueInk.socket(g, x, y, w, h, over(x, y, w - helpW, h), false, false);
        final String label = trim(body, w - helpW - 6);
        final int lw = font.width(label);
        final int bx = x + Math.max(3, (w - helpW - lw) / 2);
        g.text(font, label, bx, y + 3, TextInk.opaque(accent), false);
        clicks.add(new ClickRect(x, y, w - helpW, h, () -> openLink(url)));

        final int hx = x + w - helpW + 1;
        PlaqueInk.socket(g, hx, y + 2, helpW - 2, h - 4,
                over(hx, y + 2, helpW - 2, h - 4), false, false);
        g.text(font, "?", hx + 2, y + 3, LIGHT, false);
        // The cap's hit region spans the full row height, taller than the inset socket drawn for
        // it.
        clicks.add(new ClickRect(hx, y, helpW, h, () -> { credits = creditsIdx; creditsScroll = 0; }));
    }

    /** Draw a credits entry's icon ("item:ns:path" or "effect:ns:path") in an 18px cell. */
    private void drawCreditIcon(final GuiGraphicsExtractor g, final String ref, final int x, final int y) {
        // The limit of 3 keeps everything after the second colon in the path part. A ref with
        // fewer than three parts, an unknown kind or an unregistered item draws nothing. An
        // unknown effect is skipped through the empty Optional.
        final String[] p = ref.split(":", 3);
        if (p.length < 3) return;
        final Identifier id = Identifier.fromNamespaceAndPath(p[1], p[2]);
        if ("item".equals(p[0])) {
            if (!BuiltInRegistries.ITEM.containsKey(id)) return;
            g.item(new ItemStack(BuiltInRegistries.ITEM.getValue(id)), x + 1, y + 1);
        } else if ("effect".equals(p[0])) {
            BuiltInRegistries.MOB_EFFECT.get(id).ifPresent(h -> g.blitSprite(
                    RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(h), x, y, 18, 18));
        }
    }

    /** The open credits card: its own plate over the panel, scrollable, dismissed by
     *  clicking anywhere. */
    private void renderCredits(final GuiGraphicsExtractor g) {
        final List<Credits.Line> lines = Credits.card(credits);
        final String title = Credits.title(credits);
        final int px = panelX(), py = panelY(), h = panelH();
        final int w = PANEL_W - 48;
        final int x = px + 24;
        final int textW = w - 8 - 16;
        // Wrap every line first; an icon line narrows by the icon's width.
        final List<FormattedCharSequence> formatted = new ArrayList<>();
        final List<Boolean> headFlags = new ArrayList<>();
        final List<String> iconRefs = new ArrayList<>();
        final List<Boolean> wrapped = new ArrayList<>();
        for (final Credits.Line line : lines) {
            final boolean iconRow = line.icon() != null;
            // Icon lines wrap 21 px narrower, which is the 18 px icon cell plus a 3 px gap.
            final List<FormattedCharSequence> rows = font.split(line.text(), iconRow ? textW - 21 : textW);
            boolean first = true;
            for (final FormattedCharSequence row : rows) {
                formatted.add(row);
                headFlags.add(line.head());
                // Only a line's first row carries the icon. Its continuation rows stay indented
                // through wrapped but use the plain 9 px pitch.
                iconRefs.add(first ? line.icon() : null);
                wrapped.add(iconRow);
                first = false;
            }
        }
        // measure first so the plaque only grows as tall as its words need
        int bodyH = 0;
        for (int i = 0; i < formatted.size(); i++) {
            // This must mirror the drawing loop's advances: 18 for an icon row, 9 for each text
            // row, plus 4 above each head row after the first.
            bodyH += (headFlags.get(i) && i > 0 ? 4 : 0) + (iconRefs.get(i) != null ? 18 : 9);
        }
        final int head = 45;
        final int inset = 4;      // the card-inside inset that frames the credits text
        // The card grows with its text up to the panel height less 24. Past that the text scrolls.
        final int cardH = Math.min(h - 24, head + bodyH);
        final int viewH = cardH - head; // the visible part of the text
        creditsMaxScroll = Math.max(0, bodyH - (cardH - head));
        // This is re-clamped every frame, since a resize can shrink the card and its scroll limit
        // below the current position.
        if (creditsScroll > creditsMaxScroll) creditsScroll = creditsMaxScroll;
        final int y = py + Math.max(12, (h - cardH) / 2);
        // darken the panel behind the card
        g.pose().pushMatrix();
        // This dims the whole plaque, including a 5 px surround.
        g.fill(px - 5, py - 5, px + PANEL_W + 5, py + h + 5, 0x99000000);
        PlaqueInk.plate(g, x, y, w, cardH, PlaqueInk.Cut.PLAIN);
        final int hb = PlaqueInk.cardHead(g, font, title, x, y, w, PlaqueInk.Cut.PLAIN);
        final int viewTop = hb + inset;
        final int viewBottom = viewTop + viewH;
        final int bodyX = x + 4;
        final int bodyW = w - 8;
        PlaqueInk.face(g, bodyX, hb, bodyW, y + cardH - inset - hb, PlaqueInk.Cut.PLAIN);
        final int textX = bodyX + 8;
        // scroll the credits inside their viewport
        g.enableScissor(bodyX + 1, viewTop, bodyX + bodyW - 1, viewBottom);
        int ly = viewTop - (int) creditsScroll;
        for (int i = 0; i < formatted.size(); i++) {
            // head rows use the accent ink and get a little space above them
            final boolean bright = headFlags.get(i);
            if (bright && i > 0) ly += 4;
            final String iconRef = iconRefs.get(i);
            int textDraw = textX;
            if (wrapped.get(i)) textDraw += 21;
            if (iconRef != null) {
                drawCreditIcon(g, iconRef, textX, ly);
                g.text(font, formatted.get(i), textDraw, ly + 5,
                        TextInk.opaque(bright ? LIGHT : PARCH), false);
                ly += 18;
            } else {
                g.text(font, formatted.get(i), textDraw, ly, TextInk.opaque(bright ? LIGHT : PARCH), false);
                ly += 9;
            }
        }
        g.disableScissor();
        // a thin inset scroll rail shows when the credits outrun the card
        if (creditsMaxScroll > 0) {
            final int trackX = bodyX + bodyW - 6;
            final int trackY = viewTop;
            final int trackH = viewBottom - viewTop;
            PlaqueInk.well(g, trackX, trackY, 3, trackH);
            // The thumb scales with the visible share, with a minimum of 8 px. A 100 px track over
            // 250 px of text gives a 40 px thumb.
            final int thumbH = Math.max(8, trackH * trackH / bodyH);
            final int thumbY = trackY + (int) ((trackH - thumbH) * (creditsScroll / creditsMaxScroll));
            g.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, MUTED);
        }
        g.text(font, creditsMaxScroll > 0 ? "scroll to read, click anywhere to close"
                : "click anywhere to close", textX, viewBottom + 3, MUTED, false);
        g.pose().popMatrix();
    }

    // ---- Changelog: the release history, each version collapsible ----

    private void renderChangelog(final GuiGraphicsExtractor g) {
        final int x = contentX();
        final int w = contentW();
        final int ax = pageX();
        final int aw = pageW();
        final int bodyTop = bodyTop();
        final int bodyView = bodyBottom() - 4;

        g.enableScissor(ax, bodyTop, ax + aw, bodyView);
        int y = bodyTop + 4 - (int) scrollY;

        for (final UpdateShowcase.PastVersion v : UpdateShowcase.history()) {
            // Expanded state is keyed by version string, so it survives scrolling and tab switches
            // while this screen lives. Two history entries with the same version open and close
            // together.
            final boolean open = expandedVersions.contains(v.version());
            final int rh = 15;
            final int visTop = Math.max(y, bodyTop);
            final int visBot = Math.min(y + rh, bodyView);
            final boolean shown = visBot > visTop;
            // Hover and the hit region use only the on-screen part of the row, so a row scrolled
            // half past the clip edge is clickable only where it shows.
            final boolean hov = shown && mx >= x && mx < x + w && my >= visTop && my < visBot;

            PlaqueInk.socket(g, x, y, w, rh, hov, open, false);
            final String head = (open ? "[-] V" : "[+] V") + v.version();
            g.text(font, head, x + 4, y + 3, TextInk.opaque(open ? LIGHT : PARCH), false);
            final int headW = font.width(head);
            final String hint = open ? "click to collapse" : "click to expand";
            final int hintW = font.width(hint);
            if (!v.tagline().isEmpty()) {
                final int tagX = x + headW + 10;
                // The tagline gets less room while the hover hint shows, and is dropped when under
                // 12 px.
                final int tagMax = (hov ? x + w - hintW - 8 : x + w - 4) - tagX;
                if (tagMax > 12) {
                    // the version's tagline, muted
                    g.text(font, trim(v.tagline(), tagMax), tagX, y + 3, MUTED, false);
                }
            }
            if (hov) {
                g.text(font, hint, x + w - hintW - 5, y + 3, PARCH, false);
            }
            if (shown) {
                final String key = v.version();
                clicks.add(new ClickRect(x, visTop, w, visBot - visTop, () -> {
                    // remove returns false when the version was collapsed, so one call both tests
                    // and toggles.
                    if (!expandedVersions.remove(key)) expandedVersions.add(key);
                }));
            }
            y += rh + 3;

            if (open) {
                if (v.rich() != null) {
                    y = renderShowcase(g, x, y, w, v.rich());
                } else {
                    for (final String line : v.lines()) {
                        final List<FormattedCharSequence> wrap = font.split(Component.literal(line), w - 12);
                        for (int i = 0; i < wrap.size(); i++) {
                            // The bullet marks only a line's first wrapped row. Rows advance 10
                            // px, with the text 9 px in.
                            if (i == 0) g.text(font, "\u2022", x + 3, y, MUTED, false);
                            g.text(font, wrap.get(i), x + 9, y, PARCH, false);
                            y += 10;
                        }
                    }
                }
            }
            y += 8;
        }
        g.disableScissor();

        final int contentH = y + (int) scrollY - (bodyTop + 4);
        maxScrollY = Math.max(0, contentH - (bodyView - bodyTop - 2));
        // Clamped after layout because collapsing a version can shrink the content below the
        // current scroll.
        if (scrollY > maxScrollY) scrollY = maxScrollY;
        drawScrollbar(g, ax + aw - 8, bodyTop + 1, bodyView - 1, contentH);
    }

    /** Trim a label to fit a width, ending it in ".." when cut. */
    private String trim(final String s, final int max) {
        if (font.width(s) <= max) return s;
        // The cut is 6 px under the limit to leave room for the "..". A label already within max
        // is returned unchanged.
        return font.plainSubstrByWidth(s, max - 6) + "..";
    }

    /** Open a link behind the standard confirm dialog. */
    private void openLink(final String url) {
        final Minecraft mc = Minecraft.getInstance();
        // Either answer returns to this same instance, so the tab, scroll and expanded versions
        // are kept.
        mc.gui.setScreen(new ConfirmLinkScreen(open -> {
            if (open) {
                Blaze3D.openUri(URI.create(url));
            }
            mc.gui.setScreen(this);
        }, URI.create(url), true));
    }

    /** Draw a scrollbar inside the content well: a recessed channel with a beveled
     *  thumb, sized/placed by the scroll fraction. Skipped when content fits. */
    private void drawScrollbar(final GuiGraphicsExtractor g, final int gx, final int top, final int bottom, final int contentH) {
        final int range = bottom - top;
        if (contentH <= range) {
            // Clearing both arrays tells mouseClicked and mouseDragged there is no thumb to hit or
            // drag.
            thumbR = null;
            thumbTrack = null;
            return;
        }
        final int bw = 6;
        PlaqueInk.well(g, gx, top, bw, range);
        PlaqueInk.outline(g, gx, top, bw, range, EDGE);
        // The thumb height is proportional to the visible share of the content, and never below 12
        // px.
        final int th = Math.max(12, range * range / contentH);
        // The channel height equals bodyView - bodyTop - 2, the same span each tab subtracts for
        // maxScrollY, so contentH - range is the scroll limit and the fraction runs from 0 to 1.
        // For example, a range of 198 and a contentH of 396 give a 99 px thumb and a limit of 198;
        // half scrolled puts the thumb 49 px down.
        final int ty = top + (int) ((range - th) * (scrollY / (contentH - range)));
        PlaqueInk.bevel(g, gx, ty, bw, th, false);
        thumbR = new int[] { gx, ty, bw, th };
        thumbTrack = new int[] { gx, top, bw, range };
        // highlight the thumb while it is hovered or grabbed
        if (!Float.isNaN(thumbGrab) || over(gx, ty, bw, th)) {
            PlaqueInk.touch(g, thumbR);
        }
    }

    // ---- the structured showcase renderer (News cards + rich changelog versions) ----

    /** Lay out a block of {@link UpdateShowcase.Element}s; returns the Y after the last. */
    private int renderShowcase(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final List<UpdateShowcase.Element> elements) {
        int cy = y;
        for (final UpdateShowcase.Element e : elements) {
            if (e instanceof UpdateShowcase.Hero) {
                // A Hero is never drawn here. The News page draws the current one above the list,
                // and one inside a changelog's rich list is skipped.
                continue; // the News page draws the hero itself
            } else if (e instanceof UpdateShowcase.Header hdr) {
                // The count label is right-aligned, and the heading's rule is shortened by its
                // width plus 8.
                final int cntW = hdr.countLabel() != null ? font.width(hdr.countLabel()) : 0;
                final int reserve = hdr.countLabel() != null ? cntW + 8 : 0;
                if (hdr.countLabel() != null) {
                    g.text(font, hdr.countLabel(), x + w - cntW, cy + 3, MUTED, false);
                }
                heading(g, hdr.title(), x + 1, cy + 3, w - reserve - 2, hdr.color());
                cy += 17;
            } else if (e instanceof UpdateShowcase.Card card) {
                final int pad = 4;
                final int shell = 36;
                // Text starts after the pad, the 4 px shell margin, the 36 px shell and a 6 px
                // gap, which is x + 50. It wraps within w - 58.
                final int textX = x + pad + 4 + shell + 6;
                final List<FormattedCharSequence> lines = font.split(
                        buildCardBody(card), x + w - pad - 4 - textX);
                // The body is at least shell + 8 = 44 px so the shell always fits. Three lines (35
                // px) still get 44.
                final int bodyH = Math.max(shell + 8, lines.size() * 9 + 8);
                // The card height is the body plus 25, counting the pads and the 13 px title. A 44
                // px body gives 69.
                final int cardH = pad + 13 + pad + bodyH + pad;
                PlaqueInk.plate(g, x, cy, w, cardH, PlaqueInk.Cut.PLAIN);
                final int hb = PlaqueInk.cardHead(g, font, card.title(), x, cy, w, PlaqueInk.Cut.PLAIN, 0, card.accent());
                PlaqueInk.face(g, x + pad, hb, w - pad * 2, bodyH, PlaqueInk.Cut.PLAIN);
                // its shell: a recessed cup shaded with the card's accent under a thin accent rim
                final int sx = x + pad + 4;
                final int sy = hb + 4;
                PlaqueInk.well(g, sx, sy, shell, shell);
                g.fillGradient(sx + 1, sy + 1, sx + shell - 1, sy + shell - 1,
                        PlaqueInk.blend(0xFF070410, card.accent(), 0.42f),
                        PlaqueInk.blend(0xFF070410, card.accent(), 0.10f));
                PlaqueInk.outline(g, sx, sy, shell, shell, card.accent());
                // the card's sprite or item, drawn at double size inside its shell
                g.pose().pushMatrix();
                // A 16 px sprite or item at 2x fills 32 px, centred by the 2 px offset inside the
                // 36 px shell.
                g.pose().translate(sx + 2, sy + 2);
                g.pose().scale(2f, 2f);
                if (card.sprite() != null) {
                    g.blit(RenderPipelines.GUI_TEXTURED, card.sprite(), 0, 0, 0f, 0f, 16, 16, 16, 16);
                } else {
                    g.item(card.icon(), 0, 0);
                }
                g.pose().popMatrix();
                // card body: muted when cryptic
                int bty = hb + 4;
                for (int i = 0; i < lines.size(); i++) {
                    final int lc = card.cryptic() ? MUTED : PARCH;
                    g.text(font, lines.get(i), textX, bty, TextInk.opaque(lc), false);
                    bty += 9;
                }
                cy += cardH + 4;
            } else if (e instanceof UpdateShowcase.Chips chips) {
                int cx = x;
                for (final UpdateShowcase.Chip c : chips.chips()) {
                    final int cw = font.width(c.label()) + 8;
                    // A chip that would pass the right edge starts a new line 15 px down. The
                    // check runs even for the first chip on a line.
                    if (cx + cw > x + w) { cx = x; cy += 15; }
                    // a raised chip with its label in the chip's own color
                    PlaqueInk.bevel(g, cx, cy, cw, 12, false);
                    g.text(font, c.label(), cx + 4, cy + 2, TextInk.opaque(c.color()), false);
                    cx += cw + 4;
                }
                cy += 17;
            } else if (e instanceof UpdateShowcase.Bullets b) {
                for (final String line : b.lines()) {
                    final List<FormattedCharSequence> wrap = font.split(Component.literal(line), w - 12);
                    for (int i = 0; i < wrap.size(); i++) {
                        if (i == 0) g.text(font, "\u2022", x + 3, cy, MUTED, false);
                        g.text(font, wrap.get(i), x + 9, cy, PARCH, false);
                        cy += 10;
                    }
                }
                cy += 4;
            }
        }
        return cy;
    }

    // ---- Settings ----

    /** Paint the Settings column. The clip is captured before any row draws, so only rows
     *  inside it register clicks. */
    private void renderSettings(final GuiGraphicsExtractor g) {
        final int x = contentX();
        final int w = contentW();
        final int ax = pageX();
        final int aw = pageW();
        final int bodyTop = bodyTop();
        final int bodyView = bodyBottom() - 4;

        // The clip is captured before any row draws, because addSettingsClick tests each key
        // against these bounds in this same frame.
        settingsClipTop = bodyTop;
        settingsClipBottom = bodyView;

        g.enableScissor(ax, bodyTop, ax + aw, bodyView);
        final int contentTop = bodyTop + 4 - (int) scrollY;
        int y = contentTop;
        // ---- Decimals ----
        y = sectionHeader(g, x, y, w, "Decimals", 0xFFFAC775,
                "How many digits each screen shows");

        y = decimalsRow(g, x, y, w, "Item tooltip", SettingsManager.getTooltipDecimals(), d -> SettingsManager.setTooltipDecimals(d));
        y = decimalsRow(g, x, y, w, "Infusion Table", SettingsManager.getInfusionDecimals(), d -> SettingsManager.setInfusionDecimals(d));
        y = decimalsRow(g, x, y, w, "Arcane Anvil", SettingsManager.getAnvilDecimals(), d -> SettingsManager.setAnvilDecimals(d));
        y = decimalsRow(g, x, y, w, "Handbook", SettingsManager.getHandbookDecimals(), d -> SettingsManager.setHandbookDecimals(d));

        // ---- Item Tooltip ----
        y = sectionHeader(g, x, y, w, "Item Tooltip", 0xFFCFC6EC,
                "What an item's attributes carry");
        y = toggleRow(g, x, y, w, "Show a socket's charge on the attribute", SettingsManager.isSigilTailShown(), v -> SettingsManager.setSigilTailShown(v));
        y += 5;

        // ---- Notifications ----
        y = sectionHeader(g, x, y, w, "Notifications", 0xFF85B7EB,
                "When this panel and login messages appear");
        y = toggleRow(g, x, y, w, "Open this panel after an update", SettingsManager.isWhatsNewAutoOpen(), v -> SettingsManager.setWhatsNewAutoOpen(v));
        y = choiceRow(g, x, y, w, "New version available",
                MODE_KEYS, MODE_LABELS, SettingsManager.getUpdateNotifyMode(), 40,
                v -> SettingsManager.setUpdateNotifyMode(v));
        y = choiceRow(g, x, y, w, "Update link goes to",
                PLATFORM_KEYS, PLATFORM_LABELS, SettingsManager.getUpdatePlatform(), 56,
                v -> SettingsManager.setUpdatePlatform(v));
        y += 5;

        // ---- Appearance ----
        y = sectionHeader(g, x, y, w, "Appearance", 0xFF9FE1CB,
                "Panel look and inventory buttons");
        y = toggleRow(g, x, y, w, "Show Settings button in inventory", SettingsManager.isPanelButtonVisible(), v -> SettingsManager.setPanelButtonVisible(v));
        y = toggleRow(g, x, y, w, "Show Handbook button in inventory", SettingsManager.isHandbookButtonVisible(), v -> SettingsManager.setHandbookButtonVisible(v));
        y = stepperRow(g, x, y, w, "Handbook offset X", SettingsManager.getHandbookNudgeX(), v -> SettingsManager.setHandbookNudgeX(v));
        y = stepperRow(g, x, y, w, "Handbook offset Y", SettingsManager.getHandbookNudgeY(), v -> SettingsManager.setHandbookNudgeY(v));
        y = stepperRow(g, x, y, w, "Settings button offset X", SettingsManager.getPanelNudgeX(), v -> SettingsManager.setPanelNudgeX(v));
        y = stepperRow(g, x, y, w, "Settings button offset Y", SettingsManager.getPanelNudgeY(), v -> SettingsManager.setPanelNudgeY(v));
        y += 5;

        // ---- Cluster Map Backdrop ----
        y = sectionHeader(g, x, y, w, "Cluster Map Backdrop", 0xFFB48CFF,
                "The End islands drawn behind the map, the seed they grow from, and the void beneath the platform");
        y = toggleRow(g, x, y, w, "Show the backdrop", SettingsManager.isBackdropEnabled(),
                v -> { SettingsManager.setBackdropEnabled(v); SettingsManager.save(); });
        y = seedRow(g, x, y, w);
        y = toggleRow(g, x, y, w, "Show the maelstrom beneath the platform",
                SettingsManager.isMaelstromEnabled(), v -> SettingsManager.setMaelstromEnabled(v));
        y += 5;

        // ---- Inscription Table ----
        y = sectionHeader(g, x, y, w, "Inscription Table", 0xFFD98AFF,
                "Discovery hint appearance");
        y = percentRow(g, x, y, w, "Background hint opacity", SettingsManager.getInscriptionHintOpacity(),
                v -> SettingsManager.setInscriptionHintOpacity(v), 2);
        y = toggleRow(g, x, y, w, "Sound on new Sigil discovery", SettingsManager.isSigilDiscoverySound(), v -> SettingsManager.setSigilDiscoverySound(v));
        y += 5;

        // ---- Sunstone ----
        y = sectionHeader(g, x, y, w, "Sunstone", 0xFF6ED6D2,
                "The lens: what it shows, how far, and which face it wears");
        y = stepperRow(g, x, y, w, "Sunstone reveal distance", SettingsManager.getAuraDistance(), v -> SettingsManager.setAuraDistance(v));
        y = stepperRow(g, x, y, w, "Tree aura markers", SettingsManager.getAuraMarkers(),
                v -> SettingsManager.setAuraMarkers(v));

        y = toggleRow(g, x, y, w, "Numen bar over creatures", SettingsManager.isMobBarShown(),
                v -> SettingsManager.setMobBarShown(v));
        // The height is kept in tenths of a block.
        final int barH = SettingsManager.getMobBarHeight();
        y = valueRow(g, x, y, w, "Numen bar height (blocks)", barHeightLabel(barH), 30,
                () -> { SettingsManager.setMobBarHeight(barH - 1); SettingsManager.save(); },
                () -> { SettingsManager.setMobBarHeight(barH + 1); SettingsManager.save(); });

        y = toggleRow(g, x, y, w, "Sci-fi scan and card (classic)", SettingsManager.isSciFiStyle(),
                v -> { SettingsManager.setSciFiStyle(v); DiscoveryLook.onStyleChanged(); });

        g.disableScissor();

        final int contentH = y - contentTop;
        maxScrollY = Math.max(0, contentH - (bodyView - bodyTop - 2));
        drawScrollbar(g, ax + aw - 8, bodyTop + 1, bodyView - 1, contentH);
    }

    /** Draw a spaced upper-case title with a rule filling the rest of the width. */
    private void heading(final GuiGraphicsExtractor g, final String text, final int x, final int y, final int w, final int color) {
        final String up = text.toUpperCase(Locale.ROOT);
        PlaqueInk.drawSpaced(g, font, up, x, y, color, 2);
        final int tw = PlaqueInk.spacedWidth(font, up, 2);
        final int room = w - tw - 8;
        if (room > 0) {
            g.fill(x + tw + 8, y + 4, x + w, y + 5, EDGE);
        }
    }

    private int sectionHeader(final GuiGraphicsExtractor g, final int x, int y, final int w,
            final String title, final int color, final String description) {
        heading(g, title, x + 1, y + 2, w - 2, color);
        y += 12;
        for (final FormattedCharSequence line : font.split(Component.literal(description), w - 4)) {
            g.text(font, line, x + 2, y, MUTED, false);
            y += 9;
        }
        return y + 4;
    }

    private void rowWell(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final int h, final String label, final int labelWidth) {
        PlaqueInk.well(g, x, y, w, h);
        PlaqueInk.outline(g, x, y, w, h, EDGE);
        g.text(font, trim(label, labelWidth), x + 5, y + 4, PARCH, false);
    }

    private void key(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final int h, final String label, final boolean active, final Runnable onClick) {
        final boolean hovered = over(x, y, w, h);
        PlaqueInk.socket(g, x, y, w, h, hovered, false, active);
        final int textW = font.width(label);
        g.text(font, label, x + (w - textW) / 2, y + 1,
                TextInk.opaque(active ? LIGHT : hovered ? PARCH : MUTED), false);
        addSettingsClick(x, y, w, h, onClick);
    }

    private interface IntSetter { void set(int value); }

    private int decimalsRow(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final String label, final int current, final IntSetter setter) {
        final int rh = 15;
        final int keyW = 13;
        // Four 13 px keys for 0 to 3 decimals, with three 3 px gaps, make 61 px, right-aligned 5
        // px from the edge.
        final int groupW = keyW * 4 + 3 * 3;
        final int gx = x + w - 5 - groupW;
        // The label may use the width up to 10 px short of the key group.
        rowWell(g, x, y, w, rh, label, gx - x - 10);
        for (int i = 0; i <= 3; i++) {
            final int d = i;
            key(g, gx + i * (keyW + 3), y + 2, keyW, 11, String.valueOf(d),
                    d == current, () -> { setter.set(d); SettingsManager.save(); });
        }
        return y + rh + 3;
    }

    private interface BoolSetter { void set(boolean value); }

    /** The update mode's values, stored as the key ("daily" / "always"). */
    private static final String[] MODE_KEYS = { "daily", "always" };
    private static final String[] MODE_LABELS = { "Daily", "Always" };

    private interface StrSetter { void set(String value); }

    /** The update link's targets. */
    private static final String[] PLATFORM_KEYS = { "curseforge", "modrinth" };
    private static final String[] PLATFORM_LABELS = { "CurseForge", "Modrinth" };

    /**
     * A label followed by the choices it picks between, the live one lit -- the
     * Decimals row's pattern.
     */
    private int choiceRow(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final String label, final String[] keys, final String[] choiceLabels, final String current,
            final int keyW, final StrSetter setter) {
        final int rh = 15;
        // keys and choiceLabels are parallel arrays. A stored value that matches no key leaves
        // every key unlit.
        final int groupW = keyW * keys.length + 3 * (keys.length - 1);
        final int gx = x + w - 5 - groupW;
        rowWell(g, x, y, w, rh, label, gx - x - 10);
        for (int i = 0; i < keys.length; i++) {
            final String v = keys[i];
            key(g, gx + i * (keyW + 3), y + 2, keyW, 11, choiceLabels[i], keys[i].equals(current),
                    () -> { setter.set(v); SettingsManager.save(); });
        }
        return y + rh + 3;
    }

    /** The seed keys' short feedback word and when it expires. */
    private long seedMessageUntil = 0;
    private String seedMessage = "";
    /** The configured seed, with keys to Copy it, Paste one, roll a New one, or go back
     *  to the Default -- each applied to the saved config and the backdrop at once. */
    private int seedRow(final GuiGraphicsExtractor g, final int x, final int y, final int w) {
        final int rh = 15;
        // a recent key's feedback word replaces the seed for a moment
        final boolean flash = System.currentTimeMillis() < seedMessageUntil;
        final String seedText = flash ? seedMessage : EndBackdrop.configuredSeed();
        rowWell(g, x, y, w, rh, "Seed", 40);
        g.text(font, seedText, x + w - 5 - font.width(seedText), y + 4,
                TextInk.opaque(flash ? LIGHT : MUTED), false);
        final int ky = y + rh + 3;
        // a second well holding the keys
        PlaqueInk.well(g, x, ky, w, rh);
        PlaqueInk.outline(g, x, ky, w, rh, EDGE);
        final String[] labels = { "Copy", "Paste", "New", "Default" };
        final Runnable[] actions = {
                () -> { Minecraft.getInstance().keyboardHandler.setClipboard(String.valueOf(EndBackdrop.seed())); say("Copied"); },
                () -> {
                    // A null clipboard becomes an empty string, so it fails parsing like any other
                    // non-number. Surrounding whitespace is trimmed, and a number outside the long
                    // range also shows "Not a seed".
                    final String raw = Minecraft.getInstance().keyboardHandler.getClipboard();
                    try {
                        applySeed(Long.parseLong(raw == null ? "" : raw.trim()));
                        say("Building");
                    } catch (final NumberFormatException bad) {
                        say("Not a seed");
                    }
                },
                () -> { applySeed(new Random().nextLong()); say("Building"); },
                () -> { SettingsManager.setBackdropSeed(""); SettingsManager.save(); EndBackdrop.useSeed(6998301244345186810L); say("Building"); }
        };
        int total = 0;
        final int[] widths = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Each key is the wider of 28 px or its label plus 9. The keys sit right-aligned, and
            // the total counts the 3 px gaps only between keys.
            widths[i] = Math.max(28, font.width(labels[i]) + 9);
            total += widths[i] + (i > 0 ? 3 : 0);
        }
        int cx = x + w - 5 - total;
        for (int i = 0; i < labels.length; i++) {
            key(g, cx, ky + 2, widths[i], 11, labels[i], false, actions[i]);
            cx += widths[i] + 3;
        }
        return ky + rh + 3;
    }

    /** Show a word on the seed row long enough to read it, then let the seed show again. */
    private void say(final String word) {
        seedMessage = word;
        seedMessageUntil = System.currentTimeMillis() + 1400;
    }

    /** Adopt a seed: save it to the config and rebuild the backdrop with it. */
    private void applySeed(final long seed) {
        SettingsManager.setBackdropSeed(String.valueOf(seed));
        SettingsManager.save();
        EndBackdrop.useSeed(seed);
    }

    /** True when a row lies wholly inside the Settings clip at its current scroll position. */
    private boolean visibleRow(final int rowY, final int rowH) {
        // A row only partly inside the clip registers nothing, so a key cut by the scissor can't
        // be clicked.
        return rowY >= settingsClipTop && rowY + rowH <= settingsClipBottom;
    }

    /** An on/off row: one key that flips the setting. */
    private int toggleRow(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final String label, final boolean on, final BoolSetter setter) {
        final int rh = 15;
        final int keyW = 28;
        final int gx = x + w - 5 - keyW;
        rowWell(g, x, y, w, rh, label, w - 46);
        key(g, gx, y + 2, keyW, 11, on ? "ON" : "OFF", on,
                () -> { setter.set(!on); SettingsManager.save(); });
        return y + rh + 3;
    }

    /** Register a click only where the row is visible (see {@link #visibleRow}). */
    private void addSettingsClick(final int x, final int y, final int w, final int h, final Runnable onClick) {
        if (visibleRow(y, h)) {
            clicks.add(new ClickRect(x, y, w, h, onClick));
        }
    }

    /** A label followed by a value held between a minus and a plus key; the value box
     *  has the width the caller gives. */
    private int valueRow(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final String label, final String value, final int valueW, final Runnable decrement,
            final Runnable increment) {
        final int rh = 15;
        final int keyW = 11;
        final int plusX = x + w - 5 - keyW;
        // The row is laid out right to left: plus key, 2 px, value box, 2 px, minus key. The label
        // gets the rest less 10 px.
        final int valueX = plusX - 2 - valueW;
        final int minusX = valueX - 2 - keyW;
        rowWell(g, x, y, w, rh, label, minusX - x - 10);
        key(g, minusX, y + 2, keyW, 11, "-", false, decrement);
        PlaqueInk.well(g, valueX, y + 2, valueW, 11);
        g.text(font, value, valueX + (valueW - font.width(value)) / 2, y + 4, PARCH, false);
        key(g, plusX, y + 2, keyW, 11, "+", false, increment);
        return y + rh + 3;
    }

    /** A number held between a minus and a plus key, stepping by 2. */
    private int stepperRow(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final String label, final int value, final IntSetter setter) {
        // Each key steps by 2 and saves. No clamp is applied here.
        return valueRow(g, x, y, w, label, String.valueOf(value), 26,
                () -> { setter.set(value - 2); SettingsManager.save(); },
                () -> { setter.set(value + 2); SettingsManager.save(); });
    }

    /**
     * The bar height's label: the offset in tenths of a block, shown as blocks.
     * A zero is a zero, not a {@code -0}: the sign draws only when there is one to draw.
     */
    private static String barHeightLabel(final int tenths) {
        if (tenths == 0) return "0";
        // Examples: 15 gives "+1.5", -5 gives "-0.5", 20 gives "+2". The sign comes from tenths
        // itself because -5 / 10 is 0 and would lose it.
        return (tenths > 0 ? "+" : "-") + (tenths % 10 == 0
                ? String.valueOf(Math.abs(tenths) / 10)
                : (Math.abs(tenths) / 10) + "." + (Math.abs(tenths) % 10));
    }

    /** A label followed by a 0-100% value held between a minus and a plus key. */
    private int percentRow(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final String label, final int value, final IntSetter setter, final int step) {
        return valueRow(g, x, y, w, label, value + "%", 30,
                () -> { setter.set(Math.max(0, value - step)); SettingsManager.save(); },
                () -> { setter.set(Math.min(100, value + step)); SettingsManager.save(); });
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
        final double mx = click.x();
        final double my = click.y();
        final int button = click.button();
        if (credits != 0) {
            // Any button dismisses the open card, and the click goes no further, so nothing under
            // the card reacts.
            credits = 0; // any click dismisses the card, swallowed
            return true;
        }
        // Scrollbar thumb (press to grab, anywhere-in-channel = page jump, then drag).
        if (button == 1 && thumbR != null && thumbTrack != null
                && mx >= thumbTrack[0] && mx < thumbTrack[0] + thumbTrack[2]
                && my >= thumbTrack[1] && my < thumbTrack[1] + thumbTrack[3]) {
            if (my >= thumbR[1] && my < thumbR[1] + thumbR[3]) {
                // Keeping the press point's offset inside the thumb stops the thumb jumping to the
                // cursor when the drag starts.
                thumbGrab = (float) (my - thumbR[1]);
            } else {
                // A press in the channel but off the thumb pages by 90% of the channel height
                // toward the press, clamped to 0 through maxScrollY.
                scrollY = Math.max(0, Math.min(maxScrollY,
                        scrollY + (my < thumbR[1] ? -1 : 1) * (thumbTrack[3] * 0.9)));
            }
            return true;
        }
        if (button == 1) {
            for (final ClickRect c : clicks) {
                if (c.hit(mx, my)) {
                    c.onClick().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent click, final double dx, final double dy) {
        final double my = click.y();
        final int button = click.button();
        if (!Float.isNaN(thumbGrab) && thumbTrack != null && thumbR != null) {
            // When the thumb fills the whole channel the travel would be 0; the floor of 1 keeps
            // the division finite.
            final int travel = Math.max(1, thumbTrack[3] - thumbR[3]);
            // The pointer is measured from the channel top less the grab offset, then clamped to 0
            // through 1 before scaling to maxScrollY.
            final double frac = Math.max(0, Math.min(1, (my - thumbTrack[1] - thumbGrab) / travel));
            scrollY = frac * maxScrollY;
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent click) {
        final double mx = click.x();
        final double my = click.y();
        final int button = click.button();
        // Releasing any button ends a thumb drag.
        thumbGrab = Float.NaN;
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(final double mx, final double my, final double sx, final double sy) {
        if (credits != 0) {
            // While the card is open the wheel scrolls only the card, 12 px per notch.
            creditsScroll = Math.max(0, Math.min(creditsMaxScroll, creditsScroll - sy * 12));
            return true;
        }
        // This uses the same 12 px step. maxScrollY is whatever the active tab set during its last
        // render.
        scrollY = Math.max(0, Math.min(maxScrollY, scrollY - sy * 12));
        return true;
    }
}
