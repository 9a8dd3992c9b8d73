package com.melvinia.client.render;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframed Shade animations over the bones of {@link ShadeEntityModel}. Rotations are in
 * degrees and add onto the pose setupAnim has already set; the left side mirrors the right.
 */
public final class ShadeAnimation {

    private ShadeAnimation() {}

    /** One wing beat, looped while the flap state runs: the wings rise together, then sweep down. */
    public static final AnimationDefinition wing_flap = AnimationDefinition.Builder.withLength(0.8F).looping()
            .addAnimation("wing_r", rot(0.0F, 0, 0, 0, 0.3F, 0, -10, 30, 0.55F, 0, 8, -22, 0.8F, 0, 0, 0))
            .addAnimation("wing_l", rot(0.0F, 0, 0, 0, 0.3F, 0, 10, -30, 0.55F, 0, -8, 22, 0.8F, 0, 0, 0))
            .addAnimation("body", new AnimationChannel(AnimationChannel.Targets.POSITION,
                    key(0.0F, KeyframeAnimations.posVec(0, 0, 0)),
                    key(0.3F, KeyframeAnimations.posVec(0, -0.5F, 0)),
                    key(0.55F, KeyframeAnimations.posVec(0, 0.8F, 0)),
                    key(0.8F, KeyframeAnimations.posVec(0, 0, 0))))
            .build();

    /** A two-handed downward slash: wind up over the head, strike, recover. */
    public static final AnimationDefinition attack = AnimationDefinition.Builder.withLength(0.75F)
            .addAnimation("arm_r", rot(0.0F, 0, 0, 0, 0.25F, -150, 0, 10, 0.4F, -20, 0, -5, 0.75F, 0, 0, 0))
            .addAnimation("arm_l", rot(0.0F, 0, 0, 0, 0.25F, -150, 0, -10, 0.4F, -20, 0, 5, 0.75F, 0, 0, 0))
            .addAnimation("body", rot(0.0F, 0, 0, 0, 0.25F, -12, 0, 0, 0.4F, 18, 0, 0, 0.75F, 0, 0, 0))
            .addAnimation("head", rot(0.0F, 0, 0, 0, 0.25F, -10, 0, 0, 0.4F, 15, 0, 0, 0.75F, 0, 0, 0))
            .build();

    /** Head thrown back, arms and wings spread wide, then settling. */
    public static final AnimationDefinition roar = AnimationDefinition.Builder.withLength(1.5F)
            .addAnimation("head", rot(0.0F, 0, 0, 0, 0.3F, -35, 0, 0, 1.1F, -30, 0, 0, 1.5F, 0, 0, 0))
            .addAnimation("arm_r", rot(0.0F, 0, 0, 0, 0.3F, -20, 0, 45, 1.1F, -15, 0, 40, 1.5F, 0, 0, 0))
            .addAnimation("arm_l", rot(0.0F, 0, 0, 0, 0.3F, -20, 0, -45, 1.1F, -15, 0, -40, 1.5F, 0, 0, 0))
            .addAnimation("wing_r", rot(0.0F, 0, 0, 0, 0.3F, 0, -25, 20, 1.1F, 0, -20, 18, 1.5F, 0, 0, 0))
            .addAnimation("wing_l", rot(0.0F, 0, 0, 0, 0.3F, 0, 25, -20, 1.1F, 0, 20, -18, 1.5F, 0, 0, 0))
            .addAnimation("body", rot(0.0F, 0, 0, 0, 0.3F, -10, 0, 0, 1.1F, -8, 0, 0, 1.5F, 0, 0, 0))
            .build();

    /** A rotation channel from groups of (time, x, y, z) in degrees, smoothed between keys. */
    private static AnimationChannel rot(float... timeXyz) {
        Keyframe[] keys = new Keyframe[timeXyz.length / 4];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = key(timeXyz[i * 4], KeyframeAnimations.degreeVec(
                    timeXyz[i * 4 + 1], timeXyz[i * 4 + 2], timeXyz[i * 4 + 3]));
        }
        return new AnimationChannel(AnimationChannel.Targets.ROTATION, keys);
    }

    private static Keyframe key(float time, org.joml.Vector3f target) {
        return new Keyframe(time, target, AnimationChannel.Interpolations.CATMULLROM);
    }
}
