// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

// A named render setup; preparing it captures the scissor for the draw.
public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    public boolean hasBlending() { return setup.pipeline.getColorTargetState().blendFunction().isPresent(); }

    public boolean sortOnUpload() { return setup.sortOnUpload; }

    public VertexFormat format() {
        VertexFormat f = setup.pipeline.getVertexFormat();
        // Falls back to the entity format when the pipeline has none; Minecraft pipelines must
        // declare a vertex format when built.
        return f != null ? f : DefaultVertexFormat.ENTITY;
    }

    public PrimitiveTopology primitiveTopology() { return setup.pipeline.getPrimitiveTopology(); }

    public boolean canConsolidateConsecutiveGeometry() { return !setup.sortOnUpload; }

    public PreparedRenderType prepare() {
        return new PreparedRenderType(this, setup.pipeline, new ScissorState(RenderSystem.getScissorStateForRenderTypeDraws()));
    }

    @Override
    public String toString() { return "RenderType[" + name + "]"; }
}
