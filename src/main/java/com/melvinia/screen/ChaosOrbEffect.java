package com.melvinia.screen;

import com.melvinia.client.render.TextInk;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The Chaos Orb effect drawn over the panel: a swirl behind cycling rune
 * bands while waiting, and, once a generation runs, a {@link ChaosShow}
 * compiled from the panel's own pixels and painted into a canvas texture.
 * The screen owns one {@link State}; it calls {@link #start} when a
 * generation begins and {@link #resultArrived} when its result comes back.
 */
public final class ChaosOrbEffect {

    private ChaosOrbEffect() {
    }

    /** The swirl's five tones, darkest to brightest. */
    private static final int[] TONES = {0x1A0003, 0x350003, 0x4E0000, 0x620000, 0x820012};

    /**
     * TONE_DARK must equal TONES[0].
     */
    private static final int TONE_DARK = 0x1A0003;
    /**
     * TONE_BRIGHT must equal the last of TONES.
     */
    private static final int TONE_BRIGHT = 0x820012;
    /** The runes' ink colour. */
    private static final int RUNE_INK = 0xFF8A94;
    /** Running this long with no result starts fading the show out. */
    private static final int GIVE_UP = 60;
    /**
     * The fade after GIVE_UP lasts this many ticks, before the run is dropped.
     */
    private static final int FADE_AWAY = 8;
    /**
     * This is how many ticks the capture, and later the rows, may take before the run is dropped.
     */
    private static final int PICTURE_WAIT = 20;
    /** A new generation starting within this many ticks of the last one's end
     *  runs at double speed. */
    private static final int REPEAT_WINDOW = 400;
    /** Runes per waiting-display row. */
    private static final int RUNES_PER_ROW = 13;
    /** The runes draw at this fraction of font size. */
    private static final float RUNE_SCALE = 0.8F;
    /** Vertical stretch of the swirl, flattening it across the wide panel. */
    private static final float STRETCH = 2.2F;

    /**
     * Guarded by the synchronized warm(), so the warm-up thread starts once per class load.
     */
    private static boolean warming;

    /**
     * Everything the effect remembers between frames; the screen creates one
     * and hands it back.
     */
    public static final class State {

        private final Random random = new Random();
        /** The waiting layout: rows shown, rows crossfading from, and the
         *  ticks until the cycle rolls the next number. */
        private int count = 2;
        private int prevCount = 2;
        private int wait = 8;
        private float fade = 1.0F;
        /** The waiting rows' current runes. */
        private final char[][] lines = new char[4][RUNES_PER_ROW];
        /** The swirl's clock. */
        private float phase = 0.0F;
        private float prevPhase = 0.0F;
        /** Whether a generation is running. */
        private boolean running = false;
        /** The result has arrived. */
        private boolean answered = false;
        /** Ticks since the generation started. */
        private int ticks = 0;
        /** The tick the result arrived at, or -1. */
        private int resultTick = -1;
        /** Identifies the current generation - lets a capture from an earlier
         *  generation throw its work away. */
        private int seed = 1;
        /** Ticks since the last generation finished; starts high so the first
         *  generation runs at normal speed. */
        private int sinceEnd = 1_073_741_823;
        /** Animation speed of this generation. */
        private float speed = 1.0F;
        /** The "chaos orb creating" one-shot, armed when a generation begins
         *  and handed out once. */
        private final SoundCue sound = new SoundCue();
        /** The generation's compiled show. */
        private ChaosShow.Show show;
        /** The result rows, once delivered. */
        private Rows rows;
        /** The scale the art is baked at (backing pixels per GUI pixel) and
         *  the two one-time asks. */
        private int scale = 1;
        private boolean panelAsked;
        private boolean rowsAsked;
        /** The panel's screen position and size. */
        private int panelX;
        private int panelY;
        private int panelWidth;
        private int panelHeight;

        /** A fresh effect in its waiting state. */
        public State() {
            // The runes are filled up front so the first idle frame has runes to draw.
            for (final char[] row : this.lines) {
                for (int i = 0; i < row.length; i++) {
                    row[i] = ChaosOrbEffect.glyph(this.random);
                }
            }
            // Every new State calls this, but only the first call starts a thread.
            ChaosOrbEffect.warm();
        }

        /** Whether "chaos orb creating" should play this frame - true once
         *  when a generation begins. */
        public boolean shouldPlayCreateSound() {
            return this.sound.take();
        }

        /** Back to the waiting state. */
        public void reset() {
            this.running = false;
            this.answered = false;
            this.ticks = 0;
            this.resultTick = -1;
            this.show = null;
            this.rows = null;
            this.panelAsked = false;
            this.rowsAsked = false;
            // Clearing the cue here means a stop before the sound is taken drops it.
            this.sound.clear();
        }
    }

    /**
     * Start warming the show on a low-priority daemon thread, once.
     */
    private static synchronized void warm() {
        if (warming) {
            return;
        }
        warming = true;
        // As a daemon, the thread does not keep the JVM alive.
        final Thread thread = new Thread(ChaosShow::warmUp, "chaos-orb-warm-up");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * The result's rows: pixels, curse flag and box position per row.
     */
    static final class Rows {

        /** Pixel rows, in backing pixels. */
        final ChaosShow.Pix[] pix;
        /** Per row: is it a curse? */
        final boolean[] curse;
        /** Per row: the box top in GUI pixels. */
        final int[] boxY;
        /** The box height in GUI pixels. */
        final int boxHeight;

        Rows(final int count, final int boxHeight) {
            this.pix = new ChaosShow.Pix[count];
            this.curse = new boolean[count];
            this.boxY = new int[count];
            this.boxHeight = boxHeight;
        }

        void set(final int i, final ChaosShow.Pix pix, final boolean curse, final int boxY) {
            this.pix[i] = pix;
            this.curse[i] = curse;
            this.boxY[i] = boxY;
        }
    }

    /** The text pixels as a Pix. */
    static ChaosShow.Pix pixOf(final TextPixels.Pixels t) {
        // The capacity is sized to the pixel count up front.
        final ChaosShow.Pix p = new ChaosShow.Pix(t.count());
        for (int i = 0; i < t.count(); i++) {
            p.add(t.x()[i], t.y()[i], t.argb()[i]);
        }
        return p;
    }

    /**
     * Split a row's text pixels at the glyphs' spans - each pixel goes to the
     * nearest glyph, gaps included, so every pixel is kept. Empty glyphs are
     * dropped from the result.
     */
    static ChaosShow.Pix[] splitLetters(final TextPixels.Pixels t, final float[] starts, final float[] ends, final int scale) {
        final int n = starts.length;
        final ChaosShow.Pix[] buckets = new ChaosShow.Pix[n];
        for (int i = 0; i < t.count(); i++) {
            // This is the centre of the backing pixel, in GUI pixels. For example, x = 5 at scale
            // 2 gives 2.75.
            final float v = (t.x()[i] + 0.5F) / scale;
            int g = 0;
            float best = Float.MAX_VALUE;
            for (int j = 0; j < n; j++) {
                // A pixel inside a glyph's span has distance 0. Past the end, the extra 0.001
                // makes a pixel exactly on a shared boundary (ends[j] == starts[j + 1]) go to the
                // glyph that starts there. Because the test is a strict <, other ties go to the
                // lower index.
                final float d = v < starts[j] ? starts[j] - v : v >= ends[j] ? v - ends[j] + 0.001F : 0.0F;
                if (d < best) {
                    best = d;
                    g = j;
                }
            }
            if (buckets[g] == null) {
                buckets[g] = new ChaosShow.Pix(64);
            }
            buckets[g].add(t.x()[i], t.y()[i], t.argb()[i]);
        }
        int kept = 0;
        for (final ChaosShow.Pix p : buckets) {
            if (p != null) {
                kept++;
            }
        }
        // Because empty glyphs are dropped, out may be shorter than starts, and its indices then
        // no longer match glyph positions.
        final ChaosShow.Pix[] out = new ChaosShow.Pix[kept];
        int k = 0;
        for (int j = 0; j < n; j++) {
            if (buckets[j] != null) {
                out[k++] = buckets[j];
            }
        }
        return out;
    }

    /** Tell the effect where the panel sits and how big it is. */
    public static void setPanelBounds(final State state, final int panelX, final int panelY, final int panelWidth, final int panelHeight) {
        state.panelX = panelX;
        state.panelY = panelY;
        state.panelWidth = panelWidth;
        state.panelHeight = panelHeight;
    }

    /**
     * Begin generating. Does nothing while a generation is already running.
     */
    public static void start(final State state) {
        if (state.running) {
            return;
        }
        // reset() clears the previous show, rows and asks, so the new run captures afresh.
        state.reset();
        state.running = true;
        // The seed is in 1..1,048,576 and never 0. The capture callback compares it to tell
        // generations apart.
        state.seed = 1 + state.random.nextInt(1_048_576);
        // For example, a restart 150 ticks after the last end runs at speed 2.0, and one 400 or
        // more ticks after runs at 1.0.
        state.speed = state.sinceEnd < REPEAT_WINDOW ? 2.0F : 1.0F;
        state.sound.set();
    }

    /**
     * The result came back; starts a generation first if none is running.
     */
    public static void resultArrived(final State state) {
        // A result with nothing running starts a generation first and arms the sound.
        if (!state.running) {
            start(state);
        }
        // Only the first arrival records the tick, so repeated calls don't push back the rows or
        // the show.
        if (state.resultTick < 0) {
            state.resultTick = state.ticks;
        }
        state.answered = true;
    }

    /** Whether a generation is running. */
    public static boolean isRunning(final State state) {
        return state.running;
    }

    /**
     * Whether the result rows should be supplied now: answered, the show
     * compiled, rows not yet asked for, and two ticks past the result.
     */
    public static boolean wantsRows(final State state) {
        // The rows are wanted only from two ticks after the result tick. For example, a result at
        // tick 30 gives rows from tick 32.
        return state.running && state.answered && state.rows == null && !state.rowsAsked
                && state.show != null && state.ticks >= state.resultTick + 2;
    }

    /** The rows have been asked for - don't ask again. */
    static void rowsAsked(final State state) {
        state.rowsAsked = true;
    }

    /** Hand the result rows to the running show, once. */
    static void giveRows(final State state, final Rows rows) {
        // Rows are dropped if no show exists yet or rows were already given.
        if (state.show == null || state.rows != null) {
            return;
        }
        state.rows = rows;
        final ChaosShow.Answer answer = new ChaosShow.Answer();
        answer.rows = rows.pix.length;
        answer.row = rows.pix;
        answer.curse = rows.curse;
        // The answer time is the next tick, in seconds. For example, ticks = 39 gives 2.0.
        ChaosShow.answer(state.show, answer, (state.ticks + 1) / 20.0F);
    }

    /**
     * Advance one tick: the waiting cycle when idle, otherwise the running
     * generation and its timeouts.
     */
    public static void tick(final State state) {
        // prevPhase is saved before either branch so lerpPhase always spans one full tick.
        state.prevPhase = state.phase;
        if (!state.running) {
            state.phase += 0.060000002F;
            // sinceEnd saturates at 1_073_741_823 rather than overflowing to a negative value,
            // which would count as a recent end.
            if (state.sinceEnd < 1_073_741_823) {
                state.sinceEnd++;
            }
            ChaosOrbEffect.tickWaiting(state);
            return;
        }
        state.ticks++;
        state.phase += 0.06F;

        // No result after the give-up fade: stop.
        if (!state.answered && state.ticks > GIVE_UP + FADE_AWAY) {
            state.reset();
            return;
        }
        // The panel capture or the rows never came: stop.
        if (state.show == null && state.ticks > PICTURE_WAIT
                || state.rowsAsked && state.rows == null && state.ticks > state.resultTick + PICTURE_WAIT) {
            state.reset();
            // Restarting sinceEnd here makes a new generation within REPEAT_WINDOW ticks run at
            // double speed.
            state.sinceEnd = 0;
            return;
        }
        // The answered show has played out.
        if (state.show != null && state.show.answered && state.ticks / 20.0F >= ChaosShow.endAt(state.show)) {
            state.reset();
            state.sinceEnd = 0;
        }
    }

    /** The waiting cycle: every few ticks roll a new row count and crossfade
     *  to it over three ticks, and swap a couple of runes per row each tick. */
    private static void tickWaiting(final State state) {
        if (--state.wait <= 0) {
            // The next roll comes 6 to 10 ticks later.
            state.wait = 6 + state.random.nextInt(5);
            final int roll = state.random.nextInt(20);
            // The odds are 3/20 for 1 row, 5/20 for 2, and 6/20 each for 3 and 4. 4 is the most
            // that lines holds.
            final int next = roll < 3 ? 1 : roll < 8 ? 2 : roll < 14 ? 3 : 4;
            if (next != state.count) {
                state.prevCount = state.count;
                state.count = next;
                state.fade = 0.0F;
            }
        }
        // fade is zeroed and then stepped in the same tick, so it reads 1/3, 2/3 and 1 over three
        // ticks.
        state.fade = Math.min(1.0F, state.fade + 1.0F / 3.0F);
        for (final char[] line : state.lines) {
            // The two picks may hit the same index.
            for (int i = 0; i < 2; i++) {
                line[state.random.nextInt(line.length)] = ChaosOrbEffect.glyph(state.random);
            }
        }
    }

    /**
     * The waiting display over the panel: the swirl behind the rune rows,
     * crossfading from the old row count to the new.
     */
    public static void renderIdle(final State state, final GuiGraphicsExtractor extractor, final Font font,
            final float partialTick) {
        // With chaos 0 and yOffset 0, the swirl has no row shifts and no tone inversion.
        drawSwirl(state, extractor, ChaosOrbEffect.lerpPhase(state, partialTick), 1.6F, 0.0F, 1.0F, 0.0F, 0);
        // The old rows go at 1 - fade under the new ones. Once the fade completes, alpha 0 makes
        // the old pass a no-op.
        ChaosOrbEffect.drawRuneBands(state, extractor, state.prevCount, 1.0F - state.fade);
        ChaosOrbEffect.drawRuneText(state, extractor, font, state.prevCount, 1.0F - state.fade, -1);
        ChaosOrbEffect.drawRuneBands(state, extractor, state.count, state.fade);
        ChaosOrbEffect.drawRuneText(state, extractor, font, state.count, state.fade, -1);
    }

    /** The band behind each rune row: a dark fill with bright top and bottom
     *  edges. */
    private static void drawRuneBands(final State state, final GuiGraphicsExtractor extractor, final int rows, final float alpha) {
        // Near-invisible passes are skipped entirely.
        if (alpha <= 0.01F) {
            return;
        }
        for (int i = 0; i < rows; i++) {
            final int band = ChaosOrbEffect.rowTop(state, rows, i);
            final int x0 = state.panelX + 2;
            final int x1 = state.panelX + state.panelWidth - 2;
            // Each row is 10 pixels tall, with exclusive bottom edges. For example, with band = 40
            // the dark fill covers 40..48, the bright edges are 40 and 48, and 49 is left as a
            // gap.
            extractor.fill(x0, band, x1, band + 10 - 1, AnvilInk.argb(170.0F * alpha, TONE_DARK));
            extractor.fill(x0, band, x1, band + 1, AnvilInk.argb(200.0F * alpha, TONE_BRIGHT));
            extractor.fill(x0, band + 10 - 2, x1, band + 10 - 1, AnvilInk.argb(200.0F * alpha, TONE_BRIGHT));
        }
    }

    /** The rune rows, centred and scaled down; a non-negative
     *  {@code onlyRow} draws just that row. */
    private static void drawRuneText(final State state, final GuiGraphicsExtractor extractor, final Font font,
            final int rows, final float alpha, final int onlyRow) {
        if (alpha <= 0.01F) {
            return;
        }
        for (int i = 0; i < rows; i++) {
            if (onlyRow >= 0 && i != onlyRow) {
                continue;
            }
            final String line = new String(state.lines[i]);
            final float width = font.width(line) * RUNE_SCALE;
            // The +1 places the scaled runes just inside the band's bright top edge.
            ChaosOrbEffect.text(extractor, font, line, state.panelX + (state.panelWidth - width) / 2.0F,
                    ChaosOrbEffect.rowTop(state, rows, i) + 1, AnvilInk.argb(255.0F * alpha, RUNE_INK), RUNE_SCALE, true);
        }
    }

    /** The top of row {@code index} of {@code rows} 10-pixel rows, centred
     *  vertically in the panel. */
    private static int rowTop(final State state, final int rows, final int index) {
        // For example, panelHeight 50 with 3 rows gives tops at panelY + 10, 20 and 30.
        return state.panelY + (state.panelHeight - rows * 10) / 2 + index * 10;
    }

    /**
     * Capture the panel's pixels via {@link TextPixels} in three stacked
     * bands - current runes, fading runes, backdrop - and compile them into
     * a show, provided the same generation is still running.
     */
    private static void readPanel(final State state, final Font font, final float partialTick) {
        // The GUI scale is rounded to a whole number of backing pixels per GUI pixel, at least 1.
        final int scale = Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        final int rows = state.count;
        final int panelH = state.panelHeight;
        final int panelW = state.panelWidth;
        final int seed = state.seed;
        // Decide once whether a fade is in progress, so all passes agree.
        final boolean fade = state.fade < 1.0F;
        // The capture is three panel-high bands stacked vertically. Band 0 holds the current
        // runes, band 1 the fading old runes (left empty when not fading), and band 2 the swirl
        // and rune bands without runes.
        TextPixels.capture(state.panelX, state.panelY, panelW, 3 * panelH, extractor -> {
            drawRuneText(state, extractor, font, rows, state.fade, -1);
            if (fade) {
                extractor.pose().pushMatrix();
                extractor.pose().translate(0.0F, panelH);
                drawRuneText(state, extractor, font, state.prevCount, 1.0F - state.fade, -1);
                extractor.pose().popMatrix();
            }
            extractor.pose().pushMatrix();
            extractor.pose().translate(0.0F, 2 * panelH);
            drawSwirl(state, extractor, ChaosOrbEffect.lerpPhase(state, partialTick), 1.6F, 0.0F, 1.0F, 0.0F, 0);
            ChaosOrbEffect.drawRuneBands(state, extractor, state.prevCount, 1.0F - state.fade);
            ChaosOrbEffect.drawRuneBands(state, extractor, state.count, state.fade);
            extractor.pose().popMatrix();
        }, pixels -> {
            // Still the same generation, and no show yet?
            if (!state.running || state.seed != seed || state.show != null) {
                return;
            }
            // The scale is stored only with the show, so paint() always uses the scale the art was
            // captured at.
            state.scale = scale;
            state.show = ChaosShow.start(source(state, font, pixels, rows, fade, scale), state.speed);
        });
    }

    /**
     * The show's ingredients: the backdrop from the third band, the current
     * rune rows from the first and, while fading, the old rows from the
     * second.
     */
    private static ChaosShow.Source source(final State state, final Font font, final TextPixels.Pixels pixels,
            final int count, final boolean fading, final int scale) {
        final int panelH = state.panelHeight;
        final int panelW = state.panelWidth;
        // The band height is in backing pixels. For example, panelHeight 60 at scale 3 gives 180,
        // so the bands start at 0, 180 and 360.
        final int band = panelH * scale;
        final TextPixels.Pixels[] bands = TextPixels.split(pixels, new int[]{0, band, 2 * band}, band);
        final ChaosShow.Source source = new ChaosShow.Source();
        source.scale = scale;
        source.w = panelW * scale;
        source.h = band;
        source.seed = state.seed;
        // Backdrop pixels not covered by the capture stay 0, which is fully transparent.
        source.backdrop = new int[source.w * source.h];
        final TextPixels.Pixels backdrop = bands[2];
        for (int i = 0; i < backdrop.count(); i++) {
            final int px = backdrop.x()[i];
            // This makes y band-local. Pixels outside the band are dropped.
            final int py = backdrop.y()[i] - 2 * band;
            if (px >= 0 && px < source.w && py >= 0 && py < source.h) {
                source.backdrop[py * source.w + px] = backdrop.argb()[i];
            }
        }
        source.rows = runeRows(state, font, bands[0], count, scale, 0);
        // When not fading, this is an empty array, never null.
        source.fading = fading ? runeRows(state, font, bands[1], state.prevCount, scale, band) : new ChaosShow.RuneRow[0];
        return source;
    }

    /** Split a band's pixels into rune rows, each split into per-glyph cells. */
    private static ChaosShow.RuneRow[] runeRows(final State state, final Font font, final TextPixels.Pixels all,
            final int count, final int scale, final int yOffset) {
        final ChaosShow.RuneRow[] out = new ChaosShow.RuneRow[count];
        final int[] starts = new int[count];
        for (int i = 0; i < count; i++) {
            // Row tops in backing pixels within the captured band.
            starts[i] = (ChaosOrbEffect.rowTop(state, count, i) - state.panelY) * scale + yOffset;
        }
        final TextPixels.Pixels[] runes = TextPixels.split(all, starts, 10 * scale);
        for (int i = 0; i < count; i++) {
            final String line = new String(state.lines[i]);
            final float width = font.width(line) * RUNE_SCALE;
            // These are the same centring and per-glyph widths drawRuneText uses, so the spans
            // line up with the drawn runes. Spans are in GUI pixels.
            float gx = (state.panelWidth - width) / 2.0F;
            final int n = line.length();
            final float[] gs = new float[n];
            final float[] ge = new float[n];
            for (int g = 0; g < n; g++) {
                final float w = font.width(String.valueOf(line.charAt(g))) * RUNE_SCALE;
                gs[g] = gx;
                ge[g] = gx + w;
                gx += w;
            }
            // Shift back to band-local pixels.
            final TextPixels.Pixels local = TextPixels.moved(runes[i], -yOffset);
            final ChaosShow.RuneRow row = new ChaosShow.RuneRow();
            row.top = starts[i] - yOffset;
            row.height = 10 * scale;
            row.cells = ChaosOrbEffect.splitLetters(local, gs, ge, scale);
            out[i] = row;
        }
        return out;
    }

    /** The canvas texture the show paints into - reallocated only when its
     *  size changes - and the reused pixel buffer. */
    private static final Identifier CANVAS = Identifier.fromNamespaceAndPath("melvinia", "chaos_orb_canvas");
    /**
     * The canvas and buffer are static, shared by every State.
     */
    private static DynamicTexture canvas;
    private static int[] painted = new int[0];

    /**
     * The running orb. Before the show compiles, the panel is captured once
     * and the idle display drawn; after, the slot boxes for the result rows
     * and the painted show are drawn, fading out past the give-up time.
     */
    public static void renderRunning(final State state, final GuiGraphicsExtractor extractor, final Font font,
            final float partialTick) {
        if (state.show == null) {
            if (!state.panelAsked) {
                // The flag is set before capturing, so the panel is read at most once per
                // generation even if the show never arrives. tick() stops the run after
                // PICTURE_WAIT.
                state.panelAsked = true;
                readPanel(state, font, partialTick);
            }
            // The idle display stays up until the show compiles, so no frame is blank.
            renderIdle(state, extractor, font, partialTick);
            return;
        }
        final ChaosShow.Show show = state.show;
        // The time is in seconds, including the partial tick.
        final float t = (state.ticks + partialTick) / 20.0F;

        // Past GIVE_UP with no result, the show fades out over FADE_AWAY ticks
        // over the idle display.
        final boolean dying = !state.answered && state.ticks > GIVE_UP;
        // The alpha falls from 1 at tick 60 to 0 at tick 68. For example, ticks 64 with
        // partialTick 0 gives a = 0.5. tick() resets one tick after the fade ends.
        final float a = dying ? 1.0F - Mth.clamp((state.ticks + partialTick - GIVE_UP) / (float) FADE_AWAY, 0.0F, 1.0F) : 1.0F;
        if (dying) {
            // The idle display is drawn under the fading show, so it shows through as the alpha
            // drops.
            renderIdle(state, extractor, font, partialTick);
        }
        // The result rows' boxes, once the show reaches them.
        if (state.rows != null && show.answered && t >= ChaosShow.boxesAt(show)) {
            for (int i = 0; i < state.rows.pix.length; i++) {
                // Each row gets two boxes: a 20-wide one at the panel's left and an 84-wide one
                // after it.
                ArcaneAnvilVisuals.drawEnchantingSlotBackground(extractor, state.panelX, state.rows.boxY[i], 20, state.rows.boxHeight);
                ArcaneAnvilVisuals.drawEnchantingSlotBackground(extractor, state.panelX + 20, state.rows.boxY[i], 84, state.rows.boxHeight);
            }
        }
        paint(state, extractor, t, a);
    }

    /** Paint the show's frame into the canvas at the art's scale, applying
     *  the alpha {@code a}, and blit it at panel size. */
    private static void paint(final State state, final GuiGraphicsExtractor extractor, final float t, final float a) {
        final int s = state.scale;
        final int w = state.panelWidth * s;
        final int h = state.panelHeight * s;
        // A size change, such as a new GUI scale or panel size, frees the old registration before
        // the new texture takes the same id.
        if (canvas == null || canvas.getPixels() == null || canvas.getPixels().getWidth() != w || canvas.getPixels().getHeight() != h) {
            if (canvas != null) {
                Minecraft.getInstance().getTextureManager().release(CANVAS);
            }
            canvas = new DynamicTexture(() -> "melvinia Chaos Orb", w, h, false);
            Minecraft.getInstance().getTextureManager().register(CANVAS, canvas);
        }
        // The loop below reads painted row by row, index y * w + x, so it must hold exactly w * h
        // entries.
        if (painted.length != w * h) {
            painted = new int[w * h];
        }
        ChaosShow.paint(state.show, t, painted);
        final NativeImage px = canvas.getPixels();
        // ARGB to the native image's ABGR: swap the red and blue bytes.
        int i = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i++) {
                final int p = painted[i];
                // Only the alpha byte is scaled; the colour bytes pass through unchanged. For
                // example, 0x80FF0000 at a = 0.5 becomes 0x40FF0000.
                final int faded = a < 1.0F ? (int) ((p >>> 24) * a) << 24 | (p & 0xFFFFFF) : p;
                // The mask keeps the alpha and green bytes in place, and red and blue trade
                // places. For example, 0x40FF0000 becomes 0x400000FF. The & 0xFF discards the sign
                // bits that the signed shift copies in.
                px.setPixelABGR(x, y, (faded & 0xFF00FF00) | ((faded >> 16) & 0xFF) | ((faded & 0xFF) << 16));
            }
        }
        canvas.upload();
        // The whole w x h texture maps onto the panel rectangle, so each backing pixel lands on
        // one screen pixel at the captured scale.
        extractor.blit(RenderPipelines.GUI_TEXTURED, CANVAS, state.panelX, state.panelY, 0.0F, 0.0F, state.panelWidth, state.panelHeight, state.panelWidth, state.panelHeight);
    }

    /**
     * The swirl over the panel, drawn as horizontal runs of the five TONES:
     * a logarithmic spiral around the panel's centre, stretched vertically
     * and darkening with distance.
     *
     * {@code calm} darkens the swirl toward the base tone. {@code chaos}
     * shifts three-pixel row groups sideways at random and, on some
     * {@code yOffset} values, inverts the tones.
     */
    private static void drawSwirl(final State state, final GuiGraphicsExtractor extractor, final float phase,
            final float speed, final float calm, final float alpha, final float chaos, final int yOffset) {
        final int w = state.panelWidth;
        final int h = state.panelHeight;
        // The tones invert when the hash for yOffset is under the threshold and the one for
        // yOffset - 1 is not, so two consecutive yOffset values never both invert.
        final boolean chunks = chaos > 0.0F && AnvilInk.hash01(state.seed, yOffset, 5) < 0.1F * chaos
                && AnvilInk.hash01(state.seed, yOffset - 1, 5) >= 0.1F * chaos;
        for (int by = 0; by < h; by++) {
            int shift = 0;
            if (chaos > 0.0F) {
                final int band = by / 3;
                if (AnvilInk.hash01(state.seed, yOffset, 100 + band) < 0.3F * chaos) {
                    // Up to 22 px either way.
                    shift = (int) ((AnvilInk.hash01(state.seed, yOffset, 200 + band) - 0.5F) * 44.0F * chaos);
                }
            }
            int fillStart = 0;
            int fillTone = -1;
            // bx runs one past the last pixel. There the tone is -1, which forces the final run to
            // be filled.
            for (int bx = 0; bx <= w; bx++) {
                int tone = -1;
                if (bx < w) {
                    final float dx = bx + 0.5F - shift - w / 2.0F;
                    final float dy = (by + 0.5F - h / 2.0F) * STRETCH;
                    // The +0.6 keeps r above zero, so log(r) stays finite at the centre.
                    final float r = (float) Math.sqrt(dx * dx + dy * dy) + 0.6F;
                    final float ang = (float) Math.atan2(dy, dx);
                    final double warp = 0.35 * Math.sin(3.0F * ang - 0.9 * Math.log(r) + phase * 0.6);
                    final double spiral = Math.sin(2.0F * ang + speed * Math.log(r) - phase);
                    final double v = (spiral + warp) * 0.5 + 0.5;
                    // Beyond r = 70 the factor is 0.15 * 4.6 = 0.69, so the tone is always 0. Near
                    // the centre with v = 1, about 5.2 clamps to 4. calm = 1 scales by 0.2.
                    tone = Mth.clamp(
                            (int) (v * (1.15 - Math.min(1.0, r / 70.0)) * (1.0 - 0.8 * calm) * 4.6),
                            0, TONES.length - 1);
                    if (chunks) {
                        // This maps tone 0 to 4, 1 to 3, and so on.
                        tone = TONES.length - 1 - tone;
                    }
                }
                if (tone != fillTone) {
                    if (fillTone >= 0) {
                        final int argb = AnvilInk.argb(255.0F * alpha, TONES[fillTone]);
                        extractor.fill(state.panelX + fillStart, state.panelY + by, state.panelX + bx, state.panelY + by + 1, argb);
                    }
                    fillStart = bx;
                    fillTone = tone;
                }
            }
        }
    }

    /** The swirl's clock, interpolated between ticks. */
    private static float lerpPhase(final State state, final float partialTick) {
        return state.prevPhase + (state.phase - state.prevPhase) * partialTick;
    }

    /** A random rune. */
    private static char glyph(final Random random) {
        return ArcaneAnvilVisuals.CHAOS_GLYPHS[random.nextInt(ArcaneAnvilVisuals.CHAOS_GLYPHS.length)];
    }

    /** Draw text at {@code scale} times normal size. */
    private static void text(final GuiGraphicsExtractor extractor, final Font font, final String text, final float x, final float y,
            final int color, final float scale, final boolean shadow) {
        extractor.pose().pushMatrix();
        extractor.pose().translate(x, y);
        extractor.pose().scale(scale, scale);
        extractor.text(font, text, 0, 0, TextInk.opaque(color), shadow);
        extractor.pose().popMatrix();
    }

   /**
     * Generate text with a Chaos Symbols affix, starting with a random symbol and a short text.
     */
    public static String generateMysteryAffixText(final Random random) {
        // A random prefix symbol followed by short obfuscated text
        return ArcaneAnvilVisuals.CHAOS_SYMBOLS[random.nextInt(ArcaneAnvilVisuals.CHAOS_SYMBOLS.length)] + " " +
               ArcaneAnvilVisuals.generateObfuscatedText(random, 5 + random.nextInt(4));  // Random short text after symbol
    }
}
