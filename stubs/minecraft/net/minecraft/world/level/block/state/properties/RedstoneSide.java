// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum RedstoneSide implements StringRepresentable {
    UP, SIDE, NONE;

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
