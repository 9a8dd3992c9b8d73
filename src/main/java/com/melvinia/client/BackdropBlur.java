/*
 * Draws an optional world geometry run into an offscreen colour and depth target the size of the
 * GUI viewport, blurs it with repeated horizontal and vertical box-blur passes that bounce between
 * two textures, and pastes the result as a textured quad into the caller's colour target. paint
 * queues a Paint run; its prepare stages the quad and the blur uniforms, and the returned executor
 * draws only when handed a SplitPass. The textures, projection buffers, uniform storages and the
 * usable and broken flags are static and shared by every run. ensure rebuilds the textures
 * whenever the viewport size changes, and endFrame must be called each frame to advance the
 * uniform storages. Any throw while drawing sets broken, after which available reports false.
 */
package com.melvinia.client;

import com.melvinia.client.render.GuiStage;
import com.melvinia.client.render.OrderedGeometry;
import com.melvinia.client.render.SplitPass;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

// the End backdrop: the backdrop geometry is drawn into an offscreen target, blurred,
// and pasted into the viewport.
public final class BackdropBlur {

    // Client-side blur strength.
    public static float radius = 6.0F;

    /**
     * The three names here must match the ones bound in pass(): InSampler, SamplerInfo and
     * BlurConfig.
     */
    private static final BindGroupLayout BLUR_LAYOUT = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("SamplerInfo", UniformType.UNIFORM_BUFFER)
            .withUniform("BlurConfig", UniformType.UNIFORM_BUFFER)
            .build();

    // the post box blur shader, with its radius passed as a float in BlurConfig
    public static final RenderPipeline BLUR = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("melvinia", "pipeline/backdrop_blur"))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Identifier.withDefaultNamespace("post/box_blur"))
            .withBindGroupLayout(BLUR_LAYOUT)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /**
     * The std140 size of two vec2s, which must equal what Sizes.write puts into each storage slot.
     */
    private static final int SIZES_SIZE = new Std140SizeCalculator().putVec2().putVec2().get();
    /**
     * A vec2 followed by a float, matching Config.write.
     */
    private static final int CONFIG_SIZE = new Std140SizeCalculator().putVec2().putFloat().get();

    /**
     * pic and swap are the two blur textures; the world leg draws into pic, and picDepth gives it
     * depth testing. All are null until ensure runs, and close sets them back to null.
     */
    private static @Nullable GpuTexture pic, picDepth, swap;
    private static @Nullable GpuTextureView picView, picDepthView, swapView;
    /**
     * The size the current textures were built for; ensure compares against it.
     */
    private static int picW, picH;
    private static @Nullable ProjectionMatrixBuffer projection; // the world leg's frustum
    private static @Nullable ProjectionMatrixBuffer identity; // paste: verts are ready-made
    private static @Nullable DynamicGpuDataStorageMapped<Sizes> sizes;
    private static @Nullable DynamicGpuDataStorageMapped<Config> configs;
    /**
     * null means the pipeline has not been checked yet, so the compile result is looked up once
     * and then cached.
     */
    private static @Nullable Boolean usable;
    /**
     * Set by the first failed draw; nothing here clears it.
     */
    private static boolean broken;

    private BackdropBlur() {}

    /**
     * broken takes precedence over the cached result, so a runtime failure disables the blur even
     * when the pipeline compiled.
     */
    public static boolean available() {
        if (broken) return false;
        if (usable == null) {
            usable = RenderSystem.getCompiledPipelineNullable(BLUR) != null;
            if (!usable)
                LoggerFactory.getLogger("melvinia").warn(
                    "End backdrop: the blur's program failed to build; the backdrop is drawn without it");
        }
        return usable;
    }

    // queues the whole backdrop as a single run
    public static void paint(GuiStage s, OrderedGeometry.@Nullable Run geometry, int ground, int @Nullable [] outer) {
        // The frustum is copied into a new Matrix4f so later changes to the stage's matrix do not
        // reach this queued run. radius is read now, so a change only affects runs queued
        // afterwards.
        s.buffers().draw(new Paint(geometry, ground, radius, s.viewport(),
            new Matrix4f(s.frustum()), outer, s.screen().width, s.screen().height));
    }

    // advances the blur's uniform storages to the next frame
    public static void endFrame() {
        // Both storages are created lazily in prepare, so before the first run there is nothing to
        // advance.
        if (sizes != null) sizes.endFrame();
        if (configs != null) configs.endFrame();
    }

    // the backdrop run: prepares the paste quad and the blur uniforms, then draws inside the split pass
    private record Paint(OrderedGeometry.@Nullable Run end, int ground, float radius, int[] viewport, Matrix4f frustum,
            int @Nullable [] outer, int screenW, int screenH) implements OrderedGeometry.Run {

        @Override public boolean blended() { return false; }

        @Override public OrderedGeometry.Prepared prepare(FeatureFrameContext frame) {
            // The world leg is prepared in the same frame context as the paste quad; a null run
            // means the texture only gets the ground colour.
            var world = end == null ? null : end.prepare(frame);
            float sw = screenW, sh = screenH;
            // Pixel to NDC is 2*p/size - 1. With a screen 800 wide and a viewport starting at 200
            // with width 400: x0 = 400/800 - 1 = -0.5 and x1 = 1200/800 - 1 = 0.5.
            float x0 = 2 * viewport[0] / sw - 1, x1 = 2 * (viewport[0] + viewport[2]) / sw - 1;
            float y0 = 2 * viewport[1] / sh - 1, y1 = 2 * (viewport[1] + viewport[3]) / sh - 1;
            var staged = frame.stagedVertexBuffer();
            var d = staged.appendDraw(DefaultVertexFormat.POSITION_TEX_COLOR, PrimitiveTopology.QUADS);
            var v = staged.getVertexBuilder(d);
            // the viewport's corners in NDC, drawn with an identity projection
            v.addVertex(x0, y1, 0).setUv(0, 1).setColor(-1);
            // v follows y: the y0 edge samples v=0 and the y1 edge v=1. A colour of -1 sets every
            // bit, which is opaque white, so the texture is not tinted.
            v.addVertex(x0, y0, 0).setUv(0, 0).setColor(-1);
            v.addVertex(x1, y0, 0).setUv(1, 0).setColor(-1);
            v.addVertex(x1, y1, 0).setUv(1, 1).setColor(-1);
            // The transform and the projection are both identity, so the NDC vertices above reach
            // the screen unchanged.
            var paste = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f());
            if (identity == null) identity = new ProjectionMatrixBuffer("melvinia End backdrop paste");
            var ndc = identity.getBuffer(new Matrix4f());
            // the blur storages are created once, on first use
            if (sizes == null) sizes = new DynamicGpuDataStorageMapped<>("melvinia End blur sizes", SIZES_SIZE, 128, 2);
            if (configs == null) configs = new DynamicGpuDataStorageMapped<>("melvinia End blur", CONFIG_SIZE, 128, 4);
            // The sampler info carries the viewport size, which is also the size ensure gives the
            // textures. The two configs differ only in direction: (1,0) for horizontal and (0,1)
            // for vertical.
            var sampler = sizes.writeData(new Sizes(viewport[2], viewport[3]));
            var horizontal = configs.writeData(new Config(1, 0, radius));
            var vertical = configs.writeData(new Config(0, 1, radius));
            // the drawing runs inside a split pass; any other pass draws nothing. A failure
            // disables the blur for good.
            return (f, r, pass) -> {
                // For any pass that is not a SplitPass, nothing is drawn for this run.
                if (pass instanceof com.melvinia.client.render.SplitPass split)
                    try {
                        split.leave(() -> draw(f, split.color(), world,
                            sampler, horizontal, vertical, d, paste, ndc));
                    } catch (Throwable t) {
                        broken = true;
                        LoggerFactory.getLogger("melvinia").warn(
                            "End backdrop: the blur failed; the backdrop is drawn without it", t);
                    }
            };
        }

        // ground clear, world leg under the world frustum, three blur passes,
        // and the paste behind the scissor. The previous projection is restored even
        // when the world leg throws.
        private void draw(FeatureFrameContext frame, GpuTextureView color, OrderedGeometry.@Nullable Prepared world,
                GpuBufferSlice sampler, GpuBufferSlice horizontal,
                GpuBufferSlice vertical,
                StagedVertexBuffer.Draw d,
                GpuBufferSlice paste,
                GpuBufferSlice ndc) {
            // The textures must exist at the current viewport size before the clear below uses
            // them.
            ensure(viewport[2], viewport[3]);
            var encoder = RenderSystem.getDevice().createCommandEncoder();
            // clear to the ground colour and clear the depth
            encoder.clearColorAndDepthTextures(pic,
                new Vector4f(((ground >> 16) & 255) / 255F, ((ground >> 8) & 255) / 255F,
                    (ground & 255) / 255F, 1F), picDepth, 0D);
            if (world != null) {
                // The current projection is saved before the world frustum replaces it, so the
                // GUI's projection can be put back.
                var savedProjection = RenderSystem.getProjectionMatrixBuffer();
                var savedType = RenderSystem.getProjectionType();
                if (projection == null)
                    projection = new ProjectionMatrixBuffer("melvinia End backdrop");
                RenderSystem.setProjectionMatrix(projection.getBuffer(frustum), ProjectionType.PERSPECTIVE);
                try (var pass = SplitPass.open(() -> "melvinia End backdrop",
                        picView, picDepthView)) {
                    world.execute(frame, null, pass);
                } finally {
                    // Only a non-null saved buffer is restored; when none was set, the world
                    // frustum stays in place.
                    if (savedProjection != null) RenderSystem.setProjectionMatrix(savedProjection, savedType);
                }
            }
            // A radius below 0.5 skips blurring, and the unblurred world image is pasted. Each
            // round goes pic to swap horizontally, then back to pic vertically, so after all three
            // rounds the result is in pic, which is what the paste samples.
            if (radius >= 0.5F)
                for (int i = 0; i < 3; i++) {
                    pass(encoder, picView, swapView, sampler, horizontal);
                    pass(encoder, swapView, picView, sampler, vertical);
                }
            var info = frame.stagedVertexBuffer().getExecuteInfo(d);
            // With no execute info, nothing is pasted, even though the offscreen textures were
            // already drawn.
            if (info == null) return;
            try (var pass = encoder.createRenderPass(() -> "melvinia End backdrop paste", color, Optional.empty())) {
                // outer is passed to enableScissor as x, y, width and height, in that order.
                if (outer != null) pass.enableScissor(outer[0], outer[1], outer[2], outer[3]);
                pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("Projection", ndc);
                pass.setUniform("DynamicTransforms", paste);
                // The paste samples pic, which holds the final vertical pass.
                pass.setUniform("Sampler0", picView,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                pass.setVertexBuffer(0, info.vertexBuffer().slice());
                pass.setIndexBuffer(info.indexBuffer(), info.indexType());
                pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
            }
        }
    }

    /**
     * Runs one blur direction as a fullscreen pass from source into target. The source is sampled
     * with linear filtering and clamp-to-edge, so samples at the border repeat the edge texels.
     */
    private static void pass(CommandEncoder encoder, GpuTextureView source, GpuTextureView target,
            GpuBufferSlice sampler, GpuBufferSlice config) {
        try (var pass = encoder.createRenderPass(() -> "melvinia End backdrop blur", target, Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(BLUR));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("SamplerInfo", sampler);
            pass.setUniform("BlurConfig", config);
            pass.setUniform("InSampler", source, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.draw(3, 1, 0, 0); // the screenquad is a fullscreen triangle
        }
    }

    private static void ensure(int w, int h) {
        // Nothing is rebuilt while the size is unchanged. Otherwise all three textures are
        // replaced together, so they always share one size.
        if (pic != null && picW == w && picH == h) return;
        close();
        var device = RenderSystem.getDevice();
        int usage = 13;
        var depthFormat = Minecraft.getInstance().gameRenderer.mainRenderTarget()
            .getDepthTexture().getFormat(); // the main target's depth format
        pic = device.createTexture(() -> "melvinia End backdrop", usage, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        picView = device.createTextureView(pic);
        picDepth = device.createTexture(() -> "melvinia End backdrop depth",
            9, depthFormat, w, h, 1, 1);
        picDepthView = device.createTextureView(picDepth);
        swap = device.createTexture(() -> "melvinia End backdrop blur", usage, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        swapView = device.createTextureView(swap);
        picW = w;
        picH = h;
    }

    /**
     * Each view is closed before its texture. The fields are then set to null, so the next ensure
     * sees pic == null and rebuilds.
     */
    private static void close() {
        if (picView != null) picView.close();
        if (pic != null) pic.close();
        if (picDepthView != null) picDepthView.close();
        if (picDepth != null) picDepth.close();
        if (swapView != null) swapView.close();
        if (swap != null) swap.close();
        pic = picDepth = swap = null;
        picView = picDepthView = swapView = null;
    }

    /**
     * The same width and height pair is written twice, filling both vec2s that SIZES_SIZE
     * reserves.
     */
    private record Sizes(float w, float h) implements DynamicGpuDataStorage.DynamicGpuData {
        @Override public void write(ByteBuffer out) { Std140Builder.intoBuffer(out).putVec2(w, h).putVec2(w, h); }
    }

    /**
     * x and y give the blur direction in texels, and radius is the strength passed as a float.
     */
    private record Config(float x, float y, float radius) implements DynamicGpuDataStorage.DynamicGpuData {
        @Override public void write(ByteBuffer out) { Std140Builder.intoBuffer(out).putVec2(x, y).putFloat(radius); }
    }
}
