/*
 * Collects quads through the VertexConsumer calls into growable arrays and hands them to the GUI
 * as a single element. A factory picks the pipeline and texture setup, then rect, blit or raw
 * addVertex calls fill the arrays, each setColor or setUv applying to the vertex added last.
 * submit copies what was gathered into an Element with screen bounds clipped by the scissor.
 * Element.buildVertices later replays the stored positions, UVs and colours into the GUI's own
 * consumer.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * A {@link VertexConsumer} that collects quads into one GUI element. Vertices are
 * transformed by the graphics extractor's pose at {@link #addVertex}, so the geometry stays
 * correct when a graphics context is rotated or scaled.
 */
public final class GuiQuads implements VertexConsumer {

    /**
     * Only used by submit, which hands it the finished element.
     */
    private final GuiGraphicsExtractor extractor;
    private final RenderPipeline pipeline;
    private final TextureSetup textures;
    /**
     * Decides whether buildVertices passes UVs on; the factories taking a texture set it true.
     */
    private final boolean textured;

    /**
     * A copy of the extractor's pose when this object is made, so later changes to that pose do
     * not move these vertices.
     */
    private final Matrix3x2f pose;
    private final @Nullable ScreenRectangle scissor;

    /**
     * Four floats per vertex (x, y, u, v) against one colour per vertex: 64 floats match the 16
     * colours, and both arrays double together, so that ratio always holds.
     */
    private float[] data = new float[64];
    private int[] colors = new int[16];
    private int count;

    /**
     * Running box of the transformed vertices, which submit turns into the element's bounds.
     */
    private float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

    /**
     * Reused by addVertex so that each vertex does not allocate a vector.
     */
    private final Vector2f scratch = new Vector2f();

    private GuiQuads(GuiGraphicsExtractor extractor, RenderPipeline pipeline, TextureSetup textures, boolean textured) {
        this.extractor = extractor;
        this.pipeline = pipeline;
        this.textures = textures;
        this.textured = textured;
        pose = new Matrix3x2f(extractor.pose());
        scissor = extractor.peekScissorStack();
    }

    /** A coloured figure on the plain GUI pipeline. */
    public static GuiQuads colored(GuiGraphicsExtractor graphics) {
        return new GuiQuads(graphics, RenderPipelines.GUI, TextureSetup.noTexture(), false);
    }

    /** A coloured figure through a pipeline of its own. */
    public static GuiQuads colored(GuiGraphicsExtractor graphics, RenderPipeline pipeline) {
        return new GuiQuads(graphics, pipeline, TextureSetup.noTexture(), false);
    }

    /** A textured figure from a texture by id, with the texture's own sampler. */
    public static GuiQuads textured(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier id) {
        // Uses the sampler the texture carries, unlike the overload below, which replaces it with
        // a clamp-to-edge sampler.
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        return new GuiQuads(graphics, pipeline,
                TextureSetup.singleTexture(texture.getTextureView(), texture.getSampler()), true);
    }

    /** A textured figure from a texture by id, clamped to its edge, linear or nearest. */
    public static GuiQuads textured(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier id,
            boolean linear) {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        return new GuiQuads(graphics, pipeline,
                TextureSetup.singleTexture(texture.getTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(linear ? FilterMode.LINEAR : FilterMode.NEAREST)),
                true);
    }

    // The corners are ordered first, so every rectangle is wound the same way.
    public GuiQuads rect(float x1, float y1, float x2, float y2, int color) {
        // After the swaps x1 and y1 are the larger values: rect(0, 0, 10, 20) becomes x1 = 10, y1
        // = 20, x2 = 0, y2 = 0, and the corners run (10,20), (10,0), (0,0), (0,20).
        if (x1 < x2) {
            float t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y1 < y2) {
            float t = y1;
            y1 = y2;
            y2 = t;
        }

        addVertex(x1, y1, 0F).setColor(color);
        addVertex(x1, y2, 0F).setColor(color);
        addVertex(x2, y2, 0F).setColor(color);
        addVertex(x2, y1, 0F).setColor(color);
        return this;
    }

    /**
     * A textured figure from a texture view and sampler given directly.
     */
    public static GuiQuads textured(GuiGraphicsExtractor graphics, RenderPipeline pipeline, GpuTextureView view, GpuSampler sampler) {
        return new GuiQuads(graphics, pipeline, TextureSetup.singleTexture(view, sampler), true);
    }

    /** As {@link #textured(GuiGraphicsExtractor, RenderPipeline, GpuTextureView, GpuSampler)}, from a texture by id. */
    public static GuiQuads textured(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier id, GpuSampler sampler) {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        return new GuiQuads(graphics, pipeline, TextureSetup.singleTexture(texture.getTextureView(), sampler), true);
    }

    /**
     * The vanilla {@code blit(…)} UV convention: the drawn width/height may differ from the
     * source region, and the whole source image is taken to be
     * {@code textureWidth × textureHeight}.
     */
    public GuiQuads blit(int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight,
                             int textureWidth, int textureHeight, int color) {
        // UVs are fractions of the whole texture: u = 16, regionWidth = 16, textureWidth = 64 give
        // u0 = 0.25 and u1 = 0.5, whatever the drawn width.
        float u0 = u / textureWidth;
        float u1 = (u + regionWidth) / textureWidth;
        float v0 = v / textureHeight;
        float v1 = (v + regionHeight) / textureHeight;

        addVertex(x, y, 0F).setUv(u0, v0).setColor(color);
        addVertex(x, y + height, 0F).setUv(u0, v1).setColor(color);
        addVertex(x + width, y + height, 0F).setUv(u1, v1).setColor(color);
        addVertex(x + width, y, 0F).setUv(u1, v0).setColor(color);
        return this;
    }

    /**
     * Sends the gathered quads to the extractor as one element.
     */
    public void submit() {
        // Fewer than four vertices make no quad, so nothing is submitted.
        if (count < 4) {
            return;
        }

        // Floor of the minimum and ceiling of the maximum cover every touched pixel: minX 1.5 and
        // maxX 10.2 give x = 1 and width 11 - 1 = 10.
        ScreenRectangle bounds = new ScreenRectangle(
                (int) Math.floor(minX), (int) Math.floor(minY),
                (int) Math.ceil(maxX) - (int) Math.floor(minX),
                (int) Math.ceil(maxY) - (int) Math.floor(minY));

        if (scissor != null) {
            bounds = scissor.intersection(bounds);
        }

        // A null intersection means the figure lies wholly outside the scissor, so nothing is
        // submitted.
        if (bounds == null) {
            return;
        }

        // The arrays are copied down to count, so the element holds exactly the vertices gathered
        // so far.
        extractor.submitGuiElementRenderState(new Element(
                pipeline,
                textures,
                textured,
                Arrays.copyOf(data, count * 4),
                Arrays.copyOf(colors, count),
                count,
                scissor,
                bounds
        ));
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Growth is checked on the colour array alone, which is enough because the data array is
        // kept at four times its length.
        if (count == colors.length) {
            data = Arrays.copyOf(data, data.length * 2);
            colors = Arrays.copyOf(colors, colors.length * 2);
        }

        // The position goes through the saved pose now; z is ignored.
        pose.transformPosition(x, y, scratch);

        int index = count * 4;
        data[index] = scratch.x;
        data[index + 1] = scratch.y;
        data[index + 2] = 0F; // u
        // UV and colour start as zero and opaque white, and keep those values unless setUv or
        // setColor follows this vertex.
        data[index + 3] = 0F; // v
        colors[count] = 0xFFFFFFFF;

        count++;

        minX = Math.min(minX, scratch.x);
        minY = Math.min(minY, scratch.y);
        maxX = Math.max(maxX, scratch.x);
        maxY = Math.max(maxY, scratch.y);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Packs the four channels into one int in alpha, red, green, blue order and stores it
        // through setColor(int).
        return setColor(ARGB.color(alpha, red, green, blue));
    }

    @Override
    public VertexConsumer setColor(int argb) {
        // Applies to the vertex added last; a call before any vertex is ignored.
        if (count > 0) {
            colors[count - 1] = argb;
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (count > 0) {
            data[(count - 1) * 4 + 2] = u;
            data[(count - 1) * 4 + 3] = v;
        }
        return this;
    }

    /**
     * The second and third UV sets, the normal and the line width are not stored, so these calls
     * have no effect.
     */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float lineWidth) {
        return this;
    }

    /**
     * The element submitted to the GUI, holding positions already transformed by the pose.
     */
    private record Element(
            RenderPipeline pipeline,
            TextureSetup textureSetup,
            boolean textured,
            float[] data,
            int[] colors,
            int count,
            @Nullable ScreenRectangle scissorArea,
            ScreenRectangle bounds
    ) implements GuiElementRenderState {
        /**
         * Replays each vertex in the order it was added: position with z 0, then UV only for
         * textured figures, then colour.
         */
        @Override
        public void buildVertices(VertexConsumer consumer) {
            for (int i = 0; i < count; i++) {
                int index = i * 4;
                consumer.addVertex(data[index], data[index + 1], 0F);
                if (textured) {
                    consumer.setUv(data[index + 2], data[index + 3]);
                }
                consumer.setColor(colors[i]);
            }
        }
    }
}
