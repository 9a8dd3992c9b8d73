// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
