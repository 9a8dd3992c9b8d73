/*
 * draws glowing one-pixel strips along the cracks and ledge tops of the two baetyl stone tiers
 * while the client flow net shows power running through them. each frame render picks the tier's
 * Fracture tables, turns the flow net into send and receive bits, eases the block entity's
 * veinGlow toward 1 or 0 and keeps the last nonzero direction on it. each row's brightness comes
 * from bead (eased glow times a travelling sine wave times a height and depth profile), mix turns
 * it into a ramp colour, and quad and vert emit full-bright vertices. veinGlow changes once per
 * rendered frame, so fade speed follows frame rate
 */
package com.melvinia.client.render;

import com.melvinia.block.BaetylBlock;
import com.melvinia.block.PerfectBaetylBlock;
import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.client.FlowNetClientState;
import com.melvinia.transport.StoneTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.joml.Matrix4f;

/**
 * lights the fracture veins of baetyl stones while power flows through them. the glow eases in
 * and out with the flow and travels along the cracks as a wave whose direction follows whether
 * the stone sends or receives
 */
public class PerfectBaetylBlockEntityRenderer extends LiveBlockEntityRenderer<NumenStoneBlockEntity> {

    /**
     * every vertex samples this texture at uv 0,0, so the visible colour comes from the vertex
     * colour
     */
    private static final Identifier WHITE =
        Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");
    /**
     * packed light handed to every vertex, so the glow ignores world lighting
     */
    private static final int FULL_LIGHT = 0xF000F0;

    /**
     * pixels to block units; rows past 16 reach into the blocks above, e.g. row 35 sits at 2.1875
     */
    private static final float T = 1f / 16f;
    /**
     * pushes wall faces outward and ledge tops upward by this much, so the glow does not z-fight
     * with the stone's own faces
     */
    private static final float Z_OFFSET = 0.002f;

    /**
     * top is the highest rowTo of any vein and is what profile divides by to get a 0..1 height
     */
    private record Fracture(int[][] veins, int[][] ledges, int[] depth,
                            int top, int segments, IntegerProperty segment, int[] lit) {
        static Fracture of(int[][] veins, int[][] ledges, int[] depth,
                           int segments, IntegerProperty segment, int[] lit) {
            // e.g. 36 for the perfect tables and 25 for the plain baetyl ones
            int top = 0;
            for (int[] vein : veins) {
                top = Math.max(top, vein[6]);
            }
            return new Fracture(veins, ledges, depth, top, segments, segment, lit);
        }
    }

    /**
     * any other tier gives null and render draws nothing
     */
    private static Fracture fractureOf(StoneTier tier) {
        return switch (tier) {
            case PERFECT_BAETYL -> PERFECT;
            case BAETYL -> BAETYL;
            default -> null;
        };
    }

    /** wave speed, wavelength and brightness shape, plus the glow easing rate */
    private static final float SPEED = 0.45f;
    /**
     * one crest repeats every 14 rows; PEAK is both the wave's weight in bead and the height
     * fraction where profile is brightest
     */
    private static final float WAVELENGTH = 14f;
    private static final float PEAK = 0.55f;
    private static final float ENDS = 0.3f;
    /**
     * fraction of the remaining gap closed each frame
     */
    private static final float EASE = 0.12f;
    /**
     * phase signs: OUT makes the crest move down the rows, IN makes it move up
     */
    private static final int OUT = -1;
    private static final int IN = 1;

    /** fracture paths as {xMin, xMax, zMin, zMax, offset, rowFrom, rowTo} in pixels: crack faces
     * on the z walls and the x walls, one pixel wide at offset, covering rows rowFrom up to rowTo */
    private static final int[][] PERFECT_VEINS = {
        {1,15, 1,15, 8, 0,2}, {1,15, 1,15, 9, 2,3},
        {2,14, 2,14, 9, 3,7},
        {3,14, 3,14, 8, 7,9}, {3,14, 3,14, 7, 9,11},
        {3,13, 3,13, 8, 11,14},
        {3,13, 3,13, 7, 14,16},
        {3,12, 4,12, 7, 16,17}, {3,12, 4,12, 8, 17,19},
        {4,12, 4,12, 8, 19,24},
        {4,12, 4,12, 8, 24,28},
        {5,11, 5,11, 8, 28,32},
        {6,10, 6,10, 8, 32,35},
        {7,9,  7,9,  8, 35,36},
        {4,12, 4,12, 7, 21,22}, {4,12, 4,12, 7, 20,21}, {4,12, 4,12, 6, 19,20},
        {3,12, 4,12, 6, 18,19}, {3,12, 4,12, 5, 17,18}, {3,13, 3,13, 7, 11,12},
        {3,14, 3,14, 6, 10,11}, {3,14, 3,14, 5, 9,10}
    };
    /**
     * same layout as the perfect veins
     */
    private static final int[][] BAETYL_VEINS = {
        {1,15, 1,15, 8, 0,2}, {1,15, 1,15, 9, 2,4},
        {2,14, 2,14, 9, 4,7},
        {3,14, 3,13, 8, 7,9}, {3,14, 3,13, 7, 9,11},
        {3,14, 3,13, 8, 11,14},
        {3,14, 3,13, 7, 14,17},
        {3,12, 3,13, 8, 17,25},
        {3,14, 3,13, 9, 12,13},
        {3,14, 3,13, 9, 11,12},
        {3,14, 3,13, 10,10,11},
        {3,14, 3,13, 10,9,10}
    };

    /** one-pixel ledge tops as {x,row,z,seam}; seam 0 follows the outward wave, 1 the inward one */
    private static final int[][] PERFECT_LEDGES = {
        {9,3,14,0}, {9,3,1,0}, {1,3,9,1}, {14,3,9,1},
        {8,7,2,0}, {9,7,2,0}, {2,7,8,1}, {2,7,9,1},
        {7,11,13,0}, {8,11,13,0}, {13,11,7,1}, {13,11,8,1},
        {7,16,12,0}, {7,16,3,0}, {12,16,7,1},
        {3,19,8,1},
        {8,28,11,0}, {8,28,4,0}, {4,28,8,1}, {11,28,8,1},
        {8,32,10,0}, {8,32,5,0}, {5,32,8,1}, {10,32,8,1},
        {8,35,9,0}, {8,35,6,0}, {6,35,8,1}, {9,35,8,1}
    };
    /**
     * same {x,row,z,seam} layout as the perfect ledges
     */
    private static final int[][] BAETYL_LEDGES = {
        {9,4,14,0}, {9,4,1,0}, {1,4,9,1}, {14,4,9,1},
        {8,7,13,0}, {9,7,13,0}, {8,7,2,0}, {9,7,2,0}, {2,7,8,1}, {2,7,9,1},
        {12,7,8,1}, {13,7,8,1}, {12,7,9,1}, {13,7,9,1}
    };

    /** per-row depth 0-4, deeper rows glow dimmer */
    private static final int[] PERFECT_DEPTH = {
        0,0,0, 4, 0,2, 4, 0,
        4,4,3, 2,2,4, 0,0,
        3,2,0, 4,1,1, 3,2,
        4,2,1, 2,4,2,
        0,4,2, 0,1,0,
        0,1,2, 4,2,1,
        0,3,2, 0,3,1
    };
    /**
     * rows past the end of this array fall back to depth 2 in profile
     */
    private static final int[] BAETYL_DEPTH = {
        0,0,0, 4, 0,2, 4, 0,
        4,4,3, 2,2,4, 0,0,
        3,2,0, 4,1,1, 3,2,
        4,2,1, 2,4,2,
        0,4
    };

    /** glow colour ramp, dim to full */
    private static final int[] LIT_PERFECT = {0x6B5183, 0x7C7FA8, 0x8FA5AF};
    /** glow colour ramp, dim to full */
    private static final int[] LIT_BAETYL = {0x6B5183, 0xB76E64, 0xEA8D3D};

    /**
     * segments is how many blocks tall the stone is, used to match flow targets anywhere in its
     * column
     */
    private static final Fracture PERFECT = Fracture.of(PERFECT_VEINS, PERFECT_LEDGES,
        PERFECT_DEPTH, 3, PerfectBaetylBlock.SEGMENT, LIT_PERFECT);
    private static final Fracture BAETYL = Fracture.of(BAETYL_VEINS, BAETYL_LEDGES,
        BAETYL_DEPTH, 2, BaetylBlock.SEGMENT, LIT_BAETYL);

    public PerfectBaetylBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    protected void render(NumenStoneBlockEntity be, float partialTick, PoseStack pose,
                          DrawBuffers buffers, int light, int overlay) {
        // RenderClock needs the level, so a stone without one is skipped
        if (be.isRemoved() || be.getLevel() == null) {
            return;
        }
        Fracture fracture = fractureOf(be.tier());
        if (fracture == null) {
            return;
        }
        // only the segment 0 block draws, so a multi-block stone is lit once; a state without the
        // property counts as 0
        if (be.getBlockState().getOptionalValue(fracture.segment()).orElse(0) != 0) {
            return;
        }
        int state = flowState(be.getBlockPos(), fracture.segments());
        float target = state != 0 ? 1.0f : 0.0f;
        // from 0 the glow reads 0.12, then 0.226 on the next frame; from 1 it drops below 0.02
        // after about 31 frames
        be.veinGlow += (target - be.veinGlow) * EASE;
        // kept when flow stops, so the fade-out keeps the last wave direction
        if (state != 0) {
            be.lastFlowDirection = state;
        }
        // below this the whole stone is skipped
        if (be.veinGlow < 0.02f) {
            return;
        }

        // sending runs the wave downward, receiving runs it upward; a stone doing both
        // runs its two seams in opposite directions
        boolean sending = (be.lastFlowDirection & 1) != 0;
        // send only gives both seams OUT, receive only gives both IN, and both gives outward seam
        // OUT and inward seam IN
        boolean receiving = (be.lastFlowDirection & 2) != 0;
        int outDir = sending ? OUT : IN;
        int inDir = sending && receiving ? IN : outDir;
        // ticks since this level was first seen, so the phase restarts on a new level
        float now = RenderClock.now(be.getLevel(), partialTick);
        float outPhase = now * SPEED * outDir;
        float inPhase = now * SPEED * inDir;

        // veins and ledges share one buffer and one pose matrix
        VertexConsumer c = buffers.getBuffer(GlowLayers.entityCutoutNoCull(WHITE));
        Matrix4f mx = pose.last().pose();
        for (int[] vein : fracture.veins()) {
            drawVein(c, mx, fracture, vein, be.veinGlow, outPhase, inPhase);
        }
        for (int[] ledge : fracture.ledges()) {
            // seam 0 ledges ride the outward phase, seam 1 the inward one
            drawLedge(c, mx, fracture, ledge[0], ledge[1], ledge[2], be.veinGlow,
                ledge[3] == 0 ? outPhase : inPhase);
        }
    }

    /** bit 1 = this stone sends, bit 2 = this stone receives, over running non-item edges */
    private static int flowState(BlockPos stone, int segments) {
        // only edges with state 1 that are not item edges count
        int bits = 0;
        for (FlowNetClientState.VisEdge edge : FlowNetClientState.edges()) {
            if (edge.kindItem() || edge.state() != 1) {
                continue;
            }
            // sending must come from the base block position itself, while a target may be any
            // block of the column
            if (edge.sender().equals(stone)) {
                bits |= 1;
            }
            if (isThisStone(edge.target(), stone, segments)) {
                bits |= 2;
            }
        }
        return bits;
    }

    /** whether the target lies within this stone's column of segments */
    private static boolean isThisStone(BlockPos target, BlockPos stone, int segments) {
        // e.g. a stone at y 64 with 3 segments matches targets at y 64, 65 and 66 but not 67; a
        // null target never matches
        return target != null
            && target.getX() == stone.getX()
            && target.getZ() == stone.getZ()
            && target.getY() >= stone.getY()
            && target.getY() < stone.getY() + segments;
    }

    private static void drawVein(VertexConsumer c, Matrix4f mx, Fracture fracture,
                                 int[] vein, float veinGlow, float outPhase, float inPhase) {
        int x0 = vein[0];
        int x1 = vein[1];
        int z0 = vein[2];
        int z1 = vein[3];
        int y = vein[4];
        // rows rowFrom up to rowTo minus one, each one pixel tall
        for (int seg = vein[5]; seg < vein[6]; seg++) {
            float bOut = bead(fracture, seg, veinGlow, outPhase);
            float bIn = bead(fracture, seg, veinGlow, inPhase);
            // rows too dim on both seams emit nothing
            if (bOut <= 0.01f && bIn <= 0.01f) {
                continue;
            }
            float cOut = bOut;
            // z-facing faces follow the outward seam, x-facing faces the inward one
            float oR = mix(fracture.lit(), cOut, 16), oG = mix(fracture.lit(), cOut, 8), oB = mix(fracture.lit(), cOut, 0);
            float iR = mix(fracture.lit(), bIn, 16), iG = mix(fracture.lit(), bIn, 8), iB = mix(fracture.lit(), bIn, 0);

            // s0 and s1 are the row's vertical bounds; yTop and yBot are the horizontal bounds of
            // the one-pixel strip at the offset
            float s0 = seg * T;
            float s1 = (seg + 1) * T;
            float yTop = (y) * T;
            float yBot = (y + 1) * T;
            float zA = z0 * T - Z_OFFSET;
            float zB = z1 * T + Z_OFFSET;
            float xA = x0 * T - Z_OFFSET;
            float xB = x1 * T + Z_OFFSET;

            if (bOut > 0.01f) {
                // z-facing strips on both z walls, lit with the outward seam's colour and normals
                // -z and +z
                quad(c, mx, yTop, s0, zA, yBot, s0, zA, yBot, s1, zA, yTop, s1, zA, oR, oG, oB, 0, -1);
                quad(c, mx, yTop, s0, zB, yBot, s0, zB, yBot, s1, zB, yTop, s1, zB, oR, oG, oB, 0, 1);
            }
            if (bIn > 0.01f) {
                // x-facing strips on both x walls, lit with the inward seam's colour
                quad(c, mx, xA, s0, yTop, xA, s0, yBot, xA, s1, yBot, xA, s1, yTop, iR, iG, iB, -1, 0);
                quad(c, mx, xB, s0, yTop, xB, s0, yBot, xB, s1, yBot, xB, s1, yTop, iR, iG, iB, 1, 0);
            }
        }
    }

    /** brightness of one row under a travelling wave, never below zero, shaped by the row profile */
    private static float bead(Fracture fracture, int seg, float veinGlow, float phase) {
        // e.g. phase 0: row 3.5 gives wave 1 and factor 1.0, row 7 gives wave 0 and factor 0.45,
        // row 10.5 gives -0.1 which clamps to 0
        float wave = (float) Math.sin((((seg - phase) / WAVELENGTH)) * Math.PI * 2);
        return veinGlow * Math.max(0f, (1f - PEAK) + PEAK * wave) * profile(fracture, seg);
    }

    private static void drawLedge(VertexConsumer c, Matrix4f mx, Fracture fracture, int x,
                                  int layer, int z, float veinGlow, float phase) {
        // layer is the ledge's row, so the ledge pulses with that row of its seam
        float bead = bead(fracture, layer, veinGlow, phase);
        if (bead <= 0.01f) {
            return;
        }
        float r = mix(fracture.lit(), bead, 16), g = mix(fracture.lit(), bead, 8), b = mix(fracture.lit(), bead, 0);
        // a flat one-pixel square just above the row, facing up
        float yTop = layer * T + Z_OFFSET;
        float xA = x * T;
        float xB = (x + 1) * T;
        float zA = z * T;
        float zB = (z + 1) * T;
        // zero horizontal normals make vert use an up normal
        vert(c, mx, xA, yTop, zA, r, g, b, 0f, 0f);
        vert(c, mx, xA, yTop, zB, r, g, b, 0f, 0f);
        vert(c, mx, xB, yTop, zB, r, g, b, 0f, 0f);
        vert(c, mx, xB, yTop, zA, r, g, b, 0f, 0f);
    }

    /** linear through the tier's colour ramp; shift picks the channel */
    private static float mix(int[] lit, float t, int shift) {
        // e.g. three colours and t 0.75: scaled 1.5, lo 1, blend 0.5, halfway between colours 1
        // and 2; t 1 gives lo 1 and blend 1, so lo plus 1 stays in range; needs at least two
        // colours
        float scaled = Math.max(0f, Math.min(1f, t)) * (lit.length - 1);
        int lo = Math.min(lit.length - 2, (int) scaled);
        float blend = scaled - lo;
        float loChan = ((lit[lo] >> shift) & 0xFF) / 255f;
        float hiChan = ((lit[lo + 1] >> shift) & 0xFF) / 255f;
        return loChan + (hiChan - loChan) * blend;
    }

    /** bell-shaped falloff over the height, floored so it never dies out, dimmed by row depth */
    private static float profile(Fracture fracture, int seg) {
        // e.g. perfect row 18: u 0.5, dist about 0.09, falloff about 0.99, depth 0 gives factor
        // 1.10, so about 1.09; mix clamps values above 1
        float u = fracture.top() <= 0 ? 0f : (float) seg / fracture.top();
        float dist = Math.abs(u - PEAK) / Math.max(PEAK, 1f - PEAK);
        // row 0 gets the floor 0.3, the top row about 0.53
        float falloff = ENDS + 0.7f * Math.max(0f, 1f - dist * dist);
        float depth = seg >= 0 && seg < fracture.depth().length ? fracture.depth()[seg] : 2;
        // depth 0 scales by 1.10, depth 4 by 0.90
        return falloff * (1.10f - 0.05f * depth);
    }

    /**
     * four corners sharing one colour and one normal
     */
    private static void quad(VertexConsumer c, Matrix4f mx,
                             float x0, float y0, float z0,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float r, float g, float b,
                             float nx, float nz) {
        vert(c, mx, x0, y0, z0, r, g, b, nx, nz);
        vert(c, mx, x1, y1, z1, r, g, b, nx, nz);
        vert(c, mx, x2, y2, z2, r, g, b, nx, nz);
        vert(c, mx, x3, y3, z3, r, g, b, nx, nz);
    }

    private static void vert(VertexConsumer c, Matrix4f mx, float x, float y, float z,
                             float r, float g, float b, float nx, float nz) {
        // only ledges pass both horizontal normals as zero, so only they get an up normal
        float ny = (nx == 0 && nz == 0) ? 1f : 0f;
        c.addVertex(mx, x, y, z)
            .setColor(r, g, b, 1.0f)
            .setUv(0f, 0f)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_LIGHT)
            .setNormal(nx, ny, nz);
    }
}
