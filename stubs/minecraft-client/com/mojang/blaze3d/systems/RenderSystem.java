// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.DynamicUniforms;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

// Global render state: values set here are read back; every pipeline "compiles" at once.
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms UNIFORMS = new DynamicUniforms();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final ScissorState SCISSOR = new ScissorState();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new HashMap<>();
    private static GpuBufferSlice projection, lights, fog;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;

    private RenderSystem() {}

    /**
     * Always hands back the one ready device, while Minecraft throws if this is called before the
     * device is initialized.
     */
    public static GpuDevice getDevice() { return DEVICE; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static DynamicUniforms getDynamicUniforms() { return UNIFORMS; }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projection = buffer;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() { return projection; }
    public static ProjectionType getProjectionType() { return projectionType; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }
    public static void setShaderLights(GpuBufferSlice slice) { lights = slice; }
    public static GpuBufferSlice getShaderLights() { return lights; }
    public static void setShaderFog(GpuBufferSlice slice) { fog = slice; }
    public static GpuBufferSlice getShaderFog() { return fog; }

    public static void enableScissorForRenderTypeDraws(int x, int y, int width, int height) {
        SCISSOR.enable(x, y, width, height);
    }

    public static void disableScissorForRenderTypeDraws() { SCISSOR.disable(); }
    public static ScissorState getScissorStateForRenderTypeDraws() { return SCISSOR; }

    public static void bindDefaultUniforms(RenderPass pass) {
        if (projection != null) pass.setUniform("Projection", projection);
        if (fog != null) pass.setUniform("Fog", fog);
        if (lights != null) pass.setUniform("Lighting", lights);
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }

    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return getCompiledPipeline(pipeline);
    }
}
