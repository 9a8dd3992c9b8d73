/*
 * Draws one vessel as a scrolling plaque from a CompoundTag snapshot. render reads the tag and
 * turns each link into an outgoing or incoming Row, adding in-flight cargo lines only to item
 * routes. It counts the used slots of each kind and works out the full content height from
 * sectionH, so that the height agrees with what threads and freeRow later draw. The caller keeps a
 * State object across frames: render clamps its scroll and rewrites maxScroll and closeBtn on
 * every frame. Until a render has set closeBtn, inside sees a null array and returns false.
 */
package com.melvinia.client.panel;

import com.melvinia.client.NumenGauge;
import com.melvinia.client.render.TextInk;
import com.melvinia.panel.PanelSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The vessel drawn as a plaque: the charge gauge, where it reaches, what it
 * sends, then the threads, going out and coming in, each marked with the
 * state it is in, and the free thread slots.
 */
public final class VesselPage {
    /**
     * Fixed plaque width; with both frames and padding taken off, innerW comes to 300 - 12 - 8 -
     * 12 = 268.
     */
    public static final int W = 300;
    private static final int FRAME_E = 6;
    private static final int FRAME_T = 6;
    private static final int ROW = 12;
    private static final int GAP = 6;

    /** One thread as it reads on the plaque. Far is never blank. */
    private record Row(String left, String right, int dist, String kind,
            String state, int stateColor, List<String> flights) {}

    /** Scroll and close-button state kept between frames. */
    public static final class State {
        public float scroll;
        public int maxScroll;
        public int[] closeBtn;
    }

    public static void render(GuiGraphicsExtractor graphics, Font font, CompoundTag vessel, int screenW,
            int screenH, int mouseX, int mouseY, long now, State state) {
        ListTag links = vessel.getListOrEmpty("links");
        ListTag flights = vessel.getListOrEmpty("flight");
        String name = vessel.getStringOr("name", "");
        boolean capped = vessel.contains("routeCap");
        double stored = vessel.getDoubleOr("stored", 0.0);
        // A missing or zero capacity becomes 1.0, so the gauge and the charge text never see a
        // capacity below one.
        double capacity = Math.max(1.0, vessel.getDoubleOr("capacity", 0.0));
        int reach = (int) vessel.getDoubleOr("emitRange", 0.0);
        double raw = vessel.getDoubleOr("sendPerSec", 0.0);
        // -1 stands for no cap, and freeRow prints "no limit" for it; whether routeCap is present
        // also sets the FREE section to four rows or two.
        int numenCap = vessel.contains("threadCap") ? vessel.getIntOr("threadCap", 0) : -1;
        int routeCap = capped ? vessel.getIntOr("routeCap", 0) : -1;

        List<Row> out = new ArrayList<>();
        List<Row> in = new ArrayList<>();
        int routesOut = 0;
        int routesIn = 0;
        int numenOut = 0;
        int numenIn = 0;
        boolean numenComing = false;
        // Outgoing rows read name → far and incoming rows read far → name, so the arrow always
        // points the way the thread runs.
        for (int i = 0; i < links.size(); i++) {
            CompoundTag link = links.getCompoundOrEmpty(i);
            boolean outgoing = link.getBooleanOr("out", false);
            boolean numen = link.getStringOr("kind", "").equals("NUMEN");
            String far = link.getStringOr("far", "");
            if (far.isEmpty()) {
                far = "unloaded ground";
            }
            // The state byte is decoded by PanelSnapshot; when a thread is both paused and
            // flowing, paused wins for both the word and the colour.
            byte s = link.getByteOr("state", (byte) 0);
            boolean flowing = PanelSnapshot.stateFlowing(s);
            boolean paused = PanelSnapshot.statePaused(s);
            String stateName = paused ? "paused" : (flowing ? "flowing" : "idle");
            int stateColor = paused ? 0xFFE63C30 : (flowing ? 0xFF3FE0E4 : 0xFFB59FAE);
            // Only routes carry live cargo; numen threads move nothing.
            List<String> reading = new ArrayList<>();
            if (!numen) {
                // Flights are matched to a link by direction alone, so every outgoing item route
                // lists all outgoing flights, and the same holds for incoming routes.
                for (int f = 0; f < flights.size(); f++) {
                    CompoundTag m = flights.getCompoundOrEmpty(f);
                    if (m.getBooleanOr("out", false) == outgoing) {
                        // For example, count 4 and progress 0.375 give Math.round(37.5) = 38, so
                        // the line reads "4x cargo, 38% of the way".
                        reading.add(m.getIntOr("count", 0) + "x " + m.getStringOr("cargo", "") + ", "
                                + Math.round(m.getFloatOr("progress", 0f) * 100f) + "% of the way");
                    }
                }
            }
            String kind = numen ? "Numen" : "items";
            if (outgoing) {
                out.add(new Row(name, far, link.getIntOr("dist", 0), kind, stateName, stateColor, reading));
                if (numen) {
                    numenOut++;
                } else {
                    routesOut++;
                }
            } else {
                in.add(new Row(far, name, link.getIntOr("dist", 0), kind, stateName, stateColor, reading));
                if (numen) {
                    numenIn++;
                } else {
                    routesIn++;
                }
                // Only an incoming Numen thread that is flowing sets numenComing, which is passed
                // to the gauge as its last argument.
                if (flowing && numen) {
                    numenComing = true;
                }
            }
        }

        int pw = W;
        int innerW = pw - (FRAME_E + FRAME_T) - 8 - (FRAME_E + FRAME_T);
        int statRows = 2 + (vessel.contains("bullaCost") ? 1 : 0);
        int reservRows = capped ? 4 : 2;
        // This sum has to mirror the drawing below: each 33 is the header allowance that threads
        // returns as top + 33 + h, and each section body comes from sectionH. If one side changes
        // without the other, the scroll range no longer fits the content.
        int contentH = 28
                + statRows * ROW + GAP
                + 33 + sectionH(out) + GAP
                + 33 + sectionH(in) + GAP
                + 33 + reservRows * ROW + 8;
        // The panel is capped at the screen height minus 26, and its top edge is kept at least 14
        // down. For example, screenH 200 and contentH 300 give tall = min(174, 312) = 174 and py =
        // max(14, 13) = 14.
        int tall = Math.min(screenH - 2 * 13, FRAME_E + FRAME_T + contentH);
        int py = Math.max(14, (screenH - tall) / 2);
        int px = (screenW - pw) / 2;
        int wx = px + FRAME_E;
        int wy = py + FRAME_T;
        int ww = pw - 2 * FRAME_E;
        int wh = tall - FRAME_T - FRAME_T;
        // With tall 174, wh is 162, so contentH 300 leaves a maxScroll of 138; when the content
        // fits, the result is 0.
        state.maxScroll = Math.max(0, contentH - wh);
        // The scroll value is clamped again on every frame, because a resize or a shorter vessel
        // list can shrink maxScroll below the stored scroll.
        state.scroll = (float) Mth.clamp(state.scroll, 0.0, state.maxScroll);

        graphics.fillGradient(0, 0, screenW, screenH, 0x40070410, 0x66070410);
        PlaqueInk.leaf(graphics, px, py, pw, tall);
        PlaqueInk.page(graphics, wx, wy, ww, wh);

        // Everything drawn from here until disableScissor is clipped to the inner page, so
        // scrolled rows never spill onto the frame.
        graphics.enableScissor(wx, wy, wx + ww, wy + wh);
        int x = wx + 8;
        int y = wy + 8 - Math.round(state.scroll);
        NumenGauge.draw(graphics, x, y, innerW, 14, stored, capacity, now, numenComing);
        String charge = PlaqueInk.whole(stored) + " / " + PlaqueInk.whole(capacity) + " NM";
        // The charge text is centred across the gauge and drawn 3 px down inside its 14 px height.
        text(graphics, font, charge, x + (innerW - tw(font, charge)) / 2, y + 3, 0xFFE8E6DE);
        y += 20;

        y = PlaqueInk.statRow(graphics, font, x, y, innerW, "Threads reach", reach + " blocks", 0xFFE8E6DE);
        if (vessel.contains("bullaCost")) {
            y = PlaqueInk.statRow(graphics, font, x, y, innerW, "One breath costs",
                    PlaqueInk.whole(vessel.getDoubleOr("bullaCost", 0)) + " NM", 0xFFE8E6DE);
        }
        y = PlaqueInk.statRow(graphics, font, x, y, innerW, "Sends up to",
                PlaqueInk.whole(raw) + " NM a second", 0xFFE8E6DE);
        y += GAP;

        y = threads(graphics, font, "GOING OUT", out, capped, x, y, innerW) + GAP;
        y = threads(graphics, font, "COMING IN", in, capped, x, y, innerW) + GAP;

        y = PlaqueInk.section(graphics, font, "FREE", x, y, innerW, reservRows * ROW);
        int leftX = x + 4 + 4;
        int span = innerW - 8 - 8;
        if (capped) {
            freeRow(graphics, font, "Items out", routesOut, routeCap, leftX, y, span);
            freeRow(graphics, font, "Items in", routesIn, routeCap, leftX, y + ROW, span);
            freeRow(graphics, font, "Numen out", numenOut, numenCap, leftX, y + 2 * ROW, span);
            freeRow(graphics, font, "Numen in", numenIn, numenCap, leftX, y + 3 * ROW, span);
        } else {
            freeRow(graphics, font, "Out", numenOut, numenCap, leftX, y, span);
            freeRow(graphics, font, "In", numenIn, numenCap, leftX, y + ROW, span);
        }
        graphics.disableScissor();

        if (state.maxScroll > 0) {
            int sx = wx + ww - 6;
            int sy = wy + 8;
            int sh = wh - 16;
            graphics.fill(sx, sy, sx + 3, sy + sh, 0xFF3A2C48);
            // The thumb length is in proportion to the visible share of the content, with a
            // minimum of 8. For example, sh 146, wh 162 and contentH 300 give 146*162/300 = 78,
            // and a scroll of half of maxScroll puts the thumb at (146-78)*0.5 = 34 below sy.
            int th = Math.max(8, sh * wh / contentH);
            int ty = sy + Math.round((sh - th) * (state.scroll / state.maxScroll));
            graphics.fill(sx, ty, sx + 3, ty + th, 0xFF6E5A78);
        }

        // The frame is drawn after the scissor is released, so it covers the page edges and is not
        // clipped.
        PlaqueInk.frame(graphics, px, py, pw, tall, new int[][]{{wx, wy, ww, wh}});
        PlaqueInk.engravedBanner(graphics, font, name, px + pw / 2, py);
        // Stored as {x, y, width, height} and recomputed on every frame, so hit tests use the
        // position from the last render.
        state.closeBtn = new int[]{px + pw - 15, py - 5, 10, 10};
        close(graphics, state.closeBtn, inside(state.closeBtn, mouseX, mouseY));
    }

    /** Height of a thread section: one row per thread plus one line per flight. */
    private static int sectionH(List<Row> rows) {
        // Each flight adds 11 px, which matches the y += 11 in threads. An empty list still
        // reserves one ROW for "None yet". For example, two threads, one of them with three
        // flights, give 12 + 12 + 33 = 57.
        int h = 0;
        for (Row r : rows) {
            h += ROW + r.flights.size() * 11;
        }
        return Math.max(ROW, h);
    }

    private static int threads(GuiGraphicsExtractor graphics, Font font, String label, List<Row> rows,
            boolean routes, int x, int y, int w) {
        int top = y;
        int h = sectionH(rows);
        y = PlaqueInk.section(graphics, font, label, x, y, w, h);
        int tx = x + 4 + 4;
        int span = w - 8 - 8;
        if (rows.isEmpty()) {
            text(graphics, font, "None yet", tx, y + 2, 0xFFB59FAE);
        }
        for (Row r : rows) {
            String state = r.state;
            // The row is laid out from the right: the state word sits flush right, the kind (only
            // when routes is set) goes to its left, and `at` ends up as the right limit for the
            // names.
            int at = tx + span - tw(font, state);
            text(graphics, font, state, at, y + 2, r.stateColor);
            if (routes) {
                String kind = r.kind + ", ";
                at -= tw(font, kind);
                text(graphics, font, kind, at, y + 2, 0xFFB59FAE);
            }
            String dist = ", " + r.dist + " blocks";
            // Shorten the names, never the distance.
            int room = at - 8 - tx - tw(font, " \u2192 ") - tw(font, dist);
            // The left name is shortened to fit beside the full right name, then the right name to
            // fit beside the shortened left one; each gets at least 12 px, even when room is
            // smaller.
            String left = PlaqueInk.elide(font, r.left, Math.max(12, room - tw(font, r.right)));
            String right = PlaqueInk.elide(font, r.right, Math.max(12, room - tw(font, left)));
            int rx = tx;
            text(graphics, font, left, rx, y + 2, 0xFFE8E6DE);
            rx += tw(font, left);
            text(graphics, font, " \u2192 ", rx, y + 2, 0xFFB59FAE);
            rx += tw(font, " \u2192 ");
            text(graphics, font, right, rx, y + 2, 0xFFE8E6DE);
            rx += tw(font, right);
            text(graphics, font, dist, rx, y + 2, 0xFFB59FAE);
            y += ROW;
            for (String flight : r.flights) {
                text(graphics, font, PlaqueInk.elide(font, flight, span - 14), tx + 14, y + 1, 0xFFB59FAE);
                y += 11;
            }
        }
        // The return value is computed from top rather than from the y reached while drawing, so
        // that it agrees exactly with the figure used in contentH.
        return top + 33 + h;
    }

    private static void freeRow(GuiGraphicsExtractor graphics, Font font, String label, int used, int cap,
            int x, int y, int w) {
        text(graphics, font, label, x, y + 2, 0xFFB59FAE);
        // A negative cap prints "no limit" and draws no slot squares.
        if (cap < 0) {
            String note = "no limit";
            text(graphics, font, note, x + w - tw(font, note), y + 2, 0xFFB59FAE);
            return;
        }
        // Used counts above the cap show as 0 free. Slot squares start 48 px in at an 8 px pitch,
        // and each used slot is drawn filled. For example, cap 3 with 1 used shows "2 free of 3",
        // one filled square and two plain ones.
        String note = Math.max(0, cap - used) + " free of " + cap;
        text(graphics, font, note, x + w - tw(font, note), y + 2, 0xFFB59FAE);
        int sx = x + 48;
        for (int t = 0; t < cap; t++) {
            if (t < used) {
                graphics.fill(sx, y + 3, sx + 6, y + 9, 0xFF1B6D70);
                graphics.fill(sx + 1, y + 4, sx + 5, y + 8, 0xFF3FE0E4);
            } else {
                PlaqueInk.face(graphics, sx, y + 3, 6, 6, PlaqueInk.Cut.PLAIN);
            }
            sx += 8;
        }
    }

    public static void close(GuiGraphicsExtractor graphics, int[] b, boolean hot) {
        PlaqueInk.face(graphics, b[0], b[1], 10, 10, 1.0F);
        PlaqueInk.barBead(graphics, b[0], b[1], 10, 10);
        if (hot) {
            PlaqueInk.touch(graphics, b);
        }
        int ink = hot ? 0xFFE8E6DE : 0xFFB59FAE;
        // Two diagonals of six 1 px squares each form the X, drawn light while the mouse is over
        // the button.
        for (int i = 0; i < 6; i++) {
            graphics.fill(b[0] + 2 + i, b[1] + 2 + i, b[0] + 3 + i, b[1] + 3 + i, ink);
            graphics.fill(b[0] + 7 - i, b[1] + 2 + i, b[0] + 8 - i, b[1] + 3 + i, ink);
        }
    }

    public static boolean inside(int[] b, double mx, double my) {
        // The bounds are half-open, so the pixel at x + width is outside the button.
        return b != null && mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3];
    }

    private static void text(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int ink) {
        // The colour passes through TextInk.opaque, and the final false turns off the drop shadow.
        graphics.text(font, Component.literal(text), x, y, TextInk.opaque(ink), false);
    }

    private static int tw(Font font, String text) {
        return font.width(text);
    }

}
