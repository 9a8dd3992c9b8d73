// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

// Breaks text into lines no wider than a width, at spaces where it can.
public class StringSplitter {
    private final WidthProvider widths;

    public StringSplitter(WidthProvider widths) { this.widths = widths; }

    public float stringWidth(String text) {
        float w = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1))
            w += widths.getWidth(text.codePointAt(i), Style.EMPTY);
        return w;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        return splitLines(text.getString(), maxWidth, style);
    }

    /**
     * The style argument and any styles in the text are dropped here, so each line is plain text.
     * Minecraft's splitter keeps each line's styling.
     */
    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (stringWidth(rest) > maxWidth && rest.length() > 1) {
                int fit = 1;
                while (fit < rest.length() && stringWidth(rest.substring(0, fit + 1)) <= maxWidth) fit++;
                int cut = rest.lastIndexOf(' ', fit);
                if (cut <= 0) cut = fit;
                out.add(FormattedText.of(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            out.add(FormattedText.of(rest));
        }
        return out;
    }

    public interface WidthProvider {
        float getWidth(int codepoint, Style style);
    }
}
