package com.melvinia.sigil;

/**
 * Ink colors: tints for in-world glows and swatches for the screen, plus the
 * rite block's own fixed colors.
 */
public final class InkPalette {
    private InkPalette() {}

    /** The inks' glow tints, ARGB. */
    private static final int[] TINTS =
            {0xFFC6C1B6, 0xFF1A6B66, 0xFF66023C, 0xFFFFFFFF};
    /** The inks' screen swatches, ARGB. */
    private static final int[] SWATCHES =
            {0xFFC6C1B6, 0xFF1A6B66, 0xFF66023C, 0xFFD86BB0};

    /** The glow tint of an ink. Out of range falls back to the first ink. */
    public static int tint(int ink) {
        // TINTS and SWATCHES must keep the same ink order. An index past the end of either array
        // uses ink 0 instead of throwing.
        return TINTS[ink >= 0 && ink < TINTS.length ? ink : 0];
    }

    /** The swatch color of an ink, with the same fallback. */
    public static int swatch(int ink) {
        return SWATCHES[ink >= 0 && ink < SWATCHES.length ? ink : 0];
    }

    /** A defensive copy of all swatches. */
    public static int[] swatches() {
        // The copy keeps callers from altering the shared array.
        return SWATCHES.clone();
    }

    /** All tints without their alpha. */
    public static int[] tintsRgb() {
        int[] rgb = new int[TINTS.length];
        // Masking drops the alpha byte: 0xFF1A6B66 becomes 0x1A6B66.
        for (int i = 0; i < rgb.length; i++) rgb[i] = TINTS[i] & 0xFFFFFF;
        return rgb;
    }

    // ── the rite block's own colors, RGB only ──

    /** The shell's glow. */
    public static final int RITE_BASE_R = 118, RITE_BASE_G = 26, RITE_BASE_B = 26;
    /** The core's glow. */
    public static final int RITE_CORE_R = 224, RITE_CORE_G = 76, RITE_CORE_B = 76;

    /** Ember color. */
    public static final int EMBER_R = 0xFF, EMBER_G = 0x8A, EMBER_B = 0x3E;

    /** Trail color, unlit. */
    public static final int TRAIL_R = 0xCD, TRAIL_G = 0x2D, TRAIL_B = 0x37;
    /** Trail color, lit. */
    public static final int TRAIL_LIT_R = 0xFF, TRAIL_LIT_G = 0x8C, TRAIL_LIT_B = 0x96;

    /** The shell's sketch color. */
    public static final int SKETCH_BASE = 0x9A958A;
    /** The core's sketch color, brighter. */
    public static final int SKETCH_CORE = 0xD8D3C8;
}
