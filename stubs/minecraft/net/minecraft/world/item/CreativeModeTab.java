// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Builder {
    }
    public static class Output {
    }
    public static class Type {
    }
}
