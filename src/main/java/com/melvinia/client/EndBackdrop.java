package com.melvinia.client;

import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.OrderedGeometry;
import com.melvinia.config.SettingsManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/**
 * The End islands drawn behind the ritual panel's cluster map. A window of the outer End is
 * worked out from the seed's own End terrain noise ({@link EndNoise}), one row of columns per
 * client tick, then chorus plants are grown on its surface ({@link ChorusRecorder}). The result
 * is drawn as horizontal slices: the top and underside of every solid cell.
 */
public final class EndBackdrop {

    private EndBackdrop() {}

    private static final long DEFAULT_SEED = 6998301244345186810L;
    /** Columns per side of the window, blocks per column and cell, and cells stacked per column. */
    private static final int GRID = 48, CELL = 8, LAYERS = 16;
    /** The window sits this far out, past the void ring around the main island. */
    private static final double REACH = 2600.0;
    /** The height drawn at the backdrop's origin. */
    private static final int BASE_Y = 64;
    private static final int CHORUS_PLANTS = 8;
    private static final int FULL_LIGHT = 0xF000F0;
    private static final Identifier END_STONE = Identifier.withDefaultNamespace("textures/block/end_stone.png");

    /** One bake: the seed's noise, what has been found so far, and how far it got. */
    private static final class Bake {
        final EndNoise.Islands islands;
        final EndNoise.Blended blended;
        final int originX, originZ;
        final boolean[] solid = new boolean[GRID * GRID * LAYERS];
        final List<BlockPos> chorus = new ArrayList<>();
        final long seed;
        int row;
        boolean done;

        Bake(long seed) {
            this.seed = seed;
            islands = new EndNoise.Islands(seed);
            blended = new EndNoise.Blended(new LegacyRandomSource(seed), 0.25, 0.25, 80.0, 160.0, 4.0);
            // The seed also picks the direction the window looks from the main island.
            double angle = new LegacyRandomSource(seed ^ 0x5DEECE66DL).nextDouble() * Math.PI * 2.0;
            originX = (int) (Math.cos(angle) * REACH) - GRID * CELL / 2;
            originZ = (int) (Math.sin(angle) * REACH) - GRID * CELL / 2;
        }
    }

    private static long seed = DEFAULT_SEED;
    private static Bake bake;

    /** Reads the configured seed and starts the bake; the ticks carry it on. */
    public static void begin() {
        useSeed(parse(SettingsManager.getBackdropSeed()));
    }

    /** The configured seed as text, or the default seed when none is set. */
    public static String configuredSeed() {
        String text = SettingsManager.getBackdropSeed();
        return text.isEmpty() ? String.valueOf(DEFAULT_SEED) : text;
    }

    /** The seed the backdrop grows from. */
    public static long seed() {
        return seed;
    }

    /** Throws the current backdrop away and bakes one from {@code newSeed}. */
    public static void useSeed(long newSeed) {
        seed = newSeed;
        bake = new Bake(newSeed);
    }

    /** Whether there is a finished backdrop to show (and showing it is on). */
    public static boolean ready() {
        return SettingsManager.isBackdropEnabled() && bake != null && bake.done;
    }

    /** One step of the bake: a row of columns, or the chorus once every row is done. Idle while the backdrop is off. */
    public static void tickBake() {
        Bake b = bake;
        if (b == null || b.done || !SettingsManager.isBackdropEnabled()) return;
        if (b.row < GRID) {
            for (int i = 0; i < GRID; i++) column(b, i, b.row);
            b.row++;
            return;
        }
        growChorus(b);
        b.done = true;
    }

    /**
     * The baked slices under {@code pose}, one block drawn {@code scale} units wide. A direct run
     * draws straight into a scene and so writes no depth, never hiding what the scene draws later;
     * one drawn apart (blurred, then pasted) writes depth to sort itself. Null until ready.
     */
    public static OrderedGeometry.Run slices(PoseStack pose, float scale, boolean direct) {
        if (!ready()) return null;
        Bake b = bake;
        PoseStack.Pose at = pose.last().copy();
        at.pose().scale(scale, scale, scale);
        return new OrderedGeometry.Vertices(direct ? GlowLayers.PANE.apply(END_STONE) : GlowLayers.STAGE_BLOCK.apply(END_STONE),
                (p, vc) -> emit(b, at, vc), null);
    }

    private static long parse(String text) {
        if (text.isEmpty()) return DEFAULT_SEED;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException words) {
            // A seed written as words grows from its hash, as a world seed does.
            return text.hashCode();
        }
    }

    private static int index(int i, int k, int layer) {
        return (layer * GRID + k) * GRID + i;
    }

    /** Marks the solid cells of one column from the End density: islands plus the 3-D noise, faded out at top and bottom. */
    private static void column(Bake b, int i, int k) {
        int x = b.originX + i * CELL + CELL / 2, z = b.originZ + k * CELL + CELL / 2;
        double island = b.islands.compute(x, z);
        for (int layer = 0; layer < LAYERS; layer++) {
            int y = layer * CELL + CELL / 2;
            double d = island + b.blended.compute(x, y, z);
            d = Mth.lerp(Mth.clamp((112.0 - y) / 56.0, 0.0, 1.0), -0.234375, d);
            d = Mth.lerp(Mth.clamp((y - 4.0) / 32.0, 0.0, 1.0), -0.234375, d);
            b.solid[index(i, k, layer)] = d > 0.0;
        }
    }

    /** Grows chorus plants on a few surface cells; the recorder keeps every block a plant places. */
    private static void growChorus(Bake b) {
        RandomSource random = new LegacyRandomSource(b.seed * 31L + 7L);
        for (int n = 0; n < CHORUS_PLANTS * 4 && b.chorus.size() < 4096; n++) {
            int i = random.nextInt(GRID), k = random.nextInt(GRID);
            int top = -1;
            for (int layer = LAYERS - 1; layer >= 0 && top < 0; layer--) {
                if (b.solid[index(i, k, layer)]) top = layer;
            }
            if (top < 0) continue;
            int surfaceY = (top + 1) * CELL;
            ChorusRecorder recorder = new ChorusRecorder(surfaceY);
            ChorusFlowerBlock.generatePlant(recorder, new BlockPos(b.originX + i * CELL + CELL / 2, surfaceY,
                    b.originZ + k * CELL + CELL / 2), random, 8);
            for (long packed : recorder.placed.keySet()) b.chorus.add(BlockPos.of(packed));
        }
    }

    /** Tops and undersides of the solid cells, then each chorus block's top, centred on the window. */
    private static void emit(Bake b, PoseStack.Pose at, VertexConsumer vc) {
        float half = GRID * CELL / 2f;
        for (int layer = 0; layer < LAYERS; layer++) {
            for (int k = 0; k < GRID; k++) {
                for (int i = 0; i < GRID; i++) {
                    if (!b.solid[index(i, k, layer)]) continue;
                    float x0 = i * CELL - half, z0 = k * CELL - half;
                    // Cells further from the middle darken toward the panel's ground colour.
                    float fade = 1f - 0.7f * Math.min(1f, (Math.abs(x0 + CELL / 2f) + Math.abs(z0 + CELL / 2f)) / (2f * half));
                    if (layer + 1 == LAYERS || !b.solid[index(i, k, layer + 1)]) {
                        quad(vc, at, x0, (layer + 1) * CELL - BASE_Y, z0, CELL, 1f, stone(fade));
                    }
                    if (layer == 0 || !b.solid[index(i, k, layer - 1)]) {
                        quad(vc, at, x0, layer * CELL - BASE_Y, z0, CELL, -1f, stone(fade * 0.45f));
                    }
                }
            }
        }
        for (BlockPos pos : b.chorus) {
            // Chorus is tinted purple over the stone texture.
            quad(vc, at, pos.getX() - b.originX - half, pos.getY() + 1 - BASE_Y, pos.getZ() - b.originZ - half,
                    1, 1f, 0xFF8E6A9E);
        }
    }

    /** The stone's tint at {@code shade} of full light. */
    private static int stone(float shade) {
        return 0xFF000000 | (int) (0xEE * shade) << 16 | (int) (0xE6 * shade) << 8 | (int) (0xC8 * shade);
    }

    /** A horizontal square facing up ({@code ny} 1) or down (-1), the texture repeating once per block. */
    private static void quad(VertexConsumer vc, PoseStack.Pose at, float x, float y, float z, float w,
                             float ny, int c) {
        // Wound as a block's up and down faces are, so each shows from its own side.
        float z1 = ny > 0 ? z : z + w, z2 = ny > 0 ? z + w : z;
        vertex(vc, at, x, y, z1, 0, z1 - z, c, ny);
        vertex(vc, at, x, y, z2, 0, z2 - z, c, ny);
        vertex(vc, at, x + w, y, z2, w, z2 - z, c, ny);
        vertex(vc, at, x + w, y, z1, w, z1 - z, c, ny);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose at, float x, float y, float z, float u, float v,
                               int color, float ny) {
        vc.addVertex(at.pose(), x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT).setNormal(at, 0f, ny, 0f);
    }
}
