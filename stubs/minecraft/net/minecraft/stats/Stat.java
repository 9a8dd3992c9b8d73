// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

/** One statistic: a type and a value; key() names it as a custom-stat id (type path/value id). */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public Identifier key() {
        Identifier v = type.getRegistry().getKey(value);
        return type.id().withSuffix("/" + (v == null ? "unknown" : v.getNamespace() + "." + v.getPath()));
    }

    @Override
    public String toString() {
        return key().toString();
    }
}
