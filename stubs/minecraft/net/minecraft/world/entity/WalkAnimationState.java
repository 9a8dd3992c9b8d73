// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;

    public void update(float targetSpeed, float factor, float positionScale) {
        speedOld = speed;
        speed += (Math.min(targetSpeed, 1.0F) - speed) * factor;
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }
}
