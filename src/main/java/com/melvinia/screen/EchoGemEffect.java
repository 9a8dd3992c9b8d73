package com.melvinia.screen;

import com.melvinia.client.render.TextInk;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Echo gem effect: a ripple field across the panel, a halo around the gem slot, and the extraction and
 * application animations of the picked row.
 */
public final class EchoGemEffect {

    private static final int PALETTE_0 = 0x0F1719;
    private static final int PALETTE_1 = 0x152225;
    private static final int PALETTE_2 = 0xC9DBD6;
    private static final int PALETTE_3 = 0x3E5E62;
    
    private static final int HEAD = 0xF2FAF8;
    private static final int WHITE = 0xFFFFFF;

    public static final int PICKED_TEXT = 0xFFF2FAF8;
    public static final int HOVER = 0x3C3E5E62;

    private static final float LIFT0 = 1.0F;
    private static final float LIFT1 = 5.0F;
    private static final float FLY1 = 15.0F;
    private static final float CHARGE = 4.0F;
    private static final float COLLAPSE = 4.0F;
    private static final float LEAVE0 = 21.0F;
    private static final float LEAVE = 6.0F;
    private static final float LAUNCH = 1.0F;
    private static final float ARRIVE = 11.0F;
    private static final float WAVE_SPEED = 6.0F;
    private static final float WAVE_GAP = 7.0F;
    private static final float SETTLE = 5.0F;
    private static final float CLEAR = 8.0F;
    private static final float GIVE_UP = 60.0F;
    private static final float COME = 10.0F;
    /** Spacing of the field's idle rings. */
    private static final float RIPPLE_GAP = 26.0F;

    /** Vertical stretch of the field's distance metric: >1 squashes the rings into wide ellipses. */
    private static final float STRETCH = 2.8F;

    private EchoGemEffect() {}

    /** Mutable per-screen animation state for one echo row. */
    public static final class State extends GemRunState {
        private boolean rising = true;
        private boolean apply = false;
        private boolean clears = false;
        private int resultTick = -1;
        private float waveStart = -1.0F;
        private int color = PALETTE_2;
        private int idleBand = PALETTE_2;
        private boolean idleHolding = false;
        private int idleHold = PALETTE_2;
        private float idleRowY = -1; //live panel row Y while idle (-1 = use static bounds)
        private float idleRowH = 10;
        private List<AnvilInk.Letter> line = List.of();    //the picked row's current line
        private List<AnvilInk.Letter> newLine = List.of();
        private String roll = "";
        private String newRoll = "";
        private int rollColor;
        private int newRollColor;
        private float rollX;
        private float newRollX;
        private float rollScale;
        private float lineScale;
        private int rowY; //selected row bounds
        private int rowH;
        private float textY;
        private ItemStack gem = ItemStack.EMPTY; //the raw crystal, copied for the whole run
        private ItemStack charged = ItemStack.EMPTY; //the charged crystal, copied for the whole run
        /** Panel geometry: the echo field works on the whole panel, not only the scrolled viewport. */
        private int panelX, panelY, panelWidth, panelHeight;
        /** Gem slot: the halo sits around it. */
        private int slotX, slotY;

        /**
         * Back to a fresh idle.
         */
        public void reset() {
            /** Reset run flags. */
            running = false;
            clears = false;
            ticks = 0;
            resultTick = -1;
            closeTick = -1;
            waveStart = -1.0F;
            /** Drop per-run payloads. */
            line = List.of();
            newLine = List.of();
            newRoll = "";
            gem = ItemStack.EMPTY;
            charged = ItemStack.EMPTY;
            /** Clear sound gates. */
            sound1.clear();
            sound2.clear();
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean clearsField() {
            return clears;
        }

        @Override
        public boolean rewritesPicked() {
            return apply;
        }

        @Override
        public void setNewLine(Font font, List<AffixMarkRender.Piece> newLine, String newRoll, int newRollColor) {
            /** Cache the staged result line and roll glyph once (apply runs only). */
            if (!apply) return;
            // Only the first staged line of a run is kept. Later calls are ignored until reset().
            if (!this.newLine.isEmpty()) return;
            this.newLine = AnvilInk.letters(font, newLine, lineScale);
            this.newRoll = newRoll;
            this.newRollColor = newRollColor & 0xFFFFFF;
            // The roll is centred in a 20 px slot. A glyph 6 px wide at scale 1 starts 7 px in.
            this.newRollX = panelX + (20 - font.width(newRoll) * rollScale) / 2.0F;
        }

        @Override
        public void renderField(GuiGraphicsExtractor g, float pt) {
            EchoGemEffect.field(this, g, pt);
        }

        @Override
        public void renderHalo(GuiGraphicsExtractor g, float pt) {
            EchoGemEffect.halo(this, g, pt);
        }

        @Override
        public void renderPicked(GuiGraphicsExtractor g, Font font, float pt) {
            if (apply) {
                EchoGemEffect.pickedApply(this, g, font, pt);
            } else {
                EchoGemEffect.pickedExtract(this, g, font, pt);
            }
        }

        @Override
        public void renderOver(GuiGraphicsExtractor g, Font font, float pt) {
            if (apply) {
                EchoGemEffect.overApply(this, g, pt);
            } else {
                EchoGemEffect.overExtract(this, g, font, pt);
            }
        }
    }

    /** Feed the live panel rectangle; the echo field spans the whole panel. */
    public static void setPanelBounds(State s, int panelX, int panelY, int panelWidth, int panelHeight) {
        s.panelX = panelX;
        s.panelY = panelY;
        s.panelWidth = panelWidth;
        s.panelHeight = panelHeight;
    }

    /** Gem slot position: the halo is drawn around it. */
    public static void setGemSlot(State s, int slotX, int slotY) {
        s.slotX = slotX;
        s.slotY = slotY;
    }

    /**
     * The field's target while idle: the row the field centres on (negative Y = panel middle),
     * the picked band color, and whether a held color tints the rings and halo.
     */
    public static void setIdle(State s, float rowY, float rowH, int band, boolean holding, int hold) {
        s.idleRowY = rowY;
        s.idleRowH = rowH;
        // Alpha is dropped here because every draw applies its own alpha.
        s.idleBand = band & 0xFFFFFF;
        s.idleHolding = holding;
        s.idleHold = hold & 0xFFFFFF;
    }

    public static void start(State s, Font font, boolean roll, int color, List<AffixMarkRender.Piece> rawLine,
                             float scale, String rollGlyph, int rollColor, float rollScale, int textX, int rowY,
                             int rowHeight, float textY, ItemStack gem, ItemStack charged) {
        /** Ignore when already running. */
        if (s.running) return;
        // reset() clears the last run's payload and sound gates. The kind, tint and glyph fields
        // are overwritten below.
        s.reset();
        /** Store the run kind and tint. */
        s.running = true;
        s.apply = roll;
        s.color = color & 0xFFFFFF;
        s.line = AnvilInk.letters(font, rawLine, scale);
        s.lineScale = scale;
        s.roll = rollGlyph;
        s.rollColor = rollColor & 0xFFFFFF;
        s.rollScale = rollScale;
        // Same 20 px centring as the staged roll, measured from textX.
        s.rollX = textX + (20 - font.width(rollGlyph) * rollScale) / 2.0F;
        s.rowY = rowY;
        s.rowH = rowHeight;
        s.textY = textY;
        // Copies with count 1 so the overlay always shows a single item.
        s.gem = gem.copyWithCount(1);
        s.charged = charged.copyWithCount(1);
        /** Show the field at full presence. */
        s.prevPresence = 1.0F;
        s.presence = 1.0F;
        s.sound1.set();
    }

    public static void resultArrived(State s) {
        if (!s.running) return;
        // Only the first arrival counts. Later calls cannot move the wave start or the close tick.
        if (s.resultTick >= 0) return;
        /** Remember the tick the result arrived on. */
        s.resultTick = s.ticks;
    }

    /**
     * One client tick: advances a running run or moves the field's idle fade. A run without a result
     * gives up after GIVE_UP ticks.
     *
     * @param gate    while idle, whether the field fades in (true) or out (false)
     * @param instant while idle, hide the field at once
     * @param clears  whether the run clears the field when it closes
     */
    public static void tick(State s, boolean gate, boolean instant, boolean clears) {
        /** Advance the shared animation clock. */
        s.prevAnimTime = s.animTime;
        s.animTime++;
        s.prevPresence = s.presence;
        if (s.running) {
            s.ticks++;
            // A run that never gets a result is abandoned after 60 ticks. Once a result tick is
            // recorded, only the close-tick path below can end the run.
            if (s.resultTick < 0 && s.ticks > GIVE_UP) {
                s.reset();
                return;
            }
            /** Until the close tick is known, follow the caller's clear flag and work out when the run closes. */
            if (s.closeTick < 0) {
                s.clears = clears;
                if (s.apply) {
                    if (s.waveStart < 0 && s.resultTick >= 0 && !s.newLine.isEmpty()) {
                        // The wave waits for the spark to land (ARRIVE, tick 11) and for the tick
                        // after the result. It also needs the new line staged by setNewLine. A
                        // result on tick 4 gives a wave start of 11; a result on tick 20 gives 21.
                        s.waveStart = Math.max(ARRIVE, s.resultTick + 1);
                    }
                    if (s.waveStart >= 0) {
                        // The apply close tick is 13 ticks after the wave starts. Wave start 11
                        // gives close tick 24, so the run ends after tick 34, or after tick 35
                        // when it clears.
                        s.closeTick = (int) Math.ceil(s.waveStart + 13.0F);
                    }
                } else if (s.resultTick >= 0) {
                    /** Extraction closes no earlier than tick 20. */
                    s.closeTick = (int) Math.ceil(Math.max(20.0F, s.resultTick + 1));
                }
            }
            /** Second sound as the apply wave starts. */
            if (s.apply && s.waveStart >= 0 && s.ticks == (int) Math.ceil(s.waveStart)) {
                // This fires on the single tick equal to the rounded-up wave start.
                s.sound2.set();
            }
            /** Second sound as the extracted line reaches the gem. */
            if (!s.apply && s.ticks == 15) {
                // Tick 15 is FLY1, when the flying line lands in the gem.
                s.sound2.set();
            }
            /** Finish once the tail after the close tick has played. */
            float tail = s.clears ? 11.0F : COME;
            // The tail lets the closing animation play out: 11 ticks for a clearing wipe, COME
            // (10) otherwise.
            if (s.closeTick >= 0 && s.ticks > s.closeTick + tail) {
                /** Reset, leaving the field hidden after a clear and shown otherwise. */
                boolean cleared = s.clears;
                s.reset();
                // Set after reset() so the next idle fade starts from the state the run left.
                s.presence = s.prevPresence = cleared ? 0.0F : 1.0F;
            }
            return;
        }
        /** Idle: fade the field in or out over ten ticks. */
        if (instant) {
            s.prevPresence = 0.0F;
            s.presence = 0.0F;
            return;
        }
        s.rising = gate;
        // Each idle tick moves presence by 0.1, so a full fade in or out takes ten ticks.
        s.presence = Mth.clamp(s.presence + (gate ? 1.0F : -1.0F) / 10.0F, 0.0F, 1.0F);
    }

    /** True while a run animates. */
    public static boolean isRunning(State s) {
        return s.running;
    }

    /** Whether the field is drawn at all. */
    public static boolean showsField(State s) {
        // prevPresence is checked too, so the last interpolated frame of a fade-out is still
        // drawn.
        return s.running || s.presence > 0.0F || s.prevPresence > 0.0F;
    }

    /** Whether boxes let the field show through: only while idle and the field is not at full presence. */
    public static boolean boxesShowThrough(State s, float pt) {
        return !s.running && s.presence(pt) < 1.0F;
    }

    private static float lineCx(State s) {
        // The line centre sits 62 px right of the panel's left edge. The field, the wave fronts
        // and the flight paths all use this point.
        return s.panelX + 20 + 42.0F;
    }

    /** The field layer: rings around the line centre, painted row by row in runs of equal color. */
    private static void field(State s, GuiGraphicsExtractor graphics, float partialTick) {
        float time = s.anim(partialTick);
        float cx = lineCx(s);
        float cy;
        int hue;
        /** Wave fronts (in ticks since they started) and their color. */
        float[] lines;
        int lineHue = HEAD;
        float seam = -1; //inner clear radius: nothing is drawn inside it
        float spring = -1; //outer radius: nothing is drawn beyond it
        if (s.running) {
            cy = s.rowY + s.rowH / 2.0F;
            /** Rings take the run's color only during the first ticks of an apply run. */
            hue = s.apply && s.time(partialTick) < 6.0F ? s.color : PALETTE_2;            
            if (!s.apply) {
            	float t = s.time(partialTick);
            	/** Extraction: three waves one after another. */
            	lines = new float[]{t, (t - 1.5F), (t - 3.0F)};
            } else {
            	/** Apply: a single wave once the wave start is known. */
                lines = s.waveStart >= 0 ? new float[]{s.time(partialTick) - s.waveStart} : new float[0];
                lineHue = AnvilInk.lerpRgb(s.color, HEAD, 0.4F); 
            }  
        } else if (s.idleRowY >= 0) {
            cy = s.idleRowY + s.idleRowH / 2.0F;
            hue = s.idleHolding ? s.idleHold : PALETTE_2;
            lines = new float[0];
        } else {
            cy = s.panelY + s.panelHeight / 2.0F;
            hue = s.idleHolding ? s.idleHold : PALETTE_2;
            lines = new float[0];
        }
        if (s.running && s.clears && s.isClosing(partialTick)) {
            /** A clearing run wipes the field outward from the centre. */
            seam = 130.0F * AnvilInk.smooth((s.time(partialTick) - s.closeTick) / CLEAR);
        } else if (!s.running) {
        	/** No-op while idle with zero presence. */
        	float presence = s.presence(partialTick);
        	if (presence <= 0.0F) return;
        	/** Idle fade: the field grows outward when rising and is wiped outward when falling. */
        	if (presence < 1.0F) {
        		if (s.rising) {
        			// Presence 0.5 limits the field to radius 65.
        			spring = (presence * 130.0F);
        		} else {
        			seam = ((1.0F - presence) * 130.0F);
        		}
        	}
        }
        for (int gy = 0; gy < s.panelHeight; gy++) {
            int strip = 0;
            int num = 0;
            // Vertical background gradient, PALETTE_1 on the top row to PALETTE_0 on the bottom
            // row.
            int col = AnvilInk.lerpRgb(PALETTE_1, (PALETTE_0), (float) gy / (s.panelHeight - 1));
            // This loop runs one step past the last pixel. That extra step has ink 0, which forces
            // the last strip of the row to be flushed.
            for (int gx = 0; gx <= s.panelWidth; gx++) {
                int ink = 0;
                if (gx < s.panelWidth) {
                    float px = s.panelX + gx + 0.5F;
                    float py = s.panelY + gy + 0.5F;
                    float rx = px - cx;
                    float ry = (py - cy) * STRETCH;
                    // The tiny offset keeps rx / d and (py - cy) / d finite at the exact centre.
                    float d = (float) Math.sqrt(rx * rx + ry * ry) + 0.0001F;
                    // Half the stroke width, scaled by how fast the stretched distance changes per
                    // pixel, keeps rings about one pixel wide in every direction. Straight beside
                    // the centre it is 0.5; straight above it is 0.5 * 2.8 = 1.4.
                    float half = 0.5F * (float) Math.sqrt(rx / d * (rx / d)
                            + STRETCH * STRETCH * (py - cy) / d * (STRETCH * STRETCH * (py - cy) / d));
                    // A negative seam or spring means that limit is off. Pixels outside the limits
                    // get ink 0 and are never filled.
                    if (seam >= 0 && d < seam || spring >= 0 && d > spring) {
                        ink = 0;
                    } else {
                        int c = col;
                        /** Rings creep outward over time. */
                        float phase = AnvilInk.mod(d - time * 0.7F, RIPPLE_GAP);
                        if (Math.min(phase, RIPPLE_GAP - phase) < half) {
                            // The ring tint is half strength at the centre and fades to nothing at
                            // distance 115.
                            c = AnvilInk.lerpRgb(c, hue, 0.5F * Math.max(0.0F, 1.0F - d / 115.0F));
                        }
                        for (float line : lines) {
                            // A wave front moves 7 px per tick. The extraction fronts start 1.5
                            // ticks apart, so they are 10.5 px apart.
                            float head = line * 7.0F;
                            if (head > 0 && Math.abs(d - head) < half) {
                                // Front tint starts at 0.9 and fades to nothing once the front
                                // reaches radius 110.
                                c = AnvilInk.lerpRgb(c, lineHue, 0.9F * Math.max(0.0F, 1.0F - head / 110.0F));
                            }
                        }
                        /** Bright edge along the inner clear radius. */
                        if (seam >= 0 && d - seam < half * 1.2F) {
                            c = AnvilInk.lerpRgb(c, PALETTE_2, 0.6F);
                        }
                        ink = 0xFF000000 | c;
                    }
                }
                // Ink 0 is transparent and is never filled. A strip is drawn only when the color
                // changes, so one fill covers each run of equal pixels.
                if (ink != num) {
                    if (num != 0) {
                        graphics.fill(s.panelX + strip, s.panelY + gy, s.panelX + gx, s.panelY + gy + 1, num);
                    }
                    strip = gx;
                    num = ink;
                }
            }
        }
    }

    /**
     * Paint the picked row's band in the idle band color at full presence.
     */
    public static void renderPickedBand(State s, GuiGraphicsExtractor graphics, int rx, int ry, int rw, int rh,
            float partialTick) {
        band(graphics, rx, ry, rw, rh, 0.0F, s.pulse(partialTick), s.idleBand, 1.0F);
    }

    /** Band paint: soft tinted fill plus top and bottom edge rules (smooth 0 = full band, 1 = collapsed). */
    private static void band(GuiGraphicsExtractor graphics, float rx, float ry, float rw, float rh, float smooth,
                             float pulse, int ink, float presence) {
        // Smooth 0.5 brings top and bottom to the row middle. The check below then skips the band
        // once it is 0.3 px tall or less.
        float top = ry + rh / 2.0F * smooth;
        float bot = ry + rh - rh / 2.0F * smooth;
        if (bot - top <= 0.3F || presence <= 0.01F) return;
        // The fill is inset one pixel so it does not overlap the two edge rules.
        AnvilInk.rect(graphics, (rx), (top + 1), (rx + rw), (bot - 1), AnvilInk.argb(80.0F * presence, (ink)));
        // Edge alpha swings from 170 to 230 with the pulse and fades as the band collapses.
        int edge = AnvilInk.argb((170.0F + 60.0F * pulse) * (1.0F - smooth) * presence,
                (AnvilInk.lerpRgb(ink, (HEAD), 0.45F)));
        AnvilInk.rect(graphics, (rx), (top), (rx + rw), (top + 1), edge);
        AnvilInk.rect(graphics, (rx), (bot - 1), (rx + rw), (bot), edge);
    }

    /** Gem-slot halo: two pulsing rings around the slot. */
    private static void halo(State s, GuiGraphicsExtractor graphics, float partialTick) {
        float brightness = 0.35F + 0.25F * s.pulse(partialTick);
        int ink;
        if (s.running) {
            float time = s.time(partialTick);
            if (s.apply) {
                ink = s.color;
                /** Flash at the start of the run, then fade out. */
                brightness += 0.6F * Math.max(0.0F, 1.0F - time / 3.0F);
                brightness *= (1.0F - AnvilInk.smooth((time - 3.0F) / 5.0F));
            } else {
                /** Extraction: neutral until the line reaches the gem, then a flash in the run's color and a fade out. */
                ink = (time >= FLY1 ? s.color : PALETTE_2);
                brightness += (time >= FLY1 ? 0.7F * Math.max(0.0F, 1.0F - (time - FLY1) / 4.0F) : 0.0F);
                // The fade starts at FLY1 + LEAVE, tick 21, when the gem overlay starts ghosting
                // out.
                float settle = AnvilInk.smooth((time - FLY1 - LEAVE) / 5.0F);
                brightness *= (1.0F - settle);
            }
        } else {
            ink = s.idleHolding ? s.idleHold : PALETTE_2;
            brightness *= (s.presence(partialTick));
        }
        brightness = Math.min(1.0F, brightness);
        if (brightness <= 0.02F) return;
        // The 16 px slot gets a 2 px margin. The ring color is darkened 15% toward black.
        AnvilInk.ring(graphics, (s.slotX - 2), (s.slotY - 2), (s.slotX + 18), (s.slotY + 18),
                AnvilInk.argb(255.0F * brightness, AnvilInk.lerpRgb(ink, 0, 0.15F)));
        /** A fainter, lighter ring one pixel further out. */
        AnvilInk.ring(graphics, (s.slotX - 3), (s.slotY - 3), (s.slotX + 19), (s.slotY + 19),
                AnvilInk.argb(110.0F * brightness, AnvilInk.lerpRgb(ink, (HEAD), 0.5F)));
    }

    /** Picked row, extraction: the band collapses while the roll squashes away and the line lifts off. */
    private static void pickedExtract(State s, GuiGraphicsExtractor graphics, Font font, float partialTick) {
        float time = s.time(partialTick);
        // The band collapses over 4 ticks starting when the line reaches the gem (tick 15).
        float wash = AnvilInk.smooth((time - FLY1) / 4.0F);
        /** The band collapses once the line has reached the gem. */
        band(graphics, (s.panelX), (s.rowY), (s.panelWidth), (s.rowH), wash, s.pulse(partialTick), s.color, 1.0F);
        if (wash < 1.0F) {
            /** The roll dims and squashes with the band. */
            float swirl = AnvilInk.smooth((time - LIFT0) / 4.0F);
            int rollInk = 0xFF000000 | AnvilInk.lerpRgb((s.rollColor & 0xFFFFFF), PALETTE_3, swirl);
            float thin = 1.0F - wash;
            float gx = s.rollX;
            // Each character is squashed about its own centre, so the roll thins in place instead
            // of toward its left edge.
            for (int i = 0; i < s.roll.length(); i++) {
                String glyph = String.valueOf(s.roll.charAt(i));
                float width = (font.width(glyph) * s.rollScale);
                AnvilInk.glyphSquash(graphics, font, (glyph), (gx + width / 2.0F), s.textY,
                        s.rollScale, thin, rollInk);
                gx += width;
            }
        }
        /** The line letters lift and take the run's color until they fly off. */
        if (time < LIFT1) {
            float swirl = AnvilInk.smooth((time - LIFT0) / 4.0F);
            for (AnvilInk.Letter letter : s.line) {
                // Only letters in the HEAD color take the run tint. Other colors are kept as they
                // are.
                int ink = (letter.color() == HEAD ?
                        AnvilInk.lerpRgb(HEAD, s.color, swirl) : letter.color());
                AnvilInk.glyph(
                        graphics, font, letter.text(), letter.x(), (s.textY - 3.0F * swirl),
                        letter.scale(), (0xFF000000 | ink), true);
            }
        }
    }

    /** Gem overlay, extraction: the line flies into the gem, a ring bursts, and the raw gem turns charged. */
    private static void overExtract(State s, GuiGraphicsExtractor graphics, Font font, float partialTick) {
        float time = s.time(partialTick);
        float gx = s.slotX + 8;
        float gy = s.slotY + 8;
        /** The line flies along a curve from the row into the gem, shrinking, with two fainter trailing copies. */
        if (time >= LIFT1 && time < FLY1) {
            // The flight fraction goes from 0 to 1 over ticks 5 to 15.
            float u = (time - LIFT1) / (FLY1 - LIFT1);
            float left = lineCx(s);
            float top = (s.rowY + 2);
            float ctrlX = ((gx + left) / 2.0F);
            float ctrlY = (Math.min(top, gy) - 18.0F);
            // Each entry is a lag in steps and an alpha. The leading copy comes last so it draws
            // over its trails.
            float[][] trail = {{2.0F, 0.18F}, {1.0F, 0.38F}, {0.0F, 1.0F}};
            for (float[] ghost : trail) {
                // Each trailing step lags 0.07 of the flight. The 1.5 power starts slow and speeds
                // up toward the gem.
                float t = (float) Math.pow(Math.max(0.0F, u - 0.07F * ghost[0]), 1.5);
                float[] point = AnvilInk.bezier(left, top, ctrlX, ctrlY, gx, gy, t);
                // Letters shrink to 20% of their size on arrival, keeping their spacing relative
                // to the left anchor.
                float shrink = 1.0F - 0.8F * t;
                /** The leading copy turns white toward the end of the flight. */
                int hue = ghost[0] == 0.0F ? AnvilInk.lerpRgb(s.color, WHITE, t) : s.color;
                for (AnvilInk.Letter letter : s.line) {
                    AnvilInk.glyph(graphics, font, letter.text(),
                            (point[0] + (letter.x() - left) * shrink),
                            (point[1] - 3.5F * letter.scale() * shrink),
                            letter.scale() * shrink, AnvilInk.argb(255.0F * ghost[1], hue), ghost[0] == 0.0F);
                }
            }
        }
        /** A thin ring grows out around the gem as the line arrives. */
        if (time >= FLY1 && time < LEAVE0) {
        	// Between ticks 15 and 21 the radius grows from 9 to 15 while alpha falls from 230 to
        	// 0.
        	float wash = (time - FLY1) / LEAVE;
        	float radius = 9.0F + 6.0F * wash;
        	AnvilInk.ring(graphics, (gx - radius), (gy - radius), (gx + radius), (gy + radius),
        			AnvilInk.argb(230.0F * (1.0F - wash), s.color));
        }
        /** Cross-dissolve into the charged gem, then ghost both out. */
        float win = AnvilInk.smooth((time - FLY1) / CHARGE);
        float neu = AnvilInk.smooth((time - LEAVE0) / LEAVE);
        float ghost = 6.0F * neu;
        AnvilInk.gem(graphics, s.gem, gx, gy, 1.0F, (1.0F - win) * (1.0F - neu), ghost);
        AnvilInk.gem(graphics, s.charged, gx, gy, 1.0F, win * (1.0F - neu), ghost);
    }

    /** Picked row, application: a wave spreads from the line centre to both sides and swaps the old line for the new one letter by letter. */
    private static void pickedApply(State s, GuiGraphicsExtractor graphics, Font font, float partialTick) {
        float time = s.time(partialTick);
        /** The band fades out around the close tick. */
        float presence = (s.closeTick >= 0 ? 1.0F - AnvilInk.smooth(
                (time - s.closeTick + SETTLE) / 5.0F) : 1.0F);
        band(graphics, (s.panelX), (s.rowY), (s.panelWidth), (s.rowH), 0.0F, s.pulse(partialTick), s.color, presence);
        float cx = lineCx(s);
        // A value of -1 means no wave yet. Every old glyph passes the test below, and nothing new
        // is drawn.
        float half = -1;
        if (s.waveStart >= 0 && time >= s.waveStart) {
            half = (time - s.waveStart) * WAVE_SPEED;
        }
        // Distance from the roll glyph's centre (panelX + 10) to the line centre. With the offsets
        // above this is 52 px, so the old roll is kept for about 8.7 ticks after the wave starts.
        float spread = Math.abs((float)s.panelX + 10 - cx);
        /** The old roll and letters stay until the wave front passes them. */
        if (half < spread) drawRoll(graphics, font, s.roll, (s.rollX), s.textY, s.rollScale, 0xFF000000 | s.rollColor);
        for (AnvilInk.Letter letter : s.line) {
            if (half < Math.abs(letter.x() - cx)) {
                AnvilInk.glyph(graphics, font, letter.text(), letter.x(), (s.textY), letter.scale(), 0xFF000000 | letter.color(), true);
            }
        }
        if (half < 0) return;
        /** The new roll and letters appear a gap behind the wave front. */
        if (half - WAVE_GAP > spread) drawRoll(graphics, font, s.newRoll, (s.newRollX), s.textY, s.rollScale,(0xFF000000 | s.newRollColor));
        for (AnvilInk.Letter letter : s.newLine) {
        	float d = Math.abs(letter.x() - cx);
        	if (d < half - WAVE_GAP) {
        		// Ticks since the gap behind the front passed this letter. White letters reach
        		// full white after 5 of them.
        		float t = ((time - s.waveStart) - (d + WAVE_GAP) / WAVE_SPEED);
        		/** Colored letters keep their own color; white letters fade from the run's color to white. */
        		int ink = (letter.color() != WHITE) ? letter.color()
        				: AnvilInk.lerpRgb(s.color, WHITE, AnvilInk.smooth(t / 5.0F));
        		AnvilInk.glyph(graphics, font, letter.text(), letter.x(), s.textY, letter.scale(), 0xFF000000 | ink, true);
        	}
        }
        /** The two wave fronts, drawn last and fading as they travel. */
        if (half < 60.0F) {
            int dot = AnvilInk.argb(220.0F * (1.0F - half / 60.0F), HEAD);
            AnvilInk.rect(graphics, (cx - half - 0.5F), (s.rowY + 1), (cx - half + 0.5F), (s.rowY + s.rowH - 1), dot);
            AnvilInk.rect(graphics, (cx + half - 0.5F), (s.rowY + 1), (cx + half + 0.5F), (s.rowY + s.rowH - 1), dot);
        }
    }

    private static void drawRoll(GuiGraphicsExtractor graphics, Font font,String roll, float x, float y, float scale,
                                 int ink) {
        // Push and pop keep the roll's translate and scale from leaking into later drawing.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, roll, 0, 0, TextInk.opaque(ink), true);
        graphics.pose().popMatrix();
    }

    /** Gem overlay, application: a spark with three fainter trailing copies travels from the gem to the line. */
     private static void overApply(State s, GuiGraphicsExtractor graphics, float partialTick) {
        float time = s.time(partialTick);
        float gx = s.slotX + 8;
        float gy = s.slotY + 8;
        // The spark flies from tick 1 to tick 11, the same ARRIVE the wave start waits for.
        if (time >= LAUNCH && time < ARRIVE) {
        	float u = (time - LAUNCH) / (ARRIVE - LAUNCH);
        	float cx = lineCx(s);
        	float cy = (s.rowY + s.rowH / 2.0F);
        	float ctrlX = ((gx + cx) / 2.0F);
        	float ctrlY = (Math.min(gy, cy) - 18.0F);
        	// Four copies, each trailing by 0.06 of the flight. The brightest is drawn last.
        	float[][] trail = {{3.0F, 0.18F}, {2.0F, 0.35F}, {1.0F, 0.6F}, {0.0F, 1.0F}};
        	for (float[] ghost : trail) {
        		float t = AnvilInk.smooth(Math.max(0.0F, u - 0.06F * ghost[0]));
        		float[] point = AnvilInk.bezier(gx, gy, ctrlX, ctrlY, cx, cy, t);
        		// A 4x4 darker square with a 2x2 lighter core.
        		float s1 = 2.0F;
        		AnvilInk.rect(graphics, (point[0] - s1), (point[1] - s1), (point[0] + s1), (point[1] + s1),
        				AnvilInk.argb(210.0F * ghost[1], AnvilInk.lerpRgb(s.color, 0, .35F)));
        		float s2 = 1.0F;
        		AnvilInk.rect(graphics, (point[0] - s2), (point[1] - s2), (point[0] + s2), (point[1] + s2),
        				AnvilInk.argb(255.0F * ghost[1], AnvilInk.lerpRgb(s.color, (HEAD), 0.6F)));
        	}
        }
        /** Cross-dissolve from the charged gem to the raw gem, then fade both out. */
        float neu = AnvilInk.smooth(time / 6.0F);
        float charged = AnvilInk.smooth((time - CHARGE) / 5.0F);
        AnvilInk.gem(graphics, s.charged, gx, gy, 1.0F, (1.0F - neu) * (1.0F - charged), 0);
        AnvilInk.gem(graphics, s.gem, gx, gy, 1.0F, neu * (1.0F - charged), 0);
    }
}
