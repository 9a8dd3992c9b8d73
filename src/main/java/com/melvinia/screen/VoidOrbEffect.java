/*
 * Drives the Void Orb panel animation from tick-based state held in a per-screen State object.
 * startSnuff records each row's star count and old value and builds a right-to-left snuff order;
 * tick advances time, gives up after GIVE_UP ticks without a result, and once resultArrived has
 * been called schedules a single wave after the last star has finished. The render methods and
 * displayedRaw all read the same ticks and order: star i begins at GAP * i, grows, holds and
 * shrinks, while fadeProgress, based on waveTick, dims the swirl field and fades in the boxes and
 * white affix text. tick resets the state once the wave and fade window has passed.
 */
package com.melvinia.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Void Orb star-snuff animation.
 *
 * <p>Each star snuffs one at a time, right to left within each row.
 * Once the result has arrived and the stars are gone, one violet wave
 * sweeps over the whole panel, while the affixes brighten and the
 * panel's void swirl fades out.</p>
 */
public final class VoidOrbEffect {

    private static final int V0 = 0x000000;
    private static final int V1 = 0x1b0033;
    private static final int V2 = 0x25003e;
    private static final int V3 = 0x3d0066;
    private static final int V5 = 0x7a00cc;
    private static final int V6 = 0x7400ff;

    private static final int LILAC = 0xb07aff;

    private static final int WHITE = 0xfff6ff;

    private static final int GOLD = 0xffdd44;

    private static final int TEXT = 0xccccff;

    private static final int TEXT_NEGATIVE = 0xff6666;

    public static final String STAR_FILLED = "\u2605";

    private static final float GAP = 1.6f;
    private static final float GROW = 3.0f;
    private static final float HOLD = 1.0f;
    private static final float SHRINK = 3.0f;
    private static final float SLIDE = 4.0f;
    private static final float WAVE = 8.0f;
    private static final float WAVE_TO_FADE = 4.0f;
    private static final float FADE = 8.0f;
    private static final float GIVE_UP = 60.0f;
    private static final float BLOT = 4.6f;
    /**
     * Width in GUI units kept free for the star row, which starReserve shrinks to zero after a
     * row's stars are gone.
     */
    private static final int RESERVE = 30;

    private VoidOrbEffect() {}

    /** Per-GUI animation state. */
    public static class State {
        /**
         * animTime advances on every tick, even when idle, and drives the swirl and star flicker;
         * ticks counts only while running and drives the snuff timeline.
         */
        private float animTime = 0.0f;
        private float prevAnimTime = 0.0f;
        private boolean running = false;
        private int ticks = 0;
        /**
         * resultTick and waveTick stay at -1 until the result arrives and the wave is scheduled;
         * several methods use a negative value to mean "not yet".
         */
        private int resultTick = -1;
        private int waveTick = -1;
        private int[] stars = new int[0];
        private int redRow = -1;
        private double[] oldRaw = new double[0];
        /** Stars in snuff order, right to left per row: {row, starIndex, row star total}. */
        private final List<int[]> order = new ArrayList<>();
        private final SoundCue sound = new SoundCue();
        private int panelX, panelY, panelWidth, panelHeight;

        public boolean isAbsorbing() {
            return this.running;
        }

        public boolean shouldPlayAbsorbSound() {
            return this.sound.take();
        }

        public void reset() {
            this.running = false;
            this.ticks = 0;
            this.resultTick = -1;
            this.waveTick = -1;
            this.order.clear();
            this.sound.clear();
        }
    }

    /**
     * Must be set before rendering, because the field, the wave and the box positions all read
     * these bounds.
     */
    public static void setPanelBounds(State state, int left, int top, int width, int height) {
        state.panelX = left;
        state.panelY = top;
        state.panelWidth = width;
        state.panelHeight = height;
    }

    /**
     * A call made while already running is ignored. The arrays are cloned so later changes by the
     * caller cannot change the animation. For perRoll {2, 3}, order becomes
     * {0,1},{0,0},{1,2},{1,1},{1,0}, each entry also carrying the row total.
     */
    public static void startSnuff(State state, int[] perRoll, double[] oldRaw, int redRow) {
        if (state.running) {
            return;
        }
        state.running = true;
        state.ticks = 0;
        state.resultTick = -1;
        state.waveTick = -1;
        state.stars = perRoll.clone();
        state.redRow = redRow;
        state.oldRaw = oldRaw.clone();
        state.order.clear();
        for (int roll = 0; roll < perRoll.length; roll++) {
            for (int s = perRoll[roll] - 1; s >= 0; s--) {
                state.order.add(new int[]{roll, s, perRoll[roll]});
            }
        }
        state.sound.set();
    }

    /**
     * Only the first call per run is recorded, and a call made while idle is dropped.
     */
    public static void resultArrived(State state) {
        if (!state.running || state.resultTick >= 0) {
            return;
        }
        state.resultTick = state.ticks;
    }

    public static boolean isSnuffing(State state) {
        return state.running;
    }

    public static void tick(State state) {
        state.prevAnimTime = state.animTime;
        state.animTime += 1.0f;
        if (!state.running) {
            return;
        }
        state.ticks++;
        // With no result after 60 running ticks, the animation is abandoned and the panel returns
        // to idle.
        if (state.resultTick < 0 && (float) state.ticks > GIVE_UP) {
            state.reset();
            return;
        }
        if (state.waveTick < 0 && state.resultTick >= 0) {
            // The wave waits for the last star's full grow-hold-shrink and at least one tick after
            // the result: with three stars in order, warn = 2 * 1.6 + 3 + 1 + 3 = 10.2, so a
            // result at tick 4 gives waveTick = ceil(max(10.2, 5)) = 11.
            float warn = state.order.isEmpty() ? 0.0f : (state.order.size() - 1) * GAP + GROW + HOLD + SHRINK;
            state.waveTick = (int) Math.ceil(Math.max(warn, (float) (state.resultTick + 1)));
        }
        // The run ends once ticks exceed waveTick + WAVE_TO_FADE + WAVE, 23 in the example above.
        if (state.waveTick >= 0 && state.ticks > state.waveTick + WAVE_TO_FADE + WAVE) {
            state.reset();
        }
    }

    private static float time(State state, float partialTick) {
        return state.ticks + partialTick;
    }

    /**
     * Zero until the wave is scheduled, then the time since waveTick + WAVE_TO_FADE divided by
     * FADE, passed through AnvilInk.smooth.
     */
    private static float fadeProgress(State state, float partialTick) {
        if (!state.running || state.waveTick < 0) {
            return 0.0f;
        }
        return AnvilInk.smooth((time(state, partialTick) - state.waveTick - WAVE_TO_FADE) / FADE);
    }

    /**
     * A star counts as removed once its grow phase ends at GAP * i + GROW, with i its global
     * position in the order, so later rows start later.
     */
    private static int removed(State state, int roll, float t) {
        int removed = 0;
        for (int i = 0; i < state.order.size(); i++) {
            if (state.order.get(i)[0] != roll) {
                continue;
            }
            if (t >= GAP * i + GROW) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Before the result the old value is shown; afterwards the value moves from old to worst in
     * steps, one per snuffed star in that row, so with 4 stars and 2 removed it is halfway. A row
     * with no stars jumps straight to worstRaw when the result arrives.
     */
    public static double displayedRaw(State state, int roll, double worstRaw, float partialTick) {
        if (!state.running || roll >= state.stars.length || roll >= state.oldRaw.length) {
            return worstRaw;
        }
        int total = state.stars[roll];
        if (total == 0) {
            return state.resultTick >= 0 ? worstRaw : state.oldRaw[roll];
        }
        if (state.resultTick < 0) {
            return state.oldRaw[roll];
        }
        float t = time(state, partialTick);
        float gone = removed(state, roll, t) / (float) total;
        return state.oldRaw[roll] + (worstRaw - state.oldRaw[roll]) * gone;
    }

    /**
     * end is when this row's last star finishes shrinking (zero for a row with no stars); the
     * reserve then slides from RESERVE toward zero over SLIDE ticks.
     */
    public static float starReserve(State state, int roll, float partialTick) {
        if (!state.running) {
            return RESERVE;
        }
        float end = 0.0f;
        for (int i = 0; i < state.order.size(); i++) {
            if (state.order.get(i)[0] == roll) {
                end = Math.max(end, GAP * i + GROW + HOLD + SHRINK);
            }
        }
        float shrink = AnvilInk.smooth((time(state, partialTick) - end) / SLIDE);
        return RESERVE * (1.0f - shrink);
    }

    /**
     * Affix text blends toward white as the fade progresses, from red for negative affixes and
     * from pale lilac otherwise.
     */
    public static int getAffixTextColor(State state, boolean negative, float partialTick) {
        int prev = negative ? TEXT_NEGATIVE : TEXT;
        return 0xff000000 | AnvilInk.lerpRgb(prev, 0xffffff, fadeProgress(state, partialTick));
    }

    /**
     * Draws a swirl of three dark violet shades centered 14 units left of the panel's right edge,
     * with vertical distance stretched by 2.2. The shade index comes from wobble * 3.4 clamped to
     * 0..2, so shading grows with radius plus an angular swirl term that turns with animTime. The
     * field fades out as fadeProgress rises.
     */
    public static void renderField(State state, GuiGraphicsExtractor guiGraphics, float partialTick) {
        float dim = 1.0f - fadeProgress(state, partialTick);
        if (dim <= 0.01f) {
            return;
        }
        float t = state.prevAnimTime + (state.animTime - state.prevAnimTime) * partialTick;
        float cx = state.panelX + state.panelWidth - 14;
        float cy = state.panelY + state.panelHeight / 2.0f;
        int[] rings = {V1, V2, V3};
        for (int py = 0; py < state.panelHeight; py++) {
            int runColor = -1;
            int runStart = 0;
            // The column loop runs one past the width with c = -1 so the last run of each row is
            // flushed.
            for (int col = 0; col <= state.panelWidth; col++) {
                int c = -1;
                if (col < state.panelWidth) {
                    float dx = state.panelX + col + 0.5f - cx;
                    float dy = (state.panelY + py + 0.5f - cy) * 2.2f;
                    float radius = (float) Math.sqrt(dx * dx + dy * dy);
                    float angle = (float) Math.atan2(dy, dx);
                    double swirl = 0.55 + 0.45 * Math.sin(angle * 2.0f - Math.log(radius + 1.0f) * 2.4
                            + t / 20.0f * 0.4f);
                    double wobble = Math.min(1.0, radius / 90.0) * 0.75
                            + swirl * 0.25 * Math.min(1.0, radius / 30.0);
                    c = Mth.clamp((int) (wobble * 3.4), 0, 2);
                }
                // Fill each horizontal run of equal color in one call
                if (c != runColor) {
                    if (runColor >= 0) {
                        guiGraphics.fill(state.panelX + runStart, state.panelY + py,
                                state.panelX + col, state.panelY + py + 1,
                                AnvilInk.argb(255.0f * dim, rings[runColor]));
                    }
                    runColor = c;
                    runStart = col;
                }
            }
        }
    }

    /**
     * Boxes are drawn with opacity equal to fadeProgress, so they fade in as the swirl field fades
     * out.
     */
    public static void renderBoxesFading(State state, GuiGraphicsExtractor guiGraphics, int[] rowTops,
            int rowHeight, int boxLeft, int boxRight, float partialTick) {
        float dim = fadeProgress(state, partialTick);
        if (dim <= 0.01f) {
            return;
        }
        for (int top : rowTops) {
            box(guiGraphics, state.panelX, top, boxLeft, rowHeight, dim);
            box(guiGraphics, state.panelX + boxLeft, top, boxRight, rowHeight, dim);
        }
    }

    /**
     * Draws a bevelled box: dark top and left edges, lighter right and bottom edges, and a
     * mid-grey inside, all at the given opacity.
     */
    private static void box(GuiGraphicsExtractor guiGraphics, int left, int top, int width, int height, float hidden) {
        guiGraphics.fill(left, top, left + width - 1, top + 1, AnvilInk.argb(255.0f * hidden, 0x282828));
        guiGraphics.fill(left, top + 1, left + 1, top + height - 1, AnvilInk.argb(255.0f * hidden, 0x282828));
        guiGraphics.fill(left + width - 1, top, left + width, top + height, AnvilInk.argb(255.0f * hidden, 0x5a5a5a));
        guiGraphics.fill(left, top + height - 1, left + width - 1, top + height, AnvilInk.argb(255.0f * hidden, 0x5a5a5a));
        guiGraphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, AnvilInk.argb(255.0f * hidden, 0x3e3e3e));
    }

    public static void renderStars(State state, GuiGraphicsExtractor guiGraphics, Font font, int roll, int totalStars,
            boolean markWorst, int boxLeft, int rowTop, int boxWidth, float partialTick) {
        float flicker = 0.8f + 0.2f * Mth.sin((state.prevAnimTime + (state.animTime - state.prevAnimTime) * partialTick) * 0.3f);
        int gold = AnvilInk.lerpRgb(0x000000, GOLD, flicker);
        int warn = AnvilInk.lerpRgb(0x000000, 0xff2a3a, flicker);
        float charWidth = font.width(STAR_FILLED);
        // When idle, the stars are drawn as a static row placed 8 units plus 7 per star left of
        // the box's right edge, and with markWorst the last star is red.
        if (!state.running) {
            if (totalStars <= 0) {
                return;
            }
            float x0 = boxLeft + boxWidth - 8 - totalStars * 7;
            for (int s = 0; s < totalStars; s++) {
                int c = markWorst && s == totalStars - 1 ? warn : gold;
                guiGraphics.text(font, STAR_FILLED, (int) (x0 + s * charWidth), rowTop + 1,
                        0xff000000 | c, true);
            }
            return;
        }
        if (roll >= state.stars.length || state.stars[roll] <= 0) {
            return;
        }
        int total = state.stars[roll];
        float t = time(state, partialTick);
        float x0 = boxLeft + boxWidth - 8 - total * 7;
        // Seeding from floor(t * 3) plus the row makes the corona sparks hold still for a third of
        // a tick, so they shimmer at a fixed rate regardless of frame rate and differ between
        // rows.
        long brushSeed = (long) (t * 3.0f);
        Random brush = new Random(brushSeed * 31L + roll);
        for (int i = 0; i < state.order.size(); i++) {
            int[] entry = state.order.get(i);
            if (entry[0] != roll) {
                continue;
            }
            int s = entry[1];
            float sx = x0 + s * charWidth;
            float sy = rowTop + 1;
            float cx = sx + 3.5f;
            float cy = sy + 3.5f;
            float start = GAP * i;
            // The red star is the row's rightmost star, which is the first of that row to be
            // snuffed.
            int color = (roll == state.redRow && s == total - 1) ? warn : gold;
            if (t < start) {
                guiGraphics.text(font, STAR_FILLED, (int) sx, (int) sy, 0xff000000 | color, true);
                continue;
            }
            float eat;
            // While growing, the star blends to white by two thirds of GROW and the black disc
            // swells to BLOT; it then holds at full size, shrinks over SHRINK, and once that is
            // done nothing is drawn, so the star is gone.
            if (t < start + GROW) {
                float u = (t - start) / GROW;
                int hot = AnvilInk.lerpRgb(color, WHITE, Math.min(1.0f, u * 1.5f));
                guiGraphics.text(font, STAR_FILLED, (int) sx, (int) sy, 0xff000000 | hot, true);
                eat = BLOT * AnvilInk.smooth(u);
            } else if (t < start + GROW + HOLD) {
                eat = BLOT;
            } else if (t < start + GROW + HOLD + SHRINK) {
                float u = (t - start - GROW - HOLD) / SHRINK;
                eat = BLOT * (1.0f - AnvilInk.smooth(u));
            } else {
                continue;
            }
            // Discs smaller than 0.2 are skipped, so the start and end of each snuff draw nothing.
            if (eat <= 0.2f) {
                continue;
            }
            voidDisc(guiGraphics, cx, cy, eat);
            corona(guiGraphics, eat, t, cx, cy, brush);
        }
    }

    // ---- ONE ripple: the void sweeps left to right in a single pass ----

    public static void renderWave(State state, GuiGraphicsExtractor guiGraphics, float partialTick) {
        if (!state.running || state.waveTick < 0) {
            return;
        }
        // The head sweeps from 10 units left of the panel to 10 past its right edge over WAVE
        // ticks. Three bands trail behind it, 10, 5 and 2 units wide, layered so the narrowest and
        // brightest lies on top, and all of them lose up to 60% of their alpha as the sweep ends.
        float u = time(state, partialTick) - state.waveTick;
        if (u < 0.0f || u >= WAVE) {
            return;
        }
        float frac = u / WAVE;
        float headX = state.panelX + frac * (state.panelWidth + 20) - 10.0f;
        int areaL = state.panelX;
        int areaR = state.panelX + state.panelWidth;
        int areaT = state.panelY;
        int areaB = state.panelY + state.panelHeight;
        float[][] bands = {
                {10.0f, 90.0f, V6},
                {5.0f, 150.0f, V6},
                {2.0f, 230.0f, LILAC}};
        for (float[] band : bands) {
            float x0 = Math.max(areaL, headX - band[0]);
            float x1 = Math.min(areaR, headX);
            AnvilInk.rect(guiGraphics, x0, areaT, x1, areaB, AnvilInk.argb(band[1] * (1.0f - frac * 0.6f), (int) band[2]));
        }
    }

    /**
     * Fills a black ellipse row by row, with horizontal half-width eat and vertical radius eat *
     * 1.6 / 2.2; each row's width follows the ellipse equation at the row's center.
     */
    private static void voidDisc(GuiGraphicsExtractor guiGraphics, float cx, float cy, float eat) {
        float vr = eat * 1.6f;
        float sy = 2.2f;
        for (int py = (int) Math.floor(cy - vr / sy); py <= Math.ceil(cy + vr / sy); py++) {
            float dy = py + 0.5f - cy;
            if (Math.abs(dy) >= vr / sy) {
                continue;
            }
            float half = eat * (float) Math.sqrt(1.0f - (dy / (vr / sy)) * (dy / (vr / sy)));
            AnvilInk.rect(guiGraphics, cx - half, py, cx + half, py + 1, 0xff000000);
        }
    }

    /**
     * Places 44 slots around the disc, rotating with t; about 21% of slots are skipped and the
     * rest get a random radius from eat + 0.6 to eat + 3.95, squashed vertically like the disc.
     * Every random draw happens in a fixed order, including the skip test, so a given seed always
     * gives the same pattern.
     */
    private static void corona(GuiGraphicsExtractor guiGraphics, float eat, float t, float cx, float cy, Random brush) {
        int sparks = 44;
        for (int i = 0; i < sparks; i++) {
            float ang = (float) i / sparks * (float) (Math.PI * 2.0) + t * 0.15f;
            if (brush.nextFloat() < 0.21f) {
                continue;
            }
            float rr = eat + 0.6f + brush.nextFloat() * 3.35f;
            float sx = cx + Mth.cos(ang) * rr;
            float sy = cy + Mth.sin(ang) * rr / 2.2f * 1.6f;
            int col = brush.nextFloat() < 0.78f ? V6 : V5;
            if (brush.nextFloat() < 0.3f) {
                col = LILAC;
            }
            AnvilInk.rect(guiGraphics, sx - 0.5f, sy - 0.5f, sx + 0.5f, sy + 0.5f, 0xff000000 | col);
        }
    }

}
