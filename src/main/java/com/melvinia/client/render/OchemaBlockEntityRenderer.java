package com.melvinia.client.render;

import com.melvinia.block.entity.OchemaBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * The Ochema's level gauge in its four side windows and the fill of its basin,
 * emitted as quads straight into the buffer at full brightness.
 */
public class OchemaBlockEntityRenderer extends LiveBlockEntityRenderer<OchemaBlockEntity> {

    private static final Identifier NUMEN_STILL =
            Identifier.fromNamespaceAndPath("melvinia", "block/numen_still");

    private static final Identifier NUMEN_GLASS =
            Identifier.fromNamespaceAndPath("melvinia", "block/numen_glass");

    private static TextureAtlasSprite glassSprite() {
        return Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(NUMEN_GLASS);
    }

    // Row tints: index 2 for the top row / outer ring, 1 for the next, 0 for the rest.
    private static final float[][] TINT = {
            {0.78f, 0.76f, 0.78f},
            {0.90f, 0.88f, 0.90f},
            {1.00f, 1.00f, 1.00f},
    };

    private static final int FULL_LIGHT = 0x00F000F0; // full block and sky light
    /**
     * One 16th of a block, so a value in 16ths times T gives block units.
     */
    private static final float T = 1f / 16f;

    private static TextureAtlasSprite numenSprite() {
        return Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(NUMEN_STILL);
    }
    private static final float Z_OFFSET = 0.002f; // pushes the window planes outward against z-fighting
    private static final int WIN_LO = 6; // lowest window row / first window column, in 16ths
    private static final int WIN_W = 4;  // window width, in 16ths

    public OchemaBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    protected void render(OchemaBlockEntity be, float partialTick, PoseStack poseStack,
                          DrawBuffers buffers, int packedLight, int packedOverlay) {
        if (be.isRemoved() || be.getLevel() == null) {
            return;
        }
        int gauge = be.gaugeLevel();
        // An empty gauge also skips the basin below, whatever basinLayers reports.
        if (gauge <= 0) {
            return;
        }
        TextureAtlasSprite sprite = numenSprite();
        TextureAtlasSprite glass = glassSprite();
        // The windows and the basin share one cutout, no-cull buffer on the block atlas, so each
        // quad shows from both sides.
        var vc = buffers.getBuffer(GlowLayers.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        Matrix4f pose = poseStack.last().pose();

        for (Window w : Window.values()) {
            drawWindow(vc, pose, w, gauge, glass);
        }

        drawBasin(vc, pose, be.basinLayers(), sprite);
    }

    // Basin footprint in 16ths: a ring from RING_LO to RING_HI with an open hole in the middle.
    private static final int RING_LO = 2;
    private static final int RING_HI = 14;
    private static final int HOLE_LO = 5;
    private static final int HOLE_HI = 11;
    // Height of the basin floor, in 16ths.
    private static final int BASIN_FLOOR = 21;

    /** Draws the basin fill as one horizontal layer of tiles around the centre hole,
     *  raised one 16th per layer above the basin floor. */
    private static void drawBasin(VertexConsumer vc, Matrix4f pose, int layers,
                                  TextureAtlasSprite sprite) {
        if (layers <= 0) {
            return;
        }
        // The fill sits above the block. One layer puts the top at 22/16 = 1.375; ten layers put
        // it at 31/16.
        float topY = (BASIN_FLOOR + layers) * T;

        // Covers tiles 2 to 13 on each axis. That is 144 tiles less the 36 of the hole, so 108
        // quads.
        for (int ix = RING_LO; ix < RING_HI; ix++) {
            for (int iz = RING_LO; iz < RING_HI; iz++) {
                if (ix >= HOLE_LO && ix < HOLE_HI && iz >= HOLE_LO && iz < HOLE_HI) {
                    continue; // the centre hole stays open
                }
                int n = Math.min(Math.min(ix - RING_LO, RING_HI - 1 - ix),
                        Math.min(iz - RING_LO, RING_HI - 1 - iz)); // distance from the outer edge

                // n counts from the nearest of all four outer edges. Tile (2, 9) gives 0 and takes
                // TINT[2]; tile (13, 5) also gives 0 and takes TINT[2].
                float[] tint = TINT[n == 0 ? 2 : n == 1 ? 1 : 0];
                float x0 = ix * T;
                float x1 = (ix + 1) * T;
                float z0 = iz * T;
                float z1 = (iz + 1) * T;
                // UVs follow the block position so the texture stays continuous across tiles.
                float u0 = sprite.getU(ix / 16.0f), u1 = sprite.getU((ix + 1) / 16.0f);
                float v0 = sprite.getV(iz / 16.0f), v1 = sprite.getV((iz + 1) / 16.0f);
                vert(vc, pose, x0, topY, z0, tint, u0, v0, 0, 1, 0);
                vert(vc, pose, x0, topY, z1, tint, u0, v1, 0, 1, 0);
                vert(vc, pose, x1, topY, z1, tint, u1, v1, 0, 1, 0);
                vert(vc, pose, x1, topY, z0, tint, u1, v0, 0, 1, 0);
            }
        }
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    private static void drawWindow(VertexConsumer vc, Matrix4f pose, Window w, int gauge,
            TextureAtlasSprite sprite) {
        // For example, NORTH sits at 4/16 - 0.002 = 0.248 and SOUTH at 12/16 + 0.002 = 0.752.
        float plane = w.plane * T + w.sign * Z_OFFSET;
        float pc = plane; // constant axis coordinate
        // The normal points outward along the window's own axis, and y stays 0.
        float nx = w.axis == 0 ? w.sign : 0, nz = w.axis == 2 ? w.sign : 0;

        for (int d = 0; d < gauge; d++) { // d counts rows down from the top of the gauge
            // Rows fill upward from row 6, so a gauge of 3 draws rows 8, 7 and 6, top first.
            // Nothing here caps the gauge, and above 10 the rows rise past the top of the block.
            int gr = WIN_LO + gauge - d - 1;
            float lo = gr * T, hi = (gr + 1) * T;
            float[] tint = TINT[d == 0 ? 2 : d == 1 ? 1 : 0];
            for (int g = 0; g < WIN_W; g++) {
                float glo = (WIN_LO + g) * T, ghi = (WIN_LO + g + 1) * T;
                // U follows the column's 16ths. V starts at texture row 4 for the top gauge row at
                // every level, so the top row always samples the same band.
                float u0 = sprite.getU((WIN_LO + g) / 16.0f), u1 = sprite.getU((WIN_LO + g + 1) / 16.0f);
                float v0 = sprite.getV((4 + d) / 16.0f), v1 = sprite.getV((4 + d + 1) / 16.0f);
                if (w.axis == 2) {
                    // Corners run bottom-left, bottom-right, top-right, top-left, and v1 goes on
                    // the bottom edge so the texture stays upright. The x and z windows differ
                    // only in which axis carries the column.
                    quad(vc, pose, glo, lo, pc, ghi, lo, pc, ghi, hi, pc, glo, hi, pc, tint, u0, v1, u1, v1, u1, v0, u0, v0, nx, nz);
                } else {
                    quad(vc, pose, pc, lo, glo, pc, lo, ghi, pc, hi, ghi, pc, hi, glo, tint, u0, v1, u1, v1, u1, v0, u0, v0, nx, nz);
                }
            }
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f pose,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            float[] tint, float au, float av, float bu, float bv, float cu, float cv, float du, float dv, float nx, float nz) {
        vert(vc, pose, ax, ay, az, tint, au, av, nx, 0, nz);
        vert(vc, pose, bx, by, bz, tint, bu, bv, nx, 0, nz);
        vert(vc, pose, cx, cy, cz, tint, cu, cv, nx, 0, nz);
        vert(vc, pose, dx, dy, dz, tint, du, dv, nx, 0, nz);
    }

    private static void vert(VertexConsumer vc, Matrix4f pose,
            float x, float y, float z, float[] tint, float u, float v, float nx, float ny, float nz) {
        // Tints are clamped to 1 and alpha is fixed at 1. The light is always FULL_LIGHT, so
        // packedLight has no effect.
        vc.addVertex(pose, x, y, z)
                .setColor(Math.min(1f, tint[0]), Math.min(1f, tint[1]), Math.min(1f, tint[2]), 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT)
                .setNormal(nx, ny, nz);
    }

    /**
     * The windows lie in the planes at 4/16 and 12/16 on each horizontal axis and span columns 6
     * to 10.
     */
    private enum Window {
        NORTH(2, -1, 4),
        SOUTH(2, 1, 12),
        WEST(0, -1, 4),
        EAST(0, 1, 12);

        final int axis;  // 0 = x, 2 = z
        final int sign;  // outward direction along the axis
        final int plane; // position of the window plane along the axis, in 16ths

        Window(int axis, int sign, int plane) {
            this.axis = axis;
            this.sign = sign;
            this.plane = plane;
        }
    }
}
