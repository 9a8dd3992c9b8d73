// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.syncher;

// Marks the value type of a synced entry; values are kept as they are (one JVM, no wire format).
public interface EntityDataSerializer<T> {
    static <T> EntityDataSerializer<T> of() {
        return new EntityDataSerializer<>() {};
    }
}
