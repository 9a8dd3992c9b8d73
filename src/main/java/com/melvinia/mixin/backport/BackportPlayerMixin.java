/*
 * Player-only hooks for backport attributes: getDimensions scales the hitbox except while
 * sleeping, getDigSpeed is adjusted at three call sites, getSpeed is raised for sneaking
 * efficiency above 1, and the sweeping ratio in attack can be replaced. Each hook reads the
 * player's attribute at the moment it is called.
 */
package com.melvinia.mixin.backport;

import com.melvinia.platform.BackportAttributes;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Player.class)
public abstract class BackportPlayerMixin extends LivingEntity {
    protected BackportPlayerMixin(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @ModifyReturnValue(method = "getDimensions", at = @At("RETURN"))
    private EntityDimensions melvinia$scaledPose(EntityDimensions original, @Local(argsOnly = true) Pose pose) {
        final float scale = BackportAttributes.scaleOf(this);
        // A scale of exactly 1, or the SLEEPING pose, returns the original dimensions; any other
        // scale goes through m_20388_.
        return scale == 1 || pose == Pose.SLEEPING ? original : original.m_20388_(scale);
    }

    /**
     * remap = false on the method with remap = true on the target means only the target descriptor
     * is mapped. The float local is changed just before hasDigSpeed is called.
     */
    @ModifyVariable(method = "getDigSpeed",
            remap = false,
            ordinal = 0,
            at = @At(value = "INVOKE",
                    remap = true,
                    target = "Lnet/minecraft/world/effect/MobEffectUtil;hasDigSpeed(Lnet/minecraft/world/entity/LivingEntity;)Z"))
    private float melvinia$miningEfficiency(float original) {
        // MINING_EFFICIENCY is added only when the speed is above 1, so a speed of 4 with
        // efficiency 2 becomes 6 while a speed of 1 is left alone.
        return original > 1 ? original + (float) BackportAttributes.value(this, BackportAttributes.MINING_EFFICIENCY) : original;
    }

    @ModifyVariable(method = "getDigSpeed",
            remap = false,
            ordinal = 0,
            at = @At(value = "INVOKE",
                    remap = true,
                    target = "Lnet/minecraft/world/entity/player/Player;isEyeInFluid(Lnet/minecraft/tags/TagKey;)Z"))
    private float melvinia$blockBreakSpeed(float original) {
        // The speed is multiplied by BLOCK_BREAK_SPEED just before isEyeInFluid is called; a value
        // of 1 leaves it unchanged.
        return original * (float) BackportAttributes.value(this, BackportAttributes.BLOCK_BREAK_SPEED);
    }

    @ModifyVariable(method = "getDigSpeed",
            remap = false,
            ordinal = 0,
            at = @At(value = "INVOKE",
                    remap = true,
                    target = "Lnet/minecraft/world/entity/player/Player;onGround()Z"))
    private float melvinia$submergedMiningSpeed(float original) {
        final AttributeInstance attribute = BackportAttributes.instance(this, BackportAttributes.SUBMERGED_MINING_SPEED);
        if (!BackportAttributes.isDefault(attribute) && this.m_204029_(FluidTags.f_13131_))
            return original * (float) (attribute.m_22135_() / 0.2D);
        return original;
    }

    @ModifyReturnValue(method = "getSpeed", at = @At("RETURN"))
    private float melvinia$sneakAbove100(float original) {
        // Returns early unless m_6047_() or m_20143_() is true.
        if (!this.m_6047_() && !this.m_20143_()) return original;

        final double sneakingSpeed = BackportAttributes.sneakingSpeed(this);
        // Sneaking speeds of 1 or less leave the result unchanged; 1.5 multiplies it by 1.5.
        return sneakingSpeed > 1 ? original * (float) sneakingSpeed : original;
    }

    @WrapOperation(method = "attack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/enchantment/EnchantmentHelper;" +
                            "getSweepingDamageRatio(Lnet/minecraft/world/entity/LivingEntity;)F"))
    private float melvinia$sweepingDamageRatio(LivingEntity entity, Operation<Float> original) {
        // The original ratio is always computed first, because valueWith uses it as its base.
        final float origSweepingDamageRatio = original.call(entity);
        final AttributeInstance attribute = BackportAttributes.instance(entity, BackportAttributes.SWEEPING_DAMAGE_RATIO);
        return BackportAttributes.isDefault(attribute) ? origSweepingDamageRatio :
                (float) BackportAttributes.valueWith(attribute, origSweepingDamageRatio, 0);
    }
}
