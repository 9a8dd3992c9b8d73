// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalEnd = 192.0F, renderDistanceEnd = 192.0F;
}
