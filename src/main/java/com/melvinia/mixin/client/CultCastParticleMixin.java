/*
 * Wraps the ColorParticleOption.create call in a spellcaster illager's tick and substitutes colors
 * for two exact custom names. The match is exact and case-sensitive, so any illager given either
 * name, by name tag or otherwise, is recolored.
 */
package com.melvinia.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.monster.illager.SpellcasterIllager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Recolors the vanilla spell-casting swirl: purple for the Cult Initiate and a
 * near-black violet for the Cursed Prophet.
 */
@Mixin(SpellcasterIllager.class)
public class CultCastParticleMixin {

    /**
     * Red, green and blue components in the 0 to 1 range that create expects.
     */
    private static final float PR = 0.42f, PG = 0.0f, PB = 0.55f;
    // The Cursed Prophet — near-black with a violet tint.
    private static final float DR = 0.09f, DG = 0.02f, DB = 0.12f;

    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/core/particles/ColorParticleOption;create(Lnet/minecraft/core/particles/ParticleType;FFF)Lnet/minecraft/core/particles/ColorParticleOption;"))
    private ColorParticleOption melvinia$cultSwirl(ParticleType<ColorParticleOption> type, float r, float g,
            float b, Operation<ColorParticleOption> original) {
        SpellcasterIllager self = (SpellcasterIllager) (Object) this;
        // Checked first because getCustomName is only read when a name is set.
        if (self.hasCustomName()) {
            String name = self.getCustomName().getString();
            if ("The Cursed Prophet".equals(name)) return original.call(type, DR, DG, DB);
            if ("Cult Initiate".equals(name)) return original.call(type, PR, PG, PB);
        }
        // Unnamed illagers and any other name keep the colors vanilla passed in.
        return original.call(type, r, g, b);
    }
}
