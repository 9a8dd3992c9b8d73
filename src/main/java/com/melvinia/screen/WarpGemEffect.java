package com.melvinia.screen;

import com.melvinia.client.render.TextInk;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The warp-gem effect. While a gem is channeled the field's lattice twists around the picked row, a
 * ripple spreads out from the gem slot, the row's letters spiral into the row's centre, and once the
 * result is in, the new line spirals back out of it.
 */
public final class WarpGemEffect {

    private static final int W0 = 0x0D0545;
    private static final int W1 = 0x220F5D;
    private static final int W3 = 0x47118B;
    private static final int W4 = 0x5B3A91;
    private static final int W5 = 0x814CBD;
    private static final int WP = 0xB376EE;
    private static final int WL = 0xC086F8;
    private static final int WHITE = 0xFFFFFF;

    /**
     * ARGB colours for other callers.
     */
    public static final int PICKED_TEXT = 0xFFF0E4FF;
    public static final int HOVER = 0x4647118B;

    /** When the row's letters start spiralling in and the twist starts winding up. */
    private static final float COME_IN = 9f;
    /** Earliest tick the new line may start writing out. */
    private static final float TWIST_IN = 16f;
    /** How long each new letter takes to spiral out. */
    private static final float OUT = 6f;
    /** Delay per pixel of distance from the centre before a new letter starts spiralling out. */
    private static final float OUT_SPREAD = 0.03f;
    /**
     * Ticks the closing gap of a clearing run takes to open fully.
     */
    private static final float RELAX = 8f;
    /** Duration of the ring flashed as the new line starts writing out. */
    private static final float FLASH = 6f;
    /** How long the ripple front takes to reach full distance. */
    private static final float FRONT_TIME = 8f;
    /** How far the ripple front travels from the gem. */
    private static final float REACH = 125f;
    /**
     * Standard deviation in pixels of the ripple crest.
     */
    private static final float FRONT_WIDTH = 6f;
    private static final float OPEN = 8f;
    /** Ticks to wait for a result before giving up on the run. */
    private static final float GIVE_UP = 60f;
    /** Ticks the idle reveal takes to open or close fully. */
    private static final float COME = 10f;
    /**
     * Peak lattice twist in radians at the blob centre.
     */
    private static final float TWIST = 2.6f;
    /**
     * Radians a letter turns over its whole spiral.
     */
    private static final float TURNS = 3.2f;
    /**
     * Lattice cell size in pixels.
     */
    private static final float CELL = 8f;

    private WarpGemEffect() {}

    /** The warp gem's run state: the base's channel clock plus this gem's own reveal and out flags. */
    public static final class State extends GemRunState {

        // Whether the idle reveal is opening, and whether the finished run clears the field.
        private boolean rising = true, clears = false;
        /** The tick the result arrived, or -1 while waiting. */
        private int resultTick = -1;
        /** The tick the new line starts writing out, or -1 while channeling. */
        private float outStart = -1f;

        /** The idle row (top, height) the field centres on while not running. */
        private float idleRowY = -1f;
        private float idleRowH = 10f;
        /** The row's letters as they were when the run started. */
        private List<AnvilInk.Letter> line = List.of();
        /** The rerolled row's letters, set once the result is known. */
        private List<AnvilInk.Letter> newLine = List.of();
        /**
         * Kept so the new line is laid out at the same scale as the old.
         */
        private float lineScale;

        /** The roll label drawn beside the picked row. */
        private String roll = "";
        private int rollColor;
        private float rollX, rollScale;
        private int rowY, rowH;
        private float textY;
        /** One copy of the stack that started the run, drawn over the gem slot. */
        private ItemStack gem = ItemStack.EMPTY;

        // The open field's panel rectangle.
        private int panelX, panelY, panelW, panelH;
        /** The gem slot origin the ripple starts from. */
        private int slotX, slotY;

        /**
         * Leaves presence, rising, idle row and bounds alone; tick() sets presence after a
         * finished run.
         */
        public void reset() {
            running = false; clears = false; ticks = 0;
            resultTick = -1; closeTick = -1; outStart = -1f;
            line = List.of(); newLine = List.of(); gem = ItemStack.EMPTY;
            sound1.clear(); sound2.clear();
        }

        @Override public boolean isRunning() { return running; }
        @Override public boolean clearsField() { return clears; }
        @Override public boolean rewritesPicked() { return true; }

        @Override public void setNewLine(Font font, List<AffixMarkRender.Piece> pieces, String none, int none2) {
            // The new line is built once per run; later calls keep the first set until reset().
            if (newLine.isEmpty()) newLine = AnvilInk.letters(font, pieces, lineScale);
        }

        @Override public void renderField(GuiGraphicsExtractor g, float pt) {
            WarpGemEffect.field(this, g, pt);
        }
        @Override public void renderHalo(GuiGraphicsExtractor g, float pt) {
            WarpGemEffect.halo(this, g, pt);
        }
        @Override public void renderPicked(GuiGraphicsExtractor g, Font font, float pt) {
            WarpGemEffect.picked(this, g, font, pt);
        }
        @Override public void renderOver(GuiGraphicsExtractor g, Font font, float pt) {
            WarpGemEffect.over(this, g, pt);
        }
    }

    /** Stash the panel rectangle. */
    public static void setPanelBounds(State w, int panelX, int panelY, int panelW, int panelH) {
        w.panelX = panelX; w.panelY = panelY; w.panelW = panelW; w.panelH = panelH;
    }

    /**
     * Top-left of the gem slot.
     */
    public static void setGemSlot(State w, int slotX, int slotY) { w.slotX = slotX; w.slotY = slotY; }

    /** Set the idle row the field centres on while not running. */
    public static void setIdle(State w, float topY, float height) { w.idleRowY = topY; w.idleRowH = height; }

    /** Start a run on the picked row: capture its letters and roll label and the gem stack.
     *  Does nothing if a run is already under way. */
    public static void start(State w, Font font, List<AffixMarkRender.Piece> line, float lineScale,
                             String rollText, int rollColor, float rollScale, int rollX,
                             int rowY, int rowH, float textY, ItemStack gem) {
        // The reset after this guard wipes the previous run's result, close and letters before
        // capture.
        if (w.running) return;
        w.reset();
        w.running = true;
        w.line = AnvilInk.letters(font, line, lineScale);
        w.lineScale = lineScale;
        w.roll = rollText;
        // Forced opaque whatever alpha the caller passed.
        w.rollColor = 0xFF000000 | rollColor;
        w.rollScale = rollScale;
        // Centres the label in a 20 px box: a 12 px label at scale 1 starts 4 px in.
        w.rollX = rollX + (20f - font.width(rollText) * rollScale) / 2f;
        w.rowY = rowY; w.rowH = rowH; w.textY = textY;
        // A single-count copy, so later changes to the caller's stack do not show.
        w.gem = gem.copyWithCount(1);
        w.prevPresence = 1f; w.presence = 1f;   // the run owns the field from the first frame
        w.sound1.set();
    }

    /** The result came back: note when, so the new line can be written out. */
    public static void resultArrived(State w) {
        // Only the first result is recorded, and only during a run.
        if (w.running && w.resultTick < 0) w.resultTick = w.ticks;
    }

    /** Advanced once per client tick. {@code armed} opens the idle reveal; {@code sealed} hides it at once. */
    public static void tick(State w, boolean armed, boolean sealed, boolean clears) {
        // animTime advances even while idle, driving the breathing.
        w.prevAnimTime = w.animTime; w.animTime++;
        w.prevPresence = w.presence;
        if (w.running) {
            w.ticks++;
            // No result came back in time — stand down.
            if (w.resultTick < 0 && w.ticks > GIVE_UP) { w.reset(); return; }
            // Until the close is scheduled, keep the clearing flag current and start the write-out
            // once the result and the new line are both there.
            if (w.closeTick < 0) {
                w.clears = clears;
                // Both the result tick and the new letters are needed; waiting on either alone
                // would spiral out an empty line or start before the result.
                if (w.outStart < 0f && w.resultTick >= 0 && !w.newLine.isEmpty())
                    w.outStart = Math.max(TWIST_IN, w.resultTick + 1);
                // Close is set as soon as the write-out start is known: result at tick 5 gives
                // outStart max(16, 6) = 16 and closeTick 25; a result at tick 20 gives outStart 21
                // and closeTick 30.
                if (w.outStart >= 0f) w.closeTick = (int) Math.ceil(w.outStart + COME_IN);
            }
            // The second sound fires as the write-out begins.
            if (w.outStart >= 0f && w.ticks == (int) Math.ceil(w.outStart))
                w.sound2.set();
            // A finished run ends here; the clearing kind waits one tick longer and leaves the field hidden.
            float tail = w.clears ? 11f : COME;
            // The run ends COME (10) or 11 ticks after closeTick: with closeTick 25, a
            // non-clearing run resets on tick 36.
            if (w.closeTick >= 0 && w.ticks > w.closeTick + tail) {
                boolean hold = w.clears;
                w.reset();
                // reset() does not touch presence, so it is set here: a clearing run leaves the
                // field hidden, any other run leaves it fully shown so the idle reveal does not
                // replay.
                w.presence = w.prevPresence = hold ? 0f : 1f;
            }
            return;
        }
        // Both values snap to 0 so no interpolated frame fades the field out.
        if (sealed) { w.prevPresence = w.presence = 0f; return; }
        // Not running: follow the display's decision a step at a time.
        w.rising = armed;
        // Presence moves 1/COME = 0.1 per tick, so a full open or close takes 10 ticks.
        w.presence = Mth.clamp(w.presence + (armed ? 1f : -1f) / COME, 0f, 1f);
    }

    public static boolean isRunning(State w) { return w.running; }
    /**
     * prevPresence counts so the last partial frame of a closing reveal is still drawn.
     */
    public static boolean showsField(State w) { return w.running || w.presence > 0f || w.prevPresence > 0f; }
    /** Whether the boxes see through: only while the idle reveal is partly open. */
    public static boolean boxesShowThrough(State w, float partialTick) {
        return !w.running && w.presence(partialTick) < 1f;
    }

    // ---- the swirl ----------------------------------------------------------------------

    /** The horizontal centre of the row's text, where the twist and the letter spiral hub. */
    private static float lineCx(State w) { return w.panelX + 20 + 42f; }

    /** How far the field is twisted this frame: 0 at rest, winding up to TWIST while channeling and
     *  unwinding again once the write-out starts. */
    private static float twist(State w, float partialTick) {
        if (!w.running) return 0f;
        float t = w.time(partialTick);
        // Wind-up spans 7 ticks from COME_IN; after outStart the twist unwinds over 8 ticks.
        if (w.outStart < 0f || t < w.outStart) return TWIST * AnvilInk.smooth((t - COME_IN) / 7f);
        return TWIST * (1f - AnvilInk.smooth((t - w.outStart) / 8f));
    }

    /** The ripple's strength at a distance from the gem: a gaussian crest on the travelling front
     *  plus a fading wake behind it, faded out as a whole towards the end. */
    private static float wave(float distance, float t) {
        if (t >= 11f) return 0f;
        // d is the signed distance from the travelling front; negative means the front has already
        // passed this point.
        float d = distance - REACH * AnvilInk.smooth(t / FRONT_TIME);
        float behind = (float) Math.exp(-(d * d) / (2f * FRONT_WIDTH * FRONT_WIDTH));
        float ahead = d < 0f ? (float) Math.exp(d / (FRONT_WIDTH * 3f)) * 0.4f : 0f;
        // The whole ripple starts fading at tick 7 (FRONT_TIME - 1) and over 4 ticks; 214 and the
        // t < 11 guard in field() skip it after that.
        return (behind + ahead) * (1f - AnvilInk.smooth((t - FRONT_TIME + 1f) / 4f));
    }

    private static void field(State w, GuiGraphicsExtractor g, float partialTick) {
        float a = w.anim(partialTick);
        // Not running, the ripple guard never passes, so the idle field never ripples.
        float t = w.running ? w.time(partialTick) : Float.MAX_VALUE;
        // The ripple centre is 8 px into the gem slot.
        float gemX = w.slotX + 8, gemY = w.slotY + 8;
        float lineCx = lineCx(w);
        // The vertical centre: the running row, else the idle row, else the panel.
        float lineCy = w.running
                ? w.rowY + w.rowH / 2f
                : (w.idleRowY >= 0 ? w.idleRowY + w.idleRowH / 2f : w.panelY + w.panelH / 2f);
        float tw = twist(w, partialTick);

        // A slow breathing magnification near the centre.
        float swirlRot = 0.35f + 0.08f * Mth.sin(a * 0.08f);
        // Rows closer than closeHalf to the centre, or farther than openHalf, are left undrawn.
        float closeHalf = -1f, openHalf = -1f;
        if (w.running && w.clears && w.isClosing(partialTick)) {
            // The cut grows over RELAX ticks from closeTick out to 42 px each side of the row
            // centre.
            closeHalf = 42f * AnvilInk.smooth((w.time(partialTick) - w.closeTick) / RELAX);
        } else if (!w.running) {
            float p = w.presence(partialTick);
            if (p <= 0f) return;
            if (p < 1f) {
                if (w.rising) {
                    // Opening shows a band growing out of the centre; closing cuts a gap growing
                    // out of it.
                    openHalf = 42f * p;
                } else {
                    closeHalf = 42f * (1f - p);
                }
            }
        }

        for (int j = 0; j < w.panelH; j++) {
            int row = AnvilInk.lerpRgb(W1, W0, j / (float) (w.panelH - 1));
            float py = w.panelY + j + 0.5f;
            float ddy = py - lineCy;
            boolean rowCut = (closeHalf >= 0f && Math.abs(ddy) < closeHalf) || (openHalf >= 0f && Math.abs(ddy) > openHalf);
            // Run-length the whole row: one fill per stretch of equal colour.
            int runStart = 0, runColor = 0;
            // The loop runs one past the last column so the final colour 0 flushes the last
            // pending run.
            for (int i = 0; i <= w.panelW; i++) {
                int color = 0;
                if (i < w.panelW && !rowCut) {
                   float dx = w.panelX + i + 0.5f - lineCx, ddy2 = ddy;
                   float ripple = 0f;
                   if (t < 11f) {
                      // The ripple leaves the gem and pushes the lattice outward as it passes.
                      float rdx = w.panelX + i + 0.5f - gemX, rdy = py - gemY;
                      // The 0.01 keeps the unit-vector divisions below finite at the gem centre
                      // itself.
                      float rd = (float) Math.sqrt(rdx * rdx + rdy * rdy) + 0.01f;
                      ripple = wave(rd, t);
                      // Full ripple pushes the lattice 4.5 px away from the gem.
                      dx += rdx / rd * 4.5f * ripple;
                      ddy2 += rdy / rd * 4.5f * ripple;
                   }
                   // A flattened gaussian around the row's centre drives both the magnification and the twist.
                   float hcd2 = dx * dx + ddy2 * 2.2f * (ddy2 * 2.2f);
                   float blob = (float) Math.exp(-hcd2 / 576f);
                   float rate = 1f + swirlRot * blob;
                   float angle = tw * blob;
                   float xr = dx * rate, yr = ddy2 * rate;
                   float ca = Mth.cos(angle), sa = Mth.sin(angle);
                   float ux = xr * ca - yr * sa, uy = xr * sa + yr * ca;
                   // The line width scales with the magnification, so grid lines thicken where the
                   // lattice swells.
                   float half = 0.5f * rate;
                   float mx = AnvilInk.mod(ux, CELL), my = AnvilInk.mod(uy, CELL);
                   int rgb = row;
                   // Lattice lines: within half a line width of a grid line on either axis.
                   if (Math.min(mx, CELL - mx) < half || Math.min(my, CELL - my) < half) {
                      rgb = AnvilInk.lerpRgb(AnvilInk.lerpRgb(row, W4, 0.5f), W5, blob * 0.7f);
                      if (ripple > 0f) {
                         int lit = AnvilInk.lerpRgb(WL, WHITE, 0.45f);
                         rgb = AnvilInk.lerpRgb(rgb, lit, Math.min(1f, ripple * 0.9f));
                      }
                   } else if (ripple > 0f) {
                      // A dim cell gets only a faint flash.
                      rgb = AnvilInk.lerpRgb(rgb, W4, Math.min(1f, 0.55f * ripple));
                   }
                   // Light the edge of the closing gap.
                   if (closeHalf >= 0f && Math.abs(ddy) < closeHalf + 1f) rgb = AnvilInk.lerpRgb(rgb, WL, 0.8f);
                   // Forcing full alpha keeps every drawn pixel non-zero, since 0 marks an undrawn
                   // stretch that the run fill skips.
                   color = 0xFF000000 | rgb;
                }
                if (color != runColor) {
                   if (runColor != 0) g.fill(w.panelX + runStart, w.panelY + j, w.panelX + i, w.panelY + j + 1, runColor);
                   runStart = i; runColor = color;
                }
            }
        }
    }

    /** The picked-row band at an absolute strip, in the gem's colours. */
    public static void renderPickedBand(State w, GuiGraphicsExtractor g, int rowX, int rowY,
                                        int panelW, int rowH, float partialTick) {
        AnvilInk.band(g, rowX, rowY, panelW, rowH,
                w.pulse(partialTick), 1f, 150f, W3, 170f, WL);
    }

    /** The gem slot glows: a bright flash as the run starts that fades out over the first ticks,
     *  and a pulse that follows the reveal while idle. */
    private static void halo(State w, GuiGraphicsExtractor g, float partialTick) {
        float p = 0.35f + 0.25f * w.pulse(partialTick), a;
        if (w.running) {
            float t = w.time(partialTick);
            // A 0.6 flash fades over the first 3 ticks; the whole glow fades from tick 2 over 5
            // ticks.
            a = (p + 0.6f * Math.max(0f, 1f - t / 3f)) * (1f - AnvilInk.smooth((t - 2f) / 5f));
        } else {
            a = p * w.presence(partialTick);
        }
        a = Math.min(1f, a);
        // Glow this faint is not drawn.
        if (a <= 0.02f) return;
        int flung = AnvilInk.argb(255f * a, W5);
        int body = AnvilInk.argb(110f * a, WL);
        AnvilInk.ring(g, w.slotX - 2, w.slotY - 2, w.slotX + 18, w.slotY + 18, flung);
        AnvilInk.ring(g, w.slotX - 3, w.slotY - 3, w.slotX + 19, w.slotY + 19, body);
    }

    // ---- the row warp -----------------------------------------------------------------

    private static void picked(State w, GuiGraphicsExtractor g, Font font, float partialTick) {
        float t = w.time(partialTick);
        // Band rotation falls from 1 starting 5 ticks before closeTick and reaches 0 at closeTick.
        float rotate = w.closeTick >= 0 ? 1f - AnvilInk.smooth((t - w.closeTick + 5f) / 5f) : 1f;
        AnvilInk.band(g, w.panelX, w.rowY, w.panelW, w.rowH,
                w.pulse(partialTick), rotate, 150f, W3, 170f, WL);
        g.pose().pushMatrix();
        g.pose().translate(w.rollX, w.textY);
        g.pose().scale(w.rollScale, w.rollScale);
        g.text(font, w.roll, 0, 0, TextInk.opaque(w.rollColor), true);
        g.pose().popMatrix();

        float lcx = lineCx(w), lcy = w.rowY + w.rowH / 2f;
        float gemX = w.slotX + 8, gemY = w.slotY + 8;
        for (AnvilInk.Letter L : w.line) {
            float dx = L.x() - lcx;
            if (t < COME_IN) {
                // Before the spiral: the letters wobble and tint as the ripple passes them.
                float tw = wave((float) Math.hypot(L.x() - gemX, lcy - gemY), t);
                float ly = Mth.sin(t * TWIST + L.x() * 0.9f) * 1.5f * Math.min(1f, tw);
                AnvilInk.glyph(g, font, L.text(), L.x(), w.textY + ly, L.scale(),
                        0xFF000000 | AnvilInk.lerpRgb(L.color(), WL, Math.min(1f, 0.8f * tw)), true);
                continue;
            }
            // Letters near the centre start spiralling in later than those at the ends.
            float out = AnvilInk.smooth((t - COME_IN - 0.12f * (40f - Math.abs(dx)) / 4f) / 5f);
            // A letter this far into its spiral is too small and faint to draw.
            if (out >= 0.97f) continue;
            float r = Math.abs(dx) * (1f - out);
            // Each letter starts on its own side of the centre and turns TURNS radians as it
            // shrinks in.
            float ang = (dx >= 0 ? 0f : (float) Math.PI) + TURNS * out;
            int c = AnvilInk.argb(255f * (1f - out * out), AnvilInk.lerpRgb(L.color(), WL, out));
            AnvilInk.glyphTurned(g, font, L.text(), lcx + Mth.cos(ang) * r, lcy + Mth.sin(ang) * r * 0.45f,
                    L.scale() * (1f - 0.6f * out), TURNS * out, c);
        }
        if (w.outStart < 0f || t < w.outStart) return;
        // The new line spirals back out from the centre; white letters fade in from the gem colour.
        for (AnvilInk.Letter L : w.newLine) {
            float dx = L.x() - lcx;
            // Letters 40 px from the centre start 1.2 ticks after the middle one; each takes OUT
            // ticks.
            float out = 1f - AnvilInk.smooth((t - w.outStart - OUT_SPREAD * Math.abs(dx)) / OUT);
            float a = 1f - out;
            // Only white letters fade in from the gem colour; coloured ones keep their own.
            int reforged = L.color() != WHITE
                    ? L.color() : AnvilInk.lerpRgb(WL, WHITE, a);
            // A settled letter is drawn flat at its final place.
            if (out < 0.02f) {
                AnvilInk.glyph(g, font, L.text(), L.x(), w.textY, L.scale(), 0xFF000000 | reforged, true);
                continue;
            }
            float r = Math.abs(dx) * (1f - out);
            // The new line turns the opposite way to the incoming spiral.
            float ang = (dx >= 0 ? 0f : (float) Math.PI) - TURNS * out;
            int c = AnvilInk.argb(255f * (1f - out * out), reforged);
            AnvilInk.glyphTurned(g, font, L.text(), lcx + Mth.cos(ang) * r, lcy + Mth.sin(ang) * r * 0.45f,
                    L.scale() * (1f - 0.6f * out), -TURNS * out, c);
        }
    }

    private static void over(State w, GuiGraphicsExtractor g, float partialTick) {
        float t = w.time(partialTick);
        float gemX = w.slotX + 8, gemY = w.slotY + 8;
        float lcx = lineCx(w), lcy = w.rowY + w.rowH / 2f;
        // Until the write-out is known the swirl has no end.
        float tw = w.outStart >= 0f ? w.outStart : Float.MAX_VALUE;
        // Spiralling points around the row's centre, from a little into the run until the write-out.
        if (t >= 4.4f && t < tw)
            swirl(g, lcx, lcy, 0.2f + 1f * AnvilInk.smooth((t - 4.4f) / 4f) + 0.2f * Math.min(1f, Math.max(0f, t - COME_IN) / 7f), t);
        // A flattened ring expands from the centre as the write-out begins.
        if (w.outStart >= 0f && t >= w.outStart && t < w.outStart + FLASH) {
            float f = (t - w.outStart) / FLASH;
            // The ring grows from 2 to 11 px across and is half as tall as wide.
            float flatR = 2f + 9f * f;
            AnvilInk.ring(g, lcx - flatR, lcy - flatR * 0.5f, lcx + flatR, lcy + flatR * 0.5f,
                    AnvilInk.argb(230f * (1f - f), WL));
        }
        // The gem over its slot, fading out early in the run.
        AnvilInk.gem(g, w.gem, gemX, gemY, 1f, 1f - AnvilInk.smooth((t - 1f) / 7f), 0f);
    }

    /** Three arms of four spiralling points around the centre, from light near the middle to dark outside. */
    private static void swirl(GuiGraphicsExtractor g, float cx, float cy, float s, float t) {
        int[] shades = {WL, WP, W5, W4};
        for (int arm = 0; arm < 3; arm++) {
            for (int i = 0; i < shades.length; i++) {
                // Arms sit 120 degrees apart and rotate 0.5 radians per tick; each outer point
                // trails by 0.55.
                float spin = arm * 2f * (float) Math.PI / 3f + t * 0.5f + i * 0.55f;
                float rr = s * (1.2f + i * 1.7f);
                float x = cx + Mth.cos(spin) * rr, y = cy + Mth.sin(spin) * rr * 0.6f;
                AnvilInk.rect(g, x - 0.5f, y - 0.5f, x + 0.5f, y + 0.5f, 0xFF000000 | shades[i]);
            }
        }
    }
}
