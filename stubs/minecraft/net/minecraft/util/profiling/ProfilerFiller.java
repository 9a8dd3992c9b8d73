// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util.profiling;

/** Section timing; the stand-in records nothing. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    default void push(String name) {
    }

    default void pop() {
    }
}
