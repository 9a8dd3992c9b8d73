package com.melvinia.client.panel;
import com.melvinia.client.NumenGauge;
import com.melvinia.client.render.TextInk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class SubjectPanelScreen extends Screen {
    /** Latest synced snapshot. */
    private CompoundTag snapshot;
    /** Hover tip for this frame and where it is anchored. */
    private Tip hoverTip = null;
    private int hoverX;
    private int hoverY;
    /** Selector kind being edited on the setup tab, or -1. */
    private int setupSelKind = -1;
    /** Mark chips: one row model across outputs, inputs, and glyphs. */
    private record MarkRow(long pos, long groupPos, ItemStack held, boolean glyph, int charges) {}

    private static final String[] LIST_TITLE = {"OUTPUTS", "INPUTS", "GLYPHS"};
    /**
     * Indexed by slot: 0 outputs, 1 inputs, 2 glyphs, the same as LIST_TITLE.
     */
    private final List<List<MarkRow>> markLists = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    private record StripRing(long pos, int ring, boolean awakening, boolean me, String kind, String subject,
                             double declared, double bar, String arrives) {
        /**
         * A non-empty "arrives" is shown in place of the subject.
         */
        String shown() { return arrives.isEmpty() ? subject : arrives; }
    }
    private final List<StripRing> stripRings = new ArrayList<>();
    private final List<int[]> stripRects = new ArrayList<>(); // x, y, w, h, stripRings index, kind
    /**
     * Long.MIN_VALUE and -1 mean no ring is chosen yet, so the strip falls back to the first ring.
     */
    private long selRingPos = Long.MIN_VALUE; private int selRingIdx = -1;

    private float tabGlow = 0;
    /** x, y, w, h, mark pos, kind. */
    private final List<long[]> chipRects = new ArrayList<>();
    private int[] thumbR;
    /**
     * NaN means the thumb is not being dragged.
     */
    private float thumbGrab = Float.NaN;
    /** The whole rail the scroll thumb rides on. */
    private int[] thumbTrack;

    /** Scroll of the body page. */
    private float bodyScroll = 0;
    private int bodyMaxScroll = 0;
    private float deskAnim = 0;

    /** One mark list section: outputs, inputs or glyphs. Returns the y below it. */
    private int drawMarkList(GuiGraphicsExtractor g, int slot, int px, int r, int pw, BlockPos pos) {
        List<MarkRow> marks = markLists.get(slot);

        int r2 = PlaqueInk.section(g, font,  LIST_TITLE[slot], px, r, pw, listH(slot));
        Folio.Laid lay = Folio.layout(markPlan(slot), px + 6, r2, pw - 12);
        if (marks.isEmpty()) {
            String[] hint = switch (slot) {
                case 0  -> new String[]{"Nothing is bound to take what it makes",
                                        "Right click chalk dust with an empty hand", "until it becomes a square"};
                case 1  -> new String[]{"Nothing feeds it", "Put an item into a line",
                                        "and the mark becomes a circle"};
                default -> new String[]{"No glyphs are seated", "Put a glyph into chalk dust",
                                        "and the mark becomes a glyph"};
            };
            text(g, hint[0], px + 8,  r2 + 1,  0xFFB59FAE);
            textAt(g, hint[1], px + 8, r2 + 13, 0xFF3A2C48, 0.5f);
            textAt(g, hint[2], px + 8, r2 + 21, 0xFF3A2C48, 0.5f);
            // Both exits return the same y, so a section is as tall when empty as when filled and
            // the sections below it do not move.
            return r + listH(slot) + 33 + 8;
        }
        for (Folio.Laid l : lay.kids()) {
            if (!(l.payload() instanceof MarkRow c)) {
                // Any laid entry that is not a MarkRow is a group heading: everything after the
                // first five characters of its key must parse as a packed BlockPos long, or
                // parseLong throws.
                text(g, fit(cap(circleName(BlockPos.of(Long.parseLong(l.key().substring(5))), pos)), pw - 16),
                        px + 8, l.y() + 2, 0xFF3FE0E4);
                continue;
            }
            int cy = l.y() + 1;
            int[] rr = {l.x(), l.y(), l.w(), l.h()};
            if (over(rr)) {
                PlaqueInk.touch(g, rr);
                Tip tip = switch (slot) {
                    case 0  -> Tip.of("An output", "The act leaves what it makes here.");
                    case 1  -> Tip.of("An input", "The ritual takes from it to feed its own acts.");
                    default -> Tip.of("A glyph", "A passive glyph influences acts without being consumed.");
                };
                hoverTip = tip; hoverX = px + pw / 2; hoverY = cy;
            }
            // An empty mark shows its glyph; a held item is drawn at 3/4 scale.
            int tx = px + 7;
            if (c.held().isEmpty()) markGlyph(g, slot == 2 ? 2 : (slot == 0 ? 0 : 1), tx, cy, 0xFF3A2C48);
            else { var ps = g.pose(); ps.pushMatrix(); ps.translate(tx, l.y()); ps.scale(0.75f, 0.75f); g.item(c.held(), 0, 0); ps.popMatrix(); }
            String state = c.held().isEmpty() ? "empty"
                    : c.glyph() ? (c.charges() > 0 ? "passive +" + c.charges() : "passive")
                    : "x" + c.charges();
            int stateColor = c.held().isEmpty() ? 0xFF3A2C48 : (c.glyph() || c.charges() > 0) ? 0xFFE8E6DE : 0xFFB59FAE;
            sStatRow(g, px + 21, cy + 1, pw - 29,
                    fit(c.held().isEmpty() ? (slot == 0 ? "A square" : slot == 1 ? "A circle" : "A seat")
                          : c.held().getHoverName().getString(), pw - 70),
                    state, stateColor);
            // Kind 1 marks a mark chip in chipRects; c.pos() is what a click on it refers to.
            chipRects.add(new long[]{rr[0], rr[1], rr[2], rr[3], c.pos(), 1L});
        }
        return r + listH(slot) + 33 + 8;
    }

    /** Draws the body's scroll thumb and the ring strip at the foot of the page. */
    private void drawBandThumbAndFoot(GuiGraphicsExtractor g, int px, int pw, int r, int row, int bodyH, int sy,
            int sh) {
        if (bodyMaxScroll > 0) {
            int rx = px + pw + 7;
            g.fill(rx, r, rx + 4, r + row, 0xFF070410);
            g.fill(rx, r, rx + 1, r + row, 0xFF3A2C48);
            // The thumb's share of the rail matches the visible share of the body, but is never
            // shorter than 14: row 100 and bodyH 400 give 100*100/400 = 25. Math.max keeps a zero
            // bodyH from dividing by zero.
            int th = Math.max(14, row * row / Math.max(1, bodyH));
            // bodyMaxScroll is above zero here, so the ratio is safe and runs 0..1: row 100, th 25
            // and half scrolled put the thumb at r + 38.
            int ty = r + Math.round((row - th) * (bodyScroll / bodyMaxScroll));
            thumbR = new int[]{rx - 1, ty, 6, th};
            g.fill(rx, ty, rx + 4, ty + th, 0xFF3A2C48);
            g.fill(rx, ty, rx + 4, ty + 1, 0xFF3A2C48);
            g.fill(rx, ty + th - 1, rx + 4, ty + th, 0x66000000);
            if (!Float.isNaN(thumbGrab) || over(thumbR, false)) PlaqueInk.touch(g, thumbR);
            thumbTrack = new int[]{rx - 1, r, 6, row};
        } else { thumbR = null; thumbTrack = null; }

        // Ring strip at the foot of the page.
        int fy = sy + sh - 6 - footH();
        stripRects.clear();
        {
            int n = stripRings.size();
            PlaqueInk.beadRule(g, px - 11, fy, pw + 22);

            StripRing fit = null; int fi = 0;
            // A ring is picked by its position and ring index together. If that pair is no longer
            // synced, the first ring is shown instead.
            for (int i = 0; i < n; i++) { StripRing x = stripRings.get(i); if (x.pos() == selRingPos && x.ring() == selRingIdx) { fit = x; fi = i; break; } }
            if (fit == null) fit = stripRings.isEmpty() ? null : stripRings.get(0);

            boolean draining = fit != null && "drain".equals(fit.kind());
            // A ring is "own" when it sits at this panel's position; a missing "pos" reads as 0.
            boolean own = fit != null && fit.pos() == snapshot.getLongOr("pos", 0);
            boolean atWork = stripHasSubject(fit);
            String roleCap = "RINGS";
            String count = n == 0 ? "None running" : n + (n == 1 ? " ring" : " rings");
            String status = fit == null ? ""
                    : draining ? (atWork ? PlaqueInk.whole(snapshot.getDoubleOr("drainSubjectNow", 0)) + " / " + nm(drainSubjectTotal())
                        : (own ? nm(drainCeiling()) + " a second" : ""))
                    : PlaqueInk.whole(fit.bar()) + " / " + PlaqueInk.whole(fit.declared());
            // The heading's rule runs to the status, or to the count when there is no ring.
            int row1 = fy + 4;
            int countW = inkW(count), statusW = inkW(status);
            int stX = px + (pw - statusW) / 2;
            int ruleEnd = fit == null ? px + pw - countW : stX;
            inkHeading(g, roleCap, px, row1, ruleEnd - px - 8);
            if (fit != null) {
                int hx2 = stX + statusW + 8, ex = px + pw - countW - 8;
                var ps = g.pose(); ps.pushMatrix(); ps.translate(hx2, row1); ps.scale(0.7f, 0.7f);
                // The line is drawn in 0.7-scaled space, so the unscaled gap is divided by 0.7 to
                // reach ex on screen.
                int mw = (int)((ex - hx2) / 0.7f);
                if (mw > 0) g.fill(0, 4, mw, 5, 0xFF3A2C48);
                ps.popMatrix();
            }
            if (fit != null) inkText(g, status, stX, row1, 0xFFE8E6DE, false);
            inkText(g, count, px + pw - countW, row1, 0xFFB59FAE, false);
            // With no rings, only the heading and "None running" are drawn.
            if (fit == null) return;

            // The selected ring's seal and bar, with what it is doing written on the bar.
            int barY = fy + 11, mY = barY + 2, mX = px + 2, bx = px + 19, bw = pw - 21, bh = 11;
            BlockPos self = BlockPos.of(snapshot.getLongOr("pos", 0));
            int[] barR = {px, barY, pw, 15};
            boolean barHot = over(barR, false);
            float mFrac = stripFill(fit, 1);
            PlaqueInk.well(g, mX, mY, 11, 11);
            PlaqueInk.barBead(g, mX, mY, 11, 11);
            boolean cfgN = draining && own && snapshot.contains("drainSubjectId");
            // A bound drain shows its target; any other ring shows its own subject.
            drawSubjectSeal(g, cfgN ? (snapshot.contains("drainSubjectKind") ? snapshot.getStringOr("drainSubjectKind", "") : "mob") : fit.kind(),
                    cfgN ? snapshot.getStringOr("drainSubjectId", "") : fit.shown(), mX, mY, 11, "", deskAnim - (long)deskAnim);
            craftBar(g, bx, mY, bw, bh, mFrac, stripDark(fit));
            if (barHot) PlaqueInk.touch(g, barR);

            // Drops everything up to the first ':' and turns underscores into spaces:
            // "minecraft:iron_golem" gives "iron golem". With no ':', indexOf is -1 and the whole
            // string is kept.
            String noun = fit.shown().substring(fit.shown().indexOf(':') + 1).replace('_', ' ');
            // This assigns the capitalized noun to both names.
            String what = noun = cap(noun);
            String doing = fit.kind().equals("drain") ? !own ? "Drain"
                    : "idle".equals(snapshot.getStringOr("drainHold", "")) ? "Idle"
                    : !drainStop().isEmpty() ? "Stopped, " + drainStopShort()
                    : snapshot.contains("drainSubject") ? "Draining " + nm(drainCeiling()) + " a second" : "Waiting"
                    : (fit.awakening() ? "Awaken" : fit.kind().equals("item") ? "Conjure" : "Summon") + " " + what;
            // A round 7x7 lamp left of the seal. Cells with dd above 10.5 are skipped; the core
            // (dd up to 4.6) pulses at alpha 150..255, the rim at 110..200.
            if (!draining && mFrac >= 0.999f) {
                float w = 0.5f + 0.5f * Mth.sin(deskAnim * 0.12f);
                int lx = px - 9, ly = mY + 2;
                for (int yy = 0; yy < 7; yy++) for (int xx = 0; xx < 7; xx++) {
                    float dd = (xx - 3f) * (xx - 3f) + (yy - 3f) * (yy - 3f);
                    if (dd > 10.5f) continue;
                    g.fill(lx + xx, ly + yy, lx + xx + 1, ly + yy + 1,
                            (dd > 4.6f ? (int)(110 + 90 * w) : (int)(150 + 105 * w)) << 24 | 0xE63C30);
                }
            }
            // A full bar pulses.
            if (!draining && mFrac >= 0.999f)
                g.fill(bx, mY, bx + bw, mY + bh, (int)(34 + 30 * Mth.sin(deskAnim * 0.12f)) << 24 | 0xE63C30);
            // The label is drawn at 0.55 scale, so the room left after 8px of padding is divided
            // by 0.55 before fitting.
            String fDoing = fit(doing, (int)((bw - 8) / 0.55f));
            inkText(g, fDoing, bx + (bw - Math.round(font.width(fDoing) * 0.55f)) / 2, mY + 2 + 1, 0xFFE8E6DE, true, 0.55f);
            // stripRects rows hold x, y, w, h, the ring index and a kind: 1 for the big bar, 0 for
            // a bead.
            stripRects.add(new int[]{barR[0], barR[1], barR[2], barR[3], fi, 1});

            // With several rings, one bead per ring; rings of another position get a wider gap.
            if (n >= 2) {
                int cy = fy + 33, cx = px + 4, cw = pw - 8;
                int[] pitch = new int[n];
                int debt = 0;
                // debt counts where the position changes between neighbours. Each change adds 4px,
                // so the rings of one position stay grouped.
                for (int k = 1; k < n; k++) { if (stripRings.get(k).pos() != stripRings.get(k - 1).pos()) debt++; }
                // The gap shrinks to share cw among the beads, clamped to 2..6: cw 200, n 10 and
                // debt 2 give (200-90-8)/9 = 11, which clamps to 6. Two rings always get 6.
                int gap = n <= 2 ? 6 : Mth.clamp((cw - n * 9 - debt * 4) / Math.max(1, n - 1), 2, 6);
                int acc2 = 0;
                for (int k = 0; k < n; k++) {
                    // Each bead advances by its 9px width plus the gap, and by 4 more after a
                    // change of position.
                    if (k > 0) acc2 += 9 + gap + (stripRings.get(k).pos() != stripRings.get(k - 1).pos() ? 4 : 0);
                    pitch[k] = acc2;
                }
                int span = acc2 + 9;
                // If every bead fits, the row is centered. Otherwise it slides so the selected
                // bead sits near the middle, clamped so neither end leaves a blank gap.
                int ox2 = span <= cw ? cx + (cw - span) / 2 : cx - Mth.clamp(pitch[fi] - (cw - 9) / 2, 0, span - cw);
                for (int i = 0; i < n; i++) {
                    int chx = ox2 + pitch[i];
                    // Beads outside the visible width are skipped and given no hit rect, allowing
                    // 1px of overhang.
                    if (chx < cx - 1 || chx + 9 + 1 > cx + cw + 1) continue;
                    StripRing x = stripRings.get(i);
                    boolean selRing = i == fi;
                    int[] bR = {chx, cy, 9, 9};
                    boolean hotR = over(bR, false);
                    // The selected bead is drawn at 11px, one pixel up and left, so it stays
                    // centered on its 9px slot.
                    NumenGauge.draw(g, selRing ? chx - 1 : chx, selRing ? cy - 1 : cy, selRing ? 11 : 9, selRing ? 11 : 9, stripFill(x, 0), 1.0, minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L, false, 1f, stripDark(x));
                    if (selRing) {
                        // The selected bead is outlined and tied to a rule above the beads.
                        PlaqueInk.barBead(g, chx - 1, cy - 1, 11, 11, 1.0f, 1.0f);
                        int steel = 0xFFE8B24A;
                        g.outline(chx - 1, cy - 1, 11, 11, steel);
                        int nx = chx + 4; g.fill(nx, cy - 3, nx + 1, cy - 1, steel);
                        g.fill(px - 11, cy - 4, px + pw + 11, cy - 3, steel);
                    }
                    // On the setup tab, rings that use the selector being edited get a pulsing
                    // line above their bead.
                    if (setupTab() && setupSelKind >= 0 && usesSel(x)) g.fill(chx - 2, cy - 3, chx + 9 + 2, cy - 2, (int)(150 + 90 * Mth.sin(deskAnim * 0.18f)) << 24 | 0x3FE0E4);
                    if (x.awakening()) g.fill(chx + 3, cy + 3, chx + 5, cy + 5, 0x88E8E6DE);
                    if (hotR) PlaqueInk.touch(g, new int[]{chx - 2, cy - 2, 13, 13});
                    stripRects.add(new int[]{bR[0], bR[1], bR[2], bR[3], i, 0});
                }

            }
        }
    }

    /** A short line of ink at 0.7 scale. */
    private void inkText(GuiGraphicsExtractor g, String s, int x, int y, int color, boolean shadow) {
        inkText(g, s, x, y, color, shadow, 0.7f);
    }

    private void inkText(GuiGraphicsExtractor g, String s, int x, int y, int color, boolean shadow, float scale) {
        if (s == null || s.isEmpty()) return;
        var ps = g.pose(); ps.pushMatrix();
        ps.translate(x, y); ps.scale(scale, scale);
        g.text(font, Component.literal(s), 0, 0, TextInk.opaque(color), shadow);
        ps.popMatrix();
    }

    /** The ink line's width at 0.7 scale. */
    private int inkW(String s) {
        return s == null || s.isEmpty() ? 0 : Math.round(font.width(s) * 0.7f);
    }

    /** A heading at 0.7 scale, w wide. */
    private void inkHeading(GuiGraphicsExtractor g, String name, int x, int y, int w) {
        var ps = g.pose(); ps.pushMatrix();
        ps.translate(x, y); ps.scale(0.7f, 0.7f);
        // PlaqueInk.heading works in 0.7-scaled space, so w is divided by 0.7 to keep the heading
        // w pixels wide on screen.
        PlaqueInk.heading(g, font, name, 0, 0, (int)(w / 0.7f));
        ps.popMatrix();
    }

    /** Height reserved for the ring strip. */
    private int footH() {
        if (stripRings.isEmpty()) return 14;
        // These heights fit what drawBandThumbAndFoot draws: the heading alone, plus the bar for
        // one ring, plus the bead row for two or more.
        return stripRings.size() == 1 ? 28 : 44;
    }

    /**
     * A small glyph centered on (cx, cy). Each string is a row of the shape; '#' is a lit pixel.
     */
    private void glyph(GuiGraphicsExtractor g, String[] rows, int cx, int cy, int col) {
        // Every row is read to the width of rows[0], so all rows must be at least that long and
        // the array must not be empty.
        int hh = rows.length, ww = rows[0].length();
        for (int yy = 0; yy < hh; yy++) for (int xx = 0; xx < ww; xx++)
            if (rows[yy].charAt(xx) == '#') {
                int dx = cx - ww / 2 + xx, dy = cy - hh / 2 + yy;
                g.fill(dx, dy, dx + 1, dy + 1, col);
            }
    }

    /** A folio tab: lit on hover, filled and glowing when selected. */
    private void drawFolioTab(GuiGraphicsExtractor g, int[] r, String label, boolean sel) {
        boolean hot = over(r, false);
        int tx = r[0], ty = r[1], tw = r[2], th = r[3];
        PlaqueInk.face(g, tx, ty, tw, th, sel ? 1f : 0.35f);
        PlaqueInk.leafBead(g, tx, ty, tw, th, sel ? 1f : (hot ? 0.45f : 0f));
        if (hot) PlaqueInk.touch(g, new int[]{tx + 1, ty + 1, tw - 2, th - 2});
        if (sel && tabGlow > 0.01f) g.fill(tx + 2, ty + 2, tx + tw - 2, ty + th, (int)(110 * tabGlow) << 24 | 0x00E8B24A);
        int tlw = PlaqueInk.spacedWidth(font, label, 2);
        PlaqueInk.drawSpaced(g, font, label, tx + (tw - tlw) / 2, ty + 2 + (th - 10) / 2, sel || hot ? 0xFFE8E6DE : 0xFFB59FAE, 2);
    }

    /** The map's share of the page width. */
    private static int leftShare(int pw) { return Math.min((int)(pw * 0.5f), pw - 39 - 187); }

    /** Whether the flow still fits beside the map on this page. */
    private boolean flowFitsBesideMap(int pw) { return pw - 39 - leftShare(pw) >= 174; }

    /**
     * A statistic row drawn at 3/4 scale: label and right-aligned value on one line. Returns the
     * next row's top.
     */
    private int sStatRow(GuiGraphicsExtractor g, int x, int y, int w, String l, String v, int col) {
        var ps = g.pose();
        ps.pushMatrix();
        ps.scale(0.75f, 0.75f);
        // Coordinates are multiplied by 1/0.75 so that after the 0.75 scale the row lands at x, y
        // + 1 on screen.
        float inv = 1f / 0.75f;
        PlaqueInk.statRow(g, font, Math.round(x * inv), Math.round((y + 1f) * inv),
                Math.round(w * inv), l, v, col);
        ps.popMatrix();
        return y + 12;
    }

    /** Width of a string at 0.75 scale. */
    private int tw(String s) { return Math.round(font.width(s) * 0.75f); }

    /** Width of a string at the given scale. */
    private int twAt(String s, float f) { return Math.round(font.width(s) * f); }

    /** A fixed width for header value columns. */
    private int valueW() { return 30; }

    /** Text at the body's 0.75 scale. */
    private void text(GuiGraphicsExtractor g, String s, int x, int y, int argb) {
        textAt(g, s, x, y, argb, 0.75f);
    }

    /** Text at the given scale, centered in an 8px row whose top is y. */
    private void textAt(GuiGraphicsExtractor g, String s, int x, int y, int argb, float bodySc) {
        // Unlike inkText, this does not check for null; s must not be null.
        if (s.isEmpty()) return;
        var ps = g.pose();
        ps.pushMatrix();
        // Scaled text is shifted down by half the height it lost: at 0.75, (8 - 6) / 2 = 1px. At
        // 0.5 it is 2px.
        ps.translate(x, y + (8f - 8f * bodySc) / 2f);
        ps.scale(bodySc, bodySc);
        g.text(font, Component.literal(s), 0, 0, TextInk.opaque(argb), false);
        ps.popMatrix();
    }

    /** Width of a styled Component at 0.75 scale. */
    private int tw(Component c) { return Math.round(font.width(c) * 0.75f); }

    /** A styled Component at 0.75 scale, drawn in one opaque color. */
    private void text(GuiGraphicsExtractor g, Component c, int x, int y, int argb) {
        if (c.getString().isEmpty()) return;
        var ps = g.pose();
        ps.pushMatrix();
        // The fixed 1px offset matches textAt's centering at 0.75 scale.
        ps.translate(x, y + 1.0f);
        ps.scale(0.75f, 0.75f);
        g.text(font, c, 0, 0, TextInk.opaque(argb), false);
        ps.popMatrix();
    }

    private final List<Object[]> flowLaws = new ArrayList<>();
    private boolean flowReal = false;
    private int[] flowModeR = null;
    /** Open line keys, "stop:slot" or "act:...". */
    private final Set<String> flowOpenL = new HashSet<>();
    private FlowRoad flowRoad = FlowRoad.EMPTY;
    private final List<Object[]> flowHits = new ArrayList<>();
    private static final int SIG_GAP = 4;
    private static final float MAELSTROM_SPEED = 0.4F;
    private static final float MAELSTROM_WISPS = 0.15F;
    private static final float MAELSTROM_DARK = 0.94F;
    private static final float MAELSTROM_SHADES = 0.54F;
    private static final float MAELSTROM_REACH = 6.0F;
    private static final int MAELSTROM_SHELLS = 5;
    private static final float SHELL_TOP = 0.2F;
    private static final float SHELL_GAP = 0.7F;
    private static final float SHELL_TWIST = 0.3F;
    private static final float CURTAIN_OUT = 0.6F;
    private static final float CURTAIN_HEIGHT = 4.0F;
    private static final float CURTAIN_ALPHA = 0.73F;
    private static final int CURTAIN_PANELS = 48;
    private static final int TILE = 17;
    private static final int TGAP = 3;
    private static final String[] KIND_LABEL;
    private static final int POT_H = 7;

    /** Rebuilds the flow road from the tiers in the tag and drops open lines whose stop is gone. */
    private void buildFlowRoad(ListTag tag) {
        Map<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < tag.size(); i++) {
            // Maps each list index to its "tier"; an entry without one counts as tier 0.
            map.put(i, tag.getCompoundOrEmpty(i).getIntOr("tier", 0));
        }
        flowRoad = FlowRoad.of(snapshot, map, flowReal);
        int size = flowRoad.stops.size();
        // A key is dropped if it has no ':' or starts with one, or if its prefix is not a number.
        // "act" keys are always kept; number keys stay only while that stop index still exists.
        flowOpenL.removeIf(s -> {
            int indexOf = s.indexOf(':');
            if (indexOf <= 0) {
                return true;
            }
            String s1 = s.substring(0, indexOf);
            if (s1.equals("act")) {
                return false;
            }
            try {
                return Integer.parseInt(s1) >= size;
            } catch (NumberFormatException e) {
                return true;
            }
        });
    }

    /** Keys of the stop's lines that carry a proof. */
    private List<String> lineKeys(FlowRoad.Stop stop, int i) {
        // Keys come as "stopIndex:slot", in the order soul, physics, rows; a line without a proof
        // gets no key.
        List<String> list = new ArrayList<>();
        if (!stop.soul().proof().isEmpty()) {
            list.add(i + ":" + stop.soul().slot());
        }
        for (FlowRoad.Row row : stop.physics()) {
            if (!row.proof().isEmpty()) {
                list.add(i + ":" + row.slot());
            }
        }
        for (FlowRoad.Row row : stop.rows()) {
            if (!row.proof().isEmpty()) {
                list.add(i + ":" + row.slot());
            }
        }
        return list;
    }

    private boolean lit(String s) {
        return flowOpenL.contains(s);
    }
}
