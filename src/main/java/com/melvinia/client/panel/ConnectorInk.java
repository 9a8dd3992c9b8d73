package com.melvinia.client.panel;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Draws connector wires from kit textures: vertical runs, ticks, elbows and nodes, all tinted
 * with {@link #INK} at draw time.
 */
final class ConnectorInk {

    private ConnectorInk() {
    }

    private static Identifier kit(String name) {
        return Identifier.fromNamespaceAndPath("melvinia", "textures/gui/kit/connector/" + name + ".png");
    }

    private static final Identifier RUN_V = kit("run_v");
    private static final Identifier TICK = kit("tick");
    private static final Identifier ELBOW = kit("elbow");
    private static final Identifier NODE = kit("node");

    /** The opaque tint every part is drawn in. */
    private static final int INK = 0xFF3FE0E4;

    /** Blit a whole part tinted {@link #INK}. */
    private static void piece(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h, int texW, int texH) {
        // Region and texture size are both texW by texH, so the whole texture is drawn once at its
        // own size.
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0.0F, 0.0F, w, h, texW, texH, texW, texH, INK);
    }

    /** A vertical run centred on {@code x} from {@code y0} to {@code y1}; nothing when empty. */
    static void v(GuiGraphicsExtractor g, int x, int y0, int y1) {
        // A reversed range draws nothing; the ends are not swapped.
        if (y1 <= y0) {
            return;
        }
        // a 9x1 texture stretched over the run's length
        g.blit(RenderPipelines.GUI_TEXTURED, RUN_V, x - 4, y0, 0.0F, 0.0F, 9, y1 - y0, 9, 1, 9, 1, INK);
    }

    /** A tick centred vertically on {@code y}. */
    static void tick(GuiGraphicsExtractor g, int x, int y) {
        // The tick is 7 tall, so y - 3 puts its middle row on y.
        piece(g, TICK, x, y - 3, 9, 7, 9, 7);
    }

    /** An elbow seated in a row of height {@code colStep}; returns its top. */
    static int elbow(GuiGraphicsExtractor g, int x, int y, int colStep) {
        // The x - 4 offset lines up the elbow's left 9 columns with the 9-wide run centred on x.
        piece(g, ELBOW, x - 4, y + seat(colStep), 13, 9, 13, 9);
        return y + seat(colStep);
    }

    /** A node seated in a row of height {@code colStep}; returns its top. */
    static int node(GuiGraphicsExtractor g, int x, int y, int colStep) {
        piece(g, NODE, x - 4, y + seat(colStep), 9, 9, 9, 9);
        return y + seat(colStep);
    }

    /** The offset that centres a part in a row, one pixel per two pixels of height beyond 10. */
    private static int seat(int colStep) {
        // Integer division truncates: a colStep of 10 or 11 gives 1, 14 gives 3, and 9 also gives
        // 1 because -1 / 2 is 0.
        return 1 + (colStep - 10) / 2;
    }
}
