/*
 * Builds and paints a particle animation into an ARGB pixel array. A source picture, made of a
 * backdrop grid and rows of coloured pixel fields, is tiled into small solid rectangles that
 * become particles. Each frame places every particle from constants baked at build time and the
 * current time, rather than by stepping stored state. The calls must come in order: start (which
 * runs buildBackdrop before buildPixels), then answer at most once, then paint for any time;
 * boxesAt and endAt turn the answer's milestones back into real seconds. place is the single
 * motion function shared by painting, trails and answer, and answer samples it at each particle's
 * homing start to decide where the flight begins and what colour it carries.
 */
package com.melvinia.screen;

import java.util.Arrays;

/**
 * <b>The reveal when you lift the mouse.</b> The page dissolves into a deep
 * backdrop, the rune and the backdrop break into pixels that boil in a
 * whirlpool, and once the answer is known the pixels fly home into the
 * answer's boxes while the leftovers drift up and fade.
 *
 * <p>Pure geometry on primitive arrays: no {@code BufferedImage}, no GL, no
 * strokes, no shapes. Everything is made of solid little rectangles painted
 * into an ARGB pixel array.
 */
final class ChaosShow {

    /** Colours of the deep backdrop, index-sorted by luminance. */
    static final int[] DEEP = {
            0x0E0006, 0x1A0008, 0x2A000C, 0x420A10,
            0x621612, 0x862A10, 0xA84212};

    /** <b>Heat ramp, index from 0 to 1.</b> */
    static final int[] HEAT = {
            0xB01C2A, 0xE0302A, 0xFF5A1C,
            0xFF8A1C, 0xFFB52E, 0xFFD85A,
            0xFFEFA8, 0xFFFBE8};

    /** <b>Curse ramp, index from 0 to 1.</b> */
    static final int[] CURSE = {
            0x501024, 0x78183A, 0xA02444,
            0xC83650, 0xE85060, 0xFF7A80};

    /** The range over which the backdrop cells peel off. */
    static final float PEEL_SPAN = 0.55f;
    /** Where the rune cells let go, and over how long. */
    static final float LET_GO_FROM = 0.0f;
    static final float LET_GO_SPAN = 0.22f;

    /** How long a pixel takes to come loose from its start. */
    static final float LOOSEN = 0.45f;
    /**
     * Earliest show second at which homing towards the answer may begin, even when the answer
     * comes in sooner.
     */
    static final float CONV_MIN = 0.95f;
    /**
     * Homing start times are staggered over this many show seconds, mostly by the target's
     * horizontal position.
     */
    static final float CONV_SPREAD = 0.35f;
    /**
     * Shortest homing flight; each gathering pixel adds up to 0.25 s of hashed extra on top.
     */
    static final float CONV_DUR_MIN = 0.55f;
    static final float CONV_DUR_MAX = 0.8f;

    /**
     * Show seconds kept after the last gathering pixel lands before the show counts as ended.
     */
    static final float TAIL = 0.12f;
    /** Time gap between a piece and its trail. */
    static final float TRAIL = 0.04f;

    /** What a pixel came from. */
    private static final byte RUNE = 0, SWIRL = 1, EMBER = 2, DUST = 3;
    /** Number of whirls. */
    private static final int VORT = 6;
    /** The three fates. */
    private static final byte FREE = 0, GATHER = 1, DIE = 2;

    private ChaosShow() {
    }

    /** <b>A growable list of pixels</b>: coordinates and colours. */
    static final class Pix {
        /**
         * Number of used entries; the arrays may be longer.
         */
        int n;
        int[] x, y, c;

        /**
         * Capacity is at least 4, so the doubling in add never grows from zero.
         */
        Pix(int cellGuess) {
            int cap = Math.max(4, cellGuess);
            x = new int[cap];
            y = new int[cap];
            c = new int[cap];
        }

        /**
         * The three arrays grow together and stay parallel: entry i is the pixel at (x[i], y[i])
         * with ARGB colour c[i].
         */
        void add(int px, int py, int pc) {
            if (n == x.length) {
                int grow = n * 2;
                x = Arrays.copyOf(x, grow);
                y = Arrays.copyOf(y, grow);
                c = Arrays.copyOf(c, grow);
            }
            x[n] = px;
            y[n] = py;
            c[n] = pc;
            n++;
        }
    }

    /** <b>One row of your rune.</b> */
    static final class RuneRow {
        int top, height;
        Pix[] cells = new Pix[0];
    }

    /** <b>Your rune</b> and the backdrop it sits on. */
    static final class Source {
        /**
         * scale is the side of one backdrop cell in pixels; w and h are the picture size in
         * pixels, and seed drives every hashed choice.
         */
        int scale, w, h, seed;
        /**
         * One colour per picture pixel in rows of w; whenever pieces sample it, the alpha byte is
         * forced to opaque.
         */
        int[] backdrop;
        /**
         * Rows whose pixels are dealt to answer rows by their index.
         */
        RuneRow[] rows = new RuneRow[0];
        /**
         * Rows whose pixels never gather: they paint in their own layer and die when the answer
         * comes.
         */
        RuneRow[] fading = new RuneRow[0];
    }

    /** <b>The answer</b>: its rows and which of them are curses. */
    static final class Answer {
        int rows;
        /**
         * One pixel field per answer row; only the first rows entries are read.
         */
        Pix[] row = new Pix[0];
        /**
         * curse[r] picks the CURSE glow instead of HEAT for the pixels gathering into row r.
         */
        boolean[] curse = new boolean[0];
    }

    // ------------------------------------------------------------------

    /**
     * <b>Cheap noise by coordinate</b>, 24 bits with zero allocations. Full
     * int avalanche on the three inputs.
     */
    static float hash(int x, int y, int seed) {
        int h = x * 739982445 ^ y * 695872825 ^ seed * 461845907;
        h = (h ^ (h >>> 15)) * -2048144789;
        h = (h ^ (h >>> 13)) * -1028477387;
        h = h ^ (h >>> 16);
        // Keeps the low 24 bits of the mixed value and divides by 2^24, so the result lies in [0,
        // 1) in steps of 1/16777216; equal inputs give equal output, which lets every random
        // choice in the show replay from the seed.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(v, 1f);
    }

    /**
     * Smoothstep: 0 below 0, 1 above 1, and 3c² − 2c³ between, so the value eases in and out;
     * smooth(0.25) = 0.15625 and smooth(0.5) = 0.5.
     */
    private static float smooth(float t) {
        float c = clamp01(t);
        return c * c * (3f - 2f * c);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** <b>Value noise in [0,1]</b>. */
    private static float noise(int seed, float px, float py) {
        // Bilinear value noise: hashes the four lattice corners around (px, py) and blends them
        // with smoothstep weights, so the result is continuous and equals the corner hash at
        // integer points.
        int x0 = (int) Math.floor(px), y0 = (int) Math.floor(py);
        float fx = smooth(px - x0), fy = smooth(py - y0);
        float a = hash(seed, x0, y0), b = hash(seed, x0 + 1, y0);
        float c = hash(seed, x0, y0 + 1), d = hash(seed, x0 + 1, y0 + 1);
        return lerp(lerp(a, b, fx), lerp(c, d, fx), fy);
    }

    // ---- fast trig ----
    // A sine table with linear interpolation instead of libm calls.

    private static final float[] SIN = new float[1026];
    /**
     * Set by warmUp under its lock, so the warm-up runs once per class load.
     */
    private static boolean warmed;

    static {
        // 1026 entries over one turn; the largest index lsin reads is 1024, the value at a full
        // turn, so the interpolation at i = 1023 needs no wrap.
        for (int i = 0; i < SIN.length; i++)
            SIN[i] = (float) Math.sin(i * (2 * Math.PI / 1024));
    }

    private static float lsin(float rad) {
        // 0.15915494 is about 1/(2π), converting radians to turns; the fractional part wraps
        // negative angles too, and scaling by 1024 gives table steps, e.g. π/2 gives 0.25 turns, s
        // = 256 and SIN[256] = 1.
        float turns = rad * 0.15915494f;
        float s = (turns - (float) Math.floor(turns)) * 1024f;
        int i = (int) s;
        // Linear interpolation between neighbouring entries.
        return SIN[i] + (SIN[i + 1] - SIN[i]) * (s - i);
    }

    private static float lcos(float rad) {
        // A quarter turn ahead of sine.
        return lsin(rad + (float) (Math.PI / 2));
    }

    // ---- colour ----

    private static int channel(int argb, int shift) {
        // Arithmetic shift then mask, so shift 24 reads alpha correctly even when the sign bit is
        // set.
        return (argb >> shift) & 0xFF;
    }

    /**
     * Interpolates all four channels, alpha included, with t clamped to [0, 1]; casts truncate, so
     * mixing blue 0x00 with 0xFF at 0.5 gives 0x7F.
     */
    static int mix(int a, int b, float t) {
        float c = clamp01(t);
        int r = (int) (channel(a, 24) + (channel(b, 24) - channel(a, 24)) * c);
        int red = (int) (channel(a, 16) + (channel(b, 16) - channel(a, 16)) * c);
        int green = (int) (channel(a, 8) + (channel(b, 8) - channel(a, 8)) * c);
        int blue = (int) (channel(a, 0) + (channel(b, 0) - channel(a, 0)) * c);
        return (r << 24) | (red << 16) | (green << 8) | blue;
    }

    /** <b>Tint a colour towards another, keeping its alpha.</b> */
    private static int tint(int argb, int hot, float amount) {
        // Only the RGB of the mix is kept and argb's own alpha is put back, so the alpha of hot
        // never matters.
        return (argb & 0xFF000000) | (mix(argb, hot, amount) & 0xFFFFFF);
    }

    /** <b>A ramp at index t from 0 to 1</b>, opaque. */
    private static int ramp(int[] stops, float t) {
        // Maps t to a position between stops and blends the two neighbours; with the 8 HEAT stops,
        // t = 0.5 gives pos 3.5, halfway between stops 3 and 4, and the min keeps i at most length
        // − 2 so t = 1 reads the last stop with fraction 1.
        float pos = clamp01(t) * (stops.length - 1);
        int i = Math.min((int) pos, stops.length - 2);
        // The stops carry no alpha, so the result is forced opaque.
        return 0xFF000000 | (mix(stops[i], stops[i + 1], pos - i) & 0xFFFFFF);
    }

    /** <b>Scale a colour's alpha, keeping its hue.</b> */
    private static int scaleAlpha(int argb, float f) {
        // Alpha is multiplied by f and clamped to 0–255, so f above 1 can raise a colour to full
        // opacity.
        int a = Math.max(0, Math.min(255, (int) (channel(argb, 24) * f)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Weighted RGB brightness in [0, 1]; the code treats values below 0.28 as a dark colour in
     * heated, colorOf, paintPiece and the pairing in answer.
     */
    private static float luma(int argb) {
        return (0.30f * channel(argb, 16) + 0.59f * channel(argb, 8)
                + 0.11f * channel(argb, 0)) / 255f;
    }

    private static int shadeKeep(int argb, float f) {
        return shade(argb, f);
    }

    /** <b>Darken a colour</b>, keeping its alpha. */
    private static int shade(int argb, float f) {
        // Scales each RGB channel by f with truncation; callers pass f no larger than 1, which
        // keeps each channel within 8 bits.
        int red = (int) (channel(argb, 16) * f);
        int green = (int) (channel(argb, 8) * f);
        int blue = (int) (channel(argb, 0) * f);
        return (argb & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    /** 4x4 ordered dither matrix. */
    private static final int[] BAYER = {
            0, 8, 2, 10,
            12, 4, 14, 6,
            3, 11, 1, 9,
            15, 7, 13, 5
    };

    /**
     * Threshold for cell (x, y) from the 4x4 matrix, repeating every four cells; the +0.5 centres
     * the 16 levels in (0, 1), from 1/32 to 31/32.
     */
    private static float bayer(int x, int y) {
        return (BAYER[(y & 3) * 4 + (x & 3)] + 0.5f) / 16f;
    }

    // ---- pixel canvas ----

    private static void over(int[] px, int i, int argb) {
        // Source-over compositing of a non-premultiplied colour onto px[i].
        int a = argb >>> 24;
        // A fully transparent source changes nothing.
        if (a == 0) return;
        int dst = px[i];
        int da = dst >>> 24;
        // An opaque source, or an empty destination, replaces the pixel outright.
        if (a == 255 || da == 0) {
            px[i] = argb;
            return;
        }
        // under is how much of the destination shows through: a = 128 over an opaque pixel gives
        // under = 127 and out = 255, and each channel becomes the 128:127 weighted mean.
        int under = da * (255 - a) / 255;
        int out = a + under;
        px[i] = (out << 24)
                | ((channel(argb, 16) * a + channel(dst, 16) * under) / out) << 16
                | ((channel(argb, 8) * a + channel(dst, 8) * under) / out) << 8
                | ((channel(argb, 0) * a + channel(dst, 0) * under) / out);
    }

    /**
     * Fills a bw by bh block whose top-left corner is (x, y) floored, compositing each covered
     * pixel and skipping those outside the w by h canvas, so pieces may hang partly off the edge.
     */
    private static void rect(int[] px, int w, int h, float x, float y,
                             int bw, int bh, int argb) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        for (int j = 0; j < bh; j++) {
            int py = y0 + j;
            if (py < 0 || py >= h) continue;
            for (int i = 0; i < bw; i++) {
                int ix = x0 + i;
                if (ix < 0 || ix >= w) continue;
                over(px, py * w + ix, argb);
            }
        }
    }

    /** <b>Growable int list.</b> */
    private static final class Ints {
        /**
         * Starts with 16 entries and doubles when full.
         */
        int[] v = new int[16];
        int n;

        void add(int e) {
            if (n == v.length) v = Arrays.copyOf(v, n * 2);
            v[n++] = e;
        }

    }

    /**
     * <b>Solid rectangles from a per-cell field.</b> Neighbours of one colour
     * fuse into rectangles up to the tiler's limit per axis.
     */
    private static final class Chunks {
        /**
         * Parallel arrays of rectangles: top-left corner (x, y), size w by h, and colour c; sizes
         * are kept as bytes, and the callers pass a limit of scale or two-thirds of it.
         */
        int n;
        int[] x = new int[32], y = new int[32], c = new int[32];
        byte[] w = new byte[32], h = new byte[32];

        void add(int px, int py, int pw, int ph, int pc) {
            if (n == x.length) {
                int grow = n * 2;
                x = Arrays.copyOf(x, grow);
                y = Arrays.copyOf(y, grow);
                c = Arrays.copyOf(c, grow);
                w = Arrays.copyOf(w, grow);
                h = Arrays.copyOf(h, grow);
            }
            x[n] = px;
            y[n] = py;
            c[n] = pc;
            w[n] = (byte) pw;
            h[n] = (byte) ph;
            n++;
        }
    }

    /**
     * True when grid cell (cx, cy) holds a pixel that no rectangle covers yet and whose colour is
     * pc; cell values are the pixel index plus one, so 0 means empty.
     */
    private static boolean same(int[] cell, boolean[] done, Pix k, int bw,
                                int cx, int cy, int pc) {
        int v = cell[cy * bw + cx];
        return v != 0 && !done[v - 1] && k.c[v - 1] == pc;
    }

    /**
     * <b>Tiles one pixel field.</b> Greedy in reading order, each piece grown
     * to the right, then down as far as the same colour goes.
     */
    private static Chunks tile(Pix k, int limit) {
        Chunks out = new Chunks();
        if (k.n == 0) return out;
        // Bounding box of the field, so the grid covers only its extent.
        int x0 = Integer.MAX_VALUE, y0 = x0;
        int x1 = Integer.MIN_VALUE, y1 = x1;
        for (int i = 0; i < k.n; i++) {
            x0 = Math.min(x0, k.x[i]);
            y0 = Math.min(y0, k.y[i]);
            x1 = Math.max(x1, k.x[i]);
            y1 = Math.max(y1, k.y[i]);
        }
        int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
        // Dense grid holding index + 1 for each occupied position; when two pixels share a
        // position, the later one owns that cell.
        int[] cell = new int[bw * bh];
        long[] lex = new long[k.n];
        for (int i = 0; i < k.n; i++) {
            cell[(k.y[i] - y0) * bw + (k.x[i] - x0)] = i + 1;
            // Packs row, then column, then the index into one long, so sorting visits pixels in
            // reading order and masking with 0xFFFFF recovers the index; this needs fewer than
            // 2^20 pixels and a box narrower than 2^20.
            lex[i] = ((long) (k.y[i] - y0) << 40)
                    | ((long) (k.x[i] - x0) << 20) | i;
        }
        Arrays.sort(lex);
        boolean[] done = new boolean[k.n];
        // Each pixel still uncovered in reading order seeds a rectangle.
        for (long slot : lex) {
            int i = (int) (slot & 0xFFFFF);
            if (done[i]) continue;
            int cx = k.x[i] - x0, cy = k.y[i] - y0, pc = k.c[i];
            int w = 1, h = 1;
            // Grows right while the neighbour is uncovered and of the same colour, up to limit.
            while (w < limit && cx + w < bw
                    && same(cell, done, k, bw, cx + w, cy, pc)) w++;
            // Then adds whole rows below while every cell under the current width matches; one
            // mismatch stops the growth. A one-colour 3x2 block with limit 2 becomes a 2x2
            // rectangle and then a 1x2 one for the third column.
            grow:
            while (h < limit && cy + h < bh) {
                for (int j = 0; j < w; j++) {
                    if (!same(cell, done, k, bw, cx + j, cy + h, pc)) break grow;
                }
                h++;
            }
            // Marks every covered pixel, so later seeds skip it.
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    done[cell[(cy + yy) * bw + cx + xx] - 1] = true;
                }
            }
            // Back to picture coordinates.
            out.add(x0 + cx, y0 + cy, w, h, pc);
        }
        return out;
    }

    // ---- the show ----

    static final class Show {

        final Source src;
        final int scale, w, h, seed;
        /**
         * Show seconds per real second, at least 1.
         */
        final float speed;

        /** Backdrop grid size in cells. */
        int gw, gh;
        /** When each backdrop cell peels off. */
        float[] peelAt;
        /**
         * Deep colour of each backdrop cell for the 1/20 s step held in deepStep.
         */
        int[] deepCells;
        /**
         * -1 matches no step, so the first paint fills deepCells.
         */
        int deepStep = -1;
        /**
         * Darkening factor per picture pixel, built on the first paint that needs it.
         */
        float[] vignette;

        /** Whirl centres, widths, strengths and timings. */
        final float[] vx = new float[VORT], vy = new float[VORT];
        /**
         * vsig is each whirl's Gaussian width in pixels; vamp is its total turn in radians, and
         * its sign sets the direction.
         */
        final float[] vsig = new float[VORT], vamp = new float[VORT];
        /**
         * Show second at which each whirl starts turning, and how long its ease-in lasts.
         */
        final float[] vstart = new float[VORT], vdur = new float[VORT];

        /**
         * Number of travelling waves that ripple the particles.
         */
        static final int MODES = 3;
        /**
         * Angular speed of each wave in radians per show second; the sign sets its direction.
         */
        final float[] mw = new float[MODES];
        /**
         * Displacement amplitude of each wave in pixels.
         */
        final float[] ma = new float[MODES];
        /**
         * Unit direction along which each wave pushes a pixel.
         */
        final float[] mdx = new float[MODES], mdy = new float[MODES];
        /** Spatial wave vector and phase of each mode. */
        final float[] mkx = new float[MODES], mky = new float[MODES];
        final float[] mph = new float[MODES];
        /** How far the eruption throws pixels up. */
        float lift;

        /** <b>Cache of the whirl rotations</b> for the last three times asked. */
        final float[][] turnC = new float[3][VORT], turnS = new float[3][VORT];
        /**
         * NaN equals no time, so every slot starts as a miss.
         */
        final float[] turnT = {Float.NaN, Float.NaN, Float.NaN};
        /**
         * Next slot to overwrite, round robin.
         */
        int turnNext;

        // ---- per pixel ----
        int n;
        /**
         * Per particle: start centre, peel time in show seconds, a hash z in [0, 1) that scales
         * orbit, lift and shading, orbit radius, angular speed and phase, and a small heat jitter.
         */
        float[] x0, y0, t0, z, orbR, orbW, orbP, jit;
        /** <b>Weight, baked at the start:</b> how much each whirl pulls a pixel. */
        float[] vwx, vwy;
        /** {@code (kx*x + ky*y + phase)}: the wave before the time goes in. */
        float[] mb;
        /**
         * Start size in pixels.
         */
        byte[] w0, h0;
        /**
         * c0 is the start colour; row is the source rune row, or a tag: -1 fading row, -2 swirl,
         * -3 ember, -4 dust.
         */
        int[] c0, row;
        /**
         * Which source the particle came from: RUNE, SWIRL, EMBER or DUST.
         */
        byte[] kind;

        // ---- after the answer ----
        boolean answered;
        /**
         * Show second when homing may start; it stays at MAX_VALUE until answer runs.
         */
        float answerShow = Float.MAX_VALUE;
        /** The very end, in show seconds. */
        float endShow = Float.MAX_VALUE;
        /**
         * Show second when the backdrop and vignette begin to fade, 0.55 after the homing start.
         */
        float boxesShow = Float.MAX_VALUE;

        // only allocated once the answer arrives
        float[] tx, ty, cs, cd, arc, sx, sy;
        /**
         * Size at the end of the flight; dying particles keep their start size.
         */
        byte[] w1, h1;
        /**
         * tc is the target colour; hot is the colour at the moment homing starts, which colorOf
         * blends from.
         */
        int[] tc, hot;
        /**
         * FREE until answer runs, then GATHER for particles with a target piece and DIE for the
         * rest.
         */
        byte[] fate;
        /**
         * Whether the target row is a curse, which picks the glow ramp.
         */
        boolean[] cur;

        /** Scratch arrays for {@link #place}. */
        final float[] o1 = new float[4];
        /**
         * Two buffers, so paintPiece can keep the current position in o1 while o2 receives the
         * trail positions; answer reuses o1.
         */
        final float[] o2 = new float[4];

        Show(Source source, float speed) {
            src = source;
            scale = source.scale;
            w = source.w;
            h = source.h;
            seed = source.seed;
            // Clamped, so show time never runs slower than real time.
            this.speed = Math.max(1f, speed);

            // sizes follow the tile scale, 3 being the reference
            float u = src.scale / 3f;

            // Each mode is a plane wave with hashed direction, wavelength of 70 to 140 times u
            // pixels, phase, speed and amplitude; at scale 3, u = 1 and a 70-pixel wavelength
            // gives k ≈ 0.09 radians per pixel.
            for (int i = 0; i < MODES; i++) {
                float dir = hash(seed, i, 201) * (float) (2 * Math.PI);
                float wl = 70f + 70f * hash(seed, i, 202);
                float k = (float) (2 * Math.PI) / (wl * u);
                mkx[i] = k * (float) Math.cos(dir);
                mky[i] = k * (float) Math.sin(dir);
                mph[i] = hash(seed, i, 203) * (float) (2 * Math.PI);
                // 1.0 to 2.4 radians per show second, with the sign set by a coin flip on a second
                // hash.
                mw[i] = (1.0f + 1.4f * hash(seed, i, 204))
                        * (hash(seed, i, 205) < 0.5f ? -1f : 1f);
                // ripples cross the wave direction instead of travelling
                // with it
                float d = dir + (float) (Math.PI / 2)
                        + (hash(seed, i, 206) - 0.5f) * 1.2f;
                mdx[i] = (float) Math.cos(d);
                mdy[i] = (float) Math.sin(d);
                // 3.5 to 6 times u pixels.
                ma[i] = (3.5f + 2.5f * hash(seed, i, 207)) * u;
            }

            // The upward throw is 7u pixels; place scales it by 0.5 to 1 per particle.
            lift = 7f * u;
        }

        // ------------------------------------------------------------------

        /** <b>Place the six whirls around {@code cx, cy}</b>, from the seed. */
        private void whirls(float cx, float cy) {
            int seed = this.seed;
            float scaleX = w, scaleY = h;
            // drift sets the turning direction of the central whirl; the two flank whirls turn the
            // other way.
            float drift = hash(seed, 1, 501) < 0.5f ? -1f : 1f;
            // Whirl 0 sits near the centre, 0.21 of the width wide, turning 3.6 to 4.5 radians
            // from show second 0.04 with a 1 s ease-in.
            setWhirl(0, cx + (hash(seed, 2, 502) - 0.5f) * 0.05f * scaleX,
                    cy + (hash(seed, 3, 503) - 0.5f) * 0.10f * scaleY,
                    0.21f * scaleX, drift * (3.6f + 0.9f * hash(seed, 4, 504)),
                    0.04f, 1.000f);
            // Whirls 1 and 2 sit 0.22 to 0.28 of the width left and right of the centre and start
            // later, at 0.22 and 0.30 s.
            setWhirl(1, cx - scaleX * (0.22f + 0.06f * hash(seed, 5, 505)),
                    cy + scaleY * (hash(seed, 6, 506) - 0.5f) * 0.45f,
                    0.14f * scaleX, -drift * (1.9f + 0.8f * hash(seed, 7, 507)),
                    0.22f, 0.850f);
            setWhirl(2, cx + scaleX * (0.22f + 0.06f * hash(seed, 8, 508)),
                    cy + scaleY * (hash(seed, 9, 509) - 0.5f) * 0.45f,
                    0.14f * scaleX,
                    -drift * (1.9f + 0.8f * hash(seed, 10, 510)),
                    0.30f, 0.850f);
            // Whirl 3 lands anywhere in the middle 60% of the picture, independent of the centre.
            setWhirl(3, scaleX * (0.20f + 0.60f * hash(seed, 11, 511)),
                    scaleY * (0.20f + 0.60f * hash(seed, 12, 512)),
                    0.11f * scaleX, drift * (1.5f + 0.8f * hash(seed, 13, 513)),
                    0.38f, 0.800f);
            // two small, short-lived whirls
            for (int i = 4; i < VORT; i++) {
                // Whirl 4 goes left of the centre and whirl 5 right, by 0.10 to 0.22 of the width;
                // 4 turns with drift and 5 against it.
                float d = (i == 4 ? -1f : 1f)
                        * (0.10f + 0.12f * hash(seed, 20 + i, 520));
                setWhirl(i, cx + scaleX * d,
                        cy + scaleY * (hash(seed, 30 + i, 530) - 0.5f) * 0.2f,
                        (0.05f + 0.025f * hash(seed, 40 + i, 540)) * scaleX,
                        ((i & 1) == 0 ? drift : -drift)
                                * (1.6f + 0.8f * hash(seed, 50 + i, 550)),
                        0.35f + 0.2f * hash(seed, 60 + i, 560),
                        0.65f + 0.2f * hash(seed, 70 + i, 570));
            }
        }

        /**
         * Stores one whirl: centre, width, turn in radians, start and ease-in length.
         */
        private void setWhirl(int i, float px, float py, float sig,
                              float tw, float st, float d) {
            vx[i] = px;
            vy[i] = py;
            vsig[i] = sig;
            vamp[i] = tw;
            vstart[i] = st;
            vdur[i] = d;
        }

        /**
         * The whirl weights and wave bases hold VORT and MODES entries per particle, laid out
         * particle by particle.
         */
        private void alloc(int count) {
            x0 = new float[count];
            y0 = new float[count];
            t0 = new float[count];
            z = new float[count];
            orbR = new float[count];
            orbW = new float[count];
            orbP = new float[count];
            jit = new float[count];
            vwx = new float[count * VORT];
            vwy = new float[count * VORT];
            mb = new float[count * MODES];
            w0 = new byte[count];
            h0 = new byte[count];
            c0 = new int[count];
            row = new int[count];
            kind = new byte[count];
        }

        private void grow(int cap) {
            // Never shrinks; every array keeps the same capacity, and answer sizes its own arrays
            // from x0.length.
            if (cap <= x0.length) return;
            x0 = Arrays.copyOf(x0, cap);
            y0 = Arrays.copyOf(y0, cap);
            t0 = Arrays.copyOf(t0, cap);
            z = Arrays.copyOf(z, cap);
            orbR = Arrays.copyOf(orbR, cap);
            orbW = Arrays.copyOf(orbW, cap);
            orbP = Arrays.copyOf(orbP, cap);
            jit = Arrays.copyOf(jit, cap);
            vwx = Arrays.copyOf(vwx, cap * VORT);
            vwy = Arrays.copyOf(vwy, cap * VORT);
            mb = Arrays.copyOf(mb, cap * MODES);
            w0 = Arrays.copyOf(w0, cap);
            h0 = Arrays.copyOf(h0, cap);
            c0 = Arrays.copyOf(c0, cap);
            row = Arrays.copyOf(row, cap);
            kind = Arrays.copyOf(kind, cap);
        }

        /**
         * Writes particle i and returns i + 1, so callers thread the running index through
         * successive calls; the whirls and modes must already be set, because their weights are
         * baked here.
         */
        private int put(int i, float px, float py, int tw, int th, int col,
                        float peel, byte k, int rw) {
            x0[i] = px;
            y0[i] = py;
            w0[i] = (byte) tw;
            h0[i] = (byte) th;
            c0[i] = col;
            t0[i] = peel;
            kind[i] = k;
            row[i] = rw;
            // Per-particle randomness is keyed by the index, so the same index always replays the
            // same motion.
            z[i] = hash(seed, i, 311);
            // Orbit radius of (0.7 to 2.7) × scale/3 × (0.5 to 1.5) pixels, growing with z.
            orbR[i] = (0.7f + 2.0f * z[i]) * scale / 3f
                    * (0.5f + hash(seed, i, 312));
            // Orbit speed of 1.6 to 4.4 radians per show second, with a random sign.
            orbW[i] = (1.6f + 2.8f * hash(seed, i, 313))
                    * (hash(seed, i, 314) < 0.5f ? -1f : 1f);
            orbP[i] = hash(seed, i, 315) * (float) (2 * Math.PI);
            // ±0.06, added to the heat index in heated.
            jit[i] = 0.12f * (hash(seed, i, 316) - 0.5f);
            // Gaussian pull of each whirl times the offset from its centre
            for (int k2 = 0; k2 < VORT; k2++) {
                float dx = px - vx[k2], dy = py - vy[k2];
                // The weight exp(−d²/σ²) falls to about 0.37 one width from the centre; storing it
                // times the offset lets place rotate the offset with one multiply-add per whirl.
                float s = (float) Math.exp(-(dx * dx + dy * dy)
                        / (vsig[k2] * vsig[k2]));
                vwx[i * VORT + k2] = s * dx;
                vwy[i * VORT + k2] = s * dy;
            }
            for (int m = 0; m < MODES; m++) {
                // Wave argument before time, so place only adds mw·t.
                mb[i * MODES + m] = mkx[m] * px + mky[m] * py + mph[m];
            }
            return i + 1;
        }

        /**
         * Turns the source into particles: tiles every rune cell, places the whirls around the
         * rune's area-weighted centre, allocates, then writes rune, fading, swirl and dust
         * particles in that order; gw, gh and peelAt from buildBackdrop must already exist.
         */
        private static void buildPixels(Show sh) {
            Source g = sh.src;
            int s = Math.max(1, g.scale);
            Chunks[][] rows = new Chunks[g.rows.length][];
            Chunks[][] faders = new Chunks[g.fading.length][];
            // count all pieces and the area-weighted centre of the rune
            int n = 64;
            // The piece count starts with 64 unused slots; mx, my and ma accumulate area-weighted
            // piece centres.
            double mx = 0, my = 0, ma = 0;
            for (int r = 0; r < g.rows.length; r++) {
                rows[r] = new Chunks[g.rows[r].cells.length];
                for (int c = 0; c < rows[r].length; c++) {
                    // Rune pieces are at most one cell size on a side.
                    Chunks k = tile(g.rows[r].cells[c], s);
                    rows[r][c] = k;
                    n += k.n;
                    for (int i = 0; i < k.n; i++) {
                        float ar = k.w[i] * k.h[i];
                        mx += ar * (k.x[i] + 0.5 * k.w[i]);
                        my += ar * (k.y[i] + 0.5 * k.h[i]);
                        ma += ar;
                    }
                }
            }
            for (int r = 0; r < g.fading.length; r++) {
                faders[r] = new Chunks[g.fading[r].cells.length];
                for (int c = 0; c < faders[r].length; c++) {
                    Chunks k = tile(g.fading[r].cells[c], s);
                    faders[r][c] = k;
                    n += k.n;
                }
            }
            // With no rune area, the whirls centre on the picture.
            sh.whirls(ma > 0 ? (float) (mx / ma) : g.w / 2f,
                    ma > 0 ? (float) (my / ma) : g.h / 2f);

            // At scale 3 this gives 1060 swirl pieces and 180 dust pixels.
            int swirl = 700 + 120 * g.scale;
            int dust = 20 * g.scale * g.scale;
            sh.alloc(n + swirl + dust);

            int i = 0;
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length; c++) {
                    Chunks k = rows[r][c];
                    // Each cell lets go at its own hashed moment in [0, 0.22) show seconds, and
                    // each piece adds up to 0.06 more, so a cell breaks up almost at once.
                    float cellT = LET_GO_FROM + LET_GO_SPAN
                            * hash(g.seed, r * 64 + c, 1);
                    // Particles start at the centre of their piece.
                    for (int j = 0; j < k.n; j++)
                        i = sh.put(i, k.x[j] + 0.5f * k.w[j],
                                k.y[j] + 0.5f * k.h[j], k.w[j], k.h[j],
                                k.c[j], cellT + 0.06f * hash(g.seed, i, 2),
                                RUNE, r);
                }
            }
            // fading rows belong to no row
            for (int r = 0; r < faders.length; r++) {
                for (int c = 0; c < faders[r].length; c++) {
                    Chunks k = faders[r][c];
                    // Fading cells are keyed by 5000 + column instead of row and column.
                    float cellT = LET_GO_FROM + LET_GO_SPAN
                            * hash(g.seed, 5000 + c, 1);
                    for (int j = 0; j < k.n; j++)
                        i = sh.put(i, k.x[j] + 0.5f * k.w[j],
                                k.y[j] + 0.5f * k.h[j], k.w[j], k.h[j],
                                k.c[j], cellT + 0.06f * hash(g.seed, i, 2),
                                RUNE, -1);
                }
            }

            // Swirl pieces: small squares inside the backdrop cells, in the
            // backdrop's colour, sampled with a preference for bright cells.
            float reliefMax = 0.05f;
            // Brightest luma over every fifth backdrop pixel, at least 0.05, used to normalise the
            // acceptance test.
            for (int p = 0; p < g.backdrop.length; p += 5)
                reliefMax = Math.max(reliefMax, luma(g.backdrop[p]));
            // Swirl squares are two-thirds of a cell, e.g. 2 pixels at scale 3.
            int fs = Math.max(1, Math.round(g.scale * 0.67f));
            for (int k = 0; k < swirl; k++) {
                int ci = 0, cj = 0;
                // Up to five tries: a random cell is kept with chance 0.12 + 0.88·rel², so a cell
                // as bright as the sampled maximum is kept and a black one only 12% of the time;
                // after five misses the last try is used.
                for (int t = 0; t < 5; t++) {
                    ci = Math.min(sh.gw - 1,
                            (int) (hash(g.seed, k * 8 + t, 301) * sh.gw));
                    cj = Math.min(sh.gh - 1,
                            (int) (hash(g.seed, k * 8 + t, 302) * sh.gh));
                    // rel compares the cell's top-left pixel with that maximum.
                    float rel = luma(g.backdrop[cj * g.scale * g.w + ci * g.scale])
                            / reliefMax;
                    if (hash(g.seed, k * 8 + t, 303) < 0.12f + 0.88f * rel * rel) break;
                }
                // Offset of 0 to scale − fs inside the cell, so the square stays within it.
                int ox = ci * g.scale
                        + (int) (hash(g.seed, k, 304) * (g.scale - fs + 1));
                int oy = cj * g.scale
                        + (int) (hash(g.seed, k, 305) * (g.scale - fs + 1));
                // Peels with its cell plus up to 0.25 s, so the square lifts off around when the
                // backdrop beneath turns deep.
                i = sh.put(i, ox + 0.5f * fs, oy + 0.5f * fs, fs, fs,
                        0xFF000000 | g.backdrop[oy * g.w + ox],
                        sh.peelAt[cj * sh.gw + ci]
                                + 0.25f * hash(g.seed, k, 306),
                        SWIRL, -2);
            }
            // dust: single backdrop pixels
            for (int k = 0; k < dust; k++) {
                int bx = Math.min(g.w - 1, (int) (hash(g.seed, k, 321) * g.w));
                int by = Math.min(g.h - 1, (int) (hash(g.seed, k, 322) * g.h));
                // Cell of the dust pixel, for its peel time.
                int cj2 = (by / g.scale) * sh.gw + bx / g.scale;
                i = sh.put(i, bx + 0.5f, by + 0.5f, 1, 1,
                        0xFF000000 | g.backdrop[by * g.w + bx],
                        sh.peelAt[cj2] + 0.25f * hash(g.seed, k, 323),
                        DUST, -4);
            }
            // Final count; the arrays keep at least the 64 extra slots.
            sh.n = i;
        }

        // ---- motion ----

        /** A whirl's turn: eased in over its duration, then a slow drift on. */
        private static float twist(float t, float t0, float dur) {
            // Before t0 the ease gives 0, and after the ease-in the turn grows by 0.12 per second;
            // t0 = 0.04, dur = 1 and t = 2 give 1 + 0.12·0.96 ≈ 1.115, times vamp.
            float r = smooth((t - t0) / dur);
            return r + 0.12f * Math.max(0f, t - t0 - dur);
        }

        /**
         * <b>The cached whirl rotations for {@code t}.</b> Looks at the three
         * cached slots and recomputes the oldest one if none matches.
         */
        private static int turnSlot(Show sh, float t) {
            // Exact float match; paintPiece asks for t, t − TRAIL and t − 0.08, so three slots
            // hold one frame's times.
            for (int i = 0; i < MODES; i++)
                if (sh.turnT[i] == t) return i;
            int slot = sh.turnNext;
            sh.turnNext = (slot + 1) % MODES;
            for (int i = 0; i < VORT; i++) {
                float ang = sh.vamp[i] * twist(t, sh.vstart[i], sh.vdur[i]);
                // Stores cos − 1 rather than cos, so a zero angle gives zero displacement in
                // place.
                sh.turnC[slot][i] = lcos(ang) - 1f;
                sh.turnS[slot][i] = lsin(ang);
            }
            sh.turnT[slot] = t;
            return slot;
        }

        /**
         * <b>Where a pixel is</b> at {@code t}: writes x, y, the burst amount
         * and the homing progress (-1 when not homing) into {@code out}.
         */
        private static void place(Show sh, int i, float t, float[] out) {
            // burst eases from 0 to 1 over LOOSEN after the particle's peel time.
            float burst = smooth((t - sh.t0[i]) / LOOSEN);
            float px, py;
            // Before peeling, the particle rests at its start.
            if (burst <= 0f) {
                px = sh.x0[i];
                py = sh.y0[i];
            } else {
                float dx = 0, dy = 0;
                int base = i * VORT;
                int slot = turnSlot(sh, t);
                float[] c = sh.turnC[slot], s = sh.turnS[slot];
                // each whirl rotates the pixel's weighted offset from its centre
                for (int k = 0; k < VORT; k++) {
                    float wx = sh.vwx[base + k], wy = sh.vwy[base + k];
                    // Adds R·w − w for each whirl, the weighted offset rotated by the whirl's
                    // angle minus the unrotated one; weight 1, offset (10, 0) and an angle of π
                    // add (−20, 0), a half turn about the centre.
                    dx += c[k] * wx - s[k] * wy;
                    dy += s[k] * wx + c[k] * wy;
                }
                int mBase = i * MODES;
                for (int m = 0; m < MODES; m++) {
                    // Travelling wave: the sine of the baked base plus mw·t, pushed along its
                    // ripple direction.
                    float wave = lsin(sh.mb[mBase + m] + sh.mw[m] * t)
                            * sh.ma[m];
                    dx += wave * sh.mdx[m];
                    dy += wave * sh.mdy[m];
                }
                // Orbit factor: starts 0.12 s after the peel, eases in over 0.5 s, then doubles
                // between show seconds 0.45 and 1.15.
                float extend = smooth((t - sh.t0[i] - 0.12f) / 0.5f)
                        * (1 + 1.0f * smooth((t - 0.45f) / 0.7f));
                float th = sh.orbW[i] * t + sh.orbP[i];
                px = sh.x0[i] + burst * dx + extend * sh.orbR[i] * lcos(th);
                // Lift raises the particle by burst × lift × (0.5 to 1).
                py = sh.y0[i] + burst * dy + extend * sh.orbR[i] * lsin(th)
                        - burst * sh.lift * (0.5f + 0.5f * sh.z[i]);
            }

            out[2] = burst;
            // -1 marks a free particle; colorOf and paintPiece read it that way.
            out[3] = -1f;

            // homing: blend from where the pixel was to its target along an arc
            if (sh.fate != null && sh.fate[i] != FREE
                    && !(t <= sh.cs[i])) {
                // p runs from 0 to 1 over the flight and stays at 1 afterwards.
                float p = clamp01((t - sh.cs[i]) / sh.cd[i]);
                float eased = p * p * (3f - 2f * p);
                // (1 − e)^1.5 shrinks the share of the free motion since homing began that still
                // shows, reaching 0 at arrival, so the particle lands on its target.
                float burstScale = (1f - eased) * (float) Math.sqrt(1f - eased);
                float hx = lerp(sh.sx[i], sh.tx[i], eased);
                float hy = lerp(sh.sy[i], sh.ty[i], eased);
                // (flux, fluy) is the straight flight; (−fluy, flux)/len is a unit normal to it.
                float flux = sh.tx[i] - sh.sx[i];
                float fluy = sh.ty[i] - sh.sy[i];
                float len = (float) Math.sqrt(flux * flux + fluy * fluy);
                // Sideways offset of arc·sin(πp) pixels: zero at both ends and largest halfway;
                // very short flights get none, which avoids dividing by a near-zero length.
                float side = len > 0.01f
                        ? sh.arc[i] * lsin((float) Math.PI * p) / len : 0;
                out[0] = hx + (px - sh.sx[i]) * burstScale * 0.80f
                        - fluy * side;
                out[1] = hy + (py - sh.sy[i]) * burstScale * 0.80f
                        + flux * side;
                out[3] = p;
                return;
            }
            out[0] = px;
            out[1] = py;
        }
    }

    static Show start(Source source, float speed) {
        Show show = new Show(source, speed);
        // Backdrop first: buildPixels reads gw, gh and peelAt.
        buildBackdrop(show);
        Show.buildPixels(show);
        return show;
    }

    private static void buildBackdrop(Show show) {
        Source g = show.src;
        // Integer division, so a partial cell at the right or bottom edge is left out of the grid.
        show.gw = g.w / g.scale;
        show.gh = g.h / g.scale;
        show.peelAt = new float[show.gw * show.gh];
        for (int y = 0; y < show.gh; y++) {
            for (int x = 0; x < show.gw; x++) {
                int i = y * show.gw + x;
                // Peel time in [0, 0.55): 30% smooth noise, so cells peel in broad patches, plus
                // 70% per-cell hash for grain.
                show.peelAt[i] = PEEL_SPAN
                        * (0.3f * noise(show.seed + 3, x / 18f, y / 9f)
                        + 0.7f * hash(show.seed, i, 77));
            }
        }
    }

    /** <b>The colour of a free pixel</b>, heated by the burst. */
    private static int heated(Show show, int i, float t, float burst) {
        byte k = show.kind[i];
        int col = show.c0[i];
        if (k == RUNE) {
            // Dark rune pixels only darken towards a deep red, by up to 55% at full burst.
            if (luma(col) < 0.28f) {
                return tint(col, 0xFF501820, burst * 0.55f);
            }
            // Light rune heat starts at 0.4 and rises by 0.25 between show seconds 0.35 and 1.35,
            // plus jitter; the colour moves up to 30% towards that heat and darkens by up to 30% ×
            // z.
            float heat = clamp01(0.4f + 0.25f * smooth((t - 0.35f) / 1f)
                    + show.jit[i]);
            return shadeKeep(tint(col, ramp(HEAT, heat), burst * 0.3f),
                    1f - burst * 0.3f * show.z[i]);
        }
        // Backdrop pieces heat with burst and time to at most 0.5 before jitter, tint up to 92%
        // towards the ramp, and fade to 50–80% alpha as they burst.
        float heat = clamp01(0.1f + 0.26f * burst
                + 0.14f * smooth((t - 0.35f) / 1f) * (0.4f + 0.6f * show.z[i])
                + show.jit[i]);
        return scaleAlpha(tint(col, ramp(HEAT, heat), burst * 0.92f),
                lerp(1f, 0.5f + 0.3f * show.z[i], burst));
    }

    private static int colorOf(Show show, int i, float t, float burst, float p) {
        // Negative p means free, so the heated colour.
        if (p < 0f) {
            return heated(show, i, t, burst);
        }
        int hot = show.hot[i];
        // Dying particles keep their hot colour and fade out completely by p = 1.
        if (show.fate[i] == DIE) {
            return scaleAlpha(hot, 1f - smooth(p));
        }
        // The target colour takes over in the last 42% of the flight; p = 0.79 gives settle 0.5.
        float settle = smooth((p - 0.58f) / 0.42f);
        int col = mix(hot, show.tc[i], settle);
        // A glow of up to 16% peaks halfway, tinting towards the curse or heat ramp at 0.65, and
        // is shaded to 55% for dark targets.
        float glow = lsin((float) Math.PI * p) * 0.16f;
        if (glow > 0.004f) {
            int g = ramp(show.cur[i] ? CURSE : HEAT, 0.65f);
            if (luma(show.tc[i]) < 0.22f) {
                g = shade(g, 0.55f);
            }
            col = tint(col, g, glow);
        }
        return col;
    }

    /** Sort key: x, then y, then the index in the low 20 bits. */
    private static long key(float x, float y, int i) {
        // Quarter-pixel coordinates: x above bit 40, y offset by 2048 in bits 20–39, and the index
        // in the low 20 bits, so sorting orders by x then y and masking with 0xFFFFF recovers the
        // index; the offset keeps y from −512 up out of the x bits.
        return (long) (int) (x * 4f) << 40 | (long) (int) (y * 4f + 2048f) << 20 | i;
    }

    private static void assign(Show show, int i, Chunks c, int j, boolean curse) {
        // Sends particle i to the centre of chunk j with its colour and size, and marks it GATHER.
        show.tx[i] = c.x[j] + 0.5f * c.w[j];
        show.ty[i] = c.y[j] + 0.5f * c.h[j];
        show.tc[i] = c.c[j];
        show.w1[i] = c.w[j];
        show.h1[i] = c.h[j];
        show.cur[i] = curse;
        show.fate[i] = GATHER;
    }

    /**
     * <b>The answer arrives</b> at real time {@code t}: every pixel gets a
     * target piece of the answer or is left to die.
     */
    static void answer(Show show, Answer answer, float t) {
        // Only the first call has any effect.
        if (show.answered) return;
        show.answered = true;
        // Homing starts 0.1 show seconds after the call but not before CONV_MIN; a call at 0.15 s
        // real time with speed 1 gives max(0.95, 0.25) = 0.95.
        float start = Math.max(CONV_MIN, t * show.speed + 0.1f);
        show.answerShow = start;
        show.boxesShow = start + 0.55f;
        int rows = Math.max(0, answer.rows);
        int n = show.n;
        int srcRows = show.src.rows.length;
        // Answer pieces are tiled at the same two-thirds size as swirl squares.
        int fs = Math.max(1, Math.round(show.scale * 0.67f));
        Chunks[] targets = new Chunks[rows];
        int total = 0;
        for (int r = 0; r < rows; r++) {
            targets[r] = tile(answer.row[r], fs);
            total += targets[r].n;
        }
        // At most one ember per answer piece is added, because embers only fill pieces left empty.
        show.grow(n + total + 8);
        int cap = show.x0.length;
        // Sized to the grown capacity, so embers appended by put below have slots too.
        show.tx = new float[cap];
        show.ty = new float[cap];
        show.cs = new float[cap];
        show.cd = new float[cap];
        show.arc = new float[cap];
        show.sx = new float[cap];
        show.sy = new float[cap];
        show.w1 = new byte[cap];
        show.h1 = new byte[cap];
        show.tc = new int[cap];
        show.hot = new int[cap];
        show.fate = new byte[cap];
        show.cur = new boolean[cap];

        // each rune pixel is dealt to an answer row by its own row
        int[] lane = new int[n];
        // lane is the answer row a particle is dealt to, or -1 for none.
        Arrays.fill(lane, -1);
        for (int i = 0; i < n; i++) {
            // Only live rune rows take part; fading rows, swirl and dust keep -1, and with zero
            // answer rows nothing is dealt.
            if (show.kind[i] == RUNE && show.row[i] >= 0 && rows != 0) {
                // A hash in [0, 1) is added before scaling, so one source row spreads over the
                // answer rows it overlaps: with 2 source rows and 3 answer rows, row 1 and hash
                // 0.4 give (1.4 / 2) × 3 = 2.1, lane 2.
                lane[i] = Math.min(rows - 1,
                        (int) ((show.row[i] + hash(show.seed, i, 431)) / srcRows * rows));
            }
        }
        Ints spare = new Ints();
        for (int i = 0; i < n; i++) {
            // Every swirl piece starts as a spare that may fill an open answer piece.
            if (show.kind[i] == SWIRL) spare.add(i);
        }
        Ints[] open = new Ints[Math.max(1, rows)];
        for (int r = 0; r < rows; r++) {
            open[r] = new Ints();
            Chunks c = targets[r];
            // dark pixels pair with dark pieces, light with light
            for (int dark = 0; dark < 2; dark++) {
                // Within the row, light particles pair only with light pieces and dark (luma below
                // 0.28) only with dark.
                Ints from = new Ints();
                for (int i = 0; i < n; i++) {
                    if (lane[i] == r && (luma(show.c0[i]) < 0.28f ? 1 : 0) == dark) {
                        from.add(i);
                    }
                }
                Ints to = new Ints();
                for (int j = 0; j < c.n; j++) {
                    if ((luma(c.c[j]) < 0.28f ? 1 : 0) == dark) {
                        to.add(j);
                    }
                }
                long[] fromKeys = new long[from.n];
                long[] toKeys = new long[to.n];
                for (int j = 0; j < from.n; j++) {
                    fromKeys[j] = key(show.x0[from.v[j]], show.y0[from.v[j]], from.v[j]);
                }
                for (int j = 0; j < to.n; j++) {
                    toKeys[j] = key(c.x[to.v[j]] + 0.5f * c.w[to.v[j]],
                            c.y[to.v[j]] + 0.5f * c.h[to.v[j]], to.v[j]);
                }
                // Both sides are sorted left to right, so pairing keeps their horizontal order.
                Arrays.sort(fromKeys);
                Arrays.sort(toKeys);
                int pairs = Math.min(from.n, to.n);
                boolean[] fromUsed = new boolean[from.n];
                boolean[] toUsed = new boolean[to.n];
                for (int j = 0; j < pairs; j++) {
                    // Pairs spread evenly over the longer list: 10 particles and 4 pieces pair
                    // particles 1, 3, 6 and 8 with pieces 0 to 3; the step is at least 1, so no
                    // index repeats.
                    int a = (int) ((j + 0.5f) * from.n / pairs);
                    int b = (int) ((j + 0.5f) * to.n / pairs);
                    fromUsed[a] = true;
                    toUsed[b] = true;
                    assign(show, (int) (fromKeys[a] & 0xFFFFF), c,
                            (int) (toKeys[b] & 0xFFFFF), answer.curse[r]);
                }
                // Unpaired particles join the spare pool, and unpaired pieces stay open for this
                // row.
                for (int j = 0; j < from.n; j++) {
                    if (!fromUsed[j]) spare.add((int) (fromKeys[j] & 0xFFFFF));
                }
                for (int j = 0; j < to.n; j++) {
                    if (!toUsed[j]) open[r].add((int) (toKeys[j] & 0xFFFFF));
                }
            }
        }

        // spare pixels sorted by height, to fill the open pieces of each row
        long[] byY = new long[spare.n];
        for (int j = 0; j < spare.n; j++) {
            // Spares keyed by height in quarter pixels, with the index in the low 20 bits.
            byY[j] = (long) (int) (show.y0[spare.v[j]] * 4f) << 20 | spare.v[j];
        }
        Arrays.sort(byY);
        // Spares taken by an earlier row stay taken.
        boolean[] taken = new boolean[spare.n];
        for (int r = 0; r < rows; r++) {
            Chunks c = targets[r];
            int need = open[r].n;
            if (need == 0) continue;
            float sum = 0f;
            for (int j = 0; j < need; j++) {
                sum += c.y[open[r].v[j]] + 0.5f * c.h[open[r].v[j]];
            }
            // Each row is filled from the spares nearest to the mean height of its open pieces.
            float meanY = sum / need;
            int lo = 0;
            int hi = spare.n;
            // Binary search for the first spare whose height is not below meanY.
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if ((byY[mid] >> 20) / 4f < meanY) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            // take the free spare pixels nearest in height, above or below
            int below = lo - 1;
            int above = lo;
            Ints picked = new Ints();
            // Walks outward from there, skipping taken spares and taking the nearer side (ties go
            // to the smaller y), until enough are picked or both sides run out.
            while (picked.n < need) {
                while (below >= 0 && taken[below]) below--;
                while (above < spare.n && taken[above]) above++;
                if (below < 0 && above >= spare.n) break;
                boolean takeBelow;
                if (below < 0) {
                    takeBelow = false;
                } else if (above >= spare.n) {
                    takeBelow = true;
                } else {
                    takeBelow = meanY - (byY[below] >> 20) / 4f
                            <= (byY[above] >> 20) / 4f - meanY;
                }
                int pick;
                if (takeBelow) {
                    pick = below;
                    below--;
                } else {
                    pick = above;
                    above++;
                }
                taken[pick] = true;
                picked.add((int) (byY[pick] & 0xFFFFF));
            }
            long[] pickKeys = new long[picked.n];
            long[] openKeys = new long[need];
            for (int j = 0; j < picked.n; j++) {
                pickKeys[j] = key(show.x0[picked.v[j]], show.y0[picked.v[j]], picked.v[j]);
            }
            for (int j = 0; j < need; j++) {
                int o = open[r].v[j];
                openKeys[j] = key(c.x[o] + 0.5f * c.w[o], c.y[o] + 0.5f * c.h[o], o);
            }
            // Sorted left to right again, so the fill keeps horizontal order.
            Arrays.sort(pickKeys);
            Arrays.sort(openKeys);
            boolean[] filled = new boolean[need];
            for (int j = 0; j < picked.n; j++) {
                // picked.n is at most need, so each picked spare gets its own open piece, spread
                // evenly across them.
                int b = (int) ((j + 0.5f) * need / picked.n);
                filled[b] = true;
                assign(show, (int) (pickKeys[j] & 0xFFFFF), c,
                        (int) (openKeys[b] & 0xFFFFF), answer.curse[r]);
            }
            // pieces still empty get a new ember that rises into them
            int m = show.n;
            // Pieces stay empty only when the spares ran out.
            for (int j = 0; j < need; j++) {
                if (!filled[j]) {
                    int o = (int) (openKeys[j] & 0xFFFFF);
                    // The ember starts up to 12 scaled pixels to either side of its piece and 8 to
                    // 24 below it.
                    float ex = c.x[o] + 0.5f * c.w[o]
                            + (hash(show.seed, m, 411) - 0.5f) * 24f * show.scale / 3f;
                    float ey = c.y[o] + 0.5f * c.h[o]
                            + (8f + 16f * hash(show.seed, m, 412)) * show.scale / 3f;
                    // Colour 0 and a peel time of MAX_VALUE keep it from ever bursting, so place
                    // leaves it at its start until homing; sx and sy are the same point.
                    m = show.put(m, ex, ey, c.w[o], c.h[o], 0, Float.MAX_VALUE, EMBER, -3);
                    show.sx[m - 1] = ex;
                    show.sy[m - 1] = ey;
                    assign(show, m - 1, c, o, answer.curse[r]);
                }
            }
            // show.n grows after each row, so the next row's embers are appended past these.
            show.n = m;
        }

        float u = show.scale / 3f;
        // Latest landing time among gathering particles.
        float last = start;
        for (int i = 0; i < show.n; i++) {
            // Particles without a target die: they start fading within 0.25 s of the homing start
            // and take 0.45 s, keeping their start size.
            if (show.fate[i] == FREE) {
                show.fate[i] = DIE;
                show.cs[i] = start + 0.25f * hash(show.seed, i, 421);
                show.cd[i] = 0.45f;
                show.w1[i] = show.w0[i];
                show.h1[i] = show.h0[i];
            } else {
                // Gatherers start 0 to 0.35 s after start, 40% hashed and 60% by target x across
                // the middle 90% of the width, so the answer fills in from left to right.
                show.cs[i] = start + CONV_SPREAD
                        * (0.4f * hash(show.seed, i, 401)
                        + 0.6f * clamp01((show.tx[i] / show.w - 0.05f) / 0.9f));
                // Flights take 0.55 to 0.8 s.
                show.cd[i] = CONV_DUR_MIN + 0.25f * hash(show.seed, i, 402);
                // Arc bend of up to ±18u pixels, from smooth noise over the start position, so
                // neighbouring particles curve alike.
                show.arc[i] = (noise(show.seed + 9, show.x0[i] / (40f * u),
                        show.y0[i] / (40f * u)) - 0.5f) * 36f * u;
            }
            if (show.kind[i] == EMBER) {
                // Embers start as semi-transparent orange instead of a sampled burst colour.
                show.hot[i] = 0xB0FF8A1C;
            } else {
                float at = show.cs[i];
                // Samples the particle exactly at cs; homing only begins after cs, so this yields
                // its free position and heated colour there, which is where the flight starts.
                Show.place(show, i, at, show.o1);
                show.sx[i] = show.o1[0];
                show.sy[i] = show.o1[1];
                show.hot[i] = heated(show, i, at, show.o1[2]);
            }
            // Runs after sx and sy are set, because dying targets are measured from them.
            if (show.fate[i] == DIE) {
                // dying pixels drift up and away
                show.tx[i] = show.sx[i] + (hash(show.seed, i, 422) - 0.5f) * 10f * u;
                // Drifts up 18 to 40 scaled pixels and up to 5 to either side.
                show.ty[i] = show.sy[i] - (18f + 22f * hash(show.seed, i, 423)) * u;
            } else {
                // Only gatherers extend the end.
                last = Math.max(last, show.cs[i] + show.cd[i]);
            }
        }
        // The end is the last landing plus TAIL, but at least 0.55 s after the backdrop starts
        // fading.
        show.endShow = Math.max(last + TAIL, show.boxesShow + 0.55f);
    }

    static float boxesAt(Show show) {
        // Show seconds divided by speed give real seconds; both stay near Float.MAX_VALUE until
        // answer runs.
        return show.boxesShow / show.speed;
    }

    static float endAt(Show show) {
        return show.endShow / show.speed;
    }

    /** <b>Paint the frame</b> at real time {@code t} into {@code px}. */
    static void paint(Show show, float t, int[] px) {
        // Real time to show seconds.
        float s = t * show.speed;
        // Cleared to transparent; the backdrop then writes every cell of its grid.
        Arrays.fill(px, 0);
        // Once answered, the backdrop fades out over 0.5 s from boxesShow.
        paintBackdrop(show, s, px,
                show.answered ? 1f - smooth((s - show.boxesShow) / 0.5f) : 1f);
        // Trails are drawn only for pieces that moved more than 0.9u pixels over TRAIL.
        float trailGap = 0.9f * show.scale / 3f;
        // layers: backdrop pieces, then fading rune rows, then the rune
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < show.n; i++) {
                // Layer 0 is everything not from the rune (embers included), 1 the fading rows, 2
                // the live rune, so the rune paints on top.
                if ((show.kind[i] != RUNE ? 0 : show.row[i] < 0 ? 1 : 2) == layer) {
                    paintPiece(show, i, s, px, trailGap);
                }
            }
        }
        paintVignette(show, s, px);
    }

    private static void paintPiece(Show show, int i, float t, int[] px, float trailGap) {
        byte k = show.kind[i];
        // Embers appear only once their flight begins.
        if (k == EMBER && t <= show.cs[i]) return;
        float[] at = show.o1;
        float[] back = show.o2;
        Show.place(show, i, t, at);
        float burst = at[2];
        float p = at[3];
        // Free swirl and dust pieces stay hidden until they peel; until then the backdrop shows
        // their colour.
        if (p < 0f && burst <= 0f && (k == SWIRL || k == DUST)) return;
        int col = colorOf(show, i, t, burst, p);
        // Nearly invisible colours are skipped.
        if (col >>> 24 < 4) return;
        int bw = show.w0[i];
        int bh = show.h0[i];
        // While homing, the size blends from start to target with the eased progress.
        if (p >= 0f) {
            float e = smooth(p);
            bw = Math.round(lerp(bw, show.w1[i], e));
            bh = Math.round(lerp(bh, show.h1[i], e));
        }
        float x = at[0];
        float y = at[1];
        // two fading copies behind fast pieces
        if (p < 0f ? burst > 0.05f : p < 0.93f) {
            // Trail copies 0.04 and 0.08 s back at 42% and 20% alpha, drawn only when the
            // Manhattan distance over the first gap exceeds trailGap.
            Show.place(show, i, t - TRAIL, back);
            if (Math.abs(x - back[0]) + Math.abs(y - back[1]) > trailGap) {
                rect(px, show.w, show.h, back[0] - 0.5f * bw + 0.5f,
                        back[1] - 0.5f * bh + 0.5f, bw, bh, scaleAlpha(col, 0.42f));
                Show.place(show, i, t - 0.08f, back);
                rect(px, show.w, show.h, back[0] - 0.5f * bw + 0.5f,
                        back[1] - 0.5f * bh + 0.5f, bw, bh, scaleAlpha(col, 0.2f));
            }
        }
        // glow around light rune pieces
        if (k == RUNE && p < 0f && burst > 0.02f && col >>> 24 > 200
                && luma(show.c0[i]) >= 0.28f) {
            // Heat-coloured rectangle one pixel larger on every side, behind a light rune piece,
            // with alpha growing with burst up to 20%.
            int halo = scaleAlpha(ramp(HEAT, 0.22f), 0.2f * burst);
            rect(px, show.w, show.h, x - 0.5f * bw - 0.5f, y - 0.5f * bh - 0.5f,
                    bw + 2, bh + 2, halo);
        }
        // The half-pixel offsets make rect's floor round the centre to the nearest top-left pixel.
        rect(px, show.w, show.h, x - 0.5f * bw + 0.5f, y - 0.5f * bh + 0.5f, bw, bh, col);
    }

    /** <b>The deep backdrop colour of one cell</b>, dithered between ramp stops. */
    private static int deepColor(Show show, int x, int y, float t) {
        // v runs from near 0 at the top to near 1 at the bottom, pushing brighter stops towards
        // the bottom.
        float v = (y + 0.5f) / show.gh;
        // The level scales from half to full over the first 1.5 s.
        float grow = 0.5f + 0.5f * smooth(t / 1.5f);
        // Two noise layers sampled at y + 16t and y + 26t, so the pattern moves up the screen,
        // plus the vertical bias; the sum is stretched, shifted, clamped, raised to 1.35 and
        // mapped to 0–6.
        float level = (float) Math.pow(clamp01((0.55f * noise(show.seed + 11, x / 22f,
                (y + 16f * t) / 10f)
                + 0.12f * noise(show.seed + 17, x / 12f, (y + 26f * t) / 6f)
                + 0.6f * (float) Math.pow(v, 1.4)) * 1.25f - 0.18f), 1.35)
                * grow * (DEEP.length - 1);
        int band = (int) level;
        // Ordered dither between band and band + 1: level 2.3 in a cell with threshold 0.78 stays
        // on band 2.
        int up = level - band > bayer(x, y) ? 1 : 0;
        // min keeps band + 1 inside the table at the top level.
        return 0xFF000000 | DEEP[Math.min(band + up, DEEP.length - 1)];
    }

    private static void paintBackdrop(Show show, float t, int[] px, float fade) {
        int w = show.w;
        int s = show.scale;
        Source g = show.src;
        // the deep cells are recomputed twenty times a show second
        int step = (int) (t * 20f);
        // Allocated on first paint and refilled only when the 1/20 s step changes, so frames
        // within one step reuse it.
        if (show.deepCells == null) {
            show.deepCells = new int[show.gw * show.gh];
        }
        if (step != show.deepStep) {
            show.deepStep = step;
            for (int y = 0; y < show.gh; y++) {
                for (int x = 0; x < show.gw; x++) {
                    // Uses the step's time, not t, so every frame in a step agrees.
                    show.deepCells[y * show.gw + x] = deepColor(show, x, y, step / 20f);
                }
            }
        }
        for (int y = 0; y < show.gh; y++) {
            for (int x = 0; x < show.gw; x++) {
                int i = y * show.gw + x;
                // A cell shows its source colour (its top-left pixel) until its peel time plus a
                // dithered 0 to 0.2 s, then the deep colour.
                int c = t < show.peelAt[i] + 0.2f * bayer(x, y)
                        ? g.backdrop[y * s * w + x * s]
                        : show.deepCells[i];
                // Alpha is scaled only while fading.
                if (fade < 1f) {
                    c = scaleAlpha(c, fade);
                }
                // Direct writes without compositing, since the backdrop is the bottom layer.
                for (int dy = 0; dy < s; dy++) {
                    int line = (y * s + dy) * w + x * s;
                    for (int dx = 0; dx < s; dx++) {
                        px[line + dx] = c;
                    }
                }
            }
        }
    }

    private static void paintVignette(Show show, float t, int[] px) {
        // Strength rises to 0.55 over the first 0.5 s.
        float strength = smooth(t / 0.5f) * 0.55f;
        if (show.answered) {
            // After the answer it fades out, reaching zero at boxesShow + 0.25.
            strength *= 1f - smooth((t - show.boxesShow + 0.25f) / 0.5f);
        }
        if (strength <= 0.01f) return;
        int w = show.w;
        int h = show.h;
        // Built once per show for its w by h size.
        if (show.vignette == null) {
            show.vignette = new float[w * h];
            for (int y = 0; y < h; y++) {
                float dy = Math.abs(y + 0.5f - h / 2f) / (h / 2f);
                for (int x = 0; x < w; x++) {
                    float d = Math.max(Math.abs(x + 0.5f - w / 2f) / (w / 2f), dy);
                    // Cube of the normalised Chebyshev distance from the centre: near 0 in the
                    // middle and 1 at the border, so mostly the edges darken; an edge pixel at
                    // full strength keeps 45% of each channel.
                    show.vignette[y * w + x] = d * d * d;
                }
            }
        }
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Transparent pixels stay untouched.
            if (c >>> 24 != 0) {
                float f = 1f - strength * show.vignette[i];
                px[i] = (c & 0xFF000000) | (int) (channel(c, 16) * f) << 16
                        | (int) (channel(c, 8) * f) << 8
                        | (int) (channel(c, 0) * f);
            }
        }
    }

    /** <b>Runs a few throwaway shows once</b>, so the code is warm before use. */
    static synchronized void warmUp() {
        if (warmed) return;
        warmed = true;
        // Three shows with different seeds, the last at double speed, each painted at about 30
        // frames per second until its end.
        for (int i = 0; i < 3; i++) {
            Source source = new Source();
            source.scale = 3;
            source.w = 312;
            source.h = 120;
            source.seed = 7 + i;
            source.backdrop = new int[source.w * source.h];
            Arrays.fill(source.backdrop, 0xFF3A0008);
            RuneRow row = new RuneRow();
            row.top = 40;
            row.height = 30;
            row.cells = new Pix[13];
            for (int c = 0; c < 13; c++) {
                row.cells[c] = new Pix(60);
                for (int y = 0; y < 14; y++) {
                    for (int x = 0; x < 8; x++) {
                        if (hash(c, x, y) < 0.4f) {
                            row.cells[c].add(60 + c * 14 + x, 50 + y, 0xFFFF8A94);
                        }
                    }
                }
            }
            source.rows = new RuneRow[]{row};
            Answer answer = new Answer();
            answer.rows = 3;
            answer.curse = new boolean[]{false, false, true};
            answer.row = new Pix[3];
            for (int r = 0; r < 3; r++) {
                answer.row[r] = new Pix(300);
                for (int y = 0; y < 12; y++) {
                    for (int x = 0; x < 200; x++) {
                        if (hash(r * 20, x, y) < 0.3f) {
                            answer.row[r].add(40 + x, 10 + r * 40 + y, -1);
                        }
                    }
                }
            }
            Show show = start(source, i == 2 ? 2f : 1f);
            answer(show, answer, 0.15f);
            int[] px = new int[source.w * source.h];
            for (float t = 0f; t < endAt(show); t += 0.033333335f) {
                paint(show, t, px);
            }
        }
    }
}
