/*
 * Injects into LivingEntity so that BackportAttributes values change scale, fall damage, the
 * landing threshold, air loss, jump power, block speed factor, ground speed and water movement.
 * Most hooks first check isDefault and fall back to the original result when the attribute is
 * untouched. The one piece of added state, melvinia$appliedScale, lets tick call m_6210_ only when
 * the scale changes instead of on every tick.
 */
package com.melvinia.mixin.backport;

import com.melvinia.platform.BackportAttributes;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class BackportLivingEntityMixin extends Entity {
    /**
     * Last scale acted on; starting at 1 means an unscaled entity never triggers m_6210_.
     */
    @Unique
    private float melvinia$appliedScale = 1;

    protected BackportLivingEntityMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    @ModifyReturnValue(method = "getScale", at = @At("RETURN"))
    private float melvinia$scale(float original) {
        // Every getScale result is multiplied by the attribute scale, so a scaleOf of 2 doubles
        // whatever vanilla returns.
        return original * BackportAttributes.scaleOf(this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void melvinia$applyScale(CallbackInfo info) {
        final float scaleOf = BackportAttributes.scaleOf(this);
        // The comparison runs at the tail of each tick, so a scale change is picked up within one
        // tick and m_6210_ runs once per change.
        if (scaleOf != this.melvinia$appliedScale) {
            this.melvinia$appliedScale = scaleOf;
            this.m_6210_();
        }
    }

    /**
     * Replaces calculateFallDamage entirely once either attribute is non-default, by setting the
     * return value at HEAD.
     */
    @Inject(method = "calculateFallDamage", at = @At("HEAD"), cancellable = true)
    private void melvinia$fallDamage(float fallDistance, float damageMultiplier,
                                         CallbackInfoReturnable<Integer> info) {
        final AttributeInstance safeFallDistance = BackportAttributes.instance(this, BackportAttributes.SAFE_FALL_DISTANCE);
        final AttributeInstance fallDamageMultiplier = BackportAttributes.instance(this, BackportAttributes.FALL_DAMAGE_MULTIPLIER);
        // Either instance may be null here; the later null checks fall back to the vanilla
        // threshold or a factor of 1.0 for whichever one is missing.
        if (BackportAttributes.isDefault(safeFallDistance) && BackportAttributes.isDefault(fallDamageMultiplier))
            return;

        // Types in EntityTypeTags.f_273841_ take no fall damage, whatever the attributes say.
        if (this.m_6095_().m_204039_(EntityTypeTags.f_273841_)) {
            info.setReturnValue(0);
            return;
        }

        final MobEffectInstance jumpBoostEffect = ((LivingEntity) (Object) this).m_21124_(MobEffects.f_19603_);
        // Without the effect this is 0; with amplifier 1 it is 2.
        final double jumpBoostAmplifier = jumpBoostEffect == null ? 0 : jumpBoostEffect.m_19564_() + 1;
        final float originalThreshold = 3 + (float) jumpBoostAmplifier;
        final float adjustedThreshold = safeFallDistance != null ?
                (float) BackportAttributes.valueWith(safeFallDistance, jumpBoostAmplifier, 0) : originalThreshold;
        // Example: fallDistance 10, a safe distance of 5 from valueWith, damageMultiplier 1 and an
        // attribute value of 0.5 give (10 - 5) * 1 * 0.5 = 2.5, which is passed to Mth.m_14165_.
        info.setReturnValue(Mth.m_14165_((fallDistance - adjustedThreshold) * damageMultiplier *
                (fallDamageMultiplier != null ? fallDamageMultiplier.m_22135_() : 1.0)));
    }

    @ModifyConstant(method = "checkFallDamage", constant = @Constant(floatValue = 3f))
    private float melvinia$landingDust(float original) {
        // The 3f literal in checkFallDamage is replaced by the entity's SAFE_FALL_DISTANCE value,
        // so this threshold follows the attribute rather than a fixed number.
        return (float) BackportAttributes.value(this, BackportAttributes.SAFE_FALL_DISTANCE);
    }

    @Inject(method = "decreaseAirSupply", at = @At("HEAD"), cancellable = true)
    private void melvinia$oxygen(int air, CallbackInfoReturnable<Integer> info) {
        final AttributeInstance attribute = BackportAttributes.instance(this, BackportAttributes.OXYGEN_BONUS);
        // Cancelling at HEAD skips the vanilla body only when the attribute is set; otherwise
        // vanilla decides.
        if (BackportAttributes.isDefault(attribute)) return;

        final double level = BackportAttributes.valueWith(attribute, EnchantmentHelper.m_44918_(
                (LivingEntity) (Object) this), 0);
        // Air is kept when level is positive and the f_19796_ draw is at least 1 / (level + 1);
        // level 3 gives a cutoff of 0.25. Otherwise the air value drops by exactly one.
        info.setReturnValue(level > 0 && this.f_19796_.m_188500_() >= 1 / (level + 1) ? air : air - 1);
    }

    @ModifyConstant(method = "getJumpPower", constant = @Constant(floatValue = 0.42f))
    private float melvinia$jumpStrength(float original) {
        // The 0.42f literal in getJumpPower becomes the JUMP_STRENGTH value.
        return (float) BackportAttributes.value(this, BackportAttributes.JUMP_STRENGTH);
    }

    @ModifyReturnValue(method = "getBlockSpeedFactor", at = @At("RETURN"))
    private float melvinia$movementEfficiency(float original) {
        // Efficiency is capped at 1 here; values above 1 are handled by the friction hook below.
        return Mth.m_14179_((float) Math.min(1, BackportAttributes.value(this, BackportAttributes.MOVEMENT_EFFICIENCY)), original, 1);
    }

    @ModifyReturnValue(method = "getFrictionInfluencedSpeed(F)F", at = @At("RETURN"))
    private float melvinia$terrainAbove100(float original) {
        // On the ground an efficiency of 1.5 multiplies the speed by 1.5; off the ground, or at
        // efficiency 1 or less, the result is untouched.
        if (!this.m_20096_()) return original;
        final double efficiency = BackportAttributes.value(this, BackportAttributes.MOVEMENT_EFFICIENCY);
        if (efficiency <= 1) return original;

        // Only speed up on blocks that slow movement down
        return super.m_6041_() < 1 ? original * (float) efficiency : original;
    }

    /**
     * Replaces the third float local of travel at its first onGround call. With an efficiency of
     * 0.5 the local becomes 1.5, and the cap at 1 keeps it at 3 or below.
     */
    @ModifyVariable(method = "travel", ordinal = 2, at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/world/entity/LivingEntity;onGround()Z"))
    private float melvinia$waterMovementEfficiency(float source) {
        if (BackportAttributes.isDefault(BackportAttributes.instance(this, BackportAttributes.WATER_MOVEMENT_EFFICIENCY))) return source;
        return (float) (3 * Math.min(1, BackportAttributes.waterMovementEfficiency(
                (LivingEntity) (Object) this)));
    }
}
