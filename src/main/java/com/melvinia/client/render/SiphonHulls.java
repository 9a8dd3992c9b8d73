/*
 * Stages each siphon strand's capsule geometry and per-strand uniform block during prepare, then
 * draws it at execute time with a pipeline that samples a copy of the level depth. A draw takes
 * one of three routes. It is drawn straight into the current pass when that pass offers a depth
 * copy. It is queued in the shared late list when the pass has none. It is handed to
 * ShaderStyles.afterPack when the strand sets afterPack. Both deferred routes go through
 * drawIntoWorld, which opens its own pass on the main target. The mapped block storage is created
 * on the first prepare, and the wrote flag lets endFrame advance it only in frames that wrote a
 * block.
 */
package com.melvinia.client.render;

import com.melvinia.platform.NeoClientBridge;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The siphon strand hull pass. Each strand is staged as capsule geometry and shaded with a per-strand
 * uniform block, sampling a copy of the level depth.
 *
 * <p>When no depth copy is available at execution time, or the strand asks to be drawn after packing, the
 * draw is deferred and later drawn into the main render target over a fresh depth copy.
 */
public final class SiphonHulls {

    private SiphonHulls() {}

    /**
     * The uniform names here are the strings draw binds by, so renaming one means renaming the
     * other.
     */
    private static final BindGroupLayout STRAND = BindGroupLayout.builder()
        .withUniform("SiphonStrand", UniformType.UNIFORM_BUFFER)
        .withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)
        .build();

    /**
     * Quads with back-face culling and premultiplied-alpha translucent blending into an RGBA8
     * target, with the projection and dynamic-transform groups bound ahead of the strand group.
     */
    public static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
        .withLocation(id("pipeline/numen_siphon"))
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(STRAND)
        .withVertexShader(id("core/numen_siphon"))
        .withFragmentShader(id("core/numen_siphon"))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA),
            GpuFormat.RGBA8_UNORM, 7))
        .withCull(true)
        .build();

    /**
     * Std140 size of one strand block, which must list the same fields in the same order as
     * Block.write. The five matrices are the strand's points followed by invViewProj, so the
     * layout holds four point matrices.
     */
    private static final int STRAND_UBO_SIZE = new Std140SizeCalculator()
        .putMat4f().putMat4f().putMat4f().putMat4f().putMat4f()
        .putVec4().putVec4()
        .putFloat().putFloat()
        .putVec3().putVec3().putVec3().putVec3().putVec3()
        .get();

    /**
     * One strand's uniform data, written into the mapped storage by writeData. invViewProj and
     * depthZeroToOne are captured at prepare time, and depthZeroToOne is 1 when the device depth
     * range is zero to one and 0 otherwise.
     */
    private record Block(StrandDraw strand, Matrix4f invViewProj, float depthZeroToOne)
        implements DynamicGpuDataStorage.DynamicGpuData {
        @Override
        public void write(ByteBuffer target) {
            Std140Builder builder = Std140Builder.intoBuffer(target);
            // Points go first, ahead of invViewProj, matching the leading matrices counted in
            // STRAND_UBO_SIZE.
            for (Matrix4f point : strand.points()) {
                builder.putMat4f(point);
            }
            builder.putMat4f(invViewProj)
                .putVec4(strand.beamData()).putVec4(strand.upVec())
                .putFloat(strand.dayEq()).putFloat(depthZeroToOne)
                .putVec3(strand.boxC()).putVec3(strand.boxX()).putVec3(strand.boxY())
                .putVec3(strand.boxZ()).putVec3(strand.hullR());
        }
    }

    /**
     * Created by the first StrandDraw.prepare and null until then, which endFrame checks.
     */
    private static @Nullable DynamicGpuDataStorageMapped<Block> blocks;
    /**
     * Set by each prepare and reset by endFrame.
     */
    private static boolean wrote;

    /** Strand draws deferred to a later pass, each with the transform and block they were staged with. */
    private static final List<Late> late = new ArrayList<>();

    /**
     * Everything needed to replay a staged draw outside the pass that prepared it.
     */
    private record Late(StagedVertexBuffer.ExecuteInfo info, GpuBufferSlice transforms, GpuBufferSlice block) {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melvinia", path);
    }

    /** Clears the deferred draws at the start of a frame. */
    public static void newFrame() {
        late.clear();
    }

    /** Draws the deferred hulls, if any, and empties the list. */
    public static void drawLate() {
        if (late.isEmpty()) {
            return;
        }
        // The finally empties the list even if drawing throws, so stale draws are not replayed
        // later.
        try {
            drawIntoWorld(late);
        } finally {
            late.clear();
        }
    }

    /** Draws the whole list in one pass into the main target, over a fresh depth copy. */
    private static void drawIntoWorld(List<Late> draws) {
        RenderTarget mainTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        GpuTextureView worldDepth = mainTarget.getDepthTextureView();
        // Without a world depth view, or when no copy can be made, the draws are dropped, and
        // drawLate still clears them.
        if (worldDepth == null) {
            return;
        }
        GpuTextureView depth = SceneCopy.depthNow(worldDepth);
        if (depth == null) {
            return;
        }
        // The pass targets the main colour view with worldDepth attached, while each draw samples
        // the separate copy.
        try (SplitPass pass = SplitPass.open(() -> "melvinia siphon hulls",
            mainTarget.getColorTextureView(), worldDepth)) {
            for (Late d : draws) {
                draw(pass, depth, d.info(), d.transforms(), d.block());
            }
        }
    }

    public static void endFrame() {
        // The storage is advanced only in frames that wrote into it, and the flag resets either
        // way.
        if (wrote && blocks != null) {
            blocks.endFrame();
        }
        wrote = false;
    }

    /**
     * points through hullR fill the uniform block, capsules writes the hull vertices, and
     * afterPack routes the draw to ShaderStyles.afterPack.
     */
    public record StrandDraw(
        Matrix4f[] points,
        Vector4f beamData,
        Vector4f upVec,
        float dayEq,
        Vector3f boxC, Vector3f boxX, Vector3f boxY, Vector3f boxZ, Vector3f hullR,
        Consumer<VertexConsumer> capsules,
        boolean afterPack
    ) implements OrderedGeometry.Run {

        @Override
        public boolean blended() {
            return true;
        }

        @Override
        public OrderedGeometry.Prepared prepare(FeatureFrameContext ctx) {
            if (blocks == null) {
                blocks = new DynamicGpuDataStorageMapped("melvinia siphon strands", STRAND_UBO_SIZE, 128, 8);
            }
            Matrix4f viewMatrix = RenderSystem.getModelViewMatrixCopy();
            // Inverse of the level projection times the current model-view, taken alongside the
            // transform slice below so both describe the same view.
            Matrix4f invViewProj = new Matrix4f(NeoClientBridge.LEVEL_PROJECTION).mul(viewMatrix).invert();
            float depthZeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1.0F : 0.0F;
            StagedVertexBuffer staged = ctx.stagedVertexBuffer();
            StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.POSITION_TEX, PrimitiveTopology.QUADS);
            capsules.accept(staged.getVertexBuilder(draw));
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(viewMatrix);
            GpuBufferSlice block = blocks.writeData(new Block(this, invViewProj, depthZeroToOne));
            wrote = true;
            // The returned step runs later with the execute context. It captures the staged draw
            // handle and both slices.
            return (executeContext, stage, renderPass) ->
                execute(executeContext, renderPass, draw, transforms, block, afterPack);
        }
    }

    private static void execute(FeatureFrameContext executeContext, RenderPass renderPass,
            StagedVertexBuffer.Draw draw, GpuBufferSlice transforms, GpuBufferSlice block, boolean afterPack) {
        // With no execute info for this draw, nothing is drawn or deferred.
        StagedVertexBuffer.ExecuteInfo info = executeContext.stagedVertexBuffer().getExecuteInfo(draw);
        if (info == null) {
            return;
        }
        if (afterPack) {
            // A one-element list lets the deferred step reuse drawIntoWorld without joining the
            // shared late list.
            List<Late> deferred = List.of(new Late(info, transforms, block));
            ShaderStyles.afterPack(() -> drawIntoWorld(deferred));
            return;
        }
        GpuTextureView depth = SceneCopy.depth(renderPass);
        if (depth == null) {
            // No depth copy available in this pass: defer the draw until drawLate.
            late.add(new Late(info, transforms, block));
            return;
        }
        draw(renderPass, depth, info, transforms, block);
    }

    /**
     * Binds the pipeline, the depth copy with nearest clamp-to-edge sampling, the transform slice
     * and the strand block, then issues one indexed instance.
     */
    private static void draw(RenderPass renderPass, GpuTextureView depth, StagedVertexBuffer.ExecuteInfo info,
            GpuBufferSlice transforms, GpuBufferSlice block) {
        renderPass.pushDebugGroup(() -> "melvinia siphon hulls");
        renderPass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
        // Disabling scissor keeps a rectangle left set on the pass from clipping the hull.
        renderPass.disableScissor();
        RenderSystem.bindDefaultUniforms(renderPass);
        renderPass.setUniform("Sampler0", depth, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
        renderPass.setUniform("DynamicTransforms", transforms);
        renderPass.setUniform("SiphonStrand", block);
        renderPass.setVertexBuffer(0, info.vertexBuffer().slice());
        renderPass.setIndexBuffer(info.indexBuffer(), info.indexType());
        renderPass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
        renderPass.popDebugGroup();
    }
}
