package com.melvinia.screen;

import com.melvinia.client.render.TextInk;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * The sigil set-up scene on the anvil panel: a gradient field with an ellipse and a
 * five-pointed star drawn over it, a halo around the sigil slot, and the picked row
 * morphing into its result text.
 */
public final class SigilSetEffect {
    // Field gradient, line and gold colours.
    private static final int S1 = 0x0A0513, S2 = 0x140C23, L1 = 0x53408B, L2 = 0x634DA6,
            L3 = 0x9C7DEA, GOLD = 0xE8C777, GOLD_HI = 0xFADB89, WHITE = 0xFFFFFF;
    /** Opaque text colour of the picked row. */
    public static final int PICKED_TEXT = 0xFFFFF0C8;
    /** Translucent hover tint. */
    public static final int HOVER = 0x3C53408B;

    /**
     * Star line k starts lighting at LINE_GAP * k ticks and takes LINE_LIGHT ticks. Line 4 starts
     * at 3.2 and is full at 5.2.
     */
    private static final float LINE_GAP = 0.8F;
    private static final float LINE_LIGHT = 2F;
    /**
     * The ellipse lights from tick 5 over 3 ticks.
     */
    private static final float RINGS0 = 5, RINGS = 3;
    /**
     * Everything dims from tick 13 over 4 ticks.
     */
    private static final float DIM0 = 13, DIM = 4;
    /**
     * The ellipses flatten from tick 8 over 4 ticks.
     */
    private static final float PRESS0 = 8, PRESS = 4;
    /**
     * The morph opens at 12 over 3 ticks and shuts at 24 over 4. SHUT0 + STAMP = 29 is the
     * earliest close tick, and SINK is the underline's 8 ticks.
     */
    private static final float OPEN0 = 12, OPEN = 3, SHUT0 = 24, SHUT = 4, STAMP = 5, SINK = 8, SETTLE = 4;
    /** Ticks for the field to clear after the close. */
    private static final float CLEAR = 8;
    /** Ticks without a result before the run gives up. */
    private static final float GIVE_UP = 60;
    private static final float COME = 10;
    /** Vertical stretch of the elliptical field. */
    private static final float STRETCH = 2.6F;

    private SigilSetEffect() {
    }

    /** Animation state, written by the screen and read here. */
    public static final class State extends GemRunState {
        /**
         * Direction of the last idle presence change; picks a growing field or an opening hole.
         */
        private boolean rising = true;
        private boolean clears = false;
        /**
         * -1 until the first result arrives.
         */
        private int resultTick = -1;
        /** Row the field centres on while idle; negative means the panel centre. */
        private float idleRowY = -1, idleRowH = 10;
        private java.util.List<AnvilInk.Letter> plain = java.util.List.of();
        private java.util.List<AnvilInk.Letter> arrow = java.util.List.of();
        private int valueLetters, insertedLetters;
        private String roll = "";
        private int rollColor;
        private float rollX, rollScale;
        private int rowY, rowH;
        private float textY;
        /** Single copy of the sigil drawn over the slot. */
        private net.minecraft.world.item.ItemStack sigil = net.minecraft.world.item.ItemStack.EMPTY;

        // Screen coordinates of the panel and of the sigil slot.
        private int panelX, panelY, panelWidth, panelHeight;
        private int slotX, slotY;

        /**
         * Presence, positions and idle row survive a reset; start sets presence itself afterwards.
         */
        public void reset() {
            running = false;
            clears = false;
            ticks = 0;
            resultTick = -1;
            closeTick = -1;
            plain = java.util.List.of();
            arrow = java.util.List.of();
            sigil = net.minecraft.world.item.ItemStack.EMPTY;
            sound1.clear();
            sound2.clear();
        }

        @Override public boolean isRunning() { return running; }
        @Override public boolean clearsField() { return clears; }
        @Override public boolean rewritesPicked() { return true; }

        @Override public void renderField(GuiGraphicsExtractor graphics, float a) { SigilSetEffect.field(this, graphics, a); }
        @Override public void renderHalo(GuiGraphicsExtractor graphics, float a) { SigilSetEffect.halo(this, graphics, a); }
        @Override public void renderPicked(GuiGraphicsExtractor graphics, Font font, float a) { SigilSetEffect.picked(this, graphics, font, a); }

        @Override
        public void renderOver(GuiGraphicsExtractor graphics, Font font, float a) {
            // The sigil fades out of the slot as the run begins.
            AnvilInk.gem(graphics, sigil, slotX + 8, slotY + 8, 1F, 1 - AnvilInk.smooth((time(a) - 1) / 4), 0F);
        }
    }

    public static void setPanelBounds(State state, int x, int y, int width, int height) {
        state.panelX = x;
        state.panelY = y;
        state.panelWidth = width;
        state.panelHeight = height;
    }

    /** The sigil slot's position — the halo's anchor. */
    public static void setGemSlot(State state, int x, int y) {
        state.slotX = x;
        state.slotY = y;
    }

    /** The row the field centres on while idle. */
    public static void setIdle(State state, float rowY, float rowH) {
        state.idleRowY = rowY;
        state.idleRowH = rowH;
    }

    public static void start(State state, Font font, java.util.List<AffixMarkRender.Piece> plain,
                             java.util.List<AffixMarkRender.Piece> animated, int valueLetters, int insertedLetters,
                             float scale, String roll, int colorRgb, float rollScale, int rollX,
                             int rowTop, int rowHeight, float rollY, net.minecraft.world.item.ItemStack sigil) {
        // A start during a run is ignored.
        if (state.isRunning()) return;
        state.reset();
        state.running = true;
        state.plain = AnvilInk.letters(font, plain, scale);
        state.arrow = AnvilInk.letters(font, animated, scale);
        state.valueLetters = valueLetters;
        state.insertedLetters = insertedLetters;
        state.roll = roll;
        // Alpha forced opaque whatever the caller passes.
        state.rollColor = colorRgb | 0xFF000000;
        state.rollScale = rollScale;
        // Centres the scaled roll in a 20-pixel box. A width of 12 at scale 1 gives rollX + 4.
        state.rollX = rollX + (20F - font.width(roll) * rollScale) / 2;
        state.rowY = rowTop;
        state.rowH = rowHeight;
        state.textY = rollY;
        state.sigil = sigil.copyWithCount(1);
        // The run starts fully shown.
        state.prevPresence = 1;
        state.presence = 1;
        // sound1 plays at the start and sound2 at tick 12, when the morph opens.
        state.sound1.set();
    }

    public static void resultArrived(State state) {
        // Only the first result of a running run counts.
        if (state.running && state.resultTick < 0) state.resultTick = state.ticks;
    }

    public static void tick(State state, boolean rising, boolean hidden, boolean intentionalClose) {
        state.prevAnimTime = state.animTime;
        state.animTime++;
        state.prevPresence = state.presence;
        if (state.running) {
            state.ticks++;
            // After 60 ticks without a result the run ends and presence is left as it was.
            if (state.resultTick < 0 && state.ticks > GIVE_UP) {
                state.reset();
                return;
            }
            if (state.closeTick < 0) {
                // The close intent follows the caller until the close is scheduled, then stays
                // fixed.
                state.clears = intentionalClose;
                if (state.resultTick >= 0) {
                    // The close is never before tick 29. A result at tick 10 gives 29, and a
                    // result at tick 40 gives 41.
                    state.closeTick = (int) Math.ceil(Math.max(SHUT0 + STAMP, state.resultTick + 1));
                }
            }
            if (state.ticks == 12) state.sound2.set();
            // A clearing close runs one tick longer before the run ends.
            float fade = state.clears ? 11 : 10;
            // With closeTick 29 the run ends at tick 40, or 41 when clearing.
            if (state.closeTick >= 0 && state.ticks > state.closeTick + fade) {
                // End the run; a cleared field stays hidden, otherwise it stays shown.
                boolean intent = state.clears;
                state.reset();
                // Both are set so interpolation does not blend from the old value.
                state.presence = state.prevPresence = intent ? 0 : 1;
            }
            return;
        }
        // Hidden snaps to 0 with no fade.
        if (hidden) {
            state.prevPresence = 0;
            state.presence = 0;
            return;
        }
        state.rising = rising;
        // 0.1 per tick, so a full fade in or out takes 10 ticks.
        state.presence = Mth.clamp(state.presence + (rising ? 1 : -1) / 10F, 0, 1);
    }

    public static boolean isRunning(State state) {
        return state.isRunning();
    }

    public static boolean showsField(State state) {
        // prevPresence keeps one more frame so the interpolated fade reaches 0.
        return state.isRunning() || state.presence > 0 || state.prevPresence > 0;
    }

    public static boolean boxesShowThrough(State state, float a) {
        return !state.isRunning() && state.presence(a) < 1;
    }

    /* --- field mask -------------------------------------------------------- */

    private static float lineCx(State state) {
        // The field centre sits a fixed 62 pixels right of the panel's left edge.
        return state.panelX + 20 + 42;
    }

    /** 0 dark → 1 lit, per star line (k < 5) or the ellipse (k == 5). */
    private static float lit(State state, int k, float a) {
        if (!state.running) return 0;
        float t = state.time(a);
        // k == 5 is the ellipse, with its own timing; star lines are staggered by k.
        float in = k == 5 ? AnvilInk.smooth((t - RINGS0) / RINGS) : AnvilInk.smooth((t - LINE_GAP * k) / LINE_LIGHT);
        return in * (1 - AnvilInk.smooth((t - DIM0) / DIM));
    }

    private static void field(State state, GuiGraphicsExtractor graphics, float a) {
        float mx = lineCx(state);
        // Centre on the run's row, else the idle row, else the panel centre.
        float my = state.isRunning() ? state.rowY + state.rowH / 2F : state.idleRowY >= 0 ? state.idleRowY + state.idleRowH / 2F : state.panelY + state.panelHeight / 2F;

        // clear: radius of the hole cut out of the field; reach: radius the field extends to.
        float clear = -1, reach = -1;
        // A hole opens only during a clearing close.
        if (state.running && state.clears && state.isClosing(a)) {
            // The hole grows to radius 130 over CLEAR ticks from closeTick.
            clear = 130 * AnvilInk.smooth((state.time(a) - state.closeTick) / CLEAR);
        } else if (!state.running) {
            float p = state.presence(a);
            if (p <= 0) return;
            // Appearing grows the field outward; disappearing opens a hole from the centre.
            if (p < 1) {
                // p = 0.5 gives reach 65, which is 25 rows up and down after the stretch.
                if (state.rising) reach = 130 * p;
                else clear = 130 * (1 - p);
            }
        }

        // x counts rows. The colour runs from S2 at the top to S1 at the bottom.
        for (int x = 0; x < state.panelHeight; x++) {
            int c = 0xFF000000 | AnvilInk.lerpRgb(S2, S1, x / (float) (state.panelHeight - 1));
            // One span per row, tested in the stretched frame.
            float dxy = (state.panelY + x + 0.5F - my) * STRETCH;
            int a1 = state.panelX, a2 = state.panelX + state.panelWidth;
            if (reach >= 0) {
                // Rows beyond the reach get no fill at all.
                if (Math.abs(dxy) >= reach) continue;
                float d = (float) Math.sqrt(reach * reach - dxy * dxy);
                graphics.fill(Math.max(a1, Math.round(mx - d)), state.panelY + x, Math.min(a2, Math.round(mx + d)), state.panelY + x + 1, c);
            } else if (clear >= 0 && Math.abs(dxy) < clear) {
                float d = (float) Math.sqrt(clear * clear - dxy * dxy);
                int lo = Math.max(a1, Math.round(mx - d)), hi = Math.min(a2, Math.round(mx + d));
                // The hole splits the row into a left span and a right span, each drawn only if
                // non-empty.
                if (lo > a1) graphics.fill(a1, state.panelY + x, lo, state.panelY + x + 1, c);
                if (hi < a2) graphics.fill(hi, state.panelY + x, a2, state.panelY + x + 1, c);
            } else {
                graphics.fill(a1, state.panelY + x, a2, state.panelY + x + 1, c);
            }
        }

        float close = 0;
        if (state.running) {
            float t = state.time(a);
            // 0 before tick 8, 1 at tick 12, back to 0 by tick 17.
            close = AnvilInk.smooth((t - PRESS0) / PRESS) * (1 - AnvilInk.smooth((t - DIM0) / DIM));
        }
        // The ellipses flatten while the run presses in.
        float xr = 17 * (1 - close) + 1.5F * close;
        float yr = 15.5F * (1 - close) + 1.2F * close;
        float amoebic = 44 + 3F * close;
        float amoebix = 41 + 3F * close;

        float lit5 = lit(state, 5, a);
        Mask mask = new Mask(state, mx, my, clear, reach);
        // Alpha runs from 60 unlit to 200 fully lit, and the outer ellipse gets 80% of that.
        ellipse(graphics, state, mask, mx, my, amoebic, xr, AnvilInk.argb(60 + 140 * lit5, AnvilInk.lerpRgb(L2, L3, lit5)));
        ellipse(graphics, state, mask, mx, my, amoebix, yr, AnvilInk.argb((60 + 140 * lit5) * 0.8F, L1));

        // Five slowly rotating points on the inner ellipse, joined as a star.
        float rot = state.anim(a) * 0.01F;
        var pts = new float[5][];
        for (int k = 0; k < 5; k++) {
            // The first point is at the top, with points 72° apart.
            float ang = -Mth.HALF_PI + k * Mth.TWO_PI / 5 + rot;
            pts[k] = new float[]{mx + amoebix * Mth.cos(ang), my + yr * Mth.sin(ang)};
        }
        for (int k = 0; k < 5; k++) {
            float w = lit(state, k, a);
            var fromPt = pts[k];
            // Joining each point to the one two ahead draws a pentagram rather than a pentagon.
            var toPt = pts[(k + 2) % 5];
            line(graphics, state, mask, fromPt[0], fromPt[1], toPt[0], toPt[1], AnvilInk.argb(70 + 185 * w, AnvilInk.lerpRgb(GOLD, GOLD_HI, w)));
        }

        // The leading edge of the clear.
        if (clear >= 0) {
            // The ellipse's y radius is divided by STRETCH to match the mask's stretched frame.
            ellipseEdge(graphics, state, mx, my, clear, clear / STRETCH, AnvilInk.argb(150, L3));
        }
    }

    /** Inside the panel and inside the field's current clear/reach, tested in the stretched frame. */
    private record Mask(State s, float cx, float cy, float clear, float reach) {
        boolean shows(int x, int y) {
            if (x < s.panelX || x >= s.panelX + s.panelWidth || y < s.panelY || y >= s.panelY + s.panelHeight) {
                return false;
            }
            float dx = x + 0.5F - cx, dy = (y + 0.5F - cy) * STRETCH;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Negative clear or reach means unset. A pixel shows outside the hole and within the
            // reach.
            return (!(clear >= 0) || !(d < clear)) && (!(reach >= 0) || !(d > reach));
        }
    }

    /** Draws the ellipse outline one pixel at a time, each pixel at most once. */
    private static void ellipse(GuiGraphicsExtractor graphics, State state, Mask mask, float cx, float cy, float rx, float ry, int argb) {
        // About 1.2 samples per pixel of the larger radius's circumference. rx 44 gives 331
        // samples.
        int n = (int) (Mth.TWO_PI * Math.max(rx, ry) * 1.2F);
        var seen = new java.util.HashSet<Long>();
        for (int k = 0; k < n; k++) {
            float t = k / (float) n * Mth.TWO_PI;
            int x = Mth.floor(cx + rx * Mth.cos(t)), y = Mth.floor(cy + ry * Mth.sin(t));
            // x goes in the high 32 bits and y in the low. Masking y keeps a negative y from
            // overwriting x's bits.
            long key = (long) x << 32 ^ y & 0xFFFFFFFFL;
            if (seen.add(key) && mask.shows(x, y)) graphics.fill(x, y, x + 1, y + 1, argb);
        }
    }

    /** The ring at the clear radius, masked only by the panel. */
    private static void ellipseEdge(GuiGraphicsExtractor graphics, State state, float cx, float cy, float rx, float ry, int argb) {
        ellipse(graphics, state, new Mask(state, cx, cy, -1, -1), cx, cy, rx, ry, argb);
    }

    /** Draws a pixel line, skipping repeated pixels. */
    private static void line(GuiGraphicsExtractor graphics, State state, Mask mask, float x1, float y1, float x2, float y2, int argb) {
        // At least one step, so a zero-length line still draws one pixel and t never divides by
        // zero.
        int steps = Math.max(1, (int) (Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) * 1.2F));
        int px = Integer.MIN_VALUE, py = Integer.MIN_VALUE;
        for (int k = 0; k <= steps; k++) {
            float t = k / (float) steps;
            int x = Mth.floor(x1 + (x2 - x1) * t), y = Mth.floor(y1 + (y2 - y1) * t);
            // Only consecutive repeats are skipped; they are the only kind stepping can produce.
            if (x == px && y == py) continue;
            px = x;
            py = y;
            if (mask.shows(x, y)) graphics.fill(x, y, x + 1, y + 1, argb);
        }
    }

    /* --- the picked band --------------------------------------------------- */

    public static void renderPickedBand(State state, GuiGraphicsExtractor graphics, int x, int y, int w, int h, float a) {
        AnvilInk.band(graphics, x, y, w, h, state.pulse(a), 1, 45, GOLD, 150, L3);
    }

    /* --- the sigil slot ---------------------------------------------------- */

    private static void halo(State state, GuiGraphicsExtractor graphics, float a) {
        // 0.35 plus a quarter of the pulse.
        float pulse = 0.35F + 0.25F * state.pulse(a);
        float in;
        if (state.running) {
            float t = state.time(a);
            // A short flash at the start of the run, then the halo fades out.
            in = (pulse + 0.6F * Math.max(0, 1 - t / 3)) * (1 - AnvilInk.smooth((t - 2) / 5));
        } else {
            in = pulse * state.presence(a);
        }
        in = Math.min(1, in);
        // Fainter than 0.02 draws nothing.
        if (in <= 0.02F) return;
        // The 16-pixel slot gets an inner ring 2 pixels out and an outer ring 3 pixels out.
        AnvilInk.ring(graphics, state.slotX - 2, state.slotY - 2, state.slotX + 18, state.slotY + 18, AnvilInk.argb(255 * in, L2));
        AnvilInk.ring(graphics, state.slotX - 3, state.slotY - 3, state.slotX + 19, state.slotY + 19, AnvilInk.argb(110 * in, L3));
    }

    /* --- the picked row ---------------------------------------------------- */

    private static void picked(State state, GuiGraphicsExtractor graphics, Font font, float a) {
        float t = state.time(a);
        // The band fades out around the close.
        float fade = state.closeTick >= 0 ? 1 - AnvilInk.smooth((t - state.closeTick + 5) / 5) : 1;
        // With closeTick 29 the band fades over ticks 24 to 29.
        AnvilInk.band(graphics, state.panelX, state.rowY, state.panelWidth, state.rowH, state.pulse(a), fade, 45, GOLD, 150, L3);

        // The roll value, scaled.
        graphics.pose().pushMatrix();
        graphics.pose().translate(state.rollX, state.textY);
        graphics.pose().scale(state.rollScale, state.rollScale);
        graphics.text(font, state.roll, 0, 0, TextInk.opaque(state.rollColor), true);
        graphics.pose().popMatrix();

        // The plain letters slide to their places in the result text, making room for the
        // inserted letters.
        float morph = AnvilInk.smooth((t - OPEN0) / OPEN) * (1 - AnvilInk.smooth((t - SHUT0) / SHUT));
        float clack = AnvilInk.smooth(morph);
        float dim = AnvilInk.smooth((t - SHUT0) / SHUT);
        for (int i = 0; i < state.plain.size(); i++) {
            var l = state.plain.get(i);
            // Plain letters after the value part jump past the inserted ones. With 3 value and 2
            // inserted letters, plain letter 3 moves to result letter 5.
            int slot = i < state.valueLetters ? i : i + state.insertedLetters;
            // A letter with no result position stays where it is.
            float x = slot < state.arrow.size() ? l.x() + (state.arrow.get(slot).x() - l.x()) * clack : l.x();
            // Letters in the ivory tone brighten to white as the row settles.
            int color = l.color() != 0xFFF0C8 ? l.color() : AnvilInk.lerpRgb(0xFFF0C8, 0xFFFFFF, dim);
            AnvilInk.glyph(graphics, font, l.text(), x, state.textY, l.scale(), 0xFF000000 | color, true);
        }
        if (morph > 0) {
            // Swell starts once morph passes 0.4 / 1.4 ≈ 0.29, and is full at morph 1.
            float swell = AnvilInk.smooth(morph * 1.4F - 0.4F);
            // The inserted letters swell in: the arrow in violet, the rest in gold.
            for (int i = state.valueLetters; i < state.valueLetters + state.insertedLetters && i < state.arrow.size(); i++) {
                var l = state.arrow.get(i);
                int color = "\u2192".equals(l.text()) ? L3 : GOLD_HI;
                AnvilInk.glyphSquash(graphics, font, l.text(), l.x(), state.textY, l.scale(), swell, 0xFF000000 | color);
            }
        }
        // A fading gold frame as the morph opens.
        if (t >= OPEN0 && t < OPEN0 + 5) {
            // Shown for ticks 12 to 17, with alpha falling from 170.
            AnvilInk.rect(graphics, state.panelX + 1, state.rowY + 1, state.panelX + state.panelWidth - 1, state.rowY + state.rowH - 1, AnvilInk.argb(170 * (1 - (t - OPEN0) / 5), GOLD_HI));
        }

        // A fading gold underline beneath the result text once the morph shuts.
        if (t >= SHUT0 && t < SHUT0 + SINK && !state.arrow.isEmpty()) {
            // Ticks 24 to 32, from 3 pixels left of the first result letter's x to 3 right of the
            // last one's x.
            float sink = (t - SHUT0) / SINK;
            float h = state.rowH;
            float l = state.arrow.get(0).x(), r = state.arrow.get(state.arrow.size() - 1).x();
            AnvilInk.rect(graphics, l - 3, state.rowY + h - 2, r + 3, state.rowY + h - 1, AnvilInk.argb(220 * (1 - sink), GOLD));
        }
    }
}
