// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.resources;

public class PlayerSkin {
    public static class Model {
    }
}
