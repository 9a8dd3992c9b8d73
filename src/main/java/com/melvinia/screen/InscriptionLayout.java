package com.melvinia.screen;

/**
 * Geometry of the inscription table: the two frames, their list panes and
 * every slot / button position.
 *
 * <p>The left frame holds the sigil list; the right frame holds the grid,
 * the output and the action buttons. Every coordinate here is GUI-relative.
 */
public final class InscriptionLayout {
    /** Total screen size, sized to the background texture. */
    public static final int BG_W = 276, BG_H = 219;

    /** Band geometry of the background. */
    public static final int BAND = 6, BAND_TOP = 6, BAND_GAP = 8;

    private InscriptionLayout() {}

    /** Offsets of the left and right frames. */
    public static final int DX_L = 4, DY_L = 8, DX_R = 16, DY_R = 28;

    /** Background holes as {x, y, width, height}. */
    public static final int[] HOLE_L = {6, 6, 80, 207};
    public static final int[] HOLE_R = {94, 6, 176, 207};

    /** Left frame: searchable sigil list, opened by a label header, a rule
     *  and the search field. */
    public static final int LIST_X = HOLE_L[0] + 4;
    /**
     * There are 4 px of padding on each side of the left hole, so the list is 80 - 8 = 72 wide and
     * starts at x 10.
     */
    public static final int LIST_W = HOLE_L[2] - 8;
    public static final int HEADER_Y = HOLE_L[1] + 6;
    public static final int DIVIDER_Y = HOLE_L[1] + 17;
    public static final int SEARCH_Y = HOLE_L[1] + 21;
    public static final int SEARCH_H = 14;
    public static final int LIST_TOP = HOLE_L[1] + 42;
    public static final int LIST_ROW_H = 11;
    /**
     * The list stops 4 px above the hole's bottom edge: 6 + 207 - 4 = 209.
     */
    public static final int LIST_BOTTOM = HOLE_L[1] + HOLE_L[3] - 4;

    /** Helper column, stacked in the column right of the list. */
    public static final int HELPER_X = 102;
    public static final int HELPER_SLOT = 16;
    /**
     * Helper slots stack with a 2 px gap, 16 + 2 = 18 px per step.
     */
    public static final int HELPER_STEP = HELPER_SLOT + 2;

    /** The 3x3 grid of glyph slots. Each cell is a {@value #CELL}px window
     *  framing a 16px glyph; cells are {@value #GAP}px apart. */
    public static final int CELL = 24, GAP = 3;
    public static final int GRID_SPAN = 3 * CELL + 2 * GAP; // 78
    public static final int GRID_X = 125, GRID_Y = DY_R + 13;
    /**
     * The energy ring centres here: 125 + 78 / 2 = 164 across and 28 + 13 + 39 = 80 down.
     */
    public static final int GRID_CX = GRID_X + GRID_SPAN / 2, GRID_CY = GRID_Y + GRID_SPAN / 2;
    public static final int RING = 84; // energy ring diameter

    /** Right frame: output window beside the grid, and the action buttons. */
    public static final int OUT_CELL = 20, OUT_X = 212 + 16, OUT_Y = 40 + 12;
    public static final int ARROW_X = 212 + 6, ARROW_Y = 40 + 18;
    public static final int BTN_W = 52, BTN_H = 16, BTN_X = 212, BTN_Y = 40 + 46;
    public static final int FILL_BTN_Y = 40 + 63;
    /** Hint eye, just above the output window. */
    public static final int HINT_W = 32, HINT_H = 12, HINT_X = 222, HINT_Y = 39;

    /** Right frame: mode tabs and the ruled sub-selector band. Three tabs
     *  share the frame as equal columns spanning the hole's content width. */
    public static final int TAB_X = HOLE_R[0] + 2, TAB_Y = HOLE_R[1] + 3;
    public static final int TAB_GAP = 1;
    /**
     * Integer division gives (176 - 4 - 2) / 3 = 56. The tabs run from x 96 to 266, 4 px short of
     * the hole's right edge at 270.
     */
    public static final int TAB_W = (HOLE_R[2] - 4 - 2 * TAB_GAP) / 3;
    public static final int TAB_H = 15;
    /** Rule under the tabs, with the sub-selector row below it. */
    public static final int RULE_Y = TAB_Y + TAB_H;
    public static final int SUB_Y = RULE_Y + 4, SUB_H = 10, SUB_W = 44, SUB_GAP = 2;

    /** Value-sample slot and its readout. */
    public static final int SAMPLE_X = DX_R + 22;
    /** SAMPLE_Y centres a SAMPLE_BLOCK_H-tall block between SAMPLE_TOP and
     *  LIST_BOTTOM. */
    public static final int SAMPLE_TOP = 24, SAMPLE_BLOCK_H = 76;
    /**
     * LIST_BOTTOM is 209, so this is 24 + (209 - 24 - 76) / 2 + 1 = 24 + 54 + 1 = 79. The halving
     * truncates 109 to 54.
     */
    public static final int SAMPLE_Y = SAMPLE_TOP + (LIST_BOTTOM - SAMPLE_TOP - SAMPLE_BLOCK_H) / 2 + 1;
    public static final int SAMPLE_VALUE_Y = SAMPLE_Y + 22;
    public static final int NEED_Y = 123;
    /** Intensity selector: tier readout flanked by its steppers. */
    public static final int TIER_X = 212, TIER_Y = 73, TIER_BTN_W = 13, TIER_BTN_H = 12;

    /** Right frame: vanilla 9-column inventory + hotbar, below the frame. */
    public static final int INV_X = 104, INV_Y = 134, HOTBAR_Y = 192;

    /**
     * Cells step by CELL + GAP = 27 px, so columns start at x 125, 152 and 179, and rows at y 41,
     * 68 and 95.
     */
    public static int cellX(int col) { return GRID_X + col * (CELL + GAP); }

    public static int cellY(int row) { return GRID_Y + row * (CELL + GAP); }

    /** Inset top-left of a glyph slot inside its cell, in absolute pixels. */
    public static int slotX(int col) { return cellX(col) + (CELL - 16) / 2; }

    /**
     * The 16px glyph sits (24 - 16) / 2 = 4 px inside its cell, which puts slot (0, 0) at 129, 45.
     */
    public static int slotY(int row) { return cellY(row) + (CELL - 16) / 2; }
}
