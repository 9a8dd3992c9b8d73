// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

// Every character is WIDTH wide and a line is 9 high; glyphs are plain quads on one render type.
public class Font {
    public static final int WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((codepoint, style) -> WIDTH);

    /**
     * Each character counts WIDTH here, whereas the game's Font adds up each glyph's own advance,
     * so two strings of equal length can measure differently there.
     */
    public int width(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            if (!Character.isLowSurrogate(c)) n++;
        }
        return n * WIDTH;
    }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((index, style, codepoint) -> { n[0]++; return true; });
        return n[0] * WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / WIDTH));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY))
            out.add(FormattedCharSequence.forward(line.getString(), Style.EMPTY));
        return out;
    }

    public StringSplitter getSplitter() { return splitter; }

    /**
     * Shadow and background are ignored and only a plain box of the text's width is kept, whereas
     * the game lays out every glyph and its shadow.
     */
    public PreparedText prepareText(String text, float x, float y, int color, boolean shadow, int background) {
        return new Prepared(x, y, width(text), color);
    }

    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean shadow,
            boolean includeEmpty, int background) {
        return new Prepared(x, y, width(text), color);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    public interface GlyphVisitor {
        default void acceptRenderable(TextRenderable renderable) {}
    }

    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    // One quad per character cell.
    private record Prepared(float x, float y, int width, int color) implements PreparedText {
        @Override
        public void visit(GlyphVisitor visitor) {
            for (int cx = 0; cx < width; cx += WIDTH)
                visitor.acceptRenderable(new TextRenderable.Glyph(x + cx, y, x + cx + WIDTH, y + 8, color));
        }
    }
}
