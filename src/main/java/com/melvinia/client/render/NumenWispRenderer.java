package com.melvinia.client.render;

import com.melvinia.block.entity.NumenWispBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Halo around the wisp: two concentric additive sphere shells centred on the block.
 *
 * <p>Seen from outside a shell, each vertex is lit by how directly it faces the camera;
 * from inside, it is lit by the weighted length of the view ray through the shell.
 * The two looks blend smoothly as the camera crosses the shell surface.
 *
 * <p>Shell points that come near the collision boxes of the 26 neighbouring blocks fade
 * out, so the halo does not show through solids. This clearance field is cached on the
 * block entity for a few ticks; when nothing is near, or the camera is far away, the
 * shell mesh is drawn at a coarser step.
 */
public final class NumenWispRenderer extends LiveBlockEntityRenderer<NumenWispBlockEntity> {

    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("melvinia", "textures/fx/magic_glow.png");

    private static final float R = 0.96862745f;
    private static final float G = 0.5764706f;
    private static final float B = 0.11764706f;
    private static final float BREATH = 0.20f;

    /** Divisor that scales each shell's light value into vertex alpha. */
    private static final float TEXEL_ALPHA = 0.9098039f;
    /** Inner and outer shell radii, in blocks. */
    private static final float[] RADIUS = {0.50f, 0.90f};
    /**
     * Per-shell light value, divided by TEXEL_ALPHA and scaled by breathe to give the peak vertex
     * alpha.
     */
    private static final float[] LIGHT = {0.0607f, 0.2103f};

    /** Shell mesh density: latitude rows, with twice as many azimuth columns. */
    private static final int[] RINGS = {12, 24};

    /** Width of the camera-distance blend across each shell's surface. */
    private static final float SURFACE = 0.25f;
    /** Distance from solids over which a shell point fades in. */
    private static final float FADE = 0.30f;

    /** How many game ticks a clearance field is reused. */
    private static final long REREAD_TICKS = 10;

    private static final float FAR = 24f;

    private static final float[][][][] DIRS = new float[RADIUS.length][][][];
    private static final int[] OFFSET = new int[RADIUS.length];
    private static final int POINTS;

    static {
        // Each shell is a (rings+1)×(cols+1) grid of unit directions. Ring 0 is +Y and the last
        // ring is −Y. Columns 0 and cols repeat the same meridian, so quads close without
        // wrapping. OFFSET marks each shell's start in the flat keep array: 13 × 25 = 325 points,
        // then 25 × 49 = 1225, so POINTS is 1550.
        int offset = 0;
        for (int i = 0; i < RADIUS.length; i++) {
            final int rings = RINGS[i];
            final int cols = rings * 2;
            DIRS[i] = new float[rings + 1][cols + 1][3];
            for (int ring = 0; ring <= rings; ring++) {
                final double a = Math.PI * ring / rings;
                for (int col = 0; col <= cols; col++) {
                    final double b = 2 * Math.PI * col / cols;
                    DIRS[i][ring][col][0] = (float) (Math.sin(a) * Math.cos(b));
                    DIRS[i][ring][col][1] = (float) Math.cos(a);
                    DIRS[i][ring][col][2] = (float) (Math.sin(a) * Math.sin(b));
                }
            }
            OFFSET[i] = offset;
            offset += (rings + 1) * (cols + 1);
        }
        POINTS = offset;
    }

    /** Per-frame alpha buffer, sized for the densest shell. */
    private static final float[] ALPHA = new float[(RINGS[1] + 1) * (2 * RINGS[1] + 1)];

    public NumenWispRenderer(final BlockEntityRendererProvider.Context ctx) {}

    @Override
    protected void render(final NumenWispBlockEntity be, final float pt, final PoseStack pose,
                          final DrawBuffers buf, final int light, final int overlay) {
        // Sine pulse of ±20% with a period of about 3 s (2π / 2.1). The low byte of the position
        // hash shifts the phase so nearby wisps drift apart.
        final float breathe = 1f + BREATH * (float) Math.sin(
                Util.getMillis() / 1000.0 * 2.1 + (be.getBlockPos().hashCode() & 0xFF) * 0.1);
        final float[] keep = keepOf(be);

        final Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        final BlockPos bp = be.getBlockPos();
        // Camera position relative to the block centre, which is also the centre of both shells.
        final float ox = (float) (cam.x - bp.getX()) - 0.5f;
        final float oy = (float) (cam.y - bp.getY()) - 0.5f;
        final float oz = (float) (cam.z - bp.getZ()) - 0.5f;
        final float dist = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);

        // Step multiplier of 1, 2 or 4: doubled when no shell point is near a solid, and doubled
        // again beyond FAR blocks.
        final int dm = (be.haloOpen ? 2 : 1) * (dist > FAR ? 2 : 1);

        final Matrix4f m = pose.last().pose();
        final VertexConsumer vc = AfterPackGlow
                .or(buf).getBuffer(GlowLayers.ADDITIVE.apply(GLOW));
        for (int el = 0; el < RADIUS.length; el++) {
            final float radius = RADIUS[el];
            final float scale = LIGHT[el] / TEXEL_ALPHA * breathe;
            // Outside weight and inside weight blend as the camera crosses the shell.
            final float a = smooth((dist - radius) / SURFACE) * scale;
            // The two weights always sum to scale. The blend runs from radius out to radius +
            // SURFACE, so inside the shell only the inside weight remains.
            final float inside = scale * (1f - smooth((dist - radius) / SURFACE));
            final int rings = RINGS[el];
            final int cols = rings * 2;
            final int stride = cols + 1;
            // Capped at rings / 6, so at most 2 for the inner shell and 4 for the outer. The step
            // must divide rings, or ring + s below indexes past the last ring; 12 and 24 both
            // divide by 1, 2 and 4.
            final int s = Math.min(dm, rings / 6);
            final float[][][] dirs = DIRS[el];
            for (int ring = 0; ring <= rings; ring += s) {
                for (int col = 0; col <= cols; col += s) {
                    final float[] d = dirs[ring][col];
                    // Vector from the shell point to the camera.
                    final float px = ox - d[0] * radius;
                    final float py = oy - d[1] * radius;
                    final float pz = oz - d[2] * radius;
                    final float len = (float) Math.sqrt(px * px + py * py + pz * pz);
                    float v = 0f;
                    // When the camera sits on the point, it stays dark rather than dividing by
                    // zero.
                    if (len > 1e-5f) {
                        // Cosine between the outward normal and the direction to the camera. A
                        // positive value means the point faces the camera, and alpha falls off as
                        // its fourth power.
                        final float fov = (d[0] * px + d[1] * py + d[2] * pz) / len;
                        if (fov > 0f) {
                            final float sq = fov * fov;
                            v = a * sq * sq;
                        } else if (inside > 0f) {
                            // Back-facing points, and every point when the camera is inside, take
                            // the weighted length of the ray from the camera through this point.
                            v = inside * lineTo(ox, oy, oz, -px / len, -py / len, -pz / len, radius);
                        }
                    }
                    // ALPHA is indexed per shell and reused for the next one; keep needs the
                    // shell's OFFSET added.
                    ALPHA[ring * stride + col] = v * keep[OFFSET[el] + ring * stride + col];
                }
            }
            for (int ring = 0; ring < rings; ring += s) {
                for (int col = 0; col < cols; col += s) {
                    final int i0 = ring * stride + col;
                    final int i1 = i0 + s;
                    final int i2 = i1 + s * stride;
                    final int i3 = i0 + s * stride;
                    // Quads this faint are skipped, since they add almost nothing under additive
                    // blending.
                    if (ALPHA[i0] + ALPHA[i1] + ALPHA[i2] + ALPHA[i3] <= 5e-4f) continue;
                    vertex(vc, m, radius, dirs[ring][col], ALPHA[i0]);
                    vertex(vc, m, radius, dirs[ring][col + s], ALPHA[i1]);
                    vertex(vc, m, radius, dirs[ring + s][col + s], ALPHA[i2]);
                    vertex(vc, m, radius, dirs[ring + s][col], ALPHA[i3]);
                }
            }
        }
    }

    /** Weighted share of the ball's chord along the ray from p in direction w, counted
     *  from p onwards and normalised to the full weight of a diameter. */
    private static float lineTo(final float px, final float py, final float pz,
                                final float wx, final float wy, final float wz, final float radius) {
        final float dot = px * wx + py * wy + pz * wz;
        // This is radius² minus the squared distance from the centre to the ray's line. u runs
        // from the ray's closest point to the centre, and p sits at u = dot.
        final float disc = radius * radius - (px * px + py * py + pz * pz - dot * dot);
        // The ray misses or grazes the ball. This also keeps lim / s in upTo from dividing by
        // zero.
        if (disc <= 1e-8f) return 0f;
        final double len = Math.sqrt(disc);
        // The chord spans [−len, len], and only the part from p onward counts. When p is past the
        // exit, lo ≥ len and the clamps in upTo make the difference 0.
        final double lo = Math.max(dot, -len);
        // The denominator, 3πr⁴/8, is the weight of a full diameter. A ray through the centre from
        // outside gives 1; one starting at the centre gives 0.5.
        return (float) ((upTo(len, len) - upTo(lo, len))
                / (9.42477796076938 * radius * radius * radius * radius / 8.0));
    }

    /** Antiderivative of (s² − u²)^{3/2}, evaluated at u = lim. */
    private static double upTo(final double lim, final double s) {
        // The clamps absorb rounding when lim is at or beyond ±s.
        final double c = Math.sqrt(Math.max(0.0, s * s - lim * lim));
        return lim * c * c * c / 4.0 + 3 * s * s * lim * c / 8.0
                + 3 * s * s * s * s / 8.0 * Math.asin(Math.max(-1.0, Math.min(1.0, lim / s)));
    }

    private static void vertex(final VertexConsumer vc, final Matrix4f m, final float radius,
                               final float[] d, final float alpha) {
        // The 0.5 offset centres the shells on the block in block-local coordinates.
        vc.addVertex(m, 0.5f + d[0] * radius, 0.5f + d[1] * radius, 0.5f + d[2] * radius)
                .setColor(R, G, B, alpha)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                // full bright
                .setLight(15728880)
                .setNormal(d[0], d[1], d[2]);
    }

    /** Per-point clearance factors for both shells, cached on the block entity for a few
     *  ticks. Also records whether every point is fully clear of solids. */
    private static float[] keepOf(final NumenWispBlockEntity be) {
        final Level level = be.getLevel();
        final long now = level == null ? 0L : level.getGameTime();
        // The field is reused for REREAD_TICKS ticks. A game time earlier than the stamp also
        // forces a re-read.
        if (be.haloKeep != null && now >= be.haloKeepAt && now - be.haloKeepAt < REREAD_TICKS) {
            return be.haloKeep;
        }
        // Without a level there are no boxes, so every point keeps 1 and the field is cached at
        // time 0.
        final float[] boxes = level == null ? new float[0] : readBoxes(be, level);
        final float[] out = new float[POINTS];
        boolean open = true;
        for (int el = 0; el < RADIUS.length; el++) {
            final float radius = RADIUS[el];
            final float[][][] dirs = DIRS[el];
            final int stride = RINGS[el] * 2 + 1;
            for (int ring = 0; ring < dirs.length; ring++) {
                for (int col = 0; col < stride; col++) {
                    final float[] d = dirs[ring][col];
                    final float k = keepAt(boxes, 0.5f + d[0] * radius,
                            0.5f + d[1] * radius, 0.5f + d[2] * radius);
                    out[OFFSET[el] + ring * stride + col] = k;
                    // Any partial fade clears open, which keeps the finer mesh step.
                    if (k < 1f) open = false;
                }
            }
        }
        be.haloKeep = out;
        be.haloOpen = open;
        be.haloKeepAt = now;
        return out;
    }

    /** 0 inside a box, rising smoothly to 1 at FADE blocks from the nearest box. */
    private static float keepAt(final float[] boxes, final float px, final float py, final float pz) {
        // Starting at FADE caps the distance, so points with no box within FADE, or with no boxes
        // at all, keep 1.
        float c = FADE;
        for (int i = 0; i < boxes.length; i += 6) {
            // Per-axis gap outside the box, zero within its span; all three at zero means the
            // point is inside.
            final float ex = Math.max(Math.max(boxes[i] - px, 0f), px - boxes[i + 3]);
            final float ey = Math.max(Math.max(boxes[i + 1] - py, 0f), py - boxes[i + 4]);
            final float ez = Math.max(Math.max(boxes[i + 2] - pz, 0f), pz - boxes[i + 5]);
            c = Math.min(c, (float) Math.sqrt(ex * ex + ey * ey + ez * ez));
        }
        return smooth(c / FADE);
    }

    /** Smoothstep of t, clamped to [0,1]. */
    private static float smooth(final float t) {
        final float c = Math.max(0f, Math.min(1f, t));
        return c * c * (3f - 2f * c);
    }

    /** Flat (minX,minY,minZ,maxX,maxY,maxZ, …) list of the shape boxes of the 26
     *  neighbouring blocks, relative to the source block. */
    private static float[] readBoxes(final NumenWispBlockEntity be, final Level level) {
        // Room for 64 boxes, doubled on overflow.
        float[] out = new float[384];
        int n = 0;
        final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    // The wisp's own block is skipped.
                    if (ox == 0 && oy == 0 && oz == 0) continue;
                    mp.setWithOffset(be.getBlockPos(), ox, oy, oz);
                    final BlockState state = level.getBlockState(mp);
                    // Air and blocks with an invisible render shape do not hide the halo, so their
                    // shapes are ignored.
                    if (state.isAir() || state.getRenderShape() == RenderShape.INVISIBLE) continue;
                    for (final AABB aabb : state.getShape(level, mp).toAabbs()) {
                        if (n + 6 > out.length) out = Arrays.copyOf(out, out.length * 2);
                        // Shifted into the source block's frame, to match the 0.5 + d × radius
                        // points in keepOf.
                        out[n++] = (float) aabb.minX + ox;
                        out[n++] = (float) aabb.minY + oy;
                        out[n++] = (float) aabb.minZ + oz;
                        out[n++] = (float) aabb.maxX + ox;
                        out[n++] = (float) aabb.maxY + oy;
                        out[n++] = (float) aabb.maxZ + oz;
                    }
                }
            }
        }
        // Trimmed to the used length, six floats per box.
        return Arrays.copyOf(out, n);
    }

    /** The halo reaches past the block, so it is drawn even when the block is off screen. */
    public boolean shouldRenderOffScreen() {
        return true;
    }

}
