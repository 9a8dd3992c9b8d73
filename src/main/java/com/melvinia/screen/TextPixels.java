/*
 * Captures a rectangle of GUI drawing as a list of visible pixels and rearranges those pixels for
 * later use. capture converts the GUI-unit rectangle to screen pixels using the rounded GUI scale,
 * hands the drawing to GuiPicture.draw, and turns the returned ARGB buffer into a Pixels record
 * through read. split then divides one Pixels set into several by nearest vertical band, and moved
 * shifts a set up or down. The Pixels arrays may be longer than count, so every loop is bounded by
 * count rather than array length.
 */
package com.melvinia.screen;

import com.melvinia.client.render.GuiPicture;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class TextPixels {

    record Pixels(int[] x, int[] y, int[] argb, int count) {
        static final Pixels NONE = new Pixels(new int[0], new int[0], new int[0], 0);
    }

    private TextPixels() {}

    /**
     * The done callback gets Pixels.NONE without drawing when the scaled size is zero or negative;
     * otherwise it gets the result through GuiPicture's callback, with coordinates relative to the
     * captured rectangle in screen pixels.
     */
    static void capture(int x, int y, int width, int height,
            Consumer<GuiGraphicsExtractor> draw,
            Consumer<Pixels> done) {
        int scale = Math.round(Minecraft.getInstance().getWindow().getGuiScale());
        int pixelWidth = width * scale;
        int pixelHeight = height * scale;
        if (pixelWidth <= 0 || pixelHeight <= 0) {
            done.accept(Pixels.NONE);
            return;
        }
        GuiPicture.draw(x, y, width, height, scale, draw, argb -> done.accept(read(argb, pixelWidth, pixelHeight)));
    }

    /**
     * Assigns each pixel to the band whose rows [start, start + size - 1] are nearest its y, with
     * distance zero inside a band and ties going to the lower index; for example, with starts {0,
     * 10} and size 8, y = 9 is 2 from band 0 and 1 from band 1, so it goes to band 1. Needs at
     * least one start whenever there are pixels. A counting pass sizes each output exactly, and a
     * second pass fills them, keeping the input order within each group.
     */
    static Pixels[] split(Pixels pixels, int[] starts, int size) {
        int[] group = new int[pixels.count()];
        int[] counts = new int[starts.length];

        for (int p = 0; p < pixels.count(); p++) {
            int py = pixels.y()[p];
            int best = 0;
            int bestDist = Integer.MAX_VALUE;
            for (int g = 0; g < starts.length; g++) {
                int dist = py < starts[g] ? starts[g] - py
                        : py >= starts[g] + size ? py - (starts[g] + size - 1) : 0;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = g;
                }
            }
            group[p] = best;
            counts[best]++;
        }

        Pixels[] result = new Pixels[starts.length];
        int[][] xs = new int[starts.length][];
        int[][] ys = new int[starts.length][];
        int[][] argbs = new int[starts.length][];
        for (int g = 0; g < starts.length; g++) {
            xs[g] = new int[counts[g]];
            ys[g] = new int[counts[g]];
            argbs[g] = new int[counts[g]];
        }
        int[] fill = new int[starts.length];
        for (int p = 0; p < pixels.count(); p++) {
            int g = group[p];
            int at = fill[g]++;
            xs[g][at] = pixels.x()[p];
            ys[g][at] = pixels.y()[p];
            argbs[g][at] = pixels.argb()[p];
        }
        for (int g = 0; g < starts.length; g++) {
            result[g] = new Pixels(xs[g], ys[g], argbs[g], counts[g]);
        }
        return result;
    }

    /**
     * Only y is rebuilt; the result shares the x and color arrays with the input.
     */
    static Pixels moved(Pixels pixels, int offset) {
        int[] ys = new int[pixels.count()];
        for (int p = 0; p < pixels.count(); p++) {
            ys[p] = pixels.y()[p] + offset;
        }
        return new Pixels(pixels.x(), ys, pixels.argb(), pixels.count());
    }

    /**
     * Pixels with alpha below 8 are dropped. The source is read with red in the low byte and blue
     * in bits 16 to 23, then repacked as ARGB. Partly transparent channels are scaled by 255 /
     * alpha and capped at 255, so red 64 at alpha 128 becomes 127. The arrays start at 256 entries
     * and double when full.
     */
    private static Pixels read(int[] argb, int width, int height) {
        int[] xs = new int[256];
        int[] ys = new int[256];
        int[] colors = new int[256];
        int count = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int src = argb[row * width + col];
                int alpha = src >>> 24;
                if (alpha < 8) {
                    continue;
                }
                int red = src & 255;
                int green = (src >> 8) & 255;
                int blue = (src >> 16) & 255;
                if (alpha < 255) {
                    blue = Math.min(255, blue * 255 / alpha);
                    green = Math.min(255, green * 255 / alpha);
                    red = Math.min(255, red * 255 / alpha);
                }
                if (count == xs.length) {
                    xs = Arrays.copyOf(xs, count * 2);
                    ys = Arrays.copyOf(ys, count * 2);
                    colors = Arrays.copyOf(colors, count * 2);
                }
                xs[count] = col;
                ys[count] = row;
                colors[count] = alpha << 24 | red << 16 | green << 8 | blue;
                count++;
            }
        }
        return new Pixels(xs, ys, colors, count);
    }

}
