// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.renderer.StagedVertexBuffer;

public record PreparedRenderType(RenderType type, RenderPipeline pipeline, ScissorState scissorState) {
    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info, RenderPass pass) {
        // Binds no textures, unlike Minecraft, which binds the render type's sampler textures
        // before drawing.
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        RenderSystem.bindDefaultUniforms(pass);
        if (scissorState.enabled()) pass.enableScissor(scissorState.x(), scissorState.y(), scissorState.width(), scissorState.height());
        pass.setVertexBuffer(0, info.vertexBuffer().slice());
        pass.setIndexBuffer(info.indexBuffer(), info.indexType());
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }
}
