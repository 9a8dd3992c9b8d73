// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
