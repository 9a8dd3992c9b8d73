/*
 * Plays the timed screen animation in which a gem wipes out one affix line: a diamond lattice
 * fills the panel, the line's characters and then its mark burn away one after another, and the
 * gem bursts in its slot. The screen pushes layout with setPanelBounds and setGemSlot, calls start
 * with the line's text pieces, calls tick once per tick and calls resultArrived when the result
 * comes in. The render methods blend tick values with partialTick. State holds the clocks and the
 * captured row layout, and passes its GemRun calls to the static functions here. The moment the
 * last mote arrives sets when the gem bursts, when the band pinches shut and the earliest tick
 * closing can be scheduled.
 */
package com.melvinia.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Nullifying Gem animation, self-contained.
 *
 * <p>A tilted lattice field fills the panel, the picked affix line burns away
 * glyph by glyph (its mark last), and the gem in its slot is consumed in a
 * burst of flame and shards. When the field breaks away, it burns out cell by
 * cell once the run closes.</p>
 */
public final class NullifyingGemEffect {
    // --- Palette (RGB) -------------------------------------------------------
    private static final int LATTICE_BASE = 0x0A1620;
    private static final int LATTICE_ALT = 0x0D1E2C;
    private static final int LATTICE_DEEP = 0x152F3E;
    private static final int BAND_DARK = 0x1A4D5C;
    private static final int LINE_TINT = 0x0D6B72;
    private static final int HALO_TINT = 0x0D7981;
    private static final int CYAN_GLOW = 0x00FFD5;
    private static final int PALE_TINT = 0xA3FFF5;
    private static final int WHITE = 0xFFFFFF;
    private static final int FLAME_HOT = 0xE6FFFF;
    private static final int FLAME_MID = 0x5FE0FF;
    private static final int FLAME_LOW = 0x2F8CFF;
    private static final int FLAME_EMBER = 0x1B46B8;
    /** Text color of the picked line. */
    public static final int PICKED_TEXT = 0xFFA3FFF5;
    /** Hover tint for rows. */
    public static final int HOVER = 0x5A1A4D5C;

    // --- Timing (ticks) ------------------------------------------------------
    private static final float STEP = 0.5F;
    /**
     * Added to the last mote's launch time; FLY is added to that to get the arrival time used as
     * the anchor for the gem burst and the band collapse.
     */
    private static final float LIFT = 2.0F;
    /** From the last glyph's lift to its arrival. */
    private static final float FLY = 10.0F;
    /**
     * Ticks the band under the picked line takes to pinch shut.
     */
    private static final float COLLAPSE = 4.0F;
    /**
     * Ticks after the last arrival during which the gem burst (ring, shards, flames) is drawn.
     */
    private static final float BURST = 6.0F;
    /**
     * Ticks the list slide takes after closing starts.
     */
    private static final float SLIDE = 6.0F;
    /**
     * Also reused as the gem's shrink time and the travel time of its embers.
     */
    private static final float TEXT_IN = 5.0F;
    /**
     * Delay after the close tick before any field cell starts to burn.
     */
    private static final float BREAK0 = 8.0F;
    private static final float BREAK = 8.0F;
    private static final float FLASH = 2.0F;
    /** Give up waiting for the result after this many ticks. */
    private static final float GIVE_UP = 60.0F;
    /** Ticks for the idle field to fade fully in or out. */
    private static final float COME = 10.0F;
    /**
     * Cell size of the lattice, measured along both skewed axes in fieldPixel.
     */
    private static final float LATTICE = 26.0F;
    private static final float FLAME = 4.0F;
    /**
     * Life of every ember in ticks; it also spreads the start times of field cells over the
     * break-away.
     */
    private static final float EMBER = 8.0F;
    /**
     * Warm-up window before a field cell burns; renderGem reuses it as the rise time of the gem's
     * flames.
     */
    private static final float HEAT = 1.5F;
    /**
     * Ticks one field cell burns before it returns nothing.
     */
    private static final float BURN = 5.0F;

    /**
     * Everything is static; per-screen data lives in State.
     */
    private NullifyingGemEffect() {}

    // --- Pixel-art mark ------------------------------------------------------
    //   X.....X
    //   .X...X.
    //   ..###..
    //   ..#.#..
    //   ..###..
    //   .X...X.
    //   X.....X
    private static final String[] MARK = {
            "X.....X",
            ".X...X.",
            "..###..",
            "..#.#..",
            "..###..",
            ".X...X.",
            "X.....X"
    };

    /** One character of the picked line (or the mark): text, center x, scale, color. */
    private record Mote(String text, float x, float scale, int color, boolean mark) {}

    /**
     * Keeps two clocks: animTime always advances and drives the pulse and the scan line, while
     * ticks only counts during a run and drives the burn timeline. presence fades the idle field
     * in and out.
     */
    public static class State implements GemRun {
        /**
         * Previous and current values are kept so renders can interpolate with partialTick.
         */
        private float animTime = 0.0F;
        private float prevAnimTime = 0.0F;

        /**
         * Idle field visibility from 0 to 1; start sets it to 1 so the field is fully in during a
         * run.
         */
        private float presence = 0.0F;
        private float prevPresence = 0.0F;

        private boolean running = false;
        /** Whether the field burns away when the run closes. */
        private boolean breakAway = false;
        /**
         * Ticks since start, used as the run's time base.
         */
        private int ticks = 0;
        /**
         * Tick at which the result arrived, or -1 while waiting.
         */
        private int resultTick = -1;
        /**
         * Tick at which closing begins, or -1 until the result is in.
         */
        private int closeTick = -1;

        /**
         * Motes in burn order: the line's last character first, the mark always last.
         */
        private final List<Mote> motes = new ArrayList<>();
        private float lastLift;
        /**
         * Run time at which the last mote's burn lands; the gem burst, the band collapse and the
         * halo fade are measured from it.
         */
        private float lastArrive;
        /**
         * Row geometry captured by start, so the burn stays in place even if the screen's rows
         * change.
         */
        private int rowY;
        private int rowH;
        private float textY;
        private float markX;
        private float markY;
        private float markScale;
        /**
         * Single-item copy of the gem, drawn only while running.
         */
        private ItemStack gem = ItemStack.EMPTY;
        /**
         * Raised by start, cleared by reset.
         */
        private final SoundCue sound = new SoundCue();

        // Layout, pushed by the screen.
        private int panelX;
        private int panelY;
        private int panelWidth;
        private int panelHeight;
        private int slotX;
        private int slotY;

        /**
         * Polls the cue that start raised; the screen plays the consume sound from this.
         */
        public boolean shouldPlayConsumeSound() {
            return sound.take();
        }

        /**
         * Clears the run only: animTime, presence and layout are kept, so callers in tick set
         * presence afterward.
         */
        public void reset() {
            this.running = false;
            this.breakAway = false;
            this.ticks = 0;
            this.resultTick = -1;
            this.closeTick = -1;
            this.motes.clear();
            this.gem = ItemStack.EMPTY;
            this.sound.clear();
        }

        @Override
        public boolean isRunning() {
            return this.running;
        }

        @Override
        public boolean isClosing(float partialTick) {
            return NullifyingGemEffect.isClosing(this, partialTick);
        }

        /**
         * Follows the break-away flag given to tick until closing is scheduled, and is fixed after
         * that.
         */
        @Override
        public boolean clearsField() {
            return this.breakAway;
        }

        @Override
        public float slideProgress(float partialTick) {
            return NullifyingGemEffect.slideProgress(this, partialTick);
        }

        @Override
        public float newRowAlpha(float partialTick) {
            return NullifyingGemEffect.newRowAlpha(this, partialTick);
        }

        @Override
        public void renderField(GuiGraphicsExtractor guiGraphics, float partialTick) {
            NullifyingGemEffect.renderField(this, guiGraphics, partialTick);
        }

        @Override
        public void renderHalo(GuiGraphicsExtractor guiGraphics, float partialTick) {
            NullifyingGemEffect.renderHalo(this, guiGraphics, partialTick);
        }

        @Override
        public void renderPicked(GuiGraphicsExtractor guiGraphics, Font font, float partialTick) {
            NullifyingGemEffect.renderPicked(this, guiGraphics, font, partialTick);
        }

        // The consumed gem draws over the rest.
        @Override
        public void renderOver(GuiGraphicsExtractor guiGraphics, Font font, float partialTick) {
            NullifyingGemEffect.renderGem(this, guiGraphics, partialTick);
        }
    }

    // --- Layout --------------------------------------------------------------

    public static void setPanelBounds(State fx, int px, int py, int pw, int ph) {
        // Needed before rendering: renderField visits every pixel of this width by height area.
        fx.panelX = px;
        fx.panelY = py;
        fx.panelWidth = pw;
        fx.panelHeight = ph;
    }

    public static void setGemSlot(State fx, int sx, int sy) {
        // Top-left of the 16 by 16 item slot: the gem is centred at +8 and the halo rings sit 2
        // and 3 pixels outside it.
        fx.slotX = sx;
        fx.slotY = sy;
    }

    // --- Timeline ------------------------------------------------------------

    public static void start(State fx, Font font, List<AffixMarkRender.Piece> pieces,
                             float textScale, int textLeft, int rowY, int rowH,
                             float textY, ItemStack gemCopy) {
        // A second start during a run is ignored, so the captured motes and timeline stay intact.
        if (fx.running) return;
        fx.running = true;
        fx.breakAway = false;
        fx.ticks = 0;
        fx.resultTick = -1;
        fx.closeTick = -1;
        fx.rowY = rowY;
        fx.rowH = rowH;
        fx.textY = textY;
        // Same offset as renderMark, so the idle mark and the burning mark sit at one spot.
        fx.markX = textLeft + 10.0F + 0.5F;
        fx.markY = rowY + rowH / 2.0F + 0.5F;
        // Cell size so the 7-cell mark fits in rowH minus 3, capped at 1: rowH 10 gives 1.0, rowH
        // 8 gives 5/7, about 0.71.
        fx.markScale = Math.min(1.0F, (rowH - 3) / 7.0F);
        fx.motes.clear();

        // Tear the line into per-character motes, last character first;
        // spaces are skipped.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            AffixMarkRender.Piece piece = pieces.get(i);
            String text = piece.text();
            for (int c = text.length() - 1; c >= 0; c--) {
                char ch = text.charAt(c);
                if (ch == ' ') continue;
                String glyph = String.valueOf(ch);
                // Centre of the glyph: piece start, plus the scaled width of the text before it,
                // plus half its own scaled width.
                float glyphX = piece.x()
                        + font.width(text.substring(0, c)) * textScale
                        + font.width(glyph) * textScale / 2.0F;
                // Alpha is stripped here; the draw calls add full alpha back.
                fx.motes.add(new Mote(glyph, glyphX, textScale, piece.color() & 0xFFFFFF, false));
            }
        }
        // The mark burns last.
        fx.motes.add(new Mote("", fx.markX, 1.0F, CYAN_GLOW, true));
        // With 8 characters plus the mark (9 motes), lastLift is 0.5 times 8 plus 2, which is 6,
        // and lastArrive is 16.
        fx.lastLift = STEP * (fx.motes.size() - 1) + LIFT;
        fx.lastArrive = fx.lastLift + FLY;
        // One item is enough to draw; the caller's stack count does not matter.
        fx.gem = gemCopy.copyWithCount(1);
        // Both values are set so the interpolated presence is 1 from the first frame.
        fx.prevPresence = 1.0F;
        fx.presence = 1.0F;
        fx.sound.set();
    }

    public static void resultArrived(State fx) {
        // Only the first arrival counts, and only during a run.
        if (fx.running && fx.resultTick < 0) fx.resultTick = fx.ticks;
    }

    public static boolean isRunning(State fx) {
        return fx.running;
    }

    public static void tick(State fx, boolean canShow, boolean suppressed, boolean breakAway) {
        // animTime moves every tick, running or not, so the pulse and the scan keep going.
        fx.prevAnimTime = fx.animTime;
        fx.animTime++;
        fx.prevPresence = fx.presence;

        if (fx.running) {
            fx.ticks++;
            // With no result after 60 ticks the run is dropped; presence keeps its value, so the
            // idle field stays shown.
            if (fx.resultTick < 0 && fx.ticks > GIVE_UP) {
                fx.reset();
                return;
            }
            // Until closing is scheduled, follow the break-away flag; once the
            // result is in, close after the last mote has arrived.
            if (fx.closeTick < 0) {
                // The screen can switch break-away on or off until closing is set.
                fx.breakAway = breakAway;
                if (fx.resultTick >= 0) {
                    // Closing waits both for the last mote plus 3 ticks and for the tick after the
                    // result. With lastArrive 16, a result at tick 5 gives max(19, 6), which is
                    // 19; a result at tick 30 gives 31.
                    fx.closeTick = (int) Math.ceil(Math.max(fx.lastArrive + 3.0F, fx.resultTick + 1));
                }
            }
            // Break-away needs the longer tail: the last cell starts at most BREAK0 plus EMBER
            // (16) ticks after closing and burns 5 more, and field embers end by 24. Otherwise the
            // new row is fully in 9 ticks after closing.
            float linger = fx.breakAway ? 25.0F : 10.0F;
            if (fx.closeTick >= 0 && fx.ticks > fx.closeTick + linger) {
                boolean broke = fx.breakAway;
                fx.reset();
                // After a break-away the field stays gone; otherwise it stays fully shown and the
                // idle fade takes over.
                fx.presence = fx.prevPresence = broke ? 0.0F : 1.0F;
            }
            return;
        }

        // Suppression hides the field at once, with no fade.
        if (suppressed) {
            fx.prevPresence = 0.0F;
            fx.presence = 0.0F;
            return;
        }
        // Steps 1/COME per tick toward 1 or 0, so a full fade takes 10 ticks.
        fx.presence = Mth.clamp(fx.presence + (canShow ? 1.0F : -1.0F) / COME, 0.0F, 1.0F);
    }

    // --- Derived curves --------------------------------------------------------

    private static float time(State fx, float partialTick) {
        // ticks rises by exactly one per tick during a run, so adding partialTick gives smooth run
        // time.
        return fx.ticks + partialTick;
    }

    private static float anim(State fx, float partialTick) {
        return fx.prevAnimTime + (fx.animTime - fx.prevAnimTime) * partialTick;
    }

    private static float presence(State fx, float partialTick) {
        return fx.prevPresence + (fx.presence - fx.prevPresence) * partialTick;
    }

    /**
     * Sine of the animation clock mapped to 0..1, with a period of 2π/0.25, about 25 ticks.
     */
    private static float pulse(State fx, float partialTick) {
        return 0.5F + 0.5F * Mth.sin(anim(fx, partialTick) * 0.25F);
    }

    public static boolean showsField(State fx) {
        // Checks the previous presence too, so the frame that finishes a fade-out still draws.
        return fx.running || fx.presence > 0.0F || fx.prevPresence > 0.0F;
    }

    /** While running, boxes show only once a breaking-away field closes; otherwise while the field is not fully in. */
    public static boolean boxesShowThrough(State fx, float partialTick) {
        if (fx.running) return fx.breakAway && isClosing(fx, partialTick);
        return presence(fx, partialTick) < 1.0F;
    }

    public static boolean isClosing(State fx, float partialTick) {
        // Only true during a run, once the close tick is reached.
        return fx.running && fx.closeTick >= 0 && time(fx, partialTick) >= fx.closeTick;
    }

    /** 0 -> 1 after closing starts: the list slides. */
    public static float slideProgress(State fx, float partialTick) {
        // The argument goes from 0 at the close tick to 1 after SLIDE ticks, and is negative
        // before.
        return AnvilInk.smooth((time(fx, partialTick) - fx.closeTick) / SLIDE);
    }

    /** The new row fading in near the end of the slide. */
    public static float newRowAlpha(State fx, float partialTick) {
        // The argument is 0 at 4 ticks after closing (SLIDE minus 2) and 1 at 9 ticks.
        return AnvilInk.smooth((time(fx, partialTick) - fx.closeTick - SLIDE + 2.0F) / TEXT_IN);
    }

    // --- The field: a tilted lattice -------------------------------------------

    public static void renderField(State fx, GuiGraphicsExtractor guiGraphics, float partialTick) {
        // During a run the field is always fully in; presence only fades it while idle.
        float a = fx.running ? 1.0F : presence(fx, partialTick);
        if (a <= 0.0F) return;
        boolean breaking = fx.breakAway && isClosing(fx, partialTick);
        float time = time(fx, partialTick);
        // The scan line sweeps the diagonal once every 90 ticks.
        float phase = (anim(fx, partialTick) % 90.0F) / 90.0F;
        float scan = -40.0F + 190.0F * phase;
        // Heat follows the motes in flight.
        float heat = fx.running ? heat(fx, time) : 0.0F;

        // Draw each row as runs of equal color.
        for (int y = 0; y < fx.panelHeight; y++) {
            int runStart = 0;
            int runColor = 0;
            for (int x = 0; x <= fx.panelWidth; x++) {
                // The extra column past the width returns 0 to flush the last run; 0 also marks
                // pixels that draw nothing.
                int c = x < fx.panelWidth ? fieldPixel(fx, x, y, scan, time, breaking, a, heat) : 0;
                if (c != runColor) {
                    if (runColor != 0) {
                        guiGraphics.fill(fx.panelX + runStart, fx.panelY + y,
                                fx.panelX + x, fx.panelY + y + 1, runColor);
                    }
                    runStart = x;
                    runColor = c;
                }
            }
        }
        // Field embers are drawn after the cells, so they sit on top.
        if (breaking) fieldEmbers(fx, guiGraphics, time);
    }

    private static void fieldEmbers(State fx, GuiGraphicsExtractor guiGraphics, float time) {
        // 44 sparks, each starting at a hashed time within EMBER ticks after BREAK0, rising 7
        // pixels and drifting up to 1.5 pixels sideways over their life.
        for (int i = 0; i < 44; i++) {
            float life = (time - (fx.closeTick + BREAK0 + EMBER * AnvilInk.hash01(i, 1, 11))) / EMBER;
            if (life < 0.0F || life >= 1.0F) continue;
            ember(guiGraphics,
                    fx.panelX + 3 + AnvilInk.hash01(i, 2, 11) * (fx.panelWidth - 6)
                            + (AnvilInk.hash01(i, 3, 11) - 0.5F) * 3.0F * life,
                    fx.panelY + 4 + AnvilInk.hash01(i, 4, 11) * (fx.panelHeight - 6)
                            - 7.0F * life,
                    1.0F, 230.0F * (1.0F - life), life);
        }
    }

    /**
     * One field pixel (0 = nothing). The pixel's diamond cell is shaded by
     * quadrant, grid lines are tinted and lit by the scan line and the row
     * heat; the field fades in cell by cell, and when breaking away each cell
     * burns out on its own clock.
     */
    private static int fieldPixel(State fx, int x, int y, float scan, float time,
                                  boolean breaking, float a, float heat) {
        // Pixel centre, relative to the panel.
        float px = x + 0.5F;
        float py = y + 0.5F;
        // Skewed axes: s grows with px + 2py and d with px - 2py, so cells of LATTICE along each
        // axis are diamonds twice as wide as tall. The offsets 3 and 7 shift the grid.
        float s = px + 2.0F * py + 3.0F;
        float d = px - 2.0F * py + 7.0F;
        float i = (float) Math.floor(s / LATTICE);
        float j = (float) Math.floor(d / LATTICE);
        // Cell center.
        float lattice = ((i + 0.5F) * LATTICE + (j + 0.5F) * LATTICE) / 2.0F - 5.0F;
        float ortho = ((i + 0.5F) * LATTICE - (j + 0.5F) * LATTICE) / 4.0F + 1.0F;
        // Fade-in threshold from the centre's x: a centre at -13 is 0 and one at 117 is 1, so
        // cells come in from left to right.
        float wave = Mth.clamp((lattice + 13.0F) / 130.0F, 0.0F, 1.0F);
        float memory = 0.0F;
        float burnGate = 0.0F;
        float lift = 0.0F;
        float pocket = 0.0F;
        int burn = 0;

        // Break-away cell timing: 62% height (lower cells earlier), 10% distance from the
        // horizontal middle, 28% hash noise per cell.
        if (breaking) {
            // Burn order: lower cells first, with some spread and noise.
            float order = Mth.clamp(0.62F * (1.0F - Mth.clamp(ortho / fx.panelHeight, 0.0F, 1.0F))
                    + 0.1F * (Math.abs(lattice - fx.panelWidth / 2.0F) / (fx.panelWidth / 2.0F))
                    + 0.28F * AnvilInk.hash01((int) i, (int) j, 7), 0.0F, 1.0F);
            // Ticks since this cell's burn began; negative while it waits.
            float c = time - (fx.closeTick + BREAK0 + EMBER * order);
            if (c >= BURN) return 0; // burnt out
            if (c >= 0.0F) {
                // Burning; pixels higher in the cell hold out less.
                burn = 1;
                // Burn progress of the cell, 0 to just under 1.
                burnGate = c / BURN;
                // Positive above the cell centre and negative below; it raises the burn threshold
                // and moves the fire colour back for upper pixels.
                pocket = -(py - ortho) / 6.5F;
            } else {
                // Heating up just before the burn.
                lift = Mth.clamp((c + HEAT) / HEAT, 0.0F, 1.0F);
            }
        } else if (a < 1.0F) {
            // Fading in: cells appear along the lattice, freshly lit.
            if (wave >= a) return 0; // not in yet
            // A cell just crossed glows fully and loses the glow as a passes it by 0.2: wave 0.5
            // and a 0.6 give 0.5.
            memory = Mth.clamp(1.0F - (a - wave) / 0.2F, 0.0F, 1.0F);
        }

        // Quadrant of the pixel within its cell picks the base shade.
        float cx = px - lattice;
        float cy = py - ortho;
        int base = cx < 0.0F && cy < 0.0F ? LATTICE_DEEP : (cx >= 0.0F && cy >= 0.0F ? LATTICE_BASE : LATTICE_ALT);
        // Position within the cell along each skewed axis; within one unit of either edge counts
        // as a grid line.
        float su = AnvilInk.mod(s, LATTICE);
        float sv = AnvilInk.mod(d, LATTICE);
        boolean chip = Math.min(su, LATTICE - su) < 1.0F || Math.min(sv, LATTICE - sv) < 1.0F;
        // Grid lines: tinted, lit by the scan line, and heated near the picked row.
        if (chip) {
            base = AnvilInk.lerpRgb(base, LINE_TINT, 0.55F);
            // Brightest on the line px + 0.5·py equal to scan, dropping to nothing 7 units away,
            // peaking at 0.8.
            float lap = Math.max(0.0F, 1.0F - Math.abs(px + 0.5F * py - scan) / 7.0F) * 0.8F;
            if (lap > 0.0F) base = AnvilInk.lerpRgb(base, CYAN_GLOW, lap);
            if (heat > 0.0F) {
                // Strongest at the picked row's centre (panel-relative) and gone 8 pixels above or
                // below, scaled by the flight heat.
                float flare = Math.max(0.0F, 1.0F - Math.abs(py - (fx.rowY - fx.panelY + fx.rowH / 2.0F)) / 8.0F) * heat;
                if (flare > 0.0F) base = AnvilInk.lerpRgb(base, FLAME_HOT, 0.75F * flare);
            }
        }

        if (memory > 0.0F) {
            base = AnvilInk.lerpRgb(base, chip ? CYAN_GLOW : HALO_TINT, memory);
        }
        if (lift > 0.0F) {
            base = AnvilInk.lerpRgb(base, FLAME_LOW, 0.55F * lift);
        }
        if (burn != 0) {
            // Per-pixel threshold from 0.45 to 1.0 plus the pocket term; once burn progress passes
            // it, the pixel disappears before its cell is done.
            float threshold = 0.45F + 0.55F * AnvilInk.hash01(x * 7 + (int) i * 31,
                    y * 5 + (int) j * 17, 9) + 0.2F * pocket;
            if (burnGate > threshold) return 0; // this pixel has burnt away
            return fireCell(base, Mth.clamp(burnGate - 0.4F * pocket, 0.0F, 1.0F));
        }
        // Unburnt pixels are fully opaque.
        return 0xFF000000 | base;
    }

    /** Color of a burning cell pixel along the fire ramp; fades out late in the burn. */
    private static int fireCell(int base, float burn) {
        // Four stages by burn progress: low to half-hot up to 0.12, then to mid by 0.45, back to
        // low by 0.75, then to ember at 1.
        int half = AnvilInk.lerpRgb(FLAME_HOT, FLAME_MID, 0.5F);
        // Mixing weight over the cell's own shade: 0.5 rising to 0.9 across the first stage, then
        // 0.85.
        float blob = burn < 0.12F ? 0.5F + 0.4F * (burn / 0.12F) : 0.85F;
        int color;
        if (burn < 0.12F) {
            color = AnvilInk.lerpRgb(FLAME_LOW, half, burn / 0.12F);
        } else if (burn < 0.45F) {
            color = AnvilInk.lerpRgb(half, FLAME_MID, (burn - 0.12F) / 0.33F);
        } else if (burn < 0.75F) {
            color = AnvilInk.lerpRgb(FLAME_MID, FLAME_LOW, (burn - 0.45F) / 0.3F);
        } else {
            color = AnvilInk.lerpRgb(FLAME_LOW, FLAME_EMBER, (burn - 0.75F) / 0.25F);
        }
        color = AnvilInk.lerpRgb(base, color, blob);
        // Alpha holds at 240 until progress 0.6, then falls toward 70 at 1.
        return AnvilInk.argb(burn < 0.6F ? 240.0F : 240.0F - 170.0F * AnvilInk.smooth((burn - 0.6F) / 0.4F), color);
    }

    /** Motes currently in flight, normalized. */
    private static float heat(State fx, float time) {
        // A mote is in flight for 12 ticks after its launch.
        int airborne = 0;
        for (int i = 0; i < fx.motes.size(); i++) {
            float age = time - STEP * i;
            if (age > 0.0F && age < 12.0F) airborne++;
        }
        // Divided by the smaller of 8 and the mote count: 3 in flight among 9 motes gives 3/8
        // before smoothing.
        return AnvilInk.smooth(airborne / (float) Math.min(8, Math.max(1, fx.motes.size())));
    }

    // --- Halo, band and mark -----------------------------------------------------

    public static void renderHalo(State fx, GuiGraphicsExtractor guiGraphics, float partialTick) {
        float pr = pulse(fx, partialTick);
        // The base level swings from 0.35 to 0.6 with the pulse.
        float level = 0.35F + 0.25F * pr;
        if (fx.running) {
            float time = time(fx, partialTick);
            // The halo grows with the motes in flight.
            level += 0.55F * heat(fx, time);
            // With break-away, the halo fades out from 2 to 6 ticks after the last arrival.
            if (fx.breakAway) level *= 1.0F - AnvilInk.smooth((time - fx.lastArrive - 2.0F) / 4.0F);
        } else {
            level *= presence(fx, partialTick);
        }
        // Below 0.02 the rings are skipped.
        level = Math.min(1.0F, level);
        if (level <= 0.02F) return;
        // Inner ring, 2 pixels outside the 16-pixel slot, in the halo colour; the outer ring is 1
        // pixel further out, in fainter cyan.
        ring(guiGraphics, fx.slotX - 2, fx.slotY - 2, fx.slotX + 18, fx.slotY + 18,
                AnvilInk.argb(255.0F * level, HALO_TINT));
        ring(guiGraphics, fx.slotX - 3, fx.slotY - 3, fx.slotX + 19, fx.slotY + 19,
                AnvilInk.argb(110.0F * level, CYAN_GLOW));
    }

    public static void renderPickedBand(State fx, GuiGraphicsExtractor guiGraphics,
                                        int panelX, int rowY, int panelWidth, int rowH,
                                        float partialTick) {
        // The idle picked row: band fully open, no heat, rules following the pulse.
        band(guiGraphics, panelX, rowY, panelWidth, rowH, 0.0F, pulse(fx, partialTick), 0.0F);
    }

    public static void renderMark(State fx, GuiGraphicsExtractor guiGraphics,
                                  int textLeft, int rowY, int rowH, float partialTick) {
        // Same size and position maths as start, so the idle mark matches the one the run burns.
        float markScale = Math.min(1.0F, (rowH - 3) / 7.0F);
        mark(guiGraphics, textLeft + 10.0F + 0.5F, rowY + rowH / 2.0F + 0.5F, markScale,
                AnvilInk.lerpRgb(HALO_TINT, CYAN_GLOW, 0.4F + 0.6F * pulse(fx, partialTick)), 0);
    }

    // --- The picked line burning away ---------------------------------------------

    public static void renderPicked(State fx, GuiGraphicsExtractor guiGraphics,
                                    Font font, float partialTick) {
        float time = time(fx, partialTick);
        // Negative until the last mote arrives; the band's collapse is timed from it.
        float pickAge = time - fx.lastArrive;
        float pr = pulse(fx, partialTick);

        // The band under the line, pinching shut once the last mote has burnt.
        band(guiGraphics, fx.panelX, fx.rowY, fx.panelWidth, fx.rowH,
                AnvilInk.smooth((pickAge + 1.0F) / COLLAPSE),
                pr, heat(fx, time));

        // Each mote's launch is run time minus STEP times its index: mote 4 starts at tick 2.
        for (int moteIndex = 0; moteIndex < fx.motes.size(); moteIndex++) {
            Mote mote = fx.motes.get(moteIndex);
            float launch = time - STEP * moteIndex;
            if (mote.mark()) {
                burnMark(fx, guiGraphics, mote, moteIndex, launch, time, pr);
                continue;
            }

            if (launch < 0.0F) {
                // Not burning yet: still a plain character of the line.
                AnvilInk.glyph(guiGraphics, font, mote.text(), mote.x(),
                        fx.textY, mote.scale(), 0xFF000000 | mote.color(), true);
                continue;
            }

            // The burn line climbs from the glyph's bottom to its top; the
            // flame grows in, then dies down.
            float landed = Mth.clamp((launch - 1.0F) / 11.0F, 0.0F, 1.0F);
            // The flame grows over the first 2 ticks and dies down between 9.5 and 14.5 ticks.
            float rise = AnvilInk.smooth(launch / 2.0F)
                    * (1.0F - AnvilInk.smooth((launch - 9.5F) / 5.0F));
            // The glyph is taken to span 0.5 to 8 scaled units below textY.
            float top = fx.textY + 0.5F * mote.scale();
            float bottom = fx.textY + 8.0F * mote.scale();
            float anchor = bottom - (bottom - top) * landed;
            float wide = font.width(mote.text()) * mote.scale();
            // Until the line reaches the top, the part above it is drawn heated, with a hot edge
            // and a cooler strip just above.
            if (landed < 1.0F) {
                int base = AnvilInk.lerpRgb(mote.color(), FLAME_HOT, 0.55F * AnvilInk.smooth(launch / 2.0F));
                burnedGlyph(guiGraphics, font, mote, fx.textY, top, anchor, 0xFF000000 | base);
                AnvilInk.rect(guiGraphics, mote.x() - wide / 2.0F, Math.max(top, anchor - 0.6F),
                        mote.x() + wide / 2.0F, anchor, AnvilInk.argb(215.0F * rise, FLAME_HOT));
                AnvilInk.rect(guiGraphics, mote.x() - wide / 2.0F, Math.max(top, anchor - 1.4F),
                        mote.x() + wide / 2.0F, Math.max(top, anchor - 0.6F),
                        AnvilInk.argb(110.0F * rise, FLAME_LOW));
            }
            // Glow, flame and embers at the burn line.
            float floor = Math.max(anchor, top);
            AnvilInk.rect(guiGraphics, mote.x() - wide / 2.0F - 1.2F, floor - 3.0F * rise,
                    mote.x() + wide / 2.0F + 1.2F, floor + 1.5F, AnvilInk.argb(34.0F * rise, FLAME_MID));
            flame(guiGraphics, mote.x(), floor + 0.6F, wide + 1.2F, 4.0F * rise, time, moteIndex);
            // Two embers per glyph, launching at 2 + 3.2k ticks plus up to 2 hashed ticks.
            for (int k = 0; k < 2; k++) {
                float life = (launch - (2.0F + 3.2F * k + 2.0F * AnvilInk.hash01(moteIndex, k, 3))) / EMBER;
                if (life < 0.0F || life >= 1.0F) continue;
                ember(guiGraphics, mote.x() + (AnvilInk.hash01(moteIndex, k, 4) - 0.5F) * (wide + 1.0F)
                                + (AnvilInk.hash01(moteIndex, k, 5) - 0.5F) * 2.4F * life,
                        floor - 1.0F - 6.5F * life,
                        0.5F + 0.5F * AnvilInk.hash01(moteIndex, k, 6),
                        235.0F * (1.0F - life), life);
            }
        }
    }

    /** The mark burning: bottom-up, with a flame and embers at the burn line. */
    private static void burnMark(State fx, GuiGraphicsExtractor guiGraphics, Mote mote, int seed,
                                 float launch, float time, float pr) {
        int base = AnvilInk.lerpRgb(HALO_TINT, CYAN_GLOW, 0.4F + 0.6F * pr);
        if (launch < 0.0F) {
            mark(guiGraphics, mote.x(), fx.markY, fx.markScale, base, 0);
            return;
        }
        // Same timing as the glyphs, so the mark burns in step with them.
        float landed = Mth.clamp((launch - 1.0F) / 11.0F, 0.0F, 1.0F);
        float rise = AnvilInk.smooth(launch / 2.0F)
                * (1.0F - AnvilInk.smooth((launch - 9.5F) / 5.0F));
        float half = 3.5F * fx.markScale;
        // The burn line rises from markY + half to markY - half as landed goes 0 to 1.
        float grow = fx.markY + half - 2.0F * half * landed;
        if (landed < 1.0F) {
            // Heated mark with its bottom rows gone.
            mark(guiGraphics, mote.x(), fx.markY, fx.markScale,
                    AnvilInk.lerpRgb(base, FLAME_HOT, 0.7F * AnvilInk.smooth(launch / 2.0F)),
                    (int) Math.ceil(7.0F * landed));
        }
        AnvilInk.rect(guiGraphics, mote.x() - half, Math.max(fx.markY - half, grow - 0.7F),
                mote.x() + half, grow, AnvilInk.argb(215.0F * rise, FLAME_HOT));
        AnvilInk.rect(guiGraphics, mote.x() - half - 1.0F, grow - 3.0F * rise,
                mote.x() + half + 1.0F, grow + 1.5F, AnvilInk.argb(34.0F * rise, FLAME_MID));
        flame(guiGraphics, mote.x(), grow + 0.6F, 2.0F * half + 1.0F, 4.6F * rise, time, seed);
        // Three embers, starting at 1.5, 4.1 and 6.7 ticks after launch.
        for (int k = 0; k < 3; k++) {
            float life = (launch - (1.5F + 2.6F * k)) / EMBER;
            if (life < 0.0F || life >= 1.0F) continue;
            ember(guiGraphics, mote.x() + (AnvilInk.hash01(seed, k, 4) - 0.5F) * 2.0F * half,
                    grow - 1.0F - 6.5F * life, 0.75F, 235.0F * (1.0F - life), life);
        }
    }

    // --- The gem being consumed --------------------------------------------------

    public static void renderGem(State fx, GuiGraphicsExtractor guiGraphics, float partialTick) {
        // The gem only draws during a run; an empty copy skips everything.
        if (!fx.running || fx.gem.isEmpty()) return;
        float time = time(fx, partialTick);
        // Time since the last mote arrived; the burst plays while this is in 0 to BURST.
        float age = time - fx.lastArrive;
        float centerX = fx.slotX + 8;
        float centerY = fx.slotY + 8;

        // The gem item itself, shrinking away once the last mote has arrived.
        if (age < BURST) {
            // Full size until the last arrival, then shrinking over TEXT_IN ticks.
            float shown = age < 0.0F ? 1.0F : 1.0F - AnvilInk.smooth(age / TEXT_IN);
            if (shown > 0.02F) {
                guiGraphics.pose().pushMatrix();
                // Scaling about the slot centre; the item is then drawn 8 pixels up and left so
                // its 16-pixel icon stays centred.
                guiGraphics.pose().translate(centerX, centerY);
                guiGraphics.pose().scale(shown, shown);
                guiGraphics.item(fx.gem, -8, -8);
                guiGraphics.pose().popMatrix();
            }
        }
        if (age < 0.0F || age >= BURST) return;
        // Burst progress 0 to 1; the ring grows from 9 to 16 pixels out.
        float flash = age / BURST;
        float radius = 9.0F + 7.0F * flash;
        // Flames rise over HEAT ticks, then die down between 3.5 and 6 ticks of burst age.
        float flaring = AnvilInk.smooth(age / HEAT) * (1.0F - AnvilInk.smooth((age - 3.5F) / 2.5F));

        // Flames and rising embers over the slot.
        guiGraphics.nextStratum();
        // Three flames across the slot bottom; the middle one gets 12 units of height against 9.
        for (int i = -1; i <= 1; i++) {
            flame(guiGraphics, centerX + 5.5F * i, centerY + 6.0F, 6.0F,
                    (i == 0 ? 12.0F : 9.0F) * flaring, time, 1000 + i);
        }
        // Seven embers launched STEP apart, each rising 13 pixels over TEXT_IN ticks.
        for (int i = 0; i < 7; i++) {
            float travel = (age - STEP * i) / TEXT_IN;
            if (travel < 0.0F || travel >= 1.0F) continue;
            ember(guiGraphics, centerX + (AnvilInk.hash01(i, 1, 21) - 0.5F) * 11.0F
                            + (AnvilInk.hash01(i, 2, 21) - 0.5F) * 3.0F * travel,
                    centerY + 3.0F - 13.0F * travel,
                    0.6F + 0.6F * AnvilInk.hash01(i, 3, 21),
                    240.0F * (1.0F - travel), travel);
        }

        // An expanding, fading ring and shards bursting outward and falling.
        int ring = AnvilInk.argb(230.0F * (1.0F - flash), CYAN_GLOW);
        // The ring is four 1-pixel edges of a square, fading as the burst goes on.
        AnvilInk.rect(guiGraphics, centerX - radius, centerY - radius, centerX + radius, centerY - radius + 1.0F, ring);
        AnvilInk.rect(guiGraphics, centerX - radius, centerY + radius - 1.0F, centerX + radius, centerY + radius, ring);
        AnvilInk.rect(guiGraphics, centerX - radius, centerY - radius + 1.0F, centerX - radius + 1.0F, centerY + radius - 1.0F, ring);
        AnvilInk.rect(guiGraphics, centerX + radius - 1.0F, centerY - radius + 1.0F, centerX + radius, centerY + radius - 1.0F, ring);
        int[] shards = {LINE_TINT, BAND_DARK, HALO_TINT};
        for (int i = 0; i < 6; i++) {
            // Six shards 60 degrees apart, turned by 0.4 radians, flying 4 to 13 pixels out while
            // 6·flash² pulls them down.
            float theta = (i / 6.0F) * (float) Math.PI * 2.0F + 0.4F;
            float dist = 4.0F + 9.0F * AnvilInk.smooth(flash);
            float sx = centerX + Mth.cos(theta) * dist;
            float sy = centerY + Mth.sin(theta) * dist * 0.8F + 6.0F * flash * flash;
            AnvilInk.rect(guiGraphics, sx - 1.0F, sy - 1.0F, sx + 1.0F, sy + 1.0F,
                    AnvilInk.argb(255.0F * (1.0F - flash), shards[i % 3]));
        }
    }

    // --- Pixel fire ------------------------------------------------------------

    /** Smoothstep-interpolated value noise over t. */
    private static float flicker(int seed, int lane, float t) {
        // Hash values at whole steps of t, blended by smoothstep. At t = 2.25, f is 0.25, smoothed
        // to 0.15625, giving 0.84375 of step 2 and 0.15625 of step 3.
        int cell = (int) Math.floor(t);
        float f = t - cell;
        f = f * f * (3.0F - 2.0F * f);
        return AnvilInk.hash01(seed, lane, cell) * (1.0F - f)
                + AnvilInk.hash01(seed, lane, cell + 1) * f;
    }

    /** A flickering row of flame columns centred on x, standing on y0. */
    private static void flame(GuiGraphicsExtractor guiGraphics, float x, float y0, float cells,
                              float budget, float time, int seed) {
        // Too small a height budget draws nothing.
        if (budget <= 0.4F) return;
        // Columns are 0.5 pixels wide: 6 cells of width give 12 columns, with at least 2.
        int columns = Math.max(2, Math.round(cells / 0.5F));
        // One slow drift shared by all columns, up to 0.8 pixels either way.
        float lean = (flicker(seed, 99, time * 0.55F) - 0.5F) * 1.6F;
        for (int k = 0; k < columns; k++) {
            float half = 0.25F;
            float along = (k + 0.5F) / columns * 2.0F - 1.0F;
            // Columns are tallest in the middle and shrink to nothing at both ends.
            float envelope = 1.0F - (float) Math.pow(Math.abs(along), 1.7);
            float flame = budget * envelope * (0.55F + 0.45F * flicker(seed, k, time * 0.9F));
            // Columns shorter than 0.4 are skipped.
            if (flame < 0.4F) continue;
            // Columns start at the left edge x - cells/2, spaced 0.5 apart.
            float columnX = x - cells / 2.0F + (k + 0.5F) * 0.5F;
            float midY = y0 - flame * 0.22F;
            int mid = AnvilInk.argb(225.0F, FLAME_MID);
            float tipY = midY - flame * 0.43F;
            int tip = AnvilInk.argb(175.0F, FLAME_LOW);
            float startY = tipY - flame * 0.35F;
            float tipX = columnX + lean;
            float midX = columnX + lean * 0.35F;
            // Three stacked parts, hot base (22%), mid (43%) and tip (35%); each upper part leans
            // further and overlaps the one below by 0.25.
            AnvilInk.rect(guiGraphics, columnX - half, midY, columnX + half,
                    y0, AnvilInk.argb(210.0F, FLAME_HOT));
            AnvilInk.rect(guiGraphics, midX - half, tipY, midX + half,
                    midY + 0.25F, mid);
            AnvilInk.rect(guiGraphics, tipX - half, startY, tipX + half,
                    tipY + 0.25F, tip);
        }
    }

    /** A single spark pixel, cooling in color over its life. */
    private static void ember(GuiGraphicsExtractor guiGraphics, float x, float y, float size,
                              float alpha, float life) {
        // Nearly transparent sparks are skipped.
        if (alpha <= 3.0F) return;
        AnvilInk.rect(guiGraphics, x - size / 2.0F, y - size / 2.0F,
                x + size / 2.0F, y + size / 2.0F,
                AnvilInk.argb(alpha, AnvilInk.lerpRgb(FLAME_HOT, FLAME_LOW, life)));
    }

    /** The glyph clipped to the part above the burn line (top to anchor). */
    private static void burnedGlyph(GuiGraphicsExtractor guiGraphics, Font font, Mote mote,
                                    float textY, float top, float anchor, int base) {
        // Clip from one pixel above the glyph top down to the burn line, rounded outward; nothing
        // is drawn once they meet.
        int y1 = (int) Math.floor(top - 1.0F);
        int y2 = (int) Math.ceil(anchor);
        if (y1 >= y2) return;
        float wide = font.width(mote.text()) * mote.scale();
        // A one-pixel margin on each side keeps the glyph's edges inside the clip.
        guiGraphics.enableScissor(
                (int) Math.floor(mote.x() - wide / 2.0F - 1.0F), y1,
                (int) Math.ceil(mote.x() + wide / 2.0F + 1.0F), y2);
        AnvilInk.glyph(guiGraphics, font, mote.text(), mote.x(), textY,
                mote.scale(), base, true);
        guiGraphics.disableScissor();
    }

    private static void band(GuiGraphicsExtractor guiGraphics, float x, float rowY, float width,
                              float rowH, float pullIn, float pr, float heat) {
        // pullIn 0 leaves the full row; 1 pinches both edges to the row's middle.
        float topEdge = rowY + rowH / 2.0F * pullIn;
        float bottomEdge = rowY + rowH - rowH / 2.0F * pullIn;
        // Bands thinner than 0.2 pixels are not drawn.
        if (bottomEdge - topEdge <= 0.2F) return;
        // The fill between the rules moves toward blue as heat rises.
        AnvilInk.rect(guiGraphics, x, topEdge + 1.0F, x + width, bottomEdge - 1.0F,
                AnvilInk.argb(190.0F, AnvilInk.lerpRgb(BAND_DARK, 0x1B5E9C, 0.7F * heat)));
        // The rules brighten with the pulse, turn hotter with heat and fade as the band closes.
        int rule = AnvilInk.argb((170.0F + 60.0F * pr) * (1.0F - pullIn), AnvilInk.lerpRgb(CYAN_GLOW, FLAME_HOT, 0.6F * heat));
        AnvilInk.rect(guiGraphics, x, topEdge, x + width, topEdge + 1.0F, rule);
        AnvilInk.rect(guiGraphics, x, bottomEdge - 1.0F, x + width, bottomEdge, rule);
    }

    /** The pixel mark centred on (x, y), cells of side `cell`; the bottom `gone` rows are skipped. */
    private static void mark(GuiGraphicsExtractor guiGraphics, float x, float y, float cell,
                             int rgb, int gone) {
        // gone counts rows from the bottom; rows are drawn from the top, so only the first 7 -
        // gone are drawn.
        int py = 7 - Math.max(0, gone);
        for (int row = 0; row < py; row++) {
            for (int col = 0; col < 7; col++) {
                // Both 'X' and '#' cells are drawn, in one colour.
                if (MARK[row].charAt(col) == '.') continue;
                // The -3.5 offsets centre the 7 by 7 grid on (x, y).
                float cx = x + (col - 3.5F) * cell;
                float cy = y + (row - 3.5F) * cell;
                AnvilInk.rect(guiGraphics, cx, cy, cx + cell, cy + cell, 0xFF000000 | rgb);
            }
        }
    }

    private static void ring(GuiGraphicsExtractor guiGraphics, int x1, int y1, int x2, int y2, int color) {
        // Top and bottom edges span the full width; the side edges leave out the corners so no
        // pixel is filled twice.
        guiGraphics.fill(x1, y1, x2, y1 + 1, color);
        guiGraphics.fill(x1, y2 - 1, x2, y2, color);
        guiGraphics.fill(x1, y1 + 1, x1 + 1, y2 - 1, color);
        guiGraphics.fill(x2 - 1, y1 + 1, x2, y2 - 1, color);
    }
}
