// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
    public static class Display {
        public static class Default {
        }
    }
    public static class Entry {
    }
}
