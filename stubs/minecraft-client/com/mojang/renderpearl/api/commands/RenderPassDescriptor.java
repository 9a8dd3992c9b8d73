// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public record RenderPassDescriptor(Supplier<String> label, List<Attachment> colorAttachments,
        Attachment depthAttachment, RenderArea renderArea) {
    public static Builder builder(Supplier<String> label) { return new Builder(label); }

    public record Attachment(GpuTextureView textureView) {}

    public record RenderArea(int x, int y, int width, int height) {}

    public static final class Builder {
        private final Supplier<String> label;
        private final List<Attachment> colors = new ArrayList<>();
        private Attachment depth;
        private RenderArea area;

        Builder(Supplier<String> label) { this.label = label; }

        public Builder withColorAttachment(GpuTextureView view) { colors.add(new Attachment(view)); return this; }
        public Builder withUnusedColorAttachment() { colors.add(null); return this; }
        public Builder withDepthAttachment(GpuTextureView view) { depth = new Attachment(view); return this; }
        public Builder withRenderArea(RenderArea area) { this.area = area; return this; }

        public RenderPassDescriptor build() {
            RenderArea a = area;
            if (a == null && !colors.isEmpty() && colors.get(0) != null) {
                var t = colors.get(0).textureView().texture();
                a = new RenderArea(0, 0, t.getWidth(0), t.getHeight(0));
            }
            return new RenderPassDescriptor(label, colors, depth, a);
        }
    }
}
