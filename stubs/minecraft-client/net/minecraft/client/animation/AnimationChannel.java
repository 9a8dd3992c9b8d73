// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.animation;

// What a channel moves (position, rotation, scale) and its keyframes in time order.
public record AnimationChannel(Target target, Keyframe... keyframes) {
    public interface Target {}

    public interface Interpolation {}

    public enum Targets implements Target { POSITION, ROTATION, SCALE }

    public enum Interpolations implements Interpolation { LINEAR, CATMULLROM }
}
