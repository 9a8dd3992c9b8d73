package com.melvinia.client.render;

import com.melvinia.MelviNia;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Draws GUI content into an offscreen picture with a GUI renderer of its own and reads
 * the picture's pixels back.
 */
public final class GuiPicture {

    private GuiPicture() {
    }

    /** The GUI state the picture's renderer draws from. */
    private static @Nullable GuiRenderState state;

    /** The renderer used only for pictures. */
    private static @Nullable GuiRenderer renderer;

    /** Remade whenever the requested pixel size changes. */
    private static @Nullable TextureTarget target;

    /** The size being drawn, as asked. */
    private static int sizeWidth;
    private static int sizeHeight;

    /** Set while the picture's renderer is rendering. */
    private static boolean drawing;

    /** Only the first failure of a callback is logged. */
    private static boolean warned;

    /**
     * The picture's target while {@code who} is the picture's renderer and it is
     * rendering; null otherwise.
     */
    public static @Nullable RenderTarget target(Object who) {
        // Comparing against renderer means other GUI renderers get null even while a picture is
        // being drawn.
        return drawing && who == renderer ? target : null;
    }

    public static int width() {
        return sizeWidth;
    }

    public static int height() {
        return sizeHeight;
    }

    /**
     * Draws the GUI content from {@code on}, moved by (-x, -y), into a picture of
     * {@code width × scale} by {@code height × scale} pixels, and once the GPU copy is
     * done hands its pixels to {@code painting}, one int per pixel packed as
     * {@code 0xAABBGGRR}, with the rows read back in reverse order.
     * <p>
     * A failure in {@code painting} is logged once and otherwise skipped.
     */
    public static void draw(int x, int y, int width, int height, int scale, Consumer<GuiGraphicsExtractor> on,
            Consumer<int[]> painting) {
        Minecraft mc = Minecraft.getInstance();
        final int pixelWidth = width * scale;
        // For example, 100 × 50 at scale 2 gives a 200 × 100 target and an 80,000-byte readback.
        final int pixelHeight = height * scale;

        // The renderer and its state are made once and reused for every picture.
        if (renderer == null) {
            state = new GuiRenderState();
            renderer = new GuiRenderer(state, mc.gameRenderer.featureRenderDispatcher(), List.of());
        }

        if (target == null || target.width != pixelWidth || target.height != pixelHeight) {
            if (target != null) {
                // The old target's buffers are released before it is replaced.
                target.destroyBuffers();
            }
            target = new TextureTarget("melvinia GUI picture",
                    pixelWidth, pixelHeight, GpuFormat.RGBA8_UNORM, null);
        }

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc, state, -1, -1);
        // This puts the content at (x, y) at the picture's top-left corner.
        graphics.pose().translate(-x, -y);
        on.accept(graphics);
        // Cleared to fully transparent.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearColorTexture(target.getColorTexture(),
                new Vector4f(0F, 0F, 0F, 0F));

        // The projection is put back after rendering.
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType mode = RenderSystem.getProjectionType();
        // width() and height() report these unscaled sizes while the renderer runs.
        sizeWidth = width;
        sizeHeight = height;
        drawing = true;
        try {
            renderer.render();
        } finally {
            // This is reset even if rendering throws, so target(...) stops returning the picture.
            drawing = false;

            if (projection != null) {
                RenderSystem.setProjectionMatrix(projection, mode);
            }
        }

        // The pixels are read once the copy to the buffer has finished.
        final GpuBuffer readback = RenderSystem.getDevice().createBuffer(
                () -> "melvinia GUI picture", 9, (long) pixelWidth * pixelHeight * 4L);
        // The callback uses only the captured sizes and buffer, not the static target, which a
        // later call may replace.
        encoder.copyTextureToBuffer(target.getColorTexture(), readback, 0L, () -> {
            int[] argb = new int[pixelWidth * pixelHeight];
            try (GpuBufferSlice.MappedView mapped = readback.map(true, false)) {
                ByteBuffer data = mapped.data();
                for (int py = 0; py < pixelHeight; py++) {
                    for (int px = 0; px < pixelWidth; px++) {
                        // Unpacked byte by byte.
                        int i = (px + py * pixelWidth) * 4;
                        int r = data.get(i) & 0xFF;
                        int g = data.get(i + 1) & 0xFF;
                        int b = data.get(i + 2) & 0xFF;
                        int a = data.get(i + 3) & 0xFF;
                        // Bytes R, G, B, A become 0xAABBGGRR, so 0x10, 0x20, 0x30, 0xFF gives
                        // 0xFF302010. Buffer row 0 goes to the last row.
                        argb[(pixelHeight - 1 - py) * pixelWidth + px] = (a << 24) | (b << 16) | (g << 8) | r;
                    }
                }
            } finally {
                // The buffer is closed even if reading fails, and in that case painting does not
                // run.
                readback.close();
            }

            // Only RuntimeExceptions are caught, and warned is never reset.
            try {
                painting.accept(argb);
            } catch (RuntimeException flaw) {
                if (!warned) {
                    warned = true;
                    MelviNia.LOGGER.error(
                            "A picture of the GUI could not be used; it is skipped", flaw);
                }
            }
        }, 0);
    }
}
