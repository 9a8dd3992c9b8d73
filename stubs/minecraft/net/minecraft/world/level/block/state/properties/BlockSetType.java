// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block.state.properties;

/** The wood or metal family of a door: which sounds it plays. */
public record BlockSetType(String name) {
    public static final BlockSetType OAK = new BlockSetType("oak");
}
