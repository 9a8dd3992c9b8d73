// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util;

/** A value (usually an enum constant) with a stable lower-case name. */
public interface StringRepresentable {
    String getSerializedName();
}
