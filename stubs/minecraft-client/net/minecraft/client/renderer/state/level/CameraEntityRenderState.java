// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.state.level;

public class CameraEntityRenderState {
    public boolean isPlayer;
    public float backwardsInterpolatedWalkDistance, bob;
}
