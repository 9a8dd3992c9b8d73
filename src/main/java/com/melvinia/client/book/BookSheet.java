package com.melvinia.client.book;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The slice table for the book's art sheets.
 *
 * <p>{@code book.png} is one 512x256 sheet; every draw on the book is a
 * region of it. {@code crafting.png} holds the recipe frames, and
 * {@code spread.png} is both open pages in one picture.
 *
 * <p>All offsets below are the slice's top-left corner, in sheet pixels.
 */
public final class BookSheet {
    private BookSheet() {}

    public static final Identifier BOOK = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/book/book.png");
    public static final Identifier CRAFTING =
            Identifier.fromNamespaceAndPath("melvinia", "textures/gui/book/crafting.png");

    /**
     * Must match the size of book.png, or every slice below lands on the wrong pixels.
     */
    public static final int SHEET_W = 512;
    public static final int SHEET_H = 256;

    public static final int CRAFT_W = 128;
    public static final int CRAFT_H = 256;

    // ---- the open pages ----

    public static final Identifier SPREAD = Identifier.fromNamespaceAndPath("melvinia", "textures/gui/book/spread.png");
    public static final int SPREAD_W = 280;
    public static final int SPREAD_H = 182;
    public static final int SPREAD_RISE = 2;
    /**
     * Half of SPREAD_W, the column where the two pages meet.
     */
    public static final int SPREAD_FOLD = 140;

    public static final int ART_PAGE_OFFSET = 133;
    public static final int ART_CREASE_X = 76;

    // ---- one open, unfolded page ----
    public static final int FULL_W = 280;
    public static final int FULL_H = 180;

    // ---- a page ----
    public static final int PAGE_W = 116;
    public static final int PAGE_H = 156;
    public static final int LEFT_X = 13;
    public static final int RIGHT_X = 151;
    public static final int TOP = 18;
    /**
     * Equal to BookTextLayout.LINE_H; both are 9, and text is laid out and placed with the same
     * step.
     */
    public static final int LINE_H = 9;

    // ---- ribbons and completion marks ----
    public static final int RIBBON_U = 272;
    public static final int RIBBON_SET_V = 160;
    public static final int RIBBON_EMPTY_V = 176;
    public static final int RIBBON_W = 18;
    public static final int RIBBON_H = 14;

    public static final int MARK_V = 197;
    /**
     * The three marks sit side by side in one row: u 140, 148 and 156, each MARK_SIZE wide.
     */
    public static final int MARK_SIZE = 8;
    /** Not yet read. */
    public static final int MARK_UNREAD_U = 140;
    /** Requirement not yet met. */
    public static final int MARK_WAITING_U = 148;
    /** Requirement met. */
    public static final int MARK_DONE_U = 156;

    /**
     * Same u as MARK_UNREAD_U, but further up the sheet at v 180.
     */
    public static final int SEP_U = 140;
    public static final int SEP_V = 180;
    public static final int SEP_W = 110;
    public static final int SEP_H = 3;

    // ---- showcase art: a well, a window, and a box ----
    public static final int WELL_U = 272;
    public static final int WELL_V = 60;
    public static final int WELL_W = 100;
    public static final int WELL_H = 12;

    public static final int WINDOW_U = 405;
    public static final int WINDOW_V = 149;
    public static final int WINDOW_SIZE = 106;

    public static final int BOX_U = 272;
    public static final int BOX_V = 80;
    public static final int BOX_SIZE = 9;

    // ---- page furniture ----
    public static final int TEXT_BOTTOM = 144;
    public static final int PAGE_NUM_Y = 146;
    public static final int ARROW_Y = 18;

    // ---- the crafting grid ----
    public static final int CRAFT_FRAME_W = 116;
    public static final int CRAFT_FRAME_H = 62;
    /** Ingredient slot positions, relative to the frame. */
    public static final int[] CRAFT_COL = { 3, 24, 45 };
    public static final int[] CRAFT_ROW = { 2, 23, 44 };
    public static final int CRAFT_RESULT_X = 97;
    public static final int CRAFT_RESULT_Y = 12;

    /** Workstation slot. */
    public static final int CRAFT_STATION_X = 97;
    public static final int CRAFT_STATION_Y = 34;

    /** Smelting: one input, one output. */
    public static final int SMELT_IN_X = 24;
    public static final int SMELT_IN_Y = 2;
    public static final int SMELT_OUT_X = 76;
    public static final int SMELT_OUT_Y = 2;

    /** Marker for shapeless recipes. */
    public static final int SHAPELESS_U = 0;
    public static final int SHAPELESS_V = 64;
    public static final int SHAPELESS_SIZE = 11;

    // ---- the crafting frame, smelting variant ----
    public static final int SMELT_V = 130;
    public static final int SMELT_W = 116;
    public static final int SMELT_H = 34;

    // ---- the inside of the window ----
    public static final int WINDOW_IN_X = 17;
    public static final int WINDOW_IN_Y = 17;
    public static final int WINDOW_IN_W = 72;
    public static final int WINDOW_IN_H = 72;

    // ---- ink ----
    public static final int INK_BODY = 0xFF1C1410;
    public static final int INK_HEADER = 0xFFA11F18;
    public static final int INK_SOFT = 0xFF7A6A52;
    /**
     * Same value as INK_HEADER.
     */
    public static final int INK_NAME = 0xFFA11F18;
    public static final int INK_LINK = 0xFF0000EE;
    public static final int INK_LINK_HOT = 0xFF8800EE;
    public static final int INK_LOCKED = 0xFFA8967C;
    public static final int INK_RULE = 0xFF9B8A6E;

    /**
     * Alpha 0x55 makes this wash translucent; its RGB equals PAPER_UNDER.
     */
    public static final int HOVER_WASH = 0x55E3D4B1;

    // ---- Seelka's outline ----
    public static final int SEELKA_OUTLINE = 0xFF1C0F00;

    // ---- leather ----
    public static final int LEATHER = 0xFF642816;
    public static final int LEATHER_LIT = 0xFF6C301E;

    // ---- the paper, both pages ----
    /** Paper before the crease. */
    public static final int PAPER_Q = 0xFFFFF7E5;
    /** Paper past the crease. */
    public static final int PAPER_P = 0xFFFFFAEE;
    /** The crease column. */
    public static final int PAPER_CREASE = 0xFFF7F1E2;
    public static final int PAPER_BAND = 0xFFFFF0CB;
    public static final int PAPER_UNDER = 0xFFE3D4B1;

    // ---- checkbox ticks ----
    public static final int TICK = 0xFF306830;
    public static final int TICK_LIT = 0xFF488440;

    /** Draw the spread at {@code x}, {@code y}, raised by {@link #SPREAD_RISE}. */
    public static void drawSpread(GuiGraphicsExtractor graphics, int x, int y) {
        // The source region and texture size are both the full spread, so it is drawn once at 1:1.
        graphics.blit(RenderPipelines.GUI_TEXTURED, SPREAD, x, y - SPREAD_RISE, 0.0F, 0.0F, SPREAD_W, SPREAD_H, SPREAD_W, SPREAD_H);
    }

    /**
     * The paper colour under spread-art column {@code x}. The left page is
     * mirrored onto the right one before looking it up.
     */
    public static int paperAt(int x) {
        // Left-page columns are mirrored, so x 10 becomes 269, and p is 136, giving PAPER_P. For x
        // 140, p is 7, giving PAPER_Q; x 209 gives p 76, the crease. Columns below ART_PAGE_OFFSET
        // give a negative p and PAPER_Q.
        int p = (x >= SPREAD_W / 2 ? x : SPREAD_W - 1 - x) - ART_PAGE_OFFSET;
        if (p < ART_CREASE_X) return PAPER_Q;
        return p == ART_CREASE_X ? PAPER_CREASE : PAPER_P;
    }

    public static void draw(GuiGraphicsExtractor graphics, int x, int y, int u, int v, int w, int h) {
        // u and v are sheet pixels; passing the sheet size keeps the slice at 1:1 scale.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BOOK, x, y, u, v, w, h, SHEET_W, SHEET_H);
    }

    /** Same as {@link #draw}, through the opaque textured pipeline. */
    public static void drawUnblended(GuiGraphicsExtractor graphics, int x, int y, int u, int v, int w, int h) {
        // Same sheet and coordinates as draw, only the pipeline differs.
        graphics.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, BOOK, x, y, u, v, w, h, SHEET_W, SHEET_H);
    }

    public static void drawCraft(GuiGraphicsExtractor graphics, int x, int y, int u, int v, int w, int h) {
        // crafting.png is 128x256, so u and v here are pixels of that sheet.
        graphics.blit(RenderPipelines.GUI_TEXTURED, CRAFTING, x, y, u, v, w, h, CRAFT_W, CRAFT_H);
    }

    /** A flat rule, inset three pixels. */
    public static void separator(GuiGraphicsExtractor graphics, int x, int y) {
        // The rule spans 110 pixels from the inset, ending at 113, inside PAGE_W of 116.
        draw(graphics, x + 3, y, SEP_U, SEP_V, SEP_W, SEP_H);
    }

    /** One of the three completion marks at {@code (x, y)}. */
    public static void mark(GuiGraphicsExtractor graphics, int x, int y, int u) {
        draw(graphics, x, y, u, MARK_V, MARK_SIZE, MARK_SIZE);
    }
}
