// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.feature.submit;

import net.minecraft.client.renderer.feature.FeatureRendererType;

// Something submitted for a frame, drawn by the feature renderer of its type.
public interface SubmitNode {
    FeatureRendererType<?> featureType();
}
