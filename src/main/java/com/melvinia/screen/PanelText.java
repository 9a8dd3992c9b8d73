/*
 * Draws text at 0.8 scale by pushing the pose matrix, translating to x and y, scaling, drawing at
 * the origin and popping again. Callers therefore give unscaled positions, and the scale never
 * leaks into later drawing. The overloads differ only in whether they take a String, an italic
 * String, an icon with text, or a prepared Component. width and wrap support layout: width reports
 * the scaled size, while wrap measures with the unscaled font width.
 */
package com.melvinia.screen;

import com.melvinia.client.render.TextInk;
import com.melvinia.util.Icons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Panel text drawn at a reduced scale with opaque ink.
 */
public final class PanelText {
    public static final float SCALE = 0.8f;

    private PanelText() {
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int colour) {
        draw(graphics, font, text, x, y, colour, false);
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int colour, boolean shadow) {
        graphics.pose().pushMatrix();
        // The translation comes before the scale, so x and y are not shrunk and the text scales
        // about its top-left corner.
        graphics.pose().translate((float) x, (float) y);
        graphics.pose().scale(SCALE, SCALE);
        graphics.text(font, text, 0, 0, TextInk.opaque(colour), shadow);
        graphics.pose().popMatrix();
    }

    /** Scaled italic text. */
    public static void drawItalic(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int colour) {
        graphics.pose().pushMatrix();
        graphics.pose().translate((float) x, (float) y);
        graphics.pose().scale(SCALE, SCALE);
        graphics.text(font, Component.literal(text)
                .withStyle(style -> style.withItalic(true)), 0, 0,
                TextInk.opaque(colour), false);
        graphics.pose().popMatrix();
    }

    /** Icon then text at the same scale. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, Icons.Icon icon,
                            String text, int x, int y, int colour) {
        draw(graphics, font, Icons.line(icon, text), x, y, colour);
    }

    public static void drawItalic(GuiGraphicsExtractor graphics, Font font, Icons.Icon icon,
                                  String text, int x, int y, int colour) {
        // Only the text after the icon is italic; the icon component keeps its own style.
        draw(graphics, font, Component.empty()
                .append(Icons.of(icon))
                .append(Component.literal(" " + text)
                        .withStyle(style -> style.withItalic(true))), x, y, colour);
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, Component text,
                            int x, int y, int colour) {
        graphics.pose().pushMatrix();
        graphics.pose().translate((float) x, (float) y);
        graphics.pose().scale(SCALE, SCALE);
        graphics.text(font, text, 0, 0, TextInk.opaque(colour), false);
        graphics.pose().popMatrix();
    }

    /** Text width at draw scale. */
    public static int width(Font font, String text) {
        // The result is truncated, so an unscaled width of 51 gives 40 (40.8 rounded down).
        return (int) (font.width(text) * SCALE);
    }

    /**
     * Greedy word wrap on spaces against {@code maxWidth}, measured with the
     * unscaled font width.
     */
    public static List<String> wrap(String text, Font font, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // A word wider than maxWidth still goes on a line by itself. Empty text splits to one
        // empty word, which leaves line empty, so the result is an empty list.
        for (String word : text.split(" ")) {
            if (line.length() == 0) line.append(word);
            else if (font.width(line + " " + word) <= maxWidth)
                line.append(' ').append(word);
            else {
                lines.add(line.toString());
                line = new StringBuilder(word);
            }
        }
        // Flushes the last line, which the loop only emits when the next word overflows.
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }
}
