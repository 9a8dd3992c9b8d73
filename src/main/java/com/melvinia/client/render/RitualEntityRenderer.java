package com.melvinia.client.render;

import com.melvinia.client.GlyphStrokes;
import com.melvinia.entity.RitualEntity;
import com.melvinia.sigil.InkPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * The ritual circle chalked on the ground. The figure comes from {@link DrawingScore}, one ring
 * per sigil of the stack; it appears stroke by stroke as chalk is laid, each stretch in the colour
 * of the stick that drew it. The ring's glyphs sit in its seals, charge lights the strokes, an act
 * sends a pulse outward and a bridge runs toward the parent circle.
 */
public class RitualEntityRenderer extends LiveEntityRenderer<RitualEntity> {

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");
    private static final float Y = 0.02F;
    /** An uncoloured stick draws in plain chalk. */
    private static final int CHALK = 0xEEEBE2;
    private static final int ACT_PULSE_TICKS = 20;

    public RitualEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected boolean affectedByCulling(RitualEntity ritual) {
        // The circle reaches far beyond the entity's box.
        return false;
    }

    @Override
    protected void render(RitualEntity ritual, float yaw, float pt, PoseStack pose, DrawBuffers buffers, int light) {
        // The block position seeds the drawing, as the subject panel's map does, so both agree.
        int seed = ritual.blockPosition().hashCode();
        drawArt(pose, AfterPackGlow.or(buffers), seed, seed, ritual.getArtSpec(), ritual.getChalkColorSpec(),
                ritual.getChalkedSticks(), ritual.getRingCount(), ritual.isChalkSated(), ritual.getChargeFraction(),
                ritual.level().getGameTime() + (double) pt, ritual.getActTick(), ritual.getWorkingId() != 0,
                ritual.getBridgeSpec());
    }

    /**
     * Draws a circle at the pose's origin on the ground plane.
     *
     * @param seedA   wobble of the hand-drawn strokes
     * @param seedB   the lengths of the script marks
     * @param art     one 's'/'d' per ring, then per ring {@code |force:ink:potency;...}
     * @param colors  the laid sticks' colours, {@code c1,c2,...}; -1 is plain chalk
     * @param sticks  sticks laid so far; nine per ring complete the drawing
     * @param tier    ring count
     * @param sated   all chalk laid: the whole drawing shows whatever the count says
     * @param chargeF 0..1 charge, lighting the strokes
     * @param actTick game tick of the last act (a pulse runs outward for a second)
     * @param working a working is running: the seals breathe
     * @param bridge  {@code dx dz radius} of the parent circle, or empty
     */
    public static void drawArt(PoseStack pose, DrawBuffers buffers, int seedA, int seedB, String art, String colors,
                               int sticks, int tier, boolean sated, float chargeF, double time, int actTick,
                               boolean working, String bridge) {
        String[] parts = art.split("\\|", -1);
        int n = Math.max(1, Math.min(4, tier));
        List<DrawingScore.Kind> sphere = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            sphere.add(DrawingScore.kindOf(i < parts[0].length() ? parts[0].charAt(i) : 's'));
        }
        List<List<DrawingScore.El>> rings = DrawingScore.drawingRings(sphere);
        List<DrawingScore.El> all = new ArrayList<>();
        rings.forEach(all::addAll);
        double total = Math.max(1e-6, DrawingScore.totalInk(all));
        int needed = RitualEntity.chalkRequiredFor(n);
        double budget = sated ? total : total * Math.min(1.0, sticks / (double) needed);
        String[] laid = colors.isEmpty() ? new String[0] : colors.split(",");

        Matrix4f m = pose.last().pose();
        VertexConsumer fill = buffers.getBuffer(GlowLayers.entityTranslucent(WHITE));
        VertexConsumer glow = buffers.getBuffer(GlowLayers.entityTranslucentEmissive(WHITE));
        float charge = Math.max(0f, Math.min(1f, chargeF));
        double used = 0;
        for (int ring = 0; ring < rings.size(); ring++) {
            String[] cells = ring + 1 < parts.length && !parts[ring + 1].isEmpty() ? parts[ring + 1].split(";") : new String[0];
            int seal = 0;
            for (DrawingScore.El el : rings.get(ring)) {
                double ink = DrawingScore.inkOf(el);
                // Seals and lozenges cost no chalk; they show once the stroke before them is drawn.
                if (budget <= 0 || (ink > 0 ? used >= budget : used > budget)) continue;
                double share = ink > 0 ? Math.min(1.0, (budget - used) / ink) : 1.0;
                int stick = (int) Math.min(needed - 1, used / total * needed);
                int rgb = stick < laid.length ? parse(laid[stick]) : CHALK;
                used += ink;
                draw(fill, m, el, share, rgb, 215, seedA, seedB);
                if (charge > 0) draw(glow, m, el, share, 0xB46AE0, (int) (150 * charge), seedA, seedB);
                if (el instanceof DrawingScore.Seal s && seal < cells.length) {
                    String[] cell = cells[seal++].split(":");
                    int tint = InkPalette.tint(cell.length > 1 ? (int) parse(cell[1], 0) : 0);
                    int a = working ? (int) (170 + 80 * Math.sin(time * 0.2 + seal)) : 230;
                    FractureEntityRenderer.drawGlyphGrid(fill, m, GlyphStrokes.byId(cell[0]), s.x(), s.y(),
                            s.r() * 1.3 / 16, 0, tint >> 16 & 0xFF, tint >> 8 & 0xFF, tint & 0xFF, a);
                }
            }
        }
        double outer = DrawingScore.outerRule(n);
        double age = time - actTick;
        if (age >= 0 && age < ACT_PULSE_TICKS) {
            double k = age / ACT_PULSE_TICKS;
            FractureEntityRenderer.ringBand(glow, m, outer * (0.3 + 0.7 * k), 0.06, 96, Y + 0.01F,
                    0xE0, 0x9C, 0xFF, (int) (220 * (1 - k)));
        }
        String[] b = bridge.trim().split(" ");
        if (b.length == 3) {
            double dx = parse(b[0], 0), dz = parse(b[1], 0), far = parse(b[2], 0);
            double len = Math.hypot(dx, dz);
            // From this circle's rim to the parent's, along the line between the centres.
            if (len > outer + far) {
                double ux = dx / len, uz = dz / len;
                FractureEntityRenderer.groundLine(fill, m, ux * outer, uz * outer, dx - ux * far, dz - uz * far,
                        0.04, Y, 0xEE, 0xEB, 0xE2, 160);
            }
        }
    }

    /** One element, drawn up to {@code share} of its length. */
    private static void draw(VertexConsumer vc, Matrix4f m, DrawingScore.El el, double share, int rgb, int a,
                             int seedA, int seedB) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        switch (el) {
            case DrawingScore.Ring ring -> {
                int segs = Math.max(24, (int) (ring.r() * 40 * share));
                double half = DrawingScore.halfOf(ring.role(), ring.v());
                for (int i = 0; i < segs; i++) {
                    double a0 = -Math.PI / 2 + 2 * Math.PI * share * i / segs;
                    double a1 = -Math.PI / 2 + 2 * Math.PI * share * (i + 1) / segs;
                    if (inGap(ring.gaps(), (a0 + a1) / 2)) continue;
                    // A small per-segment wobble makes the line read as drawn by hand.
                    double w = 0.01 * FxSprites.hash(seedA + i);
                    FractureEntityRenderer.groundLine(vc, m, Math.cos(a0) * (ring.r() + w), Math.sin(a0) * (ring.r() + w),
                            Math.cos(a1) * (ring.r() + w), Math.sin(a1) * (ring.r() + w), half, Y, r, g, b, a);
                }
            }
            case DrawingScore.Path path -> {
                double[][] pts = path.pts();
                int edges = path.close() ? pts.length : pts.length - 1;
                int shown = (int) Math.ceil(edges * share);
                double half = DrawingScore.halfOf(path.role(), path.v());
                for (int i = 0; i < shown; i++) {
                    double[] p = pts[i], q = pts[(i + 1) % pts.length];
                    FractureEntityRenderer.groundLine(vc, m, p[0], p[1], q[0], q[1], half, Y, r, g, b, a);
                }
            }
            case DrawingScore.Loz loz -> {
                double cx = Math.cos(loz.angle()) * loz.r(), cz = Math.sin(loz.angle()) * loz.r();
                double ux = Math.cos(loz.angle()) * loz.kLong(), uz = Math.sin(loz.angle()) * loz.kLong();
                FractureEntityRenderer.groundLine(vc, m, cx - ux, cz - uz, cx + ux, cz + uz,
                        loz.kLong() * 0.4, Y, r, g, b, a);
            }
            case DrawingScore.Marks marks -> {
                int count = (int) (marks.count() * share);
                for (int i = 0; i < count; i++) {
                    double ang = -Math.PI / 2 + 2 * Math.PI * i / marks.count();
                    double len = 0.02 + 0.03 * FxSprites.hash(seedB * 31 + i);
                    double c = Math.cos(ang), s = Math.sin(ang);
                    FractureEntityRenderer.groundLine(vc, m, c * (marks.r() - len), s * (marks.r() - len),
                            c * (marks.r() + len), s * (marks.r() + len), 0.008, Y, r, g, b, a);
                }
            }
            case DrawingScore.Seal seal -> {
                for (int i = 0; i < 16; i++) {
                    double a0 = 2 * Math.PI * i / 16, a1 = 2 * Math.PI * (i + 1) / 16;
                    FractureEntityRenderer.groundLine(vc, m, seal.x() + Math.cos(a0) * seal.r(), seal.y() + Math.sin(a0) * seal.r(),
                            seal.x() + Math.cos(a1) * seal.r(), seal.y() + Math.sin(a1) * seal.r(), 0.012, Y, r, g, b, a);
                }
            }
        }
    }

    private static boolean inGap(double[] gaps, double angle) {
        for (int i = 0; i + 1 < gaps.length; i += 2) {
            if (angle >= gaps[i] && angle <= gaps[i + 1]) return true;
        }
        return false;
    }

    private static int parse(String s) {
        int v = (int) parse(s, -1);
        return v < 0 ? CHALK : v;
    }

    private static double parse(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }
}
