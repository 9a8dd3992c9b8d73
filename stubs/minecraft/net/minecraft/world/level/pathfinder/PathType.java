// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED, OPEN, WALKABLE, WATER, LAVA, DANGER_FIRE, DAMAGE_OTHER
}
