/*
 * Adds a synced integer duration to displays, defined with a default of 0 and set through
 * melvinia$setPosRotInterpolationDuration. The overridden m_6453_ reads it: at 0 or less it defers
 * to the superclass, otherwise it stores the incoming position and rotation as a target along with
 * a step count. On each tick where the level's f_46443_ flag holds, the tick hook moves the
 * display a 1/steps fraction of the remaining way and counts down, so the display lands on the
 * target when steps reaches zero.
 */
package com.melvinia.mixin.platform;

import com.melvinia.access.DisplayInterpolationAccess;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a synced position and rotation interpolation duration to displays. When it is
 * positive, the client moves the display toward each received position and rotation
 * over that many ticks instead of the default handling.
 */
@Mixin(Display.class)
public abstract class DisplayPosRotInterpolationMixin extends Entity implements DisplayInterpolationAccess {

    /**
     * Registered against Display.class, so the id is allocated among Display's synced entries; its
     * 0 default is defined in defineSynchedData.
     */
    @Unique
    private static final EntityDataAccessor<Integer> MELVINIA$POS_ROT_INTERPOLATION_DURATION =
        SynchedEntityData.m_135353_(Display.class, EntityDataSerializers.f_135028_);

    /**
     * Set when a target is stored and cleared when the countdown ends; the tick hook does nothing
     * while it is false.
     */
    @Unique
    private boolean melvinia$lerping;

    /**
     * Ticks left until the target is reached; each new m_6453_ call resets it to the full
     * duration, restarting from wherever the display is now.
     */
    @Unique
    private int melvinia$steps;

    /**
     * Target coordinates and angles from the latest m_6453_ call; the angles are held as doubles
     * and cast back to float when applied.
     */
    @Unique
    private double melvinia$targetX;

    @Unique
    private double melvinia$targetY;

    @Unique
    private double melvinia$targetZ;

    @Unique
    private double melvinia$targetYRot;

    @Unique
    private double melvinia$targetXRot;

    private DisplayPosRotInterpolationMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * At TAIL, so the entry is added after the original's own definitions.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void melvinia$defineDuration(CallbackInfo info) {
        f_19804_.m_135372_(MELVINIA$POS_ROT_INTERPOLATION_DURATION, 0);
    }

    @Override
    public void melvinia$setPosRotInterpolationDuration(int ticks) {
        f_19804_.m_135381_(MELVINIA$POS_ROT_INTERPOLATION_DURATION, ticks);
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // A duration of 0 or less keeps the superclass handling, including its steps and teleport
        // arguments, which the interpolating branch ignores.
        int opted = f_19804_.m_135370_(MELVINIA$POS_ROT_INTERPOLATION_DURATION);
        if (opted <= 0) {
            super.m_6453_(x, y, z, yRot, xRot, steps, teleport);
            return;
        }

        melvinia$lerping = true;
        melvinia$steps = opted;
        melvinia$targetX = x;
        melvinia$targetY = y;
        melvinia$targetZ = z;
        melvinia$targetYRot = yRot;
        melvinia$targetXRot = xRot;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void melvinia$stepTowardTarget(CallbackInfo info) {
        // Returns when the level's f_46443_ flag is false or no target is pending.
        if (!m_9236_().f_46443_ || !melvinia$lerping) {
            return;
        }
        if (melvinia$steps == 0) {
            m_6034_(melvinia$targetX, melvinia$targetY, melvinia$targetZ);
            m_19915_((float) melvinia$targetYRot, (float) melvinia$targetXRot);
            // Sets the previous position and rotation to the current ones.
            m_146867_();
            melvinia$lerping = false;
            return;
        }

        // Example: with 4 steps left, x going from 0 to 8 moves a quarter, then a third, a half
        // and all of what remains, giving 2, 4, 6, 8.
        double t = 1.0 / melvinia$steps;
        double x = Mth.m_14139_(t, m_20185_(), melvinia$targetX);
        double y = Mth.m_14139_(t, m_20186_(), melvinia$targetY);
        double z = Mth.m_14139_(t, m_20189_(), melvinia$targetZ);
        // Yaw steps by t times the difference passed through Mth.m_14175_, while pitch uses the
        // same interpolation as position.
        float yRot = (float) (m_146908_() + t * Mth.m_14175_(melvinia$targetYRot - m_146908_()));
        float xRot = (float) Mth.m_14139_(t, m_146909_(), melvinia$targetXRot);

        m_6034_(x, y, z);
        m_19915_(yRot, xRot);

        // Clearing lerping at zero ends the movement on the tick that lands on the target.
        melvinia$steps--;
        if (melvinia$steps == 0) {
            melvinia$lerping = false;
        }
    }
}
