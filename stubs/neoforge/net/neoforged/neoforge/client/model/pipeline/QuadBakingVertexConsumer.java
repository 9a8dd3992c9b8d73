// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.model.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedNormals;
import org.joml.Vector3f;

/** Collects four vertices (position, colour, uv) and bakes them into a quad with the set sprite, face and tint. */
public class QuadBakingVertexConsumer implements VertexConsumer {
    private final Vector3f[] positions = new Vector3f[4];
    private final long[] uvs = new long[4];
    private final int[] colors = new int[4];
    private int vertex = -1;
    private Direction direction = Direction.DOWN;
    private int tintIndex = -1;
    private TextureAtlasSprite sprite;
    private ChunkSectionLayer layer;
    private RenderType itemRenderType;
    private RenderType glintRenderType;
    private RenderType glintSpecialRenderType;

    public void setSprite(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType, RenderType glintRenderType, RenderType glintSpecialRenderType) {
        this.sprite = sprite;
        this.layer = layer;
        this.itemRenderType = itemRenderType;
        this.glintRenderType = glintRenderType;
        this.glintSpecialRenderType = glintSpecialRenderType;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setTintIndex(int tintIndex) {
        this.tintIndex = tintIndex;
    }

    /** The quad of the last four vertices; the next addVertex starts a new quad. */
    public BakedQuad bakeQuad() {
        BakedQuad quad = new BakedQuad(positions[0], positions[1], positions[2], positions[3], uvs[0], uvs[1], uvs[2], uvs[3], direction,
                new BakedQuad.MaterialInfo(sprite, layer, itemRenderType, glintRenderType, glintSpecialRenderType, tintIndex, true, 0, true),
                BakedNormals.UNSPECIFIED, colors.clone());
        vertex = -1;
        return quad;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertex = (vertex + 1) % 4;
        positions[vertex] = new Vector3f(x, y, z);
        colors[vertex] = -1;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return setColor(alpha << 24 | red << 16 | green << 8 | blue);
    }

    @Override
    public VertexConsumer setColor(int argb) {
        colors[vertex] = argb;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        uvs[vertex] = BakedQuad.packUV(u, v);
        return this;
    }
}
