// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;
import java.util.List;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.oit.OitStage;

// Draws the submits of one type: each group is prepared, executed into a pass, then the frame finishes.
public interface FeatureRenderer<T extends SubmitNode> {
    void prepareGroup(FeatureFrameContext context, List<T> group, boolean hasOitLayerDepthStage);

    void executeGroup(FeatureFrameContext context, OitStage stage, RenderPass pass, int group, List<T> submits, boolean prepared);

    void finishExecute(FeatureFrameContext context);
}
