// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.StagedVertexBuffer;

public class FeatureFrameContext {
    private final StagedVertexBuffer stagedVertexBuffer = new StagedVertexBuffer();

    public StagedVertexBuffer stagedVertexBuffer() { return stagedVertexBuffer; }
}
