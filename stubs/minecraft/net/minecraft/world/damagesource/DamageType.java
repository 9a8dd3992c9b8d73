// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
