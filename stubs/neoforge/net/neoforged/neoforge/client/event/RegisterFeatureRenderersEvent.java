// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// A mod-bus event: the loader posts it once as the client starts.
public class RegisterFeatureRenderersEvent extends Event implements IModBusEvent {
    private final Map<FeatureRendererType<?>, FeatureRenderer<?>> renderers = new LinkedHashMap<>();

    public <T extends SubmitNode> void register(FeatureRendererType<T> type, FeatureRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    public Map<FeatureRendererType<?>, FeatureRenderer<?>> getRenderers() {
        return renderers;
    }
}
