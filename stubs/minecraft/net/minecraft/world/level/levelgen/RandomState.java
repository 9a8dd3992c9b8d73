// Stand-in for Minecraft 26.x (common side): world generation noise (none here).
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
