package com.melvinia.client.panel;
import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.GuiStage;
import com.melvinia.core.Kinds;
import com.melvinia.value.Dial;
import com.melvinia.value.GlyphWrites;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;

public final class SubjectPanelScreen extends Screen {

    /** The panel's current snapshot. */
    private CompoundTag snapshot;

    /** The flow road currently shown. */
    private FlowRoad flowRoad = FlowRoad.EMPTY;
    /** Hit regions on the flow surface, each an int[] box and its key. */
    private final List<Object[]> flowHits = new ArrayList<>();

    /** Up to two name/value lines for dials whose value differs from their rest value. */
    private List<String[]> miniFlowLines(CompoundTag dial) {
        List<String[]> lines = new ArrayList<>();
        ListTag dials = dial.getListOrEmpty("dials");
        if (dials.isEmpty()) return lines;
        Kinds.Id kind;
        // An unrecognised kind name yields no lines.
        try { kind = Kinds.Id.valueOf(dial.getStringOr("kind", "")); }
        catch (IllegalArgumentException e) { return lines; }
        // Rows skipped for an unknown key or an empty name do not count toward the two.
        for (int i = 0; i < dials.size() && lines.size() < 2; i++) {
            CompoundTag row = dials.getCompoundOrEmpty(i);
            Dial setting = null;
            for (Dial d : Dial.values())
                if (d.key.equals(row.getStringOr("key", ""))) { setting = d; break; }
            if (setting == null) continue;
            String name = GlyphWrites.word(kind, setting);
            if (name.isEmpty()) continue;
            String read = FlowRoad.speakFor(kind, setting, row.getDoubleOr("at", 0));
            // A setting that reads the same as at rest is not listed.
            if (read.equals(FlowRoad.speakFor(kind, setting, row.getDoubleOr("rest", 0)))) continue;
            lines.add(new String[]{name, read});
        }
        return lines;
    }

    /** A three by three grid of pips, cycling through the given glyphs' colours. */
    private void drawPips(GuiGraphicsExtractor g, List<String> shown, int x, int y) {
        if (shown.isEmpty()) return;
        g.fill(x - 1, y - 1, x + 10, y + 10, 0xFF0B0710);
        for (int i = 0; i < 9; i++) {
            String glyph = shown.isEmpty() ? "" : shown.get(i % shown.size());
            // Pips are 2 px with a 1 px gap on a 3 px pitch, filling 8 px inside the 11 px
            // backdrop. Glyphs repeat in order, so two glyphs alternate A, B, A, B.
            int px = x + (i % 3) * 3, py = y + (i / 3) * 3;
            g.fill(px, py, px + 2, py + 2, ForceInk.of(glyph));
        }
    }

    /** A small triangle marker, pointing up when set. */
    private void mark(GuiGraphicsExtractor g, int x, int y, boolean up) {
        int ink = up ? 0xFF3FE0E4 : 0xFFB59FAE;
        for (int i = 0; i < 3; i++) {
            // Rows are 5, 3 and 1 wide, each shifted one pixel right so they centre. When up, the
            // widest row is at the bottom.
            int len = (3 - i) * 2 - 1;
            int py = up ? y + 2 - i : y + i;
            g.fill(x + i, py, x + i + len, py + 1, ink);
        }
    }

    /** The act card: the soul row, then one row per act, with cost proofs that expand when lit. */
    private void drawAct(GuiGraphicsExtractor g, int x, int w, int y) {
        PlaqueInk.plate(g, x, y, w, actH(), PlaqueInk.Cut.PLAIN);
        boolean hasCost = false;
        for (FlowRoad.ActRow r : flowRoad.act) hasCost |= !r.proof().isEmpty();
        int indW = hasCost ? 8 : 0;
        // With any cost, room is kept for the creature text plus the 8 px marker and a 2 px gap.
        int headW = tw(flowRoad.actCreature) + (indW == 0 ? 0 : indW + 2);
        final int contentY = PlaqueInk.cardHead(g, font, "THE ACT", x, y, w, PlaqueInk.Cut.PLAIN, headW);
        int ix = x + 4, iw = w - 8;
        final int innerH = y + actH() - 4 - contentY;
        PlaqueInk.face(g, ix, contentY, iw, innerH, PlaqueInk.Cut.PLAIN);
        int right = PlaqueInk.headRight(x, w, PlaqueInk.Cut.PLAIN);
        int headY = PlaqueInk.headMid(y);
        text(g, flowRoad.actCreature, right - headW, headY - 3, 0xFF8E2B62);
        if (hasCost) {
            mark(g, right - indW + 1, headY - 2, lit("act:cost"));
            int[] ind = {ix, y + 4, iw, 13};
            if (over(ind)) g.fill(ind[0], ind[1], ind[0] + ind[2], ind[1] + ind[3], 0x1E3FE0E4);
            flowHits.add(new Object[]{ind, "act:cost"});
        }
        int my = contentY;
        g.fill(ix, contentY, ix + 1, contentY + innerH, 0xFF8E2B62);

        int sx = ix, sw = iw;
        int ry = my + 4;
        int firstRow = ry;
        row(g, sx, sw, ry, flowRoad.soulName(), "", "", flowRoad.actSoul, 0xFF8E2B62);
        ry += 12;
        for (int i = 0; i < flowRoad.act.size(); i++) {
            FlowRoad.ActRow row = flowRoad.act.get(i);
            // Dividers go above the first and fourth act rows.
            if (i == 0 || i == 3) {
                g.fill(sx + 3, ry + 1, sx + sw - 3, ry + 2, 0xFF3A2C48);
                ry += 3;
            }
            row(g, sx, sw, ry, row.name(), "", "", row.value(), 0xFFE8E6DE);
            boolean expands = !row.proof().isEmpty();
            if (expands) {
                underline(g, sx + 3, ry, tw(row.name()), lit("act:cost"));
                flowHits.add(new Object[]{new int[]{sx + 1, ry, sw - 2, 12}, "act:cost"});
            }
            ry += 12;
            // Every costed row expands together, because all of them share the single "act:cost"
            // toggle.
            if (expands && lit("act:cost")) ry = proofBlock(g, sx, sw, ry, row.proof());
        }
        // This is the vertical rule left of the value column, spanning every row drawn including
        // expanded proofs.
        g.fill(sx + sw - valueW() - 3 - 1, firstRow, sx + sw - valueW() - 3, ry, 0xFF3A2C48);
    }

    /** Concentric half-ellipse rings per stop, with the return stroke between the upper and lower halves. */
    private void drawRoad(GuiGraphicsExtractor g, int barX, int midY, int[] tops, int lastY) {
        int n = tops.length;
        int back = 0x99B59FAE;
        boolean stroked = flowRoad.passes > 0;
        // Upper halves first, then the return stroke, then the lower halves over it.
        for (int layer = 0; layer < 2; layer++) {
            if (layer == 1 && stroked) stroke(g, barX, midY, tops, lastY, back);
        for (int i = 0; i < n; i++) {
            FlowRoad.Stop s = flowRoad.stops.get(i);
            int by = tops[i] + 6;
            // one ring per tier; the stop's own ring tier is highlighted
            for (int t = 1; t <= s.tier(); t++) {
                // Ring t has radii 5 + 3(t - 1) by 4 + (t - 1), so tier 3 gives 5×4, 8×5 and 11×6.
                int rx = 5 + (t - 1) * 3, ry = 4 + (t - 1);
                int ink = t == s.ring() ? (stopLit(i) ? 0xFF3FE0E4 : 0xFFE8E6DE) : back;
                arc(g, midY, by, rx, ry, layer == 1, ink);
            }
        }
        }
    }

    /** The return line down the bar, with a bracket to each stop's ring and an arrowhead at the bottom. */
    private void stroke(GuiGraphicsExtractor g, int barX, int midY, int[] tops, int lastY, int back) {
        int n = tops.length;
        for (int i = 0; i < n; i++) {
            FlowRoad.Stop s = flowRoad.stops.get(i);
            // r matches the vertical radius of the stop's highlighted ring in drawRoad (4 + (t -
            // 1) with t = ring), so the bracket sits one pixel outside that ring.
            int by = tops[i] + 6, r = 4 + (s.ring() - 1);
            // A bracket from the bar round this stop's ring.
            g.fill(midY, by - r - 1, midY + 1, by + r + 2, back);
            g.fill(barX, by - r - 1, midY + 1, by - r, back);
            g.fill(barX, by + r + 1, midY + 1, by + r + 2, back);
            // A dot on the bar beside the stop's card.
            int axis = tops[i] + 12 + cardH(flowRoad.stops.get(i), i) / 2;
            g.fill(barX - 1, axis - 1, barX + 2, axis + 2, back);
            // The line below a stop is skipped when the next stop is broken, and waver draws
            // nothing when the next ring starts at or above this one's bottom.
            if (i + 1 >= n || flowRoad.stops.get(i + 1).broke()) continue; // no line into a broken stop
            int rb = tops[i + 1] + 6, rr = 4 + (flowRoad.stops.get(i + 1).ring() - 1);
            waver(g, barX, by + r + 1, rb - rr - 1, back);
        }
        // There must be at least one stop, and no fewer stops than tops; with none, last is -1 and
        // the get fails.
        int last = n - 1, lr = 4 + (flowRoad.stops.get(last).ring() - 1);
        waver(g, barX, tops[last] + 6 + lr + 1, lastY + 4, back);
        // Arrowhead at the bottom of the return.
        g.fill(barX - 2, lastY + 4, barX + 3, lastY + 5, 0xFF8E2B62);
        g.fill(barX - 1, lastY + 5, barX + 2, lastY + 6, 0xFF8E2B62);
        g.fill(barX, lastY + 6, barX + 1, lastY + 7, 0xFF8E2B62);
    }

    private void waver(GuiGraphicsExtractor g, int barX, int y0, int y1, int color) {
        if (y1 > y0) g.fill(barX, y0, barX + 1, y1, color);
    }

    private void arc(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, boolean keepLower, int color) {
        // Angles run 0 to π inclusive, so both ends of the half-ellipse are plotted. There are at
        // least 28 steps, and more for wide rings, so the dots stay joined.
        int steps = Math.max(28, rx * 6);
        for (int i = 0; i <= steps; i++) {
            double ang = Math.PI * i / steps; // sin >= 0 is the lower half of the ellipse
            int x = cx + (int) Math.round(Math.cos(ang) * rx);
            // The sign picks the half: positive y is down on screen, so keepLower draws below cy.
            int y = cy + (int) Math.round(Math.sin(ang) * ry) * (keepLower ? 1 : -1);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /** A kit tip, drawn at three quarters size. */
    private void drawKitTip(GuiGraphicsExtractor g, Tip kitTip, int x, int y) {
        final float kitTipScale = 0.75f, kitTipInv = 1f / kitTipScale;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(kitTipScale, kitTipScale);
        // Coordinates and width are divided by the scale so that, once scaled, the tip lands at x,
        // y. For example x = 100 becomes 133, drawn at 99.75.
        PlaqueInk.kitTip(g, font, kitTip, Math.round(x * kitTipInv), Math.round(y * kitTipInv), Math.round(this.width * kitTipInv));
        pose.popMatrix();
    }

    /** A desk key with a three-band bevelled face. */
    private void deskKey(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean raised, boolean hot, boolean disabled) {
        int top = disabled ? 0xFF221830 : hot ? 0xFF070410 : raised ? 0xFF3A2C48 : 0xFF30223F;
        int lo = disabled ? 0xFF070410 : hot ? 0xFF070410 : 0xFF221830;
        int mid = PlaqueInk.blend(top, lo, 0.5f);
        if (raised && !disabled && !hot) g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0x2233E0E4);
        // Each band is h / 3 + 1 high so the bands overlap by a pixel and integer division leaves
        // no gap. For h = 14 they cover 0-5, 4-10 and 9-14.
        g.fill(x, y, x + w, y + h / 3 + 1, top);
        g.fill(x, y + h / 3, x + w, y + 2 * h / 3 + 1, mid);
        g.fill(x, y + 2 * h / 3, x + w, y + h, lo);
        int light = disabled ? 0xFF3A2C48 : raised ? 0xFFE8E6DE : 0xFF3A2C48;
        g.fill(x, y, x + w, y + 1, light);
        g.fill(x, y, x + 1, y + h, PlaqueInk.blend(light, top, 0.5f));
        g.fill(x, y + h - 1, x + w, y + h, 0xFF070410);
        g.fill(x + w - 1, y, x + w, y + h, PlaqueInk.blend(0xFF070410, lo, 0.4f));
        if (!disabled && !hot) g.fill(x + 2, y + 1, x + w - 2, y + 2, raised ? 0x33FFFFFF : 0x1EFFFFFF);
    }

    /** The snapshot's target position, or the given cell's when it has none. */
    private long pooledPos(BlockPos cell) {
        return snapshot.contains("targetPos") ? snapshot.getLongOr("targetPos", 0L) : cell.asLong();
    }

    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private String fit(String s, int w) {
        if (w <= 0) return "";
        if (font.width(s) <= w) return s;
        String ellipsis = s;
        while (!ellipsis.isEmpty() && font.width(ellipsis + "...") > w) ellipsis = ellipsis.substring(0, ellipsis.length() - 1);
        // The plain cut is used only when it keeps more than two extra characters.
        String whole = s;
        while (!whole.isEmpty() && font.width(whole) > w) whole = whole.substring(0, whole.length() - 1);
        // If the plain cut keeps 10 characters and the ellipsis cut keeps 7, then 10 > 9 and the
        // plain cut wins. When neither fits any text, "..." alone is returned.
        return whole.length() > ellipsis.length() + 2 ? whole : ellipsis + "...";
    }

    /** The number of the map entry marked as the viewer's own circle, or 0. */
    private int myCircleNo() {
        if (snapshot == null) return 0;
        ListTag map = snapshot.getListOrEmpty("map");
        for (int i = 0; i < map.size(); i++)
            if (map.getCompoundOrEmpty(i).getBooleanOr("me", false)) return map.getCompoundOrEmpty(i).getIntOr("no", 0);
        return 0;
    }

    private String circleName(BlockPos circlePos, BlockPos pos) {
        int dx = circlePos.getX() - pos.getX(), dz = circlePos.getZ() - pos.getZ();
        // Only X and Z count, so anything under 2 blocks away horizontally is this circle at any
        // height.
        if (dx * dx + dz * dz < 4) {
            int mine = myCircleNo();
            return mine > 0 ? "circle #" + mine + ", here" : "this circle";
        }
        // A map entry whose pos matches gives the number. Without one, or with number 0, it is
        // just "a circle".
        long dist = Math.round(Math.sqrt(dx * dx + dz * dz));
        int no = 0;
        ListTag map = snapshot.getListOrEmpty("map");
        for (int i = 0; i < map.size(); i++)
            if (map.getCompoundOrEmpty(i).getLongOr("pos", 0) == circlePos.asLong()) { no = map.getCompoundOrEmpty(i).getIntOr("no", 0); break; }
        return (no > 0 ? "circle #" + no : "a circle") + ", " + dist + (dist == 1 ? " block" : " blocks");
    }

    private static int tierAt(ListTag recipe, long pos) {
        for (int i = 0; i < recipe.size(); i++)
            if (recipe.getCompoundOrEmpty(i).getLongOr("pos", 0) == pos)
                return Math.max(1, recipe.getCompoundOrEmpty(i).getIntOr("tier", 0));
        return 1;
    }

    /** A flat ring on the ground around a point, optionally dashed, drawn as short ink segments. */
    private void stageRing(GuiStage gis, PoseStack ps, double cx, double cz, double floor, BlockPos origin, float yaw, double r, int color, boolean dash) {
        ps.pushPose();
        seat(ps, cx, floor + 0.10, cz, origin, yaw);
        // lay the ring flat
        ps.rotate(Axis.XP.rotationDegrees(90));
        int seg = 64;
        float mid = seg, fwd = 1f / mid;
        // Units here are 1/64 block after the scale below, so dotHalf is about πr/64 block, half a
        // segment's arc plus overlap; for r = 2 that is ceil(6.28) + 1 = 8, a 16-unit quad over a
        // 12.6-unit arc. band is 3, and band / 2 rounds to 1, so the ring is 2 units thick.
        int dotHalf = (int) Math.ceil((Math.PI * r / seg) * mid) + 1, band = Math.max(3, (int) (0.06f * mid));
        for (int i = 0; i < seg; i++) {
            // Segments 4-7, 12-15 and so on are skipped, leaving 32 of 64.
            if (dash && (i / 4) % 2 == 1) continue; // four on, four off
            ps.pushPose();
            ps.rotate(Axis.ZP.rotation((float) (2 * Math.PI * i / seg)));
            ps.translate((float) r, 0, 0);
            ps.scale(fwd, fwd, 1);
            inkFill(gis, ps, -band / 2, -dotHalf, band / 2, dotHalf, color);
            ps.popPose();
        }
        ps.popPose();
    }

    /** Fills a quad in the stage's ink layer, flushing pending models first. */
    private static void inkFill(GuiStage gis, PoseStack ps, int x0, int y0, int x1, int y1, int color) {
        // Pending model geometry is flushed first so it is drawn before these ink quads.
        if (gis.buffers().modelsPending()) gis.flush();
        // Swapping makes x0 the larger x and y0 the larger y, so the four vertices are always
        // emitted in the same winding whatever order the caller passes the corners in.
        if (x0 < x1) { int t = x0; x0 = x1; x1 = t; }
        if (y0 < y1) { int t = y0; y0 = y1; y1 = t; }
        Matrix4f pose = ps.last().pose();
        VertexConsumer vc = gis.buffers().getBuffer(GlowLayers.STAGE_INK);
        vc.addVertex(pose, x0, y0, 0).setColor(color);
        vc.addVertex(pose, x0, y1, 0).setColor(color);
        vc.addVertex(pose, x1, y1, 0).setColor(color);
        vc.addVertex(pose, x1, y0, 0).setColor(color);
    }

    /** A line on the ground between two points, drawn as short flat segments. */
    private void stageLine(GuiStage gis, PoseStack ps, double fx, double fy, double fz, double tx, double ty, double tz,
            BlockPos origin, float yaw, int color) {
        // At least four segments, about one per 1.5 blocks of horizontal run; height is only
        // interpolated. For a 9-block run there are 6 segments, half = ceil(0.75 × 64) + 2 = 50
        // units, so neighbours overlap by 4 units.
        int segs = Math.max(4, (int) (Math.hypot(tx - fx, tz - fz) / 1.5));
        float turn = (float) Math.atan2(tz - fz, tx - fx);
        double seg = Math.hypot(tx - fx, tz - fz) / segs;
        // half a segment in pixels, plus a little overlap
        int half = (int) Math.ceil(seg / 2 * 64) + 2, thick = Math.max(2, (int) (0.05f * 64));
        for (int i = 0; i < segs; i++) {
            double t = (i + 0.5) / segs;
            ps.pushPose();
            // a little above the rings
            seat(ps, fx + (tx - fx) * t, fy + (ty - fy) * t + 0.15, fz + (tz - fz) * t, origin, yaw);
            ps.rotate(Axis.XP.rotationDegrees(90));
            ps.rotate(Axis.ZP.rotation(turn));
            ps.scale(1f / 64, 1f / 64, 1);
            inkFill(gis, ps, -half, -thick, half, thick, color);
            ps.popPose();
        }
    }

    /** The short reason the drain is holding, or empty. */
    private String drainStopShort() {
        return switch (snapshot.getStringOr("drainHold", "")) {
            case "bank" -> "tank full";
            case "reagent" -> "no " + (snapshot.contains("drainNeed") ? snapshot.getStringOr("drainNeed", "") : "fuel");
            case "obstructed" -> "blocked";
            case "unlawful" -> "unlawful";
            case "pale" -> "chalk unfinished";
            default -> "";
        };
    }

    private String drainStop() {
        // With no drain there is no reason, whatever drainHold says. drainStopShort does not check
        // this.
        if (!snapshot.getBooleanOr("hasDrain", false)) return "";
        return switch (snapshot.getStringOr("drainHold", "")) {
            case "bank" -> "the tank is full";
            case "reagent" -> "it is out of fuel";
            case "obstructed" -> "it is blocked";
            case "unlawful" -> "the drawing is drawn wrong";
            case "pale" -> "the chalk is unfinished";
            default -> "";
        };
    }

    /** The fuel row shows for a drain whose fuel cap is known. */
    private boolean drainFuelRow() {
        return snapshot.getBooleanOr("hasDrain", false) && snapshot.contains("fuelCap");
    }

    private int fuelRowH() {
        return drainFuelRow() ? 14 : 0;
    }

    /** The fuel level as a filled bar. */
    private void fuelBar(GuiGraphicsExtractor g, int x, int y, int w, int h, float frac) {
        PlaqueInk.well(g, x, y, w, h);
        // The fill is clamped to the inside of the 1 px border, so a frac outside 0..1 is held.
        // For w = 42 and frac 0.5 that is 20 px.
        int fw = Math.max(0, Math.min(w - 2, Math.round((w - 2) * frac)));
        if (fw > 0) {
            g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, 0xFF172A01);
            g.fill(x + 1, y + 1, x + 1 + fw, y + 2, 0xFF628E2B);
        }
        PlaqueInk.barBead(g, x, y, w, h);
    }

    /** The drain's pull ceiling, falling back to the trickle rate. */
    private double drainCeiling() {
        // The presence of the key decides, so a stored ceiling of 0 is used rather than the
        // trickle rate.
        if (snapshot.contains("drainPullCeiling")) return snapshot.getDoubleOr("drainPullCeiling", 0);
        return snapshot.getDoubleOr("tricklePerSec", 0);
    }

    /** What the cell is waiting on, as a label and a tone, or null. */
    private String[] blockerLine(ListTag recipe) {
        if (snapshot.getBooleanOr("hasDrain", false)) {
            // The order sets precedence: a missing reagent is reported before idle, then the hold
            // reason, then the subject, then a refusal.
            if (snapshot.contains("needReagent"))
                return new String[]{"Stopped, no " + snapshot.getStringOr("needReagent", ""), "ember"};
            if ("idle".equals(snapshot.getStringOr("drainHold", "")))
                return new String[]{"Idle", "muted"};
            String stop = drainStop();
            if (!stop.isEmpty()) return new String[]{"Stopped, " + stop, "ember"};
            if (snapshot.contains("drainSubject"))
                return new String[]{"Draining " + snapshot.getStringOr("drainSubject", ""), "teal"};
            // An empty refusal means nothing is in reach.
            if (snapshot.contains("drainRefusal")) {
                String refusal = snapshot.getStringOr("drainRefusal", "");
                if (refusal.isEmpty())
                    return new String[]{"Nothing to drain in reach", "muted"};
                return new String[]{"Not draining, " + refusal, "ember"};
            }
            return null;
        }
        // The first act with a declared cost decides: still filling gives null, filled reports what blocks it.
        ListTag acts = snapshot.getListOrEmpty("acts");
        for (int k = 0; k < acts.size(); k++) {
            double decl = acts.getCompoundOrEmpty(k).getDoubleOr("declared", 0);
            if (decl <= 0) continue;
            // The 1e-6 margin counts a bar equal to the declared cost, up to rounding, as filled.
            // Acts with no positive declared cost are passed over, and null comes back when there
            // are none.
            if (acts.getCompoundOrEmpty(k).getDoubleOr("bar", 0) + 1e-6 < decl) return null;
            if (snapshot.getBooleanOr("obstructed", false))
                return new String[]{"Fueled, the sky is blocked", "ember"};
            if (snapshot.getBooleanOr("crowded", false))
                return new String[]{"Fueled, too crowded", "ember"};
            if (snapshot.contains("needReagent"))
                return new String[]{"Fueled, no " + snapshot.getStringOr("needReagent", ""), "ember"};
            return null;
        }
        return null;
    }

}
