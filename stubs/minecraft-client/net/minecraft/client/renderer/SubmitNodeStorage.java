// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.neoforge.client.submit.RenderPhaseKey;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

// Keeps a frame's submits per phase; vanilla geometry is kept as Geometry nodes (no renderer draws them).
public class SubmitNodeStorage implements SubmitNodeCollector {
    public static final FeatureRendererType<Geometry> GEOMETRY = FeatureRendererType.create("minecraft:geometry");
    private final Map<RenderPhaseKey<SubmitNode>, List<SubmitNode>> phases = new LinkedHashMap<>();

    public List<List<SubmitNode>> phases() { return new ArrayList<>(phases.values()); }

    public void clear() { phases.clear(); }

    @Override
    public OrderedSubmitNodeCollector order(int order) { return this; }

    @Override
    public void submitSpecial(RenderPhaseKey<SubmitNode> phase, SubmitNode node) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(node);
    }

    // The geometry is written out at once into a vertex counter, so the model code really runs.
    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        StagedVertexBuffer staged = new StagedVertexBuffer();
        StagedVertexBuffer.Draw draw = staged.appendDraw(type.format(), type.primitiveTopology());
        renderer.render(pose.last(), staged.getVertexBuilder(draw));
        submitSpecial(RenderPhaseKeys.SOLID, new Geometry(type));
    }

    @Override
    public void submitBlockModel(PoseStack pose, RenderType type, List<BlockStateModelPart> parts, int[] tints, int light,
            int overlay, int outlineColor) {
        submitSpecial(RenderPhaseKeys.SOLID, new Geometry(type));
    }

    public record Geometry(RenderType type) implements SubmitNode {
        @Override
        public FeatureRendererType<Geometry> featureType() { return GEOMETRY; }
    }
}
