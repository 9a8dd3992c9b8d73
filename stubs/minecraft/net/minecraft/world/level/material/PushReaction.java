// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY, POPPED }
