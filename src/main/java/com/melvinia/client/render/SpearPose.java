/*
 * Computes spear-holding poses from a use time in ticks. Phases.of turns the time into eased
 * phases. firstPersonHold applies them as translations and pivoted rotations to a first-person
 * PoseStack. thirdPersonArm aims a model arm along the head and then adds use offsets. Every
 * easing helper maps 0 to 0 and 1 to 1.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * First- and third-person poses for holding and using a spear, driven by the use time.
 */
public final class SpearPose {
    /** Ticks the wind-up takes to reach its full pose. */
    static final int CHARGE = 15;
    static final int WINDOW_1 = 100;
    static final int WINDOW_2 = 200;
    static final int WINDOW_3 = 300;

    private static final float RAD = Mth.DEG_TO_RAD;
    private static final float DEG = Mth.RAD_TO_DEG;

    private SpearPose() {
    }

    /**
     * The eased animation phases of a spear use, sampled at one use time.
     */
    record Phases(
        float progress, float early, float middle, float late, float raise, float settle, float drop,
        float strength, float sideSway, float bob
    ) {
        static Phases of(float useTime) {
            int raiseStart = 115 - 20;
            int planted = 215;
            int settleStart = planted - 40;
            int hold = 315;

            // base reaches 1 after CHARGE ticks and is split into three sub-ramps: at use time 9,
            // base is 0.6, early is 1, middle is 0.33 and late is 0.
            float base = ramp(useTime, 0, CHARGE);
            float early = ramp(base, 0, 0.5f);
            float middle = 1 * ramp(base, 0.5f, 0.8f);
            float late = ramp(base, 0.8f, 1);

            float raise = 0 * ramp(useTime, raiseStart, settleStart);
            float settle = 0 * easeOutCubic(easeInOutElastic(ramp(useTime - 20, settleStart, planted)));
            float drop = 0 * ramp(useTime, hold - 5, hold);
            // rises to 2 easing out of the raise, falls back to 0 easing in to the drop-off
            float strength = 2 * easeOutCirc(raise) - 2 * easeInCirc(drop);
            float sideSway = Mth.sin(useTime * 19 * RAD) * strength;
            float bob = Mth.sin(useTime * 30 * RAD) * strength;

            return new Phases(base, early, middle, late, raise, settle, drop, strength, sideSway, bob);
        }
    }

    /**
     * Linear 0-to-1 position of time between start and end, clamped outside that span; end must
     * differ from start.
     */
    static float ramp(float time, float start, float end) {
        return Mth.clamp((time - start) / (end - start), 0, 1);
    }

    static float easeInOutSine(float x) {
        return -(Mth.cos((float) Math.PI * x) - 1) / 2;
    }

    static float easeOutQuart(float x) {
        float sq = (1 - x) * (1 - x);
        return 1 - sq * sq;
    }

    static float easeOutCubic(float x) {
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    static float easeOutCirc(float x) {
        return (float) Math.sqrt(1 - (x - 1) * (x - 1));
    }

    static float easeInCirc(float x) {
        return 1 - (float) Math.sqrt(1 - x * x);
    }

    static float easeInOutElastic(float x) {
        // The endpoints are pinned because the formula gives small nonzero offsets at exactly 0
        // and 1.
        if (x == 0) return 0;
        if (x == 1) return 1;
        double spring = Math.sin((20 * x - 11.125) * 1.3962634801864624);
        return x < 0.5f
            ? (float) (-(Math.pow(2, 20 * x - 10) * spring) / 2)
            : (float) (Math.pow(2, -20 * x + 10) * spring / 2 + 1);
    }

    static float easeInOutBack(float x) {
        // The result dips below 0 early, rises above 1 late, and passes 0.5 at x = 0.5.
        float s = 1.70158f * 1.525f;
        if (x < 0.5f) {
            return 4 * x * x * ((s + 1) * 2 * x - s) / 2;
        }
        float u = 2 * x - 2;
        return (u * u * ((s + 1) * u + s) + 2) / 2;
    }

    /** A short downward bob: a quick drop over ticks 1-3, eased back out by tick 10. */
    static float dip(float time) {
        // At tick 2, back is easeOutQuart(0.5) = 0.9375 and into is 0, so the dip is 0.375; from
        // tick 10 on, both are 1 and the dip is 0.
        float into = easeInOutSine(ramp(time, 3, 10));
        float back = easeOutQuart(ramp(time, 1, 3));
        return 0.4f * (back - into);
    }

    public static void firstPersonHold(float dipAt, PoseStack pose, float useTime, HumanoidArm arm) {
        Phases t = Phases.of(useTime);
        // For the left arm this mirrors the sideways translation, the yaw and the yaw pivot.
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;

        float translateX = t.progress * 0.15f + t.late * -0.05f + t.raise * -0.1f + t.sideSway * 0.005f;
        float translateY = t.progress * -0.075f + t.middle * 0.075f + t.bob * 0.01f;
        double translateZ = t.early * 0.05 + t.late * -0.05 + t.sideSway * 0.005f;
        float angleX = -65 * easeInOutBack(t.progress) - 35 * t.settle + 100 * t.drop + -0.5f * t.bob;
        // The -90 yaw turn happens entirely while progress goes from 0.5 to 0.55.
        float angleY = -90 * ramp(t.progress, 0.5f, 0.55f) + 90 * t.raise + 2 * t.sideSway;

        pose.translate(side * translateX, translateY, translateZ);
        // Both rotations use offset pivots rather than the origin; the dip translation comes after
        // them, so it moves along the rotated frame.
        pose.rotateAround(Axis.XP.rotationDegrees(angleX), 0, 0.1f, 0);
        pose.rotateAround(Axis.YN.rotationDegrees(side * angleY), side * 0.15f, 0, 0);
        pose.translate(0, -dip(dipAt), 0);
    }

    public static void thirdPersonArm(ModelPart arm, ModelPart head, boolean right, boolean attacking, float useTime) {
        int side = right ? 1 : -1;
        // The arm starts from the head's yaw and pitch so it points where the player looks.
        arm.yRot = -0.1f * side + head.yRot;
        arm.xRot = -Mth.HALF_PI + head.xRot + 0.8f;
        if (attacking) {
            arm.xRot -= 0.9599311f;
        }

        // keep the arm within reach, limits in degrees
        arm.yRot = RAD * Math.clamp(DEG * arm.yRot, -60, 60);
        arm.xRot = RAD * Math.clamp(DEG * arm.xRot, -120, 30);

        // The clamp comes before the use offsets below, so those offsets can carry the arm past
        // the limits; with no use time, the clamped aim is final.
        if (useTime <= 0) return;
        Phases t = Phases.of(useTime);

        float armSway = 1.0f;
        float openX = -40 * t.early + 30 * t.middle + -20 * t.late + 20 * t.settle + 10 * t.drop;
        float openY = t.bob;
        float openZ = t.sideSway;
        float shakeX = 0.6f * t.sideSway;

        arm.yRot += -side * openY * RAD * t.strength * armSway;
        // zRot is added to rather than set, so it builds on whatever value the model held before
        // this call.
        arm.zRot += -side * openZ * RAD * t.strength * (armSway * 0.5f);
        arm.xRot += RAD * (openX + shakeX * t.strength);
    }
}
