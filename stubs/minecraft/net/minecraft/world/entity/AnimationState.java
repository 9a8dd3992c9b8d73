// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity;

import java.util.function.Consumer;

// Started at a tick (-1: stopped); time is measured from that tick.
public class AnimationState {
    private int startTick = -1;

    public void start(int tick) {
        startTick = tick;
    }

    public void stop() {
        startTick = -1;
    }

    public boolean isStarted() {
        return startTick != -1;
    }

    public void ifStarted(Consumer<AnimationState> action) {
        if (isStarted()) action.accept(this);
    }

    public long getTimeInMillis(float ageInTicks) {
        return (long) ((ageInTicks - startTick) * 50.0F);
    }

    public void copyFrom(AnimationState other) {
        startTick = other.startTick;
    }
}
