// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

// Hands each frame's submits to the feature renderer registered for their type.
public class FeatureRenderDispatcher {
    private final Map<FeatureRendererType<?>, FeatureRenderer<?>> renderers = new LinkedHashMap<>();

    public <T extends SubmitNode> void register(FeatureRendererType<T> type, FeatureRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    // Groups the storage's submits by type and prepares each group; the storage is emptied.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PreparedFrame prepareFrame(SubmitNodeStorage storage) {
        FeatureFrameContext context = new FeatureFrameContext();
        Map<FeatureRenderer<?>, List<List<SubmitNode>>> groups = new LinkedHashMap<>();
        for (List<SubmitNode> phase : storage.phases()) {
            Map<FeatureRendererType<?>, List<SubmitNode>> byType = new LinkedHashMap<>();
            for (SubmitNode node : phase) byType.computeIfAbsent(node.featureType(), t -> new ArrayList<>()).add(node);
            byType.forEach((type, nodes) -> {
                FeatureRenderer renderer = renderers.get(type);
                if (renderer == null) return;
                renderer.prepareGroup(context, nodes, false);
                groups.computeIfAbsent(renderer, r -> new ArrayList<>()).add(nodes);
            });
        }
        storage.clear();
        return new PreparedFrame(context, groups);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void renderAllFeatures(RenderPass pass, PreparedFrame frame) {
        frame.groups.forEach((renderer, list) -> {
            for (int i = 0; i < list.size(); i++) ((FeatureRenderer) renderer).executeGroup(frame.context, null, pass, i, list.get(i), true);
        });
    }

    public static final class PreparedFrame implements AutoCloseable {
        private final FeatureFrameContext context;
        private final Map<FeatureRenderer<?>, List<List<SubmitNode>>> groups;

        PreparedFrame(FeatureFrameContext context, Map<FeatureRenderer<?>, List<List<SubmitNode>>> groups) {
            this.context = context;
            this.groups = groups;
        }

        @Override
        public void close() {
            groups.keySet().forEach(r -> r.finishExecute(context));
        }
    }
}
