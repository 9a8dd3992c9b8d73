// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.syncher;

// Marks the value type of a synced entry; values are kept as they are (one JVM, no wire format), and a value
// sent to the client is a copy where the type is mutable (an item stack).
public interface EntityDataSerializer<T> {
    static <T> EntityDataSerializer<T> of() {
        return new EntityDataSerializer<>() {};
    }

    default T copy(T value) {
        return value;
    }
}
