// Stand-in for Minecraft 26.x (common side): the difficulty at a place and time (nothing reads it here).
package net.minecraft.world;

public class DifficultyInstance {
}
