// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.animation;

import net.minecraft.world.entity.AnimationState;

// A baked keyframe animation; the stand-in bakes none, so applying it leaves the parts as they are.
public class KeyframeAnimation {
    public void apply(long timeMillis, float scale) {}

    public void apply(AnimationState state, float ageInTicks) {
        state.ifStarted(s -> apply(s.getTimeInMillis(ageInTicks), 1.0F));
    }
}
