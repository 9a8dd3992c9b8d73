// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util.datafix;

/** Kinds of saved data a DataFixer can upgrade (the stand-in upgrades nothing). */
public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, STRUCTURE, SAVED_DATA_MAP_INDEX, SAVED_DATA_COMMAND_STORAGE
}
