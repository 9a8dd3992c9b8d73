// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

public record SwingAnimation(Type type, int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(Type.WHACK, 6);

    public enum Type { NONE, WHACK, STAB }
}
