package com.melvinia.screen;

import com.melvinia.client.render.TextInk;
import com.melvinia.util.AffixMark;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Lays out the affix rune + name for drawing. Client-only. */
public final class AffixMarkRender {

    private AffixMarkRender() {}

    /**
     * Draws {@code prefix glyph suffix} centred within {@code width} minus
     * {@code inset}, starting at {@code left}, at text-y {@code textY},
     * shortening {@code suffix} when the line would not fit. The glyph keeps
     * its own hue ({@link AffixMark#rgb}).
     *
     * @param scale  pose scale applied to every piece
     * @param shadow whether the text is drawn with a shadow
     */
    public static void drawCentered(GuiGraphicsExtractor g, Font font, String key,
                                    String prefix, String suffix, int rarityRgb,
                                    float left, float width, float inset,
                                    float textY, float scale, boolean shadow) {
        for (Piece piece : layoutCentered(font, key, prefix, suffix, rarityRgb,
                                          left, width, inset, scale)) {
            drawPiece(g, font, piece.text(), piece.color(), piece.x(), textY, scale,
                      shadow);
        }
    }

    /** One run of a laid-out affix line: the string, its colour and where it starts. */
    public record Piece(String text, int color, float x) {}

    /**
     * Where {@link #drawCentered} would put each run, without drawing. The
     * widths are the same {@code Font.width} the draw path uses.
     */
    public static List<Piece> layoutCentered(Font font, String key, String prefix,
                                             String suffix, int rarityRgb, float left,
                                             float width, float inset, float scale) {
        // A null prefix or suffix is treated as empty and adds no piece.
        String pre = prefix == null ? "" : prefix;
        String suf = suffix == null ? "" : suffix;

        String glyph = AffixMark.glyph(key);
        String preS = pre.isEmpty() ? "" : pre + " ";
        String glyphS = glyph.isEmpty() ? "" : glyph + " ";

        // The mark is a fixed width; the name is what shrinks to stay in the slot.
        float headW = (font.width(preS) + font.width(glyphS)) * scale;
        // The six pixels act as a fixed margin on top of the inset.
        float avail = width - 6f - inset;
        // Each pass cuts four characters and appends "..", a net loss of two. For example,
        // "Sharpness" becomes "Sharp..", then "Sha..", then "S..". Prefix and glyph never shrink,
        // so a long prefix can still overflow.
        while (headW + font.width(suf) * scale > avail && suf.length() > 3) {
            suf = suf.substring(0, suf.length() - 4) + "..";
        }

        // Centres within width minus inset. When the line is still too wide, x lands left of left.
        float x = left + (width - inset - (headW + font.width(suf) * scale)) / 2f;

        List<Piece> pieces = new ArrayList<>(3);
        if (!preS.isEmpty()) pieces.add(new Piece(preS, rarityRgb, x));
        x += font.width(preS) * scale;
        if (!glyphS.isEmpty())
            pieces.add(new Piece(glyphS, 0xFF000000 | AffixMark.rgb(key), x));
        x += font.width(glyphS) * scale;
        if (!suf.isEmpty()) pieces.add(new Piece(suf, rarityRgb, x));
        return pieces;
    }

    /**
     * Returns the x just past the text. drawCentered ignores this value.
     */
    private static float drawPiece(GuiGraphicsExtractor g, Font font, String text,
                                    int argb, float x, float textY, float scale,
                                    boolean shadow) {
        if (!text.isEmpty()) {
            g.pose().pushMatrix();
            g.pose().translate(x, textY);
            g.pose().scale(scale, scale);
            g.text(font, text, 0, 0, TextInk.opaque(argb), shadow);
            g.pose().popMatrix();
        }
        return x + font.width(text) * scale;
    }
}
