package com.melvinia.reveal;

import com.melvinia.sigil.InkPalette;

/** Colours shared by the reveal's overlays. */
public final class RevealColors {
    private RevealColors() {}

    /** Numen colour, taken from the ink palette's tint 2 without alpha. */
    public static final int NUMEN = InkPalette.tint(2) & 0x00FFFFFF;
    /**
     * Colours are 0xRRGGBB with a zero alpha byte.
     */
    public static final int NUMEN_DIM = 0x003D0124;
    public static final int NUMEN_PALE = 0x00B59FAE;

    /**
     * Channel as 0..1, e.g. red(0x3FE0E4) = 0x3F / 255, about 0.247.
     */
    public static float red(int rgb) {
        return ((rgb >> 16) & 0xFF) / 255.0f;
    }

    public static float green(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255.0f;
    }

    public static float blue(int rgb) {
        return (rgb & 0xFF) / 255.0f;
    }

    /** Tints for invisible entities and structure sites. */
    public static final int INVISIBLE = 0x00E6E6F2;
    public static final int METEORITE = 0x00FF9A3C;
    public static final int FRACTURE = 0x00E04C4C;
    public static final int ANCIENT_CITY = 0x0038C8C8;

    /** Colour for mob energy readings. */
    public static final int MOB_ENERGY = 0x3FE0E4;
}
