// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import org.joml.Matrix4fc;

// A block model ready to submit: its parts, tints and transformation (set by BlockModelResolver).
public class BlockModelRenderState {
    public static final int[] EMPTY_TINTS = new int[0];
    private List<BlockStateModelPart> modelParts;
    private IntList tintLayers;
    private Matrix4fc transformation;
    private SpecialModelRenderer<?> specialRenderer;

    public void clear() {
        modelParts = null;
        tintLayers = null;
        transformation = null;
        specialRenderer = null;
    }

    public void setup(List<BlockStateModelPart> parts, IntList tints, Matrix4fc transformation) {
        this.modelParts = parts;
        this.tintLayers = tints;
        this.transformation = transformation;
    }

    public void submitMultiLayer(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (modelParts == null || modelParts.isEmpty()) return;
        pose.pushPose();
        if (transformation != null) pose.mulPose(transformation);
        collector.submitBlockModel(pose, Sheets.cutoutBlockItemSheet(), modelParts,
                tintLayers == null ? EMPTY_TINTS : tintLayers.toIntArray(), light, overlay, outlineColor);
        pose.popPose();
    }
}
