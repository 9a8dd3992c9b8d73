// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalStart, environmentalEnd = 192.0F, renderDistanceStart, renderDistanceEnd = 192.0F;
}
