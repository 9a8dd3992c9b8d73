package com.melvinia.mixin.backport;

import com.melvinia.platform.BackportAttributes;

import net.minecraft.world.entity.monster.SpellcasterIllager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Scales the 0.6 and 1.8 double literals in SpellcasterIllager.tick by the entity's scaleOf, so
 * both offsets grow or shrink with the caster.
 */
@Mixin(SpellcasterIllager.class)
public abstract class BackportSpellcasterMixin {
    @ModifyConstant(method = "tick", constant = {@Constant(doubleValue = 0.6), @Constant(doubleValue = 1.8)})
    private double melvinia$scaledHands(double original) {
        return original * BackportAttributes.scaleOf((SpellcasterIllager) (Object) this);
    }
}
