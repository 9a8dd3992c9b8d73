/*
 * Wraps the knockback-dampener call inside Explosion.explode. Vanilla behaviour is kept whenever
 * the explosion knockback resistance attribute is at its default; otherwise the entity's knockback
 * is scaled by one minus the attribute value.
 */
package com.melvinia.mixin.backport;

import com.melvinia.platform.BackportAttributes;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Explosion.class)
public abstract class BackportExplosionMixin {
    @WrapOperation(method = "explode",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/enchantment/ProtectionEnchantment;" +
                            "getExplosionKnockbackAfterDampener(Lnet/minecraft/world/entity/LivingEntity;D)D"))
    private double melvinia$explosionKnockbackResistance(LivingEntity entity, double knockback,
                                                             Operation<Double> original) {
        final AttributeInstance attribute = BackportAttributes.instance(entity,
                BackportAttributes.EXPLOSION_KNOCKBACK_RESISTANCE);
        // With a default attribute the original dampener runs unchanged, so entities without the
        // attribute behave exactly as before.
        if (BackportAttributes.isDefault(attribute)) return original.call(entity, knockback);

        // The attribute is combined through valueWith with 0.15 times the m_44836_ count for
        // Enchantments.f_44968_. Min(1, …) floors the multiplier at zero: if valueWith yields
        // 0.45, knockback 2.0 becomes 1.1, and any value of 1 or more removes all knockback.
        return knockback * (1 - Math.min(1, BackportAttributes.valueWith(attribute,
                0.15 * EnchantmentHelper.m_44836_(Enchantments.f_44968_, entity), 0)));
    }
}
