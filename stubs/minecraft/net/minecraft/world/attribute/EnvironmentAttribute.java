// Stand-in for Minecraft 26.x (common side): one environment value, computed from the level.
package net.minecraft.world.attribute;

import java.util.function.BiFunction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class EnvironmentAttribute<T> {
    private final BiFunction<Level, Vec3, T> value;

    EnvironmentAttribute(BiFunction<Level, Vec3, T> value) { this.value = value; }

    public T valueAt(Level level, Vec3 pos) { return value.apply(level, pos); }
}
