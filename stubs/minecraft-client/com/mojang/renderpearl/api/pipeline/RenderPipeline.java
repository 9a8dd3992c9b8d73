// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

// A pipeline is only its description; nothing is compiled.
public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader, fragmentShader;
    private final Map<String, Object> defines;
    private final List<BindGroupLayout> layouts;
    private final ColorTargetState colorTarget;
    private final Optional<DepthStencilState> depthStencil;
    private final boolean cull;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;

    private RenderPipeline(Builder b) {
        location = b.location;
        vertexShader = b.vertexShader;
        fragmentShader = b.fragmentShader;
        defines = Map.copyOf(b.defines);
        layouts = List.copyOf(b.layouts);
        colorTarget = b.colorTarget;
        depthStencil = b.depthStencil;
        cull = b.cull;
        vertexFormat = b.vertexFormat;
        topology = b.topology;
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.apply(s.builder());
        return b;
    }

    public Identifier getLocation() { return location; }
    public ColorTargetState getColorTargetState() { return colorTarget; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
    public PrimitiveTopology getPrimitiveTopology() { return topology; }

    @Override
    public String toString() { return String.valueOf(location); }

    public record Snippet(Builder builder) {}

    public static final class Builder {
        private Identifier location, vertexShader, fragmentShader;
        private final Map<String, Object> defines = new LinkedHashMap<>();
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private ColorTargetState colorTarget = ColorTargetState.DEFAULT;
        private Optional<DepthStencilState> depthStencil = Optional.of(DepthStencilState.DEFAULT);
        private boolean cull = true;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.QUADS;

        void apply(Builder o) {
            if (o.location != null) location = o.location;
            if (o.vertexShader != null) vertexShader = o.vertexShader;
            if (o.fragmentShader != null) fragmentShader = o.fragmentShader;
            defines.putAll(o.defines);
            layouts.addAll(o.layouts);
            colorTarget = o.colorTarget;
            depthStencil = o.depthStencil;
            cull = o.cull;
            if (o.vertexFormat != null) vertexFormat = o.vertexFormat;
            topology = o.topology;
        }

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier id) { vertexShader = id; return this; }
        public Builder withVertexShader(String path) { return withVertexShader(Identifier.withDefaultNamespace(path)); }
        public Builder withFragmentShader(Identifier id) { fragmentShader = id; return this; }
        public Builder withFragmentShader(String path) { return withFragmentShader(Identifier.withDefaultNamespace(path)); }
        public Builder withShaderDefine(String name) { defines.put(name, Boolean.TRUE); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, value); return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        public Builder withColorTargetState(ColorTargetState state) { colorTarget = state; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { depthStencil = Optional.of(state); return this; }
        public Builder withDepthStencilState(Optional<DepthStencilState> state) { depthStencil = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { vertexFormat = format; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }

        public Snippet buildSnippet() { return new Snippet(this); }

        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
