// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import org.joml.Matrix4fc;

public interface TextRenderable {
    void render(Matrix4fc pose, VertexConsumer consumer, int packedLight, boolean flat);

    RenderType renderType(Font.DisplayMode mode);

    // A glyph's cell as a coloured quad.
    record Glyph(float x0, float y0, float x1, float y1, int color) implements TextRenderable {
        @Override
        public void render(Matrix4fc pose, VertexConsumer consumer, int packedLight, boolean flat) {
            consumer.addVertex(pose, x0, y0, 0).setColor(color).setUv(0, 0).setLight(packedLight);
            consumer.addVertex(pose, x0, y1, 0).setColor(color).setUv(0, 1).setLight(packedLight);
            consumer.addVertex(pose, x1, y1, 0).setColor(color).setUv(1, 1).setLight(packedLight);
            consumer.addVertex(pose, x1, y0, 0).setColor(color).setUv(1, 0).setLight(packedLight);
        }

        @Override
        public RenderType renderType(Font.DisplayMode mode) {
            // POLYGON_OFFSET falls through to the normal text type here, whereas the game's glyphs
            // have a separate polygon-offset render type.
            return mode == Font.DisplayMode.SEE_THROUGH ? RenderTypes.textSeeThrough() : RenderTypes.text();
        }
    }
}
