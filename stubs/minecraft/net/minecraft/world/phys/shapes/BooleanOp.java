// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.phys.shapes;

/** Shapes are plain box lists: OR unites them, ONLY_FIRST keeps the first shape as it is. */
public enum BooleanOp { OR, ONLY_FIRST }
