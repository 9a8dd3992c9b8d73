// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.util.ArrayList;
import java.util.List;

// Counts the vertices written for each draw of a frame; a draw with none has no execute info.
public class StagedVertexBuffer {
    private final List<Counter> draws = new ArrayList<>();

    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology) { return appendDraw(format, topology, null); }

    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology, VertexSorting sorting) {
        draws.add(new Counter());
        return new Draw(draws.size() - 1, format, topology);
    }

    public VertexConsumer getVertexBuilder(Draw draw) { return draws.get(draw.index()); }

    public ExecuteInfo getExecuteInfo(Draw draw) {
        int vertices = draws.get(draw.index()).vertices;
        if (vertices == 0) return null;
        int stride = draw.format() == null ? 32 : draw.format().getVertexSize();
        int indices = draw.topology() == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        var device = RenderSystem.getDevice();
        // Both buffers are created empty, unlike Minecraft's, which hold the written vertices and
        // their indices.
        return new ExecuteInfo(device.createBuffer(() -> "staged vertices", 32, (long) vertices * stride),
                device.createBuffer(() -> "staged indices", 64, indices * 4L), IndexType.INT, indices, 0, 0);
    }

    public record Draw(int index, VertexFormat format, PrimitiveTopology topology) {
    }

    public record ExecuteInfo(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int indexCount,
            int firstIndex, int baseVertex) {
    }

    /**
     * Only counts vertices; colour and UV are dropped, where Minecraft's builder stores each
     * vertex's data.
     */
    private static final class Counter implements VertexConsumer {
        int vertices;

        public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        public VertexConsumer setColor(int argb) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
    }
}
