// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

public interface EnvironmentAttributeReader {
    <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 pos);
}
