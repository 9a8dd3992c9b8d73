/*
 * Keeps movement efficiency above 1 from overshooting vanilla terrain and water formulas. Terrain
 * is clamped in getBlockSpeedFactor, then the excess is reapplied as a ground speed multiplier on
 * slowing blocks; water efficiency is clamped wherever travelInWater reads it.
 */
package com.melvinia.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
public abstract class GameStatsAbove100Mixin extends Entity {

    protected GameStatsAbove100Mixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    @WrapOperation(method = "getBlockSpeedFactor", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;lerp(FFF)F"))
    private float melvinia$terrainAtMost100(float delta, float start, float end, Operation<Float> original) {
        // Clamping the interpolation factor keeps lerp from extrapolating past its end value;
        // lerp(1.5, 0.4, 1) would give 1.3, while the clamped call gives 1.0.
        return original.call(Math.min(delta, 1f), start, end);
    }

    @ModifyReturnValue(method = "getFrictionInfluencedSpeed(F)F", at = @At("RETURN"))
    private float melvinia$terrainAbove100(float original) {
        if (!onGround()) {
            return original;
        }

        double movementEfficiency = ((LivingEntity) (Object) this).getAttributeValue(Attributes.MOVEMENT_EFFICIENCY);
        if (movementEfficiency <= 1.0) {
            return original;
        }

        // Entity's own block factor, not the clamped override, decides whether the ground is
        // slowing; if it is, efficiency 1.5 turns a speed of 0.1 into 0.15.
        return super.getBlockSpeedFactor() < 1f ? original * (float) movementEfficiency : original;
    }

    @WrapOperation(method = "travelInWater", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getAttributeValue(Lnet/minecraft/core/Holder;)D"))
    private double melvinia$waterAtMost100(LivingEntity entity, Holder<Attribute> attribute, Operation<Double> original) {
        double value = original.call(entity, attribute);
        // Every attribute read inside travelInWater passes through here; only water efficiency is
        // clamped, the others return unchanged.
        if (attribute == Attributes.WATER_MOVEMENT_EFFICIENCY) {
            value = Math.min(value, 1.0);
        }
        return value;
    }
}
