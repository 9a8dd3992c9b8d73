// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Optional;
import net.minecraft.resources.Identifier;

// A pipeline is only its description; nothing is compiled.
public final class RenderPipeline {
    private final Identifier location;
    private final ColorTargetState colorTarget;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;

    private RenderPipeline(Builder b) {
        location = b.location;
        colorTarget = b.colorTarget;
        vertexFormat = b.vertexFormat;
        topology = b.topology;
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.apply(s.builder());
        return b;
    }

    public ColorTargetState getColorTargetState() { return colorTarget; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
    public PrimitiveTopology getPrimitiveTopology() { return topology; }

    @Override
    public String toString() { return String.valueOf(location); }

    public record Snippet(Builder builder) {}

    public static final class Builder {
        private Identifier location;
        private ColorTargetState colorTarget = ColorTargetState.DEFAULT;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.QUADS;

        void apply(Builder o) {
            if (o.location != null) location = o.location;
            colorTarget = o.colorTarget;
            if (o.vertexFormat != null) vertexFormat = o.vertexFormat;
            topology = o.topology;
        }

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        /**
         * In this stub the shaders, defines, bind group layout, depth-stencil state and cull flag
         * are accepted and dropped. Only location, color target, vertex format and topology reach
         * the pipeline. A real render pipeline is built with its shaders and these states.
         */
        public Builder withVertexShader(Identifier id) { return this; }
        public Builder withVertexShader(String path) { return withVertexShader(Identifier.withDefaultNamespace(path)); }
        public Builder withFragmentShader(Identifier id) { return this; }
        public Builder withFragmentShader(String path) { return withFragmentShader(Identifier.withDefaultNamespace(path)); }
        public Builder withShaderDefine(String name) { return this; }
        public Builder withShaderDefine(String name, float value) { return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { return this; }
        public Builder withColorTargetState(ColorTargetState state) { colorTarget = state; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { return this; }
        public Builder withDepthStencilState(Optional<DepthStencilState> state) { return this; }
        public Builder withCull(boolean cull) { return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { vertexFormat = format; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }

        public Snippet buildSnippet() { return new Snippet(this); }

        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
