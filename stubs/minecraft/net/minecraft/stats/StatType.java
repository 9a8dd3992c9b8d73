// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** A family of statistics, one per registry value (e.g. items used). */
public class StatType<T> {
    private final Registry<T> registry;
    private final Identifier id;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(Registry<T> registry, Identifier id) {
        this.registry = registry;
        this.id = id;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    public Identifier id() {
        return id;
    }

    public synchronized Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
