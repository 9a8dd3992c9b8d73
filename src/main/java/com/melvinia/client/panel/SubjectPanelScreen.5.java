package com.melvinia.client.panel;
import com.melvinia.client.render.StageMaelstrom;
import com.melvinia.util.NbtBridge;

import java.util.ArrayList;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SubjectPanelScreen extends Screen {
    private final Matrix4f sceneM = new Matrix4f();

    private CompoundTag snapshot;
    private Tip hoverTip = null; private int hoverX, hoverY;

    // Setup page
    private int setupKind = 0;          // 0 OUTPUT / 1 INPUT / 2 GLYPH
    private int setupSelKind = -1;      // kind of the selected tile, -1 when none
    private long setupSelPos = 0;
    private final java.util.List<long[]> setupRects = new ArrayList<>();   // {x,y,w,h, kind (negative for tabs and toggles), pos}
    private int[] bodyRect; private double mapCenX, mapCenZ;
    private static final String[] KIND_LABEL;
    /** The maelstrom's frame in scene scale: radius, outer radius, centre x, centre z and plinth height;
     *  null when there is no plinth. */
    private float[] maelstromFrame(net.minecraft.core.BlockPos sp, float scale,
                                   long bMinX, long bMaxX, long bMinZ, long bMaxZ, long[] plinthSq) {
        // The lowest plinth block sets the height. An empty plinth array leaves MAX_VALUE.
        int pY = Integer.MAX_VALUE; for (long p : plinthSq) pY = Math.min(pY, net.minecraft.core.BlockPos.getY(p));
        if (pY == Integer.MAX_VALUE) return null;                             // no plinth inside the scan
        // The radius is the half-diagonal of the scanned bounds plus one block on each axis, plus
        // 0.3. For example, x 0..8 and z 0..6 give hypot(5, 4) + 0.3 ≈ 6.70 blocks, times scale.
        // The outer radius adds a further 6 blocks.
        float rad = ((float) Math.hypot((bMaxX - bMinX) / 2.0 + 1, (bMaxZ - bMinZ) / 2.0 + 1) + 0.3f) * scale;
        // The centre is taken relative to the seat block's centre, the same origin seat() uses.
        return new float[] { rad, rad + 6f * scale, (float) ((mapCenX - hereX(sp)) * scale), (float) ((mapCenZ - hereZ(sp)) * scale), (pY - sp.getY()) * scale };
    }

    /** Shader parameters for one maelstrom draw. */
    private static StageMaelstrom.Block maelstromBody(float[] fr, float height,
                                                          float seed, float swirlSpeed, float waveAmp, float time) {
        return new StageMaelstrom.Block(0.40f, 0.15f, 0.94f, 0.54f,
                height, seed, swirlSpeed, waveAmp, fr[0], fr[1], time);
    }

    /** The shader clock in seconds, wrapping every hour. */
    private static float maelstromTime() {
        // The modulo keeps the clock inside one hour (3,600,000,000,000 ns is 3600 s), so the
        // float stays fine-grained; near 3600 a float still steps by about 0.00024 s. The shader
        // time jumps back to 0 once an hour.
        return (float) (System.nanoTime() % 3_600_000_000_000L / 1e9);
    }

    /** Scene position through the scene matrix, written with its UV at offset o. */
    private void maelstromVertex(float[] v, int o, float x, float y, float z, float u, float vv) {
        Vector3f r = sceneM.transformPosition(x, y, z, new Vector3f());
        v[o] = r.x; v[o + 1] = r.y; v[o + 2] = r.z; v[o + 3] = u; v[o + 4] = vv;
    }

    /** The whirl as a stack of square layers under the plinth, each one lower than the last. */
    private void drawMaelstrom(com.melvinia.client.render.GuiStage stage, net.minecraft.core.BlockPos sp,
                               float scale, long bMinX, long bMaxX, long bMinZ, long bMaxZ, long[] plinthSq) {
        float[] fr = maelstromFrame(sp, scale, bMinX, bMaxX, bMinZ, bMaxZ, plinthSq);
        if (fr == null) return;
        float time = maelstromTime();
        final int rings = 5;
        float outer = fr[1], cx = fr[2], cz = fr[3];
        // Drawn from the lowest layer up to the highest.
        for (int i = rings - 1; i >= 0; i--) {
            // f runs from 0 for the top layer (i = 0) to 1 for the bottom one (i = 4). Swirl speed
            // falls from 0.75 to 0.35, and depth goes from 0.20 to 3.00 blocks under the plinth.
            float f = i / (float) (rings - 1);
            float y = fr[4] - (0.20f + 0.70f * i) * scale;   // descends with i
            // Four corners of five floats each: position, then UV. The UV spans -outer..outer, so
            // (0, 0) is the whirl's centre.
            float[] v = new float[4 * 5];
            maelstromVertex(v, 0,  cx - outer, y, cz - outer, -outer, -outer);
            maelstromVertex(v, 5,  cx - outer, y, cz + outer, -outer,  outer);
            maelstromVertex(v, 10, cx + outer, y, cz + outer,  outer,  outer);
            maelstromVertex(v, 15, cx + outer, y, cz - outer,  outer, -outer);
            stage.buffers().draw(new StageMaelstrom.Draw(
                    maelstromBody(fr, 0.0f, i * 0.30f, 0.75f - 0.40f * f, 0.0f, time), v));
        }
    }

    /** A ring-shaped curtain around the maelstrom. */
    private void drawMaelstromCurtain(com.melvinia.client.render.GuiStage stage, net.minecraft.core.BlockPos sp,
                                      float scale, long bMinX, long bMaxX, long bMinZ, long bMaxZ, long[] plinthSq) {
        float[] fr = maelstromFrame(sp, scale, bMinX, bMaxX, bMinZ, bMaxZ, plinthSq);
        if (fr == null) return;
        float cx = fr[2], cz = fr[3], r = fr[0] + 0.6f * scale, yMid = fr[4] - 0.20f * scale;
        float half = 4f * scale;
        final int seg = 48;                                   // segments around the ring
        float yHi = yMid + half, yLo = yMid - half;           // v is +half at the top
        // Each of the 48 segments is one quad of 20 floats at offset i * 20, which makes 960
        // floats in one draw.
        float[] v = new float[seg * 4 * 5];
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            float x0 = cx + (float) Math.cos(a0) * r, z0 = cz + (float) Math.sin(a0) * r;
            float x1 = cx + (float) Math.cos(a1) * r, z1 = cz + (float) Math.sin(a1) * r;
            // u in arc length, so the texture keeps its scale around the ring.
            float u0 = (float) (a0 * r), u1 = (float) (a1 * r);
            maelstromVertex(v, i * 20,      x0, yLo, z0, u0, -half);
            maelstromVertex(v, i * 20 + 5,  x1, yLo, z1, u1, -half);
            maelstromVertex(v, i * 20 + 10, x1, yHi, z1, u1,  half);
            maelstromVertex(v, i * 20 + 15, x0, yHi, z0, u0,  half);
        }
        // The seed is the full circumference 2πr, which is the u value the last segment ends on.
        stage.buffers().draw(new StageMaelstrom.Draw(
                maelstromBody(fr, 1.0f, (float) (Math.PI * 2 * r), 0.73f, half, maelstromTime()), v));
    }

    /** The camera transform: pull back by the zoom, pitch, yaw, then centre on (shareX, shareZ). */
    private static void eyeOf(com.mojang.blaze3d.vertex.PoseStack mp, float zoom, float pitch, float yaw,
                              double shareX, double shareZ) {
        // The pose applies these in reverse to each vertex. The scene is first moved so (shareX,
        // shareZ) is at the origin, then yawed, then pitched, then pushed back, so it turns about
        // the share point.
        mp.translate(0f, 0f, -zoom);
        mp.rotate(com.mojang.math.Axis.XP.rotationDegrees(pitch));
        mp.rotate(com.mojang.math.Axis.YP.rotationDegrees(yaw));
        mp.translate(-shareX, 0.0, -shareZ);
    }

    /** Moves the pose to a world position relative to the seat block, scaled. Always returns 1. */
    private float seat(com.mojang.blaze3d.vertex.PoseStack mp, double px, double py, double pz,
                       net.minecraft.core.BlockPos sp, float scale) {
        // X and Z are measured from the seat block's centre, but Y from its bottom face.
        mp.translate((px - hereX(sp)) * scale, (py - sp.getY()) * scale, (pz - hereZ(sp)) * scale);
        return 1f;
    }
    /** Draw a block state at its position in the scene. */
    private void sceneBlock(com.melvinia.client.render.GuiStage stage, com.mojang.blaze3d.vertex.PoseStack mp,
                            int seatLight, net.minecraft.world.level.block.state.BlockState st,
                            net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos sp, float scale) {
        mp.pushPose();
        seat(mp, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, sp, scale);
        mp.translate(-0.5f, 0f, -0.5f);
        com.melvinia.client.render.Draws.blockAs(st, mp, stage.buffers(), seatLight,
                OverlayTexture.NO_OVERLAY, com.melvinia.client.render.GlowLayers.STAGE_BLOCK.apply(TextureAtlas.LOCATION_BLOCKS));
        mp.popPose();
    }
    private static double hereX(net.minecraft.core.BlockPos p) { return p.getX() + 0.5; }
    private static double hereZ(net.minecraft.core.BlockPos p) { return p.getZ() + 0.5; }

    /**
     * Bit layout of a packed mark: 0-1 pattern (clamped to the last pattern), 2-5 colour id, 6-7
     * north, 8-9 east, 10-11 south, 12-13 west, 14 powered, 15 stilled. For example, 0x4005 gives
     * pattern 1, colour 1, powered, and every side at index 0.
     */
    private static BlockState markState(int packed) {
        // Unpacks a mark: pattern, colour, side connections, powered and stilled bits.
        var sides = net.minecraft.world.level.block.state.properties.RedstoneSide.values();
        var pat = com.melvinia.block.ChalkDustBlock.Pattern.values();
        return com.melvinia.block.ModBlocks.CHALK_DUST.defaultBlockState()
                .setValue(com.melvinia.block.ChalkDustBlock.PATTERN,
                        pat[Math.min(packed & 3, pat.length - 1)])
                .setValue(com.melvinia.block.ChalkDustBlock.COLOR,
                        net.minecraft.world.item.DyeColor.byId((packed >> 2) & 0xF))
                .setValue(com.melvinia.block.ChalkDustBlock.POWERED, ((packed >> 14) & 1) != 0)
                .setValue(com.melvinia.block.ChalkDustBlock.STILLED, ((packed >> 15) & 1) != 0)
                .setValue(com.melvinia.block.ChalkDustBlock.NORTH, sides[(packed >> 6) & 3])
                .setValue(com.melvinia.block.ChalkDustBlock.EAST, sides[(packed >> 8) & 3])
                .setValue(com.melvinia.block.ChalkDustBlock.SOUTH, sides[(packed >> 10) & 3])
                .setValue(com.melvinia.block.ChalkDustBlock.WEST, sides[(packed >> 12) & 3]);
    }

    /** One page of marks, sorted by position so no tile moves under the cursor. */
    private java.util.List<CompoundTag> setupMarks(int kind) {
        java.util.List<CompoundTag> out = new ArrayList<>();
        var marks = snapshot.getCompoundOrEmpty("setup").getListOrEmpty("marks");
        for (int i = 0; i < marks.size(); i++) {
            CompoundTag m = marks.getCompoundOrEmpty(i);
            // Kinds 2 and 3 both read marks stored with k = 2, so the two glyph halves list the
            // same marks. A mark without k falls on the output page.
            if (m.getByteOr("k", (byte) 0) == (byte) (kind >= 2 ? 2 : kind)) out.add(m);
        }
        // A mark with no pos sorts as 0.
        out.sort((a, b) -> Long.compare(a.getLongOr("pos", 0), b.getLongOr("pos", 0)));
        return out;
    }

    private static boolean inArr(long[] a, long v) { for (long x : a) if (x == v) return true; return false; }

    /** One page's content height: the tile grid plus padding. */
    private int setupContentH(int bw) {
        // Tiles sit on a 20-pixel pitch inside a 4-pixel margin, with at least one column. A width
        // of 84 gives 4 columns.
        int cols = Math.max(1, (bw - 4) / 20);
        int rowH = 20 + (setupKind == 2 ? 7 : 0);
        // An empty page still reserves one row. For example, 9 marks in 4 columns take 3 rows: 2 +
        // 3 * 20 + 8 = 70, or 89 on the glyph page with 27-pixel rows.
        return 2 + ((Math.max(1, setupMarks(setupKind).size()) + cols - 1) / cols) * rowH + 8;
    }

    /** Register one tile's hover/click rect, clipped to the body rect. */
    private void addTileRect(int x, int y, int kind, long pos) {
        // A tile is 17 pixels tall. It gets no rect when there is no body rect or when it lies
        // wholly above or below the body. Otherwise its rect is cut to the body's vertical range.
        if (bodyRect == null || y + 17 <= bodyRect[1] || y >= bodyRect[1] + bodyRect[3]) return;
        int y1 = Math.max(y, bodyRect[1]), y2 = Math.min(y + 17, bodyRect[1] + bodyRect[3]);
        if (y2 <= y1) return;
        setupRects.add(new long[] { x, y1, 17, y2 - y1, kind, pos });
    }

    private int glyphHalf = 2;   // 2 passive / 3 active
    private static final int SETUP_STRIP_H = 27;
    private static final int STRIP_ROW_H = 11;

    private void renderSetupKinds(GuiGraphicsExtractor gg, int lx, int bw, int topY) {
        CompoundTag s = snapshot.getCompoundOrEmpty("setup");
        long[] sqOn = (long[]) s.getLongArray("sqOn").orElse(new long[0]), ciOff = (long[]) s.getLongArray("ciOff").orElse(new long[0]);
        long[] gpOff = (long[]) s.getLongArray("gpOff").orElse(new long[0]), gaOn = (long[]) s.getLongArray("gaOn").orElse(new long[0]);
        final int h = 15;     // the fixed strip bar height
        String[] counts = new String[3]; int[] tabW = new int[3]; int total = 0;
        for (int k = 0; k < 3; k++) {
            int on = 0;
            if (k == 2) {
                // A glyph counts as on unless it is passive-off without being active-on.
                for (var m : setupMarks(2)) {
                    // Marks flagged mid are left out of both the on count and the total, on every
                    // tab.
                    if (m.getBooleanOr("mid", false)) continue;
                    long pos = m.getLongOr("pos", 0);
                    if (!(inArr(gpOff, pos)) || inArr(gaOn, pos)) on++;
                }
            } else on = countOn(k, sqOn, ciOff, gpOff, gaOn);
            int marks = 0; for (var m : setupMarks(k)) if (!m.getBooleanOr("mid", false)) marks++;
            counts[k] = on + "/" + marks;
            // The widths add up as 3 padding, 11 glyph, 2 gap, the label, 3 gap, the count and 3
            // padding.
            tabW[k] = 3 + 11 + 2 + inkW(KIND_LABEL[k], 0.55f) + 3 + inkW(counts[k], 0.55f) + 3;
            total += tabW[k];
        }
        // The tabs are centred on the page. When they are wider than bw they start left of lx.
        int gx = lx + (bw - total) / 2;
        int[][] tr = new int[3][]; int ax = gx;
        for (int k = 0; k < 3; k++) { tr[k] = new int[] { ax, topY, tabW[k], h }; ax += tabW[k]; }
        // One bead rule under the tabs; unselected tabs are drawn first, the selected one last.
        PlaqueInk.beadRule(gg, gx, topY + h - 1, total);
        // Pass 0 draws the unselected tabs and pass 1 the selected one, so the selected tab lies
        // on top. Only pass 0 registers rects here.
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < 3; k++) {
                boolean sel = setupKind == k;
                if ((pass == 1) != sel) continue;
                int tx = tr[k][0]; drawFolioTab(gg, tr[k], "", sel);
                int col = sel ? 0xFFE8E6DE : 0xFFB59FAE, x0 = tx + 3;
                markGlyph(gg, k, x0, topY + 2, col);
                int lx2 = x0 + 11 + 2;
                inkText(gg, KIND_LABEL[k], lx2, topY + 5, col, false, 0.55f);
                inkText(gg, counts[k], lx2 + inkW(KIND_LABEL[k], 0.55f) + 3, topY + 5, sel ? 0xFF3FE0E4 : 0xFFB59FAE, false, 0.55f);
                // Tab rects use the kinds -1, -2 and -3 for tabs 0, 1 and 2. The glyph toggles use
                // -7 for passive and -8 for active.
                if (pass == 0) setupRects.add(new long[] { tx, topY, tabW[k], h, -1 - k, 0 });
            }
        }
        // The selected tab's rect is added again, after all the others.
        setupRects.add(new long[] { tr[setupKind][0], topY, tabW[setupKind], h, -1 - setupKind, 0 });

        if (setupKind == 2) {
            int tx = tr[2][0] + tr[2][2] + 3, tw = Math.max(inkW("Active", 0.5f), inkW("Passive", 0.5f)) + 4;
            for (int r = 0; r < 2; r++) {
                // Row 0 is Active (glyphHalf 3) and row 1 is Passive (glyphHalf 2). A row is lit
                // when it matches the current half.
                int half = (r == 0) ? 1 : 0, on = glyphHalf == (half == 1 ? 3 : 2) ? 1 : 0;
                // Rows are 7 pixels tall on an 8-pixel pitch, so both fit in the 15-pixel strip.
                int sy = topY + r * 8 + 1, sx = tx;
                int[] box = { sx, sy, tw, 7 };
                PlaqueInk.face(gg, sx, sy, tw, 7, on == 1 ? 0.9f : 0.45f);
                gg.outline(sx, sy, tw, 7, on == 1 ? 0xFFC8A27A : 0xFF3A2C48);
                if (over(box, false)) { PlaqueInk.touch(gg, box); hoverTip = Tip.of(half == 1 ? "Active" : "Passive"); hoverX = sx + tw / 2; hoverY = sy - 2; }
                inkText(gg, half == 1 ? "Active" : "Passive", sx + (tw - inkW(half == 1 ? "Active" : "Passive", 0.5f)) / 2, sy + 1, on == 1 ? 0xFFE8E6DE : 0xFFB59FAE, false, 0.5f);
                setupRects.add(new long[] { sx, sy, tw, 7, half == 1 ? -8 : -7, 0 });
            }
        }
    }

    private void renderSetupPage(GuiGraphicsExtractor gg, int by, int bx, int bw) {
        CompoundTag s = snapshot.getCompoundOrEmpty("setup");
        long[] sqOn = (long[]) s.getLongArray("sqOn").orElse(new long[0]), ciOff = (long[]) s.getLongArray("ciOff").orElse(new long[0]);
        long[] gpOff = (long[]) s.getLongArray("gpOff").orElse(new long[0]), gaOn = (long[]) s.getLongArray("gaOn").orElse(new long[0]);
        int gx = bx, bar = by;
        java.util.List<CompoundTag> marks = setupMarks(setupKind);
        final boolean glyph = setupKind == 2;
        // Glyph tiles take the half (2 passive, 3 active) as their kind. Rects and the selection
        // match on this value, so a tile picked in one half is not highlighted in the other.
        final int effKind = glyph ? glyphHalf : setupKind;
        final int tileH = 20 + (glyph ? 7 : 0);
        int cols = Math.max(1, (bw - 4) / 20);
        for (int i = 0; i < marks.size(); i++) {
            CompoundTag m = marks.get(i); long pos = m.getLongOr("pos", 0);
            int tx = gx + (i % cols) * 20, ty = bar + (i / cols) * tileH;
            boolean midRise = m.getBooleanOr("off", false), sig = m.getBooleanOr("sig", false), mid = m.getBooleanOr("mid", false);
            // Masking with 0xFF keeps a negative byte from becoming a negative colour id. The
            // alpha is then forced opaque.
            int dye = (DyeColor.byId(m.getByteOr("dye", (byte) 0) & 0xFF).getTextureDiffuseColor() | 0xFF000000);
            boolean alt = effKind == 3;   // the active half reads its own stack key
            String key = alt ? "stackA" : "stack";

            // One resolver for both the visual and the rim.
            boolean on = switch (effKind) {
                // Outputs are on only when listed in sqOn. Inputs are on unless listed in ciOff.
                // Passive glyphs are on unless listed in gpOff. Active glyphs are on only when
                // listed in gaOn.
                case 0 -> inArr(sqOn, pos);
                case 1 -> !inArr(ciOff, pos);
                case 2 -> !inArr(gpOff, pos);
                default -> inArr(gaOn, pos);
            };
            int rim = mid ? 0xC8A27A : dye;
            PlaqueInk.well(gg, tx, ty, 17, 17);
            // Mid marks draw a 3 by 3 grid of 3-pixel squares on a 4-pixel pitch instead of an
            // item or glyph.
            if (mid) for (int yy = 0; yy < 3; yy++) for (int xx = 0; xx < 3; xx++) gg.fill(tx + 3 + xx * 4, ty + 3 + yy * 4, tx + 6 + xx * 4, ty + 6 + yy * 4, on ? 0xFF3FE0E4 : 0xFFB59FAE);
            else if (m.contains(key)) tileItem(gg, m, tx + 1, ty + 1, key);
            else markGlyph(gg, effKind, tx + 3, ty + 3, on ? dye : 0xFF3A2C48);   // no item: draw the mark's glyph
            int chg = m.getIntOr("chg", 0);
            // The charge is shown only on the active half and only when it is above 0.
            if (alt && chg > 0) {
                String st = String.valueOf(chg);   // charge count, bottom-right
                overText(gg, st, tx + 17 - 1 - inkW(st, 0.5f), ty + 17 - 5, on ? 0xFFE8E6DE : 0xFFB59FAE, 0.5f);
            }
            markCross(gg, tx, ty, midRise && !sig, sig);
            markRim(gg, tx, ty, rim, on, midRise);
            if (setupSelPos == pos && setupSelKind == effKind) tileChosen(gg, tx, ty, rim);
            if (glyph) {   // the held glyph's potency under its tile
                int pot = stampOf(m, key);
                if (pot > 0) { String ps = String.valueOf(pot);
                    inkText(gg, ps, tx + (17 - inkW(ps, 0.5f)) / 2, ty + 17 + 2, on ? 0xFF3FE0E4 : 0xFFB59FAE, false, 0.5f); }
            }
            tileHover(gg, m, tx, ty, effKind, on, midRise);
            addTileRect(tx, ty, effKind, pos);
        }
        if (marks.isEmpty() && bodyRect != null) {   // empty page: a centred hint
            String head = setupKind == 0 ? "No outputs are bound to the ritual" :
                          setupKind == 1 ? "No inputs are bound to the ritual" : "No glyphs are bound to the ritual";
            String[] how = setupKind == 0 ? new String[] { "Right click chalk dust until", "it becomes a square" } :
                           setupKind == 1 ? new String[] { "Right click chalk dust until it becomes", "a circle, then put an item in it" } :
                                            new String[] { "Put a glyph into a circle and", "it becomes a glyph mark" };
            int hy = bodyRect[1] + bodyRect[3] / 2 - 12;
            inkText(gg, head, bx + (bw - inkW(head, 0.7f)) / 2, hy, 0xFFE8E6DE, false);
            for (int i = 0; i < how.length; i++)
                inkText(gg, how[i], bx + (bw - inkW(how[i], 0.55f)) / 2, hy + 12 + i * 8, 0xFFB59FAE, false, 0.55f);
        }
    }

    /** The potency stamped on the stored glyph stack, or 0 when there is none. */
    private int stampOf(CompoundTag m, String key) {
        // Parsing the stack needs the level's registries, so without a client level this reports
        // 0.
        if (!m.contains(key) || minecraft == null || minecraft.level == null) return 0;
        ItemStack st = com.melvinia.util.NbtBridge.parseStack(minecraft.level.registryAccess(),
                m.getCompoundOrEmpty(key));
        Integer p = st.get(com.melvinia.component.ModComponents.GLYPH_POTENCY);
        return p == null ? 0 : p;
    }

    private void tileItem(GuiGraphicsExtractor gg, CompoundTag m, int x, int y, String key) {
        if (!m.contains(key) || minecraft == null || minecraft.level == null) return;
        ItemStack st = NbtBridge.parseStack(minecraft.level.registryAccess(), m.getCompoundOrEmpty(key));
        if (st.isEmpty()) return;
        // Scaling by 15/16 fits the 16-pixel item into the well, drawn 1 pixel in from its corner.
        gg.pose().pushMatrix(); gg.pose().translate(x, y); gg.pose().scale(15f / 16f, 15f / 16f);
        gg.item(st, 0, 0); gg.pose().popMatrix();
    }
}
