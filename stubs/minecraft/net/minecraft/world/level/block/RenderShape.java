// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
