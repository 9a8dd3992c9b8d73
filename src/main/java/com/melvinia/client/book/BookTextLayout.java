package com.melvinia.client.book;

import com.melvinia.book.BookText;
import com.melvinia.client.render.TextInk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Flows a token list into lines and runs, then draws a slice of lines.
 */
public final class BookTextLayout {
    public static final int LINE_H = 9;

    /** The hanging indent a bulleted paragraph wraps to. */
    private static final int BULLET_INDENT = 8;

    /** A run of text drawn left to right in one style. */
    public record Run(int x, int y, int w, String text, BookText.Style style) {}

    /**
     * Run y is in pixels from the top of the text; drawing selects lines by comparing it against
     * first * LINE_H.
     */
    private final List<Run> runs = new ArrayList<>();
    private final int height;
    private final int lineCount;

    /**
     * Flow the tokens into the given width. Words longer than a line are
     * cut; breaks start a fresh line.
     */
    public BookTextLayout(Font font, List<BookText.Token> tokens, int wrap) {
        int x = 0;
        int y = 0;
        int indent = 0;
        int hang = 0;
        // Every space advances by this one width, whatever its style.
        int space = font.width(" ");
        boolean atStart = true; // nothing emitted on this line yet

        StringBuilder run = new StringBuilder();
        BookText.Style runStyle = BookText.Style.PLAIN;
        int runX = 0;

        for (int i = 0; i < tokens.size(); i++) {
            BookText.Token token = tokens.get(i);

            if (token instanceof BookText.Break br) {
                flushRun(font, runs, run, runStyle, runX, y);
                // A paragraph break leaves one blank line: y moves 18 instead of 9.
                y += LINE_H * (br.paragraph() ? 2 : 1);
                // Also clears any bullet indent, so a bullet lasts only until the next break.
                x = indent = hang = 0;
                atStart = true;
                continue;
            }

            if (token instanceof BookText.Bullet) {
                // the dot hangs in the indent; the paragraph wraps under it
                x = indent = hang = BULLET_INDENT;
                // The dot goes straight into runs at x 0; atStart stays true, so a space right
                // after it is dropped.
                runs.add(new Run(0, y, font.width("\u2022"), "\u2022", BookText.Style.PLAIN));
                continue;
            }

            if (token instanceof BookText.Space sp) {
                if (atStart) continue; // no leading blanks on a line
                // a space in a different style ends the current run
                if (run.length() > 0 && sp.style().equals(runStyle)) {
                    run.append(' ');
                } else {
                    flushRun(font, runs, run, runStyle, runX, y);
                }
                // x moves even when the space was not appended, so the next run starts past the
                // gap.
                x += space;
                continue;
            }

            if (!(token instanceof BookText.Word word)) continue;

            // at the start of a group of adjacent words, wrap first if the
            // whole group overflows here but would fit on a fresh line
            if (i == 0 || !(tokens.get(i - 1) instanceof BookText.Word)) {
                int whole = 0;
                for (int j = i; j < tokens.size()
                        && tokens.get(j) instanceof BookText.Word w; j++) whole += font.width(w.text());
                // Wraps only if the group fits on a fresh line; a longer group is left to be cut
                // below.
                if (!atStart && whole <= wrap - indent && x + whole > wrap) {
                    flushRun(font, runs, run, runStyle, runX, y);
                    y += LINE_H;
                    // After a wrap, indent becomes hang, so lines under a bullet keep its 8
                    // pixels.
                    x = indent = hang;
                }
            }

            // punctuation straight after a word never wraps on its own
            boolean clings = i > 0 && tokens.get(i - 1) instanceof BookText.Word
                    && word.text().chars().allMatch(c -> ".,:;!?)]}\"'".indexOf(c) >= 0);

            String rest = word.text();
            while (!rest.isEmpty()) {
                String chunk = rest;
                int cw = font.width(rest);
                // longer than any line gets: cut it
                if (cw > wrap - indent) {
                    // On a fresh line the whole width past the indent is available; mid-line only
                    // what is left after x.
                    chunk = cut(font, rest, atStart ? wrap - indent : wrap - x, atStart);
                    // Empty only when not on a fresh line; cut then always returns at least one
                    // character, so this loop always advances.
                    if (chunk.isEmpty()) {
                        // nothing fits the remaining room; take a fresh line
                        flushRun(font, runs, run, runStyle, runX, y);
                        y += LINE_H;
                        x = indent = hang;
                        atStart = true;
                        continue;
                    }
                    cw = font.width(chunk);
                } else if (!atStart && x + cw > wrap && !clings) {
                    // A clinging word is never moved alone; it may run past wrap instead.
                    flushRun(font, runs, run, runStyle, runX, y);
                    y += LINE_H;
                    x = indent = hang;
                }
                // a change of style starts a run of its own
                if (run.length() == 0 || !word.style().equals(runStyle)) {
                    flushRun(font, runs, run, runStyle, runX, y);
                    runStyle = word.style();
                    // A new run starts where its first chunk is drawn.
                    runX = x;
                }
                run.append(chunk);
                x += cw;
                atStart = false;
                rest = rest.substring(chunk.length());
            }
        }

        flushRun(font, runs, run, runStyle, runX, y);
        // For example, text ending on the third line has y 18, height 27 and three lines. No
        // tokens gives 0, but tokens that produce nothing still count one line.
        height = tokens.isEmpty() ? 0 : y + LINE_H;
        lineCount = height / LINE_H;
    }

    private static String cut(Font font, String word, int room, boolean fresh) {
        // prefer the longest prefix ending in a separator that still fits
        for (int i = word.length() - 1; i > 0; i--) {
            // i stays above 0, so the prefix is never empty and keeps its trailing separator, as
            // "a/" from "a/b".
            if ("/.:_-".indexOf(word.charAt(i - 1)) >= 0 && font.width(word.substring(0, i)) <= room) {
                return word.substring(0, i);
            }
        }
        if (!fresh) return ""; // not on a fresh line: move on to the next one
        // on a fresh line take as many characters as fit, at least one
        int fit = 1;
        while (fit < word.length() && font.width(word.substring(0, fit + 1)) <= room) fit++;
        // fit starts at 1, so even a character wider than room is taken.
        return word.substring(0, fit);
    }

    private static void flushRun(Font font, List<Run> runs, StringBuilder sb, BookText.Style style, int x, int y) {
        if (sb.length() == 0) return;
        String text = sb.toString();
        // trailing blanks are not part of the run
        while (text.endsWith(" ")) text = text.substring(0, text.length() - 1);
        // A run of only blanks is dropped, but the builder is still cleared.
        if (!text.isEmpty()) runs.add(new Run(x, y, font.width(text), text, style));
        sb.setLength(0);
    }

    public int lines() {
        return lineCount;
    }

    /** The {@code minecraft:alt} font, used to draw lines as runes. */
    private static final FontDescription RUNIC = new FontDescription.Resource(Identifier.fromNamespaceAndPath("minecraft", "alt"));

    /** The visible lines drawn in the runic font, in the soft ink. */
    public void drawRunic(GuiGraphicsExtractor graphics, Font font, int x, int y, int first, int count) {
        // Pixel window of the visible lines: first 2 and count 3 give 18 to 45, lines 2 to 4.
        int lo = first * LINE_H;
        int hi = (first + count) * LINE_H;
        for (Run run : runs) {
            if (run.y() < lo || run.y() >= hi) continue;
            Component line = Component.literal(run.text())
                    .withStyle(s -> s.withFont(RUNIC));
            // Every run uses this one colour, equal to INK_SOFT, whatever its style or hover
            // state.
            graphics.text(font, line, x + run.x(), y + run.y() - lo, 0xFF7A6A52, false);
        }
    }

    /**
     * Paint the visible lines. Links are underlined and change ink while
     * the cursor is over one.
     */
    public void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int first, int count, int mouseX, int mouseY) {
        int lo = first * LINE_H;
        int hi = (first + count) * LINE_H;
        Run hover = hit(x, y, first, count, mouseX, mouseY);
        for (Run run : runs) {
            if (run.y() < lo || run.y() >= hi) continue;
            int ink = switch (run.style().ink()) {
                case NAME -> BookSheet.INK_NAME;
                // Hovering any run of a link lights every run with the same target, such as a link
                // split across lines.
                case LINK -> hover != null && sameTarget(hover, run)
                        ? BookSheet.INK_LINK_HOT : BookSheet.INK_LINK;
                default -> BookSheet.INK_BODY;
            };
            int py = y + run.y() - lo;
            graphics.text(font, Component.literal(run.text()), x + run.x(), py, TextInk.opaque(ink), false);
            if (run.style().ink() == BookText.Ink.LINK) {
                // The underline is the last pixel row of the line, in the same ink as the text.
                graphics.fill(x + run.x(), py + LINE_H - 1, x + run.x() + run.w(), py + LINE_H, ink);
            }
        }
    }

    /** Two runs are the same span if they name the same place to go. */
    private static boolean sameTarget(Run a, Run b) {
        // A run without a link never matches, not even another run without one.
        return a.style().link() != null && a.style().link().equals(b.style().link());
    }

    /** The interactive run under a pixel, or null. */
    @Nullable
    public Run hit(int x, int y, int first, int count, int mouseX, int mouseY) {
        int lo = first * LINE_H;
        int hi = (first + count) * LINE_H;
        for (Run run : runs) {
            // Only interactive runs on visible lines are hit; the first match in run order wins.
            if (!run.style().interactive() || run.y() < lo || run.y() >= hi) continue;
            int rx = x + run.x();
            int ry = y + run.y() - lo;
            if (mouseX >= rx && mouseX < rx + run.w() && mouseY >= ry && mouseY < ry + LINE_H) {
                return run;
            }
        }
        return null;
    }
}
