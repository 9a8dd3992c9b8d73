// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

public class Tool {
    public static class Rule {
    }
}
