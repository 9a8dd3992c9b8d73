// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util.profiling;

public final class Profiler {
    private Profiler() {
    }

    public static ProfilerFiller get() {
        return ProfilerFiller.EMPTY;
    }
}
