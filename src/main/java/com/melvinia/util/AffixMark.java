package com.melvinia.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** The glyph and colour every affix wears, where it is shown. An affix key with no
 *  glyph gets no mark and the default white colour. */
public final class AffixMark {

    public static final int WARP_RGB = 0xC085F8;
    public static final int ECHO_RGB = 0x35C7D8;

    private AffixMark() {}

    public static String glyph(String key) {
        // glyph and rgb must name the same keys, or a key gets a mark in the wrong colour or a
        // colour with no mark.
        return "warped".equals(key) ? "\u25C8" : "echoed".equals(key) ? "\u25C9" : "";
    }

    public static int rgb(String key) {
        return "warped".equals(key) ? WARP_RGB : "echoed".equals(key) ? ECHO_RGB : 0xFFFFFF;
    }

    /** The mark as its own piece, the glyph in its colour and the trailing space with it, ready
     *  to be set at the head of a line, or null for a key with no glyph. */
    public static Component markText(String key) {
        String glyph = glyph(key);
        // An empty glyph means no mark, so callers must handle the null.
        if (glyph.isEmpty()) return null;
        // The trailing space sits inside the coloured piece, so the text after it needs no
        // separator of its own.
        return Component.literal(glyph + " ").setStyle(
                Style.EMPTY.withColor(rgb(key)));
    }
}
