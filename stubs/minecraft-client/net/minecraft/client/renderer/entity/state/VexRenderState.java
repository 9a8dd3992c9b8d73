// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity.state;

public class VexRenderState extends HumanoidRenderState {
}
