// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

// How a render type draws: its pipeline, textures and flags.
public final class RenderSetup {
    final RenderPipeline pipeline;
    final boolean sortOnUpload;

    /**
     * Only the pipeline and sort flag are kept here; textures, sampler states, lightmap, overlay,
     * crumbling and outline settings are dropped, whereas Minecraft keeps them for drawing.
     */
    private RenderSetup(Builder b) {
        pipeline = b.pipeline;
        sortOnUpload = b.sortOnUpload;
    }

    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public enum OutlineProperty {
        NONE, IS_OUTLINE, AFFECTS_OUTLINE
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean sortOnUpload;

        Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder withTexture(String sampler, Identifier texture) { textures.put(sampler, texture); return this; }

        public Builder withTexture(String sampler, Identifier texture, Supplier<GpuSampler> samplerState) {
            return withTexture(sampler, texture);
        }

        public Builder useLightmap() { return this; }
        public Builder useOverlay() { return this; }
        public Builder affectsCrumbling() { return this; }
        public Builder sortOnUpload() { sortOnUpload = true; return this; }
        public Builder setOutline(OutlineProperty outline) { return this; }

        public RenderSetup createRenderSetup() { return new RenderSetup(this); }
    }
}
