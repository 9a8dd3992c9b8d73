// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

public record FeatureRendererType<T extends SubmitNode>(String name) {
    public static <T extends SubmitNode> FeatureRendererType<T> create(String name) { return new FeatureRendererType<>(name); }
}
