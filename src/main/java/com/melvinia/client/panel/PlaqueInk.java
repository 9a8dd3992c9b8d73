/*
 * Static drawing kit for GUI panels: ARGB colour constants, texture identifiers under the melvinia
 * kit folder, and helpers that paint cards, headed plates, framed bands with cutouts, bead rings,
 * letter-spaced text, tooltips and animated outlines onto a GuiGraphicsExtractor. Higher-level
 * helpers build on lower ones: section calls plateOn, then cardHead, then face, while frame calls
 * drawBand, which splits the band with subtract, paints each piece through reveal and stoneFill,
 * and then calls bead. Many helpers wrap a blit in enableScissor and disableScissor so a tiled
 * texture shows only inside one strip, and each such pair must stay balanced. The FORCE_MONO cache
 * is the only mutable state.
 */
package com.melvinia.client.panel;

import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.TextInk;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class PlaqueInk
{
    private PlaqueInk() {}

    /**
     * Colours are ARGB ints with alpha in the top byte, so 0xFF in that byte means fully opaque.
     */
    public static final int LEAF     = 0xFF0B0710;
    public static final int PAGE_G   = 0xFF150E1D;
    public static final int CARD_G   = 0xFF221830;
    public static final int RAISED   = 0xFF30223F;
    public static final int WELL     = 0xFF070410;
    public static final int WELL_IN_FACE = 0xFF03020A;
    public static final int PARCH    = 0xFFE8E6DE;
    public static final int MUTED    = 0xFFB59FAE;
    public static final int GOLD = 0xFF3FE0E4;
    public static final int TEAL = GOLD;
    public static final int EMBER    = 0xFFE63C30;
    public static final int ALARM    = 0xFFEC6A62;
    public static final int EDGE     = 0xFF3A2C48;
    public static final int RULE     = EDGE;
    /**
     * TOUCH and SHADE carry partial alpha (0x1E and 0x66), so they tint what lies beneath instead
     * of covering it.
     */
    public static final int TOUCH    = 0x1E3FE0E4;
    public static final int SHADE    = 0x66000000;
    /**
     * Only the part above 1 is used: plateOn and cardGround redraw the stone additively at 0.35
     * brightness to lift it.
     */
    private static final float CARD_LIFT = 1.35f;
    /**
     * Used by page to scale each channel of the page stone to 0.75.
     */
    private static final float PAGE_SINK = 0.75f;
    public static final int NUMEN_LO = 0xFF2A0117;
    public static final int NUMEN_EDGE = 0xFF8E2B62;
    public static final int VENOM_LO = 0xFF172A01;
    public static final int VENOM_EDGE = 0xFF628E2B;

    /**
     * Builds melvinia:textures/gui/kit/<name>.png; for example, kit("card") gives
     * melvinia:textures/gui/kit/card.png.
     */
    private static Identifier kit(String name)
    {
        return Identifier.fromNamespaceAndPath("melvinia", "textures/gui/kit/" + name + ".png");
    }

    public static final Identifier CARD = kit("card");

    public static final Identifier SEAL = kit("seal");

    public static final Identifier SEAL_ACTIVE = kit("seal_milestone");

    public static final Identifier NODE_FRAME = kit("node_frame");

    /**
     * Math.round rounds halves toward positive infinity, so 2.5 gives "3" and -2.5 gives "-2"; NaN
     * gives "0".
     */
    public static String whole(double v) { return String.valueOf(Math.round(v)); }

    /**
     * Draws a T by T texture whose corners are c pixels square into a boxW by boxH box. The four
     * corners are copied unscaled, the four edges stretch the middle strip of m pixels along one
     * axis, and the centre stretches it along both. For example, with T=16 and c=4, m is 8, and a
     * 40 by 30 box gets 4 by 4 corners plus a top edge 32 wide sampled from an 8-wide strip.
     * Pieces stay apart only when the box is at least 2c on each side.
     */
    public static void nineSlice(GuiGraphicsExtractor gg, Identifier tex, int x, int y, int boxW, int boxH, int c, int T)
    {
        int m = T - 2 * c;
        gg.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x, y, 0, 0, c, c, c, c, T, T);
        gg.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x + boxW - c, y, T - c, 0, c, c, c, c, T, T);
        gg.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x, y + boxH - c, 0, T - c, c, c, c, c, T, T);
        gg.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x + boxW - c, y + boxH - c, T - c, T - c, c, c, c, c, T, T);
        gg.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x + c, y, c, 0, boxW - 2 * c, c, m, c, T, T);
        gg.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x + c, y + boxH - c, c, T - c, boxW - 2 * c, c, m, c, T, T);
        gg.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x, y + c, 0, c, c, boxH - 2 * c, c, m, T, T);
        gg.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x + boxW - c, y + c, T - c, c, c, boxH - 2 * c, c, m, T, T);
        gg.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x + c, y + c, c, c, boxW - 2 * c, boxH - 2 * c, m, m, T, T);
    }

    /**
     * Fills a 5-pixel LEAF margin around the box and then the box itself.
     */
    public static void leaf(GuiGraphicsExtractor gg, int x, int y, int w, int h)
    {
        gg.fill(x - 5, y - 5, x + w + 5, y + h + 5, LEAF);
        gg.fill(x, y, x + w, y + h, LEAF);
    }

    /**
     * Top and bottom strips span the full width, while the side strips run only between them, so
     * no corner pixel is drawn twice; this matters for translucent colours and additive pipelines.
     */
    public static void outline(GuiGraphicsExtractor gg, RenderPipeline pipeline, int x, int y, int w, int h, int c)
    {
        gg.fill(pipeline, x, y, x + w, y + 1, c);
        gg.fill(pipeline, x, y + h - 1, x + w, y + h, c);
        gg.fill(pipeline, x, y + 1, x + 1, y + h - 1, c);
        gg.fill(pipeline, x + w - 1, y + 1, x + w, y + h - 1, c);
    }

    /**
     * Same four-strip outline as above, but on the default fill pipeline.
     */
    public static void outline(GuiGraphicsExtractor gg, int x, int y, int w, int h, int c)
    {
        gg.fill(x, y, x + w, y + 1, c);
        gg.fill(x, y + h - 1, x + w, y + h, c);
        gg.fill(x, y + 1, x + 1, y + h - 1, c);
        gg.fill(x + w - 1, y + 1, x + w, y + h - 1, c);
    }

    /**
     * Interpolates each RGB channel as a + (b - a) * t and truncates toward zero. For example,
     * channels 32 and 160 at t=0.5 give 96. The alpha bytes of both inputs are ignored, and the
     * result is always opaque.
     */
    public static int blend(int a, int b, float t)
    {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * Flat CARD_G fill with an EDGE outline; kitTip draws its tooltip body with this.
     */
    public static void card(GuiGraphicsExtractor gg, int x, int y, int w, int h)
    {
        gg.fill(x, y, x + w, y + h, CARD_G);
        outline(gg, x, y, w, h, EDGE);
    }

    private static final Identifier GLOOM = kit("gloom");

    /**
     * The source region equals the box size, so the top-left w by h of the 256 by 256 sheet is
     * drawn one-to-one, without scaling.
     */
    public static void gloom(GuiGraphicsExtractor gg, int x, int y, int w, int h)
    {
        gg.blit(RenderPipelines.GUI_TEXTURED, GLOOM, x, y, 0, 0, w, h, 256, 256, 256, 256);
    }

    private static final Identifier CARD_STONE = kit("card_stone");

    /**
     * Edge length of both card stone sheets; stoneFill steps in tiles of this size.
     */
    private static final int CARD_SHEET = 500;

    /**
     * The base fill goes first so transparent texels show CARD_G. A dark line one pixel below the
     * top and a faint light line one pixel above the bottom give an inset look, and the outline
     * goes last so it covers the stone's border.
     */
    public static void cardStone(GuiGraphicsExtractor gg, int x, int y, int w, int h)
    {
        gg.fill(x, y, x + w, y + h, CARD_G);
        stoneFill(gg, CARD_STONE, x, y, w, h, CARD_SHEET, CARD_SHEET);
        gg.fill(x + 1, y + 1, x + w - 1, y + 2, 0x30000000);
        gg.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x18FFFFFF);
        outline(gg, x, y, w, h, EDGE);
    }

    /**
     * The tone picks the plate stone (stoneOf), the header ink (inkOf), the face interior, and
     * whether cardHead seats an alert mark.
     */
    public static enum Cut { PLAIN, NOTE, FAULT }

    private static final Identifier CARD_WARN = kit("card_stone_warn");
    private static final Identifier CARD_ALARM = kit("card_stone_alarm");
    /**
     * The cache is a plain HashMap, so calls are expected from one thread. Example: "x" gives
     * melvinia:textures/item/glyph_x_mono.png.
     */
    private static final java.util.Map<String, Identifier> FORCE_MONO = new java.util.HashMap<>();
    public static Identifier forceMono(String id)
    {
        return FORCE_MONO.computeIfAbsent(id, i -> Identifier.fromNamespaceAndPath("melvinia", "textures/item/glyph_" + i + "_mono.png"));
    }
    public static final Identifier MARK_ALERT = kit("mark_alert");
    public static final Identifier MARK_WEB = kit("mark_web");
    public static final Identifier MARK_POTENCY = kit("mark_potency");

    /**
     * Inset between a plate's edge and its header band, applied on both sides and above and below
     * the header.
     */
    public static final int PLATE_PAD = 4;

    /**
     * Header band height; together with the padding, cardHead returns cardY + 4 + 13 + 4, that is
     * cardY + 21.
     */
    public static final int HEAD_H = 13;

    /**
     * PLAIN falls to the default branch and gets the plain card stone.
     */
    private static Identifier stoneOf(Cut tone)
    {
        return switch (tone)
        {
            case NOTE -> CARD_WARN;
            case FAULT -> CARD_ALARM;
            default -> CARD_STONE;
        };
    }

    public static int inkOf(Cut tone)
    {
        return switch (tone)
        {
            case NOTE -> 0xFFE8B24A;
            case FAULT -> ALARM;
            default -> PARCH;
        };
    }

    /**
     * Defaults the tint to -1, which is 0xFFFFFFFF (opaque white), leaving the texture untinted.
     */
    private static void stoneFill(GuiGraphicsExtractor gg, Identifier tex, int x, int y, int w, int h, int texW, int texH)
    {
        stoneFill(gg, tex, x, y, w, h, texW, texH, -1);
    }

    /**
     * Defaults the pipeline to GUI_TEXTURED.
     */
    private static void stoneFill(GuiGraphicsExtractor gg, Identifier tex, int x, int y, int w, int h, int texW, int texH, int tint)
    {
        stoneFill(gg, RenderPipelines.GUI_TEXTURED, tex, x, y, w, h, texW, texH, tint);
    }

    // Tiles the texture over the box, cutting the last row and column to the remaining size.
    private static void stoneFill(GuiGraphicsExtractor gg, RenderPipeline pipeline, Identifier tex, int x, int y, int w, int h, int texW, int texH, int tint)
    {
        // Every tile samples from u=v=0, so each tile restarts at the sheet's top-left corner. For
        // example, w=1200 with texW=500 gives columns at 0, 500 and 1000 with widths 500, 500 and
        // 200.
        for (int row = 0; row < h; row += texH)
        {
            int rh = Math.min(texH, h - row);
            for (int col = 0; col < w; col += texW)
            {
                int rw = Math.min(texW, w - col);
                gg.blit(pipeline, tex, x + col, y + row, 0, 0, rw, rh, rw, rh, texW, texH, tint);
            }
        }
    }

    public static void plate(GuiGraphicsExtractor gg, int x, int y, int w, int h, Cut tone)
    {
        plateOn(gg, x, y, w, h, stoneOf(tone));
    }

    /**
     * Layers are drawn in order: base colour, then stone, then an additive second pass of the same
     * stone at 0.35 brightness. Highlights go on the top (alpha 0x21) and left (0x0F), shading on
     * the right (0x59) and bottom (0x8C), and the outline goes last so it sits above every layer.
     */
    private static void plateOn(GuiGraphicsExtractor gg, int x, int y, int w, int h, Identifier stone)
    {
        gg.fill(x, y, x + w, y + h, CARD_G);
        stoneFill(gg, stone, x, y, w, h, CARD_SHEET, CARD_SHEET);
        float glowLevel = CARD_LIFT - 1f;
        stoneFill(gg, GlowLayers.GUI_TEXTURED_ADDITIVE, stone, x, y, w, h, CARD_SHEET, CARD_SHEET, ARGB.colorFromFloat(1f, glowLevel, glowLevel, glowLevel));
        gg.fill(x + 1, y + 1, x + w - 1, y + 2, 0x21FFFFFF);
        gg.fill(x + 1, y + 1, x + 2, y + h - 1, 0x0FFFFFFF);
        gg.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, 0x59000000);
        gg.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x8C000000);
        outline(gg, x, y, w, h, EDGE);
    }

    /**
     * Space reserved at the header's right end: 3 pixels for PLAIN, and 15 for other tones to hold
     * the 11-pixel alert mark drawn by cardHead.
     */
    private static int alertSeat(Cut tone)
    {
        return tone == Cut.PLAIN ? PLATE_PAD - 1 : PLATE_PAD + 11;
    }

    /**
     * Reduces to x + w - PLATE_PAD - alertSeat. For example, x=10 and w=200 give 203 for PLAIN and
     * 191 for NOTE or FAULT.
     */
    public static int headRight(int x, int w, Cut tone)
    {
        return x + PLATE_PAD + (w - 2 * PLATE_PAD) - alertSeat(tone);
    }

    /**
     * HEAD_H / 2 is integer division and gives 6, so the result is x + 10.
     */
    public static int headMid(int x)
    {
        return x + PLATE_PAD + HEAD_H / 2;
    }

    /**
     * Uses no right-side reserve and the tone's own ink.
     */
    public static int cardHead(GuiGraphicsExtractor gg, Font font, String label, int cardX, int cardY, int cardW, Cut tone)
    {
        return cardHead(gg, font, label, cardX, cardY, cardW, tone, 0);
    }

    public static int cardHead(GuiGraphicsExtractor gg, Font font, String label, int cardX, int cardY, int cardW, Cut tone, int reserveRight)
    {
        return cardHead(gg, font, label, cardX, cardY, cardW, tone, reserveRight, inkOf(tone));
    }

    /**
     * Draws the header band inside the card's padding and returns the y where content may start
     * below it. For example, cardX=0, cardW=120 and PLAIN give hx=4, hw=112, y=4, cx0=7 and
     * cMax=113, leaving 98 pixels for the label.
     */
    public static int cardHead(GuiGraphicsExtractor gg, Font font, String label, int cardX, int cardY, int cardW, Cut tone, int reserveRight, int ink)
    {
        int hx = cardX + PLATE_PAD, hw = cardW - 2 * PLATE_PAD;
        int y = cardY + PLATE_PAD;
        gg.fill(hx, y, hx + hw, y + 1, 0x1FFFFFFF);
        gg.fill(hx, y + HEAD_H - 1, hx + hw, y + HEAD_H, 0x8C000000);
        int mid = y + HEAD_H / 2, cx0 = hx + 3;
        // A non-zero reserve also keeps a 3-pixel gap before the reserved area; zero reserves
        // nothing.
        int cMax = headRight(cardX, cardW, tone) - (reserveRight == 0 ? 0 : reserveRight + 3);
        // The 8 pixels give the label 4 pixels of padding on each side of its dark plate, matching
        // the tx + 4 text offset below.
        String text = fitSpaced(font, label, cMax - cx0 - 8);
        int tw = spacedWidth(font, text, 1) + 8;
        // Centres the plate between cx0 and cMax. For example, cx0=7, cMax=113 and tw=48 give
        // tx=36, so the plate spans 36 to 84.
        int tx = (cx0 + cMax - tw) / 2;
        // Wings and end nodes appear only when the plate leaves more than 3 pixels on its left.
        // Each wing stops 3 pixels short of the plate, and the nodes sit at hx + 2 and cMax - 1.
        if (tx - 3 > cx0) { wing(gg, cx0, tx - 3, mid, ink); wing(gg, tx + tw + 3, cMax, mid, ink); node(gg, hx + 2, mid, ink); node(gg, cMax - 1, mid, ink); }
        gg.fill(tx, y + 1, tx + tw, y + HEAD_H - 1, 0x57000000);
        gg.fill(tx, y + 1, tx + tw, y + 2, 0x17FFFFFF);
        drawSpaced(gg, font, text, tx + 4, y + 3, ink, 1);
        // The 11 by 10 alert mark sits 2 pixels from the band's right end and is centred on mid,
        // filling the 15-pixel seat that alertSeat reserved.
        if (tone != Cut.PLAIN)
        {
            int g = 11;
            mark(gg, MARK_ALERT, hx + hw - g - 2, mid - g / 2, g, g - 1, ink);
        }
        return y + HEAD_H + PLATE_PAD;
    }

    /**
     * Drops characters from the end until the spaced width fits, but always keeps at least one
     * character even if it is still too wide. Unlike fitTo, it adds no ellipsis, and a
     * non-positive max returns the empty string.
     */
    private static String fitSpaced(Font font, String s, int max)
    {
        if (max <= 0) return "";
        while (s.length() > 1 && spacedWidth(font, s, 1) > max) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Keeps the ink's RGB but forces alpha to 0x73; an empty or reversed range draws nothing.
     */
    private static void wing(GuiGraphicsExtractor gg, int a, int b, int y, int ink)
    {
        if (b <= a) return;
        gg.fill(a, y, b, y + 1, 0x73000000 | (ink & 0x00FFFFFF));
    }

    /**
     * A 3 by 3 plus sign centred on (cx, cy), drawn in the ink's RGB at alpha 0xBF.
     */
    private static void node(GuiGraphicsExtractor gg, int cx, int cy, int ink)
    {
        int c = 0xBF000000 | (ink & 0x00FFFFFF);
        gg.fill(cx, cy - 1, cx + 1, cy + 2, c);
        gg.fill(cx - 1, cy, cx + 2, cy + 1, c);
    }

    /**
     * A translucent interior (alpha 0x80) chosen by tone, edged dark on the top and left and
     * faintly light on the right and bottom, so the area reads as sunken.
     */
    public static void face(GuiGraphicsExtractor gg, int x, int y, int w, int h, Cut tone)
    {
        int x1 = x + w, y1 = y + h;
        int interior = switch (tone)
        {
            case NOTE -> 0x801F1505;
            case FAULT -> 0x801E0706;
            default -> 0x80070410;
        };
        gg.fill(x, y, x1, y1, interior);       gg.fill(x, y, x + w, y + 1, 0xD9000000);
        gg.fill(x, y, x + 1, y + h, 0x8C000000);
        gg.fill(x + w - 1, y, x + w, y + h, 0x0DFFFFFF);
        gg.fill(x, y + h - 1, x + w, y + h, 0x17FFFFFF);
    }

    /**
     * The source region and the declared texture size are both 8w by 8h, so the whole texture is
     * shrunk by 8 into the box. The ink is forced opaque; for example, cardHead's 11 by 10 mark
     * samples an 88 by 80 sheet.
     */
    public static void mark(GuiGraphicsExtractor gg, Identifier tex, int x, int y, int w, int h, int ink)
    {
        int c = 0xFF000000 | (ink & 0x00FFFFFF);
        gg.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0, 0, w, h, w * 8, h * 8, w * 8, h * 8, c);
    }

    /**
     * A pressed bevel uses the WELL fill; an unpressed one uses RAISED.
     */
    public static void bevel(GuiGraphicsExtractor gg, int x, int y, int w, int h, boolean pressed)
    {
        gg.fill(x, y, x + w, y + h, pressed ? WELL : RAISED);
        outline(gg, x, y, w, h, EDGE);
    }

    public static void well(GuiGraphicsExtractor gg, int x, int y, int w, int h)
    {
        gg.fill(x, y, x + w, y + h, WELL);
    }

    /**
     * g holds {x, y, w, h}, and null draws nothing. The fill is inset 1 pixel and the outline sits
     * 1 pixel outside the box. Both use the additive pipeline, so they brighten what lies
     * underneath rather than replacing it.
     */
    public static void touch(GuiGraphicsExtractor gg, int[] g)
    {
        if (g == null) return;
        RenderPipeline p = GlowLayers.GUI_ADDITIVE;
        int tc = 0x22E8B24A;
        gg.fill(p, g[0] + 1, g[1] + 1, g[0] + g[2] - 1, g[1] + g[3] - 1, tc);
        outline(gg, p, g[0] - 1, g[1] - 1, g[2] + 2, g[3] + 2, 0x59E8B24A);
    }

    public static void hover(GuiGraphicsExtractor gg, int x, int y, int w, int h)
    {
        touch(gg, new int[]{x, y, w, h});
    }

    /**
     * Hover shows only while the socket is not pressed. The active state adds two lines, TOUCH
     * then TEAL, across the bottom, inset 3 pixels from each side.
     */
    public static void socket(GuiGraphicsExtractor gg, int x, int y, int w, int h, boolean hot, boolean down, boolean active)
    {
        bevel(gg, x, y, w, h, down);
        if (hot && !down) hover(gg, x, y, w, h);
        if (active) { gg.fill(x + 3, y + h - 3, x + w - 3, y + h - 2, TOUCH); gg.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, TEAL); }
    }

    /**
     * Scales the whole 40 by 40 seal texture into d by d, tinted NUMEN_EDGE when active and EDGE
     * otherwise.
     */
    public static void seal(GuiGraphicsExtractor gg, int x, int y, int d, boolean active)
    {
        tinted(gg, active ? SEAL_ACTIVE : SEAL, x, y, d, d, active ? NUMEN_EDGE : EDGE, 40, 40);
    }

    /**
     * The source region equals the texture size, so the whole texW by texH texture is scaled into
     * w by h.
     */
    public static void tinted(GuiGraphicsExtractor gg, Identifier tex, int x, int y, int w, int h, int color, int texW, int texH)
    {
        gg.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0, 0, w, h, texW, texH, texW, texH, color);
    }

    /**
     * Locale.ROOT keeps uppercasing independent of the user's locale. The rule starts 8 pixels
     * after the text, at y + 4, and only if room remains; for example, w=100 and tw=60 draw it
     * from x + 68 to x + 100.
     */
    public static void heading(GuiGraphicsExtractor gg, Font font, String title, int x, int y, int w)
    {
        String up = title.toUpperCase(java.util.Locale.ROOT);
        drawSpaced(gg, font, up, x, y, PARCH, 2);
        int tw = spacedWidth(font, up, 2);
        if (w - tw - 8 > 0)
        {
            gg.fill(x + tw + 8, y + 4, x + w, y + 5, RULE);
        }
    }

    private static final Identifier FRAME_BAND = kit("frame_band");
    private static final Identifier FRAME_BEAD = kit("frame_bead");
    private static final int SHEET_W = 784, SHEET_H = 1168;
    private static final int BAND_W = 680;
    private static final int BAND_H = 344;
    private static final Identifier BAR_BEAD = kit("bar_bead");
    private static final int BAR_SHEET_W = 1024, BAR_SHEET_H = 512;
    private static final Identifier PAGE_STONE = kit("page_stone");
    private static final int PAGE_SHEET = 480;
    private static final Identifier BUTTON_FACE = kit("button_face");
    private static final int FACE_W = 512, FACE_H = 256;

    /**
     * tone scales each RGB channel of the button face: 1 leaves it unchanged and 0.5 halves it.
     * The top-left w by h of the 512 by 256 sheet is drawn one-to-one, and a non-positive size
     * draws nothing.
     */
    public static void face(GuiGraphicsExtractor gg, int x, int y, int w, int h, float tone)
    {
        if (w <= 0 || h <= 0) return;
        gg.blit(RenderPipelines.GUI_TEXTURED, BUTTON_FACE, x, y, 0, 0, w, h, w, h, FACE_W, FACE_H,
            ARGB.colorFromFloat(1f, tone, tone, tone));
    }

    /**
     * Each cutout is {x, y, w, h}, and the outer rectangle extends 5 pixels past the box on every
     * side. The band fills the outer rectangle minus the cutouts. Each cutout then gets a bead
     * drawn outward onto the band, and the outer rectangle gets one drawn inward, so both edges of
     * the band are beaded.
     */
    public static void frame(GuiGraphicsExtractor gg, int x, int y, int w, int h, int[][] cutouts)
    {
        int ox = x - 5, oy = y - 5, ow = w + 10, oh = h + 10;
        drawBand(gg, ox, oy, ow, oh, cutouts);
        for (int[] c : cutouts) bead(gg, c[0], c[1], c[2], c[3], true);
        bead(gg, ox, oy, ow, oh, false);
    }

    /**
     * Starts from the whole band and subtracts each hole from every current piece, leaving
     * non-overlapping rectangles that cover the band minus the holes. For example, a 100 by 100
     * band with a 10 by 10 hole at offset 20,20 yields a top strip of 100 by 20, a bottom strip of
     * 100 by 70, a left strip of 20 by 10 and a right strip of 70 by 10.
     */
    private static void drawBand(GuiGraphicsExtractor gg, int bx, int by, int bw, int bh, int[][] cutouts)
    {
        java.util.List<int[]> pieces = new java.util.ArrayList<>();
        pieces.add(new int[]{bx, by, bw, bh});
        for (int[] hole : cutouts)
        {
            java.util.List<int[]> next = new java.util.ArrayList<>();
            for (int[] r : pieces) subtract(r, hole, next);
            pieces = next;
        }
        for (int[] r : pieces) if (r[2] > 0 && r[3] > 0) reveal(gg, r[0], r[1], r[2], r[3], bx, by, bw, bh);
    }

    /**
     * The 88-pixel-wide cap texture holds two 42-wide caps separated by the 4-pixel gutter (42 + 4
     * + 42); CAP_W by CAP_H is the drawn size in GUI pixels.
     */
    private static final Identifier TITLE_CAP = kit("title_cap");
    private static final int CAP_S = 3;
    private static final int CAP_TAPER = 9;
    private static final int CAP_H = 17;
    private static final int CAP_FLAT = 5;
    private static final int CAP_W = 14;
    private static final int CAP_BLACK = 0;
    private static final int CAP_GUTTER = 4;
    private static final int CAP_TEX_W = 88;
    private static final int CAP_TEX_H = 51;
    // Drawn at native pixel scale; the right cap comes from the second half of the texture.
    private static void cap(GuiGraphicsExtractor gg, int x, int y, boolean right)
    {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null) return;
        // The pose is scaled by 1/s and the coordinates and size are multiplied by s, so the cap
        // lands in the same GUI position but covers CAP_W*s by CAP_H*s real pixels; at scale 2
        // that is 28 by 34. The push and pop must stay paired.
        int s = Math.max(1, mc.getWindow().getGuiScale());
        int re = s == 3 ? 1 : 0;
        int oW = 42, oH = CAP_TEX_H;
        gg.pose().pushMatrix();
        gg.pose().scale(1.0f / s, 1.0f / s);
        com.melvinia.client.render.GuiQuads.textured(gg, RenderPipelines.GUI_TEXTURED, TITLE_CAP, re == 0)
            .blit(x * s, y * s, right ? oW + CAP_GUTTER : 0, 0, CAP_W * s, CAP_H * s, oW, oH, CAP_TEX_W, CAP_TEX_H, -1).submit();
        gg.pose().popMatrix();
    }

    /**
     * The scissor is one pixel high, so only the row at clipY between clipX and clipX + clipW
     * survives from the w by h blit; a non-positive clipW draws nothing.
     */
    private static void sheetRow(GuiGraphicsExtractor gg, Identifier tex, int T, int tileW,
        int x, int y, int w, int h, int clipX, int clipY, int clipW)
    {
        if (clipW <= 0) return;
        gg.enableScissor(clipX, clipY, clipX + clipW, clipY + 1);
        gg.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0, 0, w, h, w, h, T, tileW);
        gg.disableScissor();
    }

    /**
     * Tiles from the band's own origin rather than the piece's, so the texture stays continuous
     * across every piece of a cut-up band.
     */
    private static void reveal(GuiGraphicsExtractor gg, int rx, int ry, int rw, int rh, int bx, int by, int bw, int bh)
    {
        if (rw <= 0 || rh <= 0) return;
        gg.enableScissor(rx, ry, rx + rw, ry + rh);
        stoneFill(gg, FRAME_BAND, bx, by, bw, bh, BAND_W, BAND_H);
        gg.disableScissor();
    }

    // Adds to out the parts of r not covered by c.
    private static void subtract(int[] r, int[] c, java.util.List<int[]> out)
    {
        int rr = r[0] + r[2], rb = r[1] + r[3],
            cx = c[0], cy = c[1], cr = c[0] + c[2], cb = c[1] + c[3];
        // With no overlap, r itself is passed through. Otherwise full-width strips go above and
        // below c, and the left and right strips cover only the vertical overlap, so no two pieces
        // overlap.
        if (cr <= r[0] || cx >= rr || cb <= r[1] || cy >= rb) { out.add(r); return; }
        if (cy > r[1]) out.add(new int[]{r[0], r[1], r[2], cy - r[1]});
        if (cb < rb)   out.add(new int[]{r[0], cb, r[2], rb - cb});
        int midT = Math.max(r[1], cy), midB = Math.min(rb, cb);
        if (cx > r[0]) out.add(new int[]{r[0], midT, cx - r[0], midB - midT});
        if (cr < rr)   out.add(new int[]{cr, midT, rr - cr, midB - midT});
    }

    /**
     * With outer true, the rings grow outward: a dark outline 1 pixel out, a ring 2 out with dark
     * top and left and lit bottom and right, and a ring 3 out with only its bottom and right
     * shaded. With outer false, the same sequence mirrors inward: lit top and left, dark bottom
     * and right, then shade on the top and left only.
     */
    private static void bead(GuiGraphicsExtractor gg, int x, int y, int w, int h, boolean outer)
    {
        // The brightness values are on beadSide's 180 scale, so 145 gives about 0.81 and 95 about
        // 0.53; -1 selects a flat dark fill and NaN skips the side.
        float lit = 145f, shade = 95f, dark = -1f, nil = Float.NaN;
        if (outer) { outline(gg, x - 1, y - 1, w + 2, h + 2, 0xFF06040A); frameRing(gg, x - 2, y - 2, w + 4, h + 4, dark, lit); frameRing(gg, x - 3, y - 3, w + 6, h + 6, nil, shade); }
        else       { outline(gg, x, y, w, h, 0xFF06040A); frameRing(gg, x + 1, y + 1, w - 2, h - 2, lit, dark); frameRing(gg, x + 2, y + 2, w - 4, h - 4, shade, nil); }
    }

    /**
     * The first shade goes to the top and left, the second to the bottom and right, and the top
     * and left are painted first. The top spans the full width, the bottom starts at x + 1, and
     * the sides start at y + 1.
     */
    private static void frameRing(GuiGraphicsExtractor gg, int x, int y, int w, int h, float lit, float shade)
    {
        if (w <= 0 || h <= 0) return;
        int[][] sides = {
            {x, y, w, 1},
            {x + 1, y + h - 1, w - 1, 1},
            {x, y + 1, 1, h - 1},
            {x + w - 1, y + 1, 1, h - 2},
        };
        beadSide(gg, x, y, w, h, sides[0][0], sides[0][1], sides[0][2], sides[0][3], lit);
        beadSide(gg, x, y, w, h, sides[2][0], sides[2][1], sides[2][2], sides[2][3], lit);
        beadSide(gg, x, y, w, h, sides[1][0], sides[1][1], sides[1][2], sides[1][3], shade);
        beadSide(gg, x, y, w, h, sides[3][0], sides[3][1], sides[3][2], sides[3][3], shade);
    }

    // NaN skips the side, a negative shade fills it flat dark.
    private static void beadSide(GuiGraphicsExtractor gg, int fx, int fy, int fw, int fh,
        int x, int y, int w, int h, float shade)
    {
        // The scissor limits drawing to one side strip while the bead texture tiles across the
        // whole ring box, so the grain lines up between sides.
        if (Float.isNaN(shade) || w <= 0 || h <= 0) return;
        if (shade < 0) { gg.fill(x, y, x + w, y + h, 0xFF06040A); return; }
        float l = shade / 180f;
        gg.enableScissor(x, y, x + w, y + h);
        stoneFill(gg, FRAME_BEAD, fx, fy, fw, fh, SHEET_W, SHEET_H, ARGB.colorFromFloat(1f, l, l, l));
        gg.disableScissor();
    }

    /**
     * Divisor that maps shade values to brightness, so 145 gives about 0.81.
     */
    private static final float BEAD_MEAN = 180f;

    private static void beadRing(GuiGraphicsExtractor gg, int x, int y, int w, int h, float shade, float coverage)
    {
        if (w <= 0 || h <= 0) return;
        // coverage becomes alpha clamped to 0..255; for example, 0.5 rounds 127.5 up to 128.
        int a = Math.min(255, Math.max(0, Math.round(coverage * 255f))) << 24;
        // A negative shade draws a flat dark outline at that alpha instead of texturing the sides.
        if (shade < 0) { outline(gg, x, y, w, h, a | 0x06040A); return; }
        float l = shade / BEAD_MEAN;
        int tint = ARGB.colorFromFloat(coverage, l, l, l);
        int[][] sides = {
            {x, y, w, 1},
            {x, y + h - 1, w, 1},
            {x, y + 1, 1, h - 2},
            {x + w - 1, y + 1, 1, h - 2},
        };
        for (int[] s : sides)
        {
            if (s[2] <= 0 || s[3] <= 0) continue;
            gg.enableScissor(s[0], s[1], s[0] + s[2], s[1] + s[3]);
            stoneFill(gg, FRAME_BEAD, x, y, w, h, SHEET_W, SHEET_H, tint);
            gg.disableScissor();
        }
    }

    public static void barBead(GuiGraphicsExtractor gg, int x, int y, int w, int h) { barBead(gg, x, y, w, h, 1f); }

    public static void leafBead(GuiGraphicsExtractor gg, int x, int y, int w, int h, float coverage) { leafBead(gg, x, y, w, h, coverage, false); }

    public static void leafBead(GuiGraphicsExtractor gg, int x, int y, int w, int h, float coverage, boolean warm)
    {
        // Boxes 6 pixels wide or narrower, or 3 high or shorter, draw nothing. Coverage of 0.9 or
        // more, or NaN, takes the textured ring path.
        if (w <= 6 || h <= 3) return;
        if (!(coverage < 0.90f)) { openRing(gg, x, y, w, h, 0, coverage, warm); return; }
        // The flat path draws a top, left and right with no bottom; ink is MUTED above 0.3
        // coverage and EDGE at or below it, so 0.5 gives MUTED and 0.2 gives EDGE.
        int ink = coverage > 0.3f ? MUTED : EDGE;
        gg.fill(x, y, x + w, y + 1, ink);
        gg.fill(x, y + 1, x + 1, y + h, ink);
        gg.fill(x + w - 1, y + 1, x + w, y + h, ink);
    }

    /**
     * Textures three sides and leaves the bottom open; a negative tung fills them dark instead,
     * while leafBead passes 0 and so always takes the textured path.
     */
    private static void openRing(GuiGraphicsExtractor gg, int x, int y, int w, int h, float tung, float coverage, boolean warm)
    {
        if (w <= 0 || h <= 0) return;
        int[][] sides = {
            {x, y, w, 1},
            {x, y + 1, 1, h - 1},
            {x + w - 1, y + 1, 1, h - 1},
        };
        if (tung < 0)
        {
            for (int[] s : sides) if (s[2] > 0 && s[3] > 0) gg.fill(s[0], s[1], s[0] + s[2], s[1] + s[3], 0xFF06040A);
            return;
        }
        float t = Math.min(1f, Math.max(0f, coverage));
        // Red stays at 1. Warm lowers green by 0.62t and blue by 0.22t, and cool lowers green by
        // 0.22t and blue by 0.70t; at t=1, warm gives (1, 0.38, 0.78) and cool gives (1, 0.78,
        // 0.30).
        int tint = warm
            ? ARGB.colorFromFloat(1f, 1f, 1f - 0.62f * t, 1f - 0.22f * t)
            : ARGB.colorFromFloat(1f, 1f, 1f - 0.22f * t, 1f - 0.70f * t);
        for (int[] s : sides)
        {
            if (s[2] <= 0 || s[3] <= 0) continue;
            gg.enableScissor(s[0], s[1], s[0] + s[2], s[1] + s[3]);
            gg.blit(RenderPipelines.GUI_TEXTURED, BAR_BEAD, x, y, 0, 0, w, h, w, h, BAR_SHEET_W, BAR_SHEET_H, tint);
            gg.disableScissor();
        }
    }

    /**
     * Brightness for the third row of beadRule.
     */
    private static final float RULE_FALL = 0.6551724f;

    /**
     * Draws three 1-pixel rows: a dark line, the bead sheet's first row untinted, then its second
     * row dimmed to RULE_FALL.
     */
    public static void beadRule(GuiGraphicsExtractor gg, int x, int y, int w)
    {
        if (w <= 0) return;
        gg.fill(x, y, x + w, y + 1, 0xFF06040A);
        gg.blit(RenderPipelines.GUI_TEXTURED, BAR_BEAD, x, y + 1, 0, 0, w, 1, w, 1, BAR_SHEET_W, BAR_SHEET_H);
        gg.blit(RenderPipelines.GUI_TEXTURED, BAR_BEAD, x, y + 2, 0, 1, w, 1, w, 1, BAR_SHEET_W, BAR_SHEET_H, ARGB.colorFromFloat(1f, RULE_FALL, RULE_FALL, RULE_FALL));
    }

    public static void barBead(GuiGraphicsExtractor gg, int x, int y, int w, int h, float coverage)
    {
        barBead(gg, x, y, w, h, coverage, 0f);
    }

    /**
     * Coverage at or below 0.004, about one alpha step, draws nothing. With no edge light, the
     * flat path draws an edge ring 1 pixel outside the box in EDGE's RGB and dark shade 2 pixels
     * out on the top and left only, with alpha taken from coverage. Otherwise it draws a lit
     * textured ring 1 pixel out and a dark ring 2 pixels out.
     */
    public static void barBead(GuiGraphicsExtractor gg, int x, int y, int w, int h, float coverage, float edgeLight)
    {
        if (coverage <= 0.004f) return;
        if (edgeLight <= 0.004f)
        {
            int c = Math.round(coverage * 255f) << 24;
            int edge = c | 0x3A2C48;
            int shade = c | 0x06040A;
            gg.fill(x - 1, y - 1, x + w + 1, y, edge);
            gg.fill(x - 1, y + h, x + w + 1, y + h + 1, edge);
            gg.fill(x - 1, y, x, y + h, edge);
            gg.fill(x + w, y, x + w + 1, y + h, edge);
            gg.fill(x - 2, y - 2, x + w + 1, y - 1, shade);
            gg.fill(x - 2, y - 1, x - 1, y + h + 1, shade);
            return;
        }
        litRing(gg, x - 1, y - 1, w + 2, h + 2, coverage, edgeLight);
        beadRing(gg, x - 2, y - 2, w + 4, h + 4, -1f, coverage);
    }

    /**
     * Alpha follows coverage, and the channels follow openRing's cool formula on the clamped
     * edgeLight; for example, 0.5 gives (1, 0.89, 0.65).
     */
    private static void litRing(GuiGraphicsExtractor gg, int x, int y, int w, int h, float coverage, float edgeLight)
    {
        if (w <= 0 || h <= 0) return;
        float t = Math.min(1f, Math.max(0f, edgeLight));
        int tint = ARGB.colorFromFloat(coverage, 1f, 1f - 0.22f * t, 1f - 0.70f * t);
        int[][] sides = {
            {x, y, w, 1},
            {x, y + h - 1, w, 1},
            {x, y + 1, 1, h - 2},
            {x + w - 1, y + 1, 1, h - 2},
        };
        for (int[] s : sides)
        {
            if (s[2] <= 0 || s[3] <= 0) continue;
            gg.enableScissor(s[0], s[1], s[0] + s[2], s[1] + s[3]);
            gg.blit(RenderPipelines.GUI_TEXTURED, BAR_BEAD, x, y, 0, 0, w, h, w, h, BAR_SHEET_W, BAR_SHEET_H, tint);
            gg.disableScissor();
        }
    }

    /**
     * The page stone is darkened to PAGE_SINK over the PAGE_G base.
     */
    public static void page(GuiGraphicsExtractor gg, int x, int y, int w, int h)
    {
        gg.fill(x, y, x + w, y + h, PAGE_G);
        stoneFill(gg, PAGE_STONE, x, y, w, h, PAGE_SHEET, PAGE_SHEET, ARGB.colorFromFloat(1f, PAGE_SINK, PAGE_SINK, PAGE_SINK));
    }

    /**
     * Uses the same stone and additive lift as plateOn, followed by a half-alpha wash (0x80) over
     * everything, with no edge lines or outline.
     */
    public static void cardGround(GuiGraphicsExtractor gg, int x, int y, int w, int h)
    {
        gg.fill(x, y, x + w, y + h, CARD_G);
        stoneFill(gg, CARD_STONE, x, y, w, h, CARD_SHEET, CARD_SHEET);
        float glowLevel = CARD_LIFT - 1f;
        stoneFill(gg, GlowLayers.GUI_TEXTURED_ADDITIVE, CARD_STONE, x, y, w, h, CARD_SHEET, CARD_SHEET, ARGB.colorFromFloat(1f, glowLevel, glowLevel, glowLevel));
        gg.fill(x, y, x + w, y + h, 0x80070410);
    }

    /**
     * Draws one character at a time, advancing by that character's width plus letterSpacing, so
     * the result matches spacedWidth.
     */
    public static void drawSpaced(GuiGraphicsExtractor gg, Font font, String text, int x, int y, int color, int letterSpacing)
    {
        int cx = x;
        for (int i = 0; i < text.length(); i++)
        {
            String ch = String.valueOf(text.charAt(i));
            gg.text(font, Component.literal(ch), cx, y, TextInk.opaque(color), false);
            cx += font.width(ch) + letterSpacing;
        }
    }

    /**
     * Adds each character's width plus the spacing, then removes the trailing spacing; an empty
     * string gives 0. For example, "AB" with widths 5 and 5 at spacing 1 gives 11.
     */
    public static int spacedWidth(Font font, String text, int letterSpacing)
    {
        int w = 0;
        for (int i = 0; i < text.length(); i++) w += font.width(String.valueOf(text.charAt(i))) + letterSpacing;
        return Math.max(0, w - letterSpacing);
    }

    /**
     * The banner is the spaced text plus 13 pixels on each side, never narrower than two caps plus
     * 6. For example, tw=60 gives bw=86, x = centerX - 43, and a bar from x + 14 to x + 72. It is
     * 17 pixels tall starting at y - 9: bead rows on its top and bottom lines, the button face
     * between them, and caps drawn last over both ends.
     */
    public static void engravedBanner(GuiGraphicsExtractor gg, Font font, String text, int centerX, int y)
    {
        String label = text.toUpperCase(java.util.Locale.ROOT);
        int tw = spacedWidth(font, label, 3);
        int bw = Math.max(tw + 26, 2 * CAP_W + 6);
        int x = centerX - bw / 2;
        int ly = y - 9;
        int s = CAP_BLACK;
        int sL = x + CAP_W, sR = x + bw - CAP_W;
        if (CAP_BLACK > 0)
        {
            for (int k = 0; k < s; k++)
            {
                gg.fill(sL, ly + k, sR, ly + k + 1, 0xFF06040A);
                gg.fill(sL, ly + CAP_H - 1 - k, sR, ly + CAP_H - k, 0xFF06040A);
            }
        }
        sheetRow(gg, BAR_BEAD, BAR_SHEET_W, BAR_SHEET_H, x, ly, bw, CAP_H, sL, ly + s, sR - sL);
        sheetRow(gg, BAR_BEAD, BAR_SHEET_W, BAR_SHEET_H, x, ly, bw, CAP_H, sL, ly + CAP_H - 1 - s, sR - sL);
        gg.enableScissor(sL, ly + s + 1, sR, ly + CAP_H - s - 1);
        gg.blit(RenderPipelines.GUI_TEXTURED, BUTTON_FACE, x, ly, 0, 0, bw, CAP_H, bw, CAP_H, FACE_W, FACE_H);
        gg.disableScissor();
        cap(gg, x, ly, false);
        cap(gg, x + bw - CAP_W, ly, true);
        // x + CAP_W - 1 is x + 13, which matches the 13 pixels per side built into bw.
        drawSpaced(gg, font, label, x + CAP_W - 1, y - 4, PARCH, 3);
    }

    public static final int CANDLE = 0xFFE8B24A;

    /**
     * SECTION_CHROME is the height section adds around content. SECTION_TOP is 25: header padding
     * and band take 21 pixels, plus 4 pixels inside the face.
     */
    public static final int SECTION_CHROME = 33;
    public static final int SECTION_TOP = SECTION_CHROME - 4 - 4;

    /**
     * The card is h + 33 tall. The face runs from y + 21 to y + h + 29, giving h + 8, so content
     * of height h starting at the returned y + 25 keeps a 4-pixel margin above and below.
     */
    public static int section(GuiGraphicsExtractor gg, Font font, String title, int x, int y, int w, int h)
    {
        int cardH = h + SECTION_CHROME;
        plateOn(gg, x, y, w, cardH, CARD_STONE);
        int fy = cardHead(gg, font, title, x, y, w, Cut.PLAIN);
        face(gg, x + 4, fy, w - 8, (y + cardH - 4) - fy, Cut.PLAIN);
        return y + SECTION_TOP;
    }

    /**
     * The value is right-aligned at full width, and the label is trimmed with an ellipsis to leave
     * an 8-pixel gap before it; rows step by 12.
     */
    public static int statRow(GuiGraphicsExtractor gg, Font font, int x, int y, int w, String label, String value, int valueColor)
    {
        int vw = font.width(value);
        gg.text(font, Component.literal(fitTo(font, label, w - vw - 8)), x, y, MUTED, false);
        gg.text(font, Component.literal(value), x + w - vw, y, TextInk.opaque(valueColor), false);
        return y + 12;
    }

    /**
     * Keeps at most maxLines lines from the font's splitter. When lines are dropped, the last kept
     * line gets "..." appended and is refitted to width. The result always holds at least one
     * line, so a maxLines of 0 returns a single empty string.
     */
    public static java.util.List<String> wrapText(Font font, String text, int width, int maxLines)
    {
        java.util.List<FormattedText> split = font.getSplitter().splitLines(text, width, Style.EMPTY);
        java.util.List<String> lines = new java.util.ArrayList<>(Math.min(split.size(), maxLines));
        for (int i = 0; i < split.size() && i < maxLines; i++) lines.add(split.get(i).getString());
        if (split.size() > maxLines && !lines.isEmpty())
        {
            int i = lines.size() - 1;
            lines.set(i, fitTo(font, lines.get(i) + "...", width));
        }
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    /**
     * Nothing is drawn without a title. Width is screenW / 3 clamped to 110..200, for example 160
     * on a 480-wide screen. That width only caps wrapping and fitting, and the card itself is as
     * wide as its longest line plus 7 pixels each side. The height is 22 for a title alone; two
     * body lines and a foot add 3 + 20 + 12, for 57 in total.
     */
    public static void kitTip(GuiGraphicsExtractor gg, Font font, Tip kit, int anchorX, int anchorY, int screenW)
    {
        if (kit == null || kit.title() == null || kit.title().isEmpty()) return;
        int width = Math.min(200, Math.max(110, screenW / 3));
        java.util.List<String> body = (kit.body() == null || kit.body().isEmpty())
            ? java.util.List.<String>of()
            : wrapText(font, kit.body(), width, Integer.MAX_VALUE);
        String title = fitTo(font, kit.title(), width);
        String foot = (kit.foot() == null || kit.foot().isEmpty()) ? null : fitTo(font, kit.foot(), width);
        int inner = font.width(title);
        for (String l : body) inner = Math.max(inner, font.width(l));
        if (foot != null) inner = Math.max(inner, font.width(foot));
        int pad = 7;
        boolean rule = !body.isEmpty() || foot != null;
        int cardW = inner + pad * 2;
        int cardH = pad * 2 - 2 + 10 + (rule ? 3 + body.size() * 10 : 0) + (foot != null ? 12 : 0);
        int cx = anchorX - cardW / 2;
        // The card is centred on the anchor, kept 4 pixels from both screen sides, and placed 6
        // pixels above the anchor but never above y = 4.
        cx = Math.max(4, Math.min(cx, screenW - cardW - 4));
        int cy = Math.max(4, anchorY - cardH - 6);
        gg.pose().pushMatrix();
        card(gg, cx, cy, cardW, cardH);
        int y = cy + pad - 1;
        gg.text(font, Component.literal(title), cx + pad, y, PARCH, false);
        y += 10;
        if (rule) { gg.fill(cx + pad, y - 1, cx + cardW - pad, y, RULE); y += 3; }
        for (String l : body) { gg.text(font, Component.literal(l), cx + pad, y, MUTED, false); y += 10; }
        if (foot != null) gg.text(font, Component.literal(foot), cx + pad, y + 2, MUTED, false);
        gg.pose().popMatrix();
    }

    public static String elide(Font font, String text, int max) { return fitTo(font, text, max); }

    /**
     * Text that fits is returned unchanged. Otherwise characters are dropped until the text plus
     * "..." fits, and when nothing fits the result is empty, with no bare ellipsis.
     */
    private static String fitTo(Font font, String text, int max)
    {
        if (max <= 0) return "";
        if (font.width(text) <= max) return text;
        String s = text;
        while (!s.isEmpty() && font.width(s + "...") > max) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? "" : s + "...";
    }

    /**
     * warm swings between 0 and 1 with a period of about 41.9 time units, and run completes one
     * lap every 76. push fades from 1 to 0 over the 8 units after workAt, and a workAt in the
     * future counts as age 0. push_grow rounds push * 1.5, so the outline swells by up to 2
     * pixels.
     */
    public static void chase(GuiGraphicsExtractor gg, int x, int y, int w, int h, long time, long workAt, int colour)
    {
        float warm = (float)Math.sin(time * 0.15D) * 0.5F + 0.5F;
        double run = (time % 76L) / 76.0;
        long tickAge = Math.max(0L, time - workAt);
        float push = tickAge < 8L ? 1.0F - (float)tickAge / 8.0F : 0.0F;
        int push_grow = Math.round(push * 1.5F);
        // Shadow alpha ranges from 36 to 150, and core alpha from 200 up to 310, capped at 255.
        int shadow_alpha = Math.min(255, (int)(36F + 34F * warm + 80F * push));
        int core_alpha = Math.min(255, (int)(200F + 55F * warm + 55F * push));
        // Each channel is brightened to channel * 1.4 + 60, capped at 255, so 100 becomes 200. The
        // pale dot colour adds another 70, also capped.
        int dr = Math.min(255, ((colour >> 16) & 0xFF) * 7 / 5 + 60);
        int dg = Math.min(255, ((colour >> 8) & 0xFF) * 7 / 5 + 60);
        int db = Math.min(255, (colour & 0xFF) * 7 / 5 + 60);
        int c = (dr << 16) | (dg << 8) | db;
        int pale = (Math.min(255, dr + 70) << 16) | (Math.min(255, dg + 70) << 8) | Math.min(255, db + 70);
        gg.outline(x - 1 - push_grow, y - 1 - push_grow, w + 2 + push_grow * 2, h + 2 + push_grow * 2, (shadow_alpha << 24) | c);
        gg.outline(x - push_grow, y - push_grow, w + push_grow * 2, h + push_grow * 2, (core_alpha << 24) | c);
        travelDot(gg, x - push_grow, y - push_grow, w + push_grow * 2, h + push_grow * 2, run, pale);
        // The second dot runs half a lap ahead of the first, so the two stay opposite each other.
        travelDot(gg, x - push_grow, y - push_grow, w + push_grow * 2, h + push_grow * 2, run + 0.5, pale);
    }

    public static void travelDot(GuiGraphicsExtractor gg, int x, int y, int w, int h, double run, int colour)
    {
        // Fourteen pixels trail behind run at steps of 0.007 of the perimeter, covering about 0.09
        // of a lap, and their alpha falls from 230 by 16 per step down to 22.
        for (int t = 0; t < 14; t++)
        {
            int a = 230 - t * 16;
            if (a <= 0) continue;
            int[] p = perimeterPoint(x, y, w, h, run - t * 0.007);
            gg.fill(p[0], p[1], p[0] + 1, p[1] + 1, (a << 24) | (colour & 0x00FFFFFF));
        }
    }

    // Maps the fractional part of par to a point walking clockwise around the box edge.
    public static int[] perimeterPoint(int x, int y, int w, int h, double par)
    {
        // Taking the fractional part wraps any par, including negatives; for example, -0.25
        // becomes 0.75.
        double f = par - Math.floor(par);
        // Edge lengths are at least 1, so a box one pixel wide or high still has a perimeter. For
        // example, w=11, h=6 and par=0.5 give ww=10, hh=5 and d=15, which lands at the
        // bottom-right corner (x + 10, y + 5).
        int ww = Math.max(1, w - 1), hh = Math.max(1, h - 1);
        double per = 2.0 * (ww + hh);
        double d = f * per;
        if (d < ww) return new int[]{x + (int)d, y};
        d -= ww;
        if (d < hh) return new int[]{x + ww, y + (int)d};
        d -= hh;
        if (d < ww) return new int[]{x + ww - (int)d, y + hh};
        d -= ww;
        return new int[]{x, y + hh - (int)d};
    }

    /**
     * Splits the width, less two gaps, into three cells and gives the remainder of 0 to 2 pixels
     * to the first cell, then the third. For example, w=100 and gap=4 give widths 31, 30 and 31 at
     * offsets 0, 35 and 69, ending exactly at 100.
     */
    public static int[][] threeAcross(int x, int w, int gap, int y, int h)
    {
        int cell = (w - 2 * gap) / 3;
        int rem = (w - 2 * gap) - cell * 3;
        int a = cell + (rem > 0 ? 1 : 0), b = cell + (rem > 1 ? 1 : 0);
        int x1 = x + a + gap;
        return new int[][] {
            { x, y, a, h },
            { x1, y, cell, h },
            { x1 + cell + gap, y, b, h },
        };
    }

    /**
     * An 18 by 18 well with an EDGE outline.
     */
    public static void slot(GuiGraphicsExtractor gg, int x, int y)
    {
        well(gg, x, y, 18, 18);
        outline(gg, x, y, 18, 18, EDGE);
    }
}
