package com.melvinia.mixin.client;

import com.melvinia.entity.minion.ElementalEntity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Vanilla spawns the Blaze's smoke particles in {@code aiStep} via
 * {@code level.addParticle}; we wrap that call and, for an {@code ElementalEntity},
 * swap the particle for one matching its element. Other Blazes are left untouched.
 */
@Mixin(Blaze.class)
public class ElementalParticleMixin {

    @WrapOperation(method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"))
    private void melvinia$reflavorElementalParticle(Level level, ParticleOptions particle, double x, double y,
            double z, double dx, double dy, double dz, Operation<Void> original) {
        // Cast through Object because the mixin's own type is unrelated to ElementalEntity at
        // compile time.
        if ((Object) this instanceof ElementalEntity elemental) {
            // Elements 1–4 get themed particles. Any other value, 0 included, keeps the vanilla
            // particle.
            ParticleOptions themed = switch (elemental.getElement()) {
                case ElementalEntity.ELEMENT_FROST -> ParticleTypes.SNOWFLAKE;
                case ElementalEntity.ELEMENT_LIGHTNING -> ParticleTypes.ELECTRIC_SPARK;
                // colorFromFloat takes alpha first, so this is fully opaque amber at scale 1.
                case ElementalEntity.ELEMENT_EARTH -> new DustParticleOptions(
                        ARGB.colorFromFloat(1f, 0.48f, 0.36f, 0.22f), 1f); // amber dust
                case ElementalEntity.ELEMENT_AIR -> ParticleTypes.SMALL_GUST;
                default -> particle;
            };
            // Position and velocity are kept from vanilla. Only the particle type changes.
            original.call(level, themed, x, y, z, dx, dy, dz);
        } else {
            original.call(level, particle, x, y, z, dx, dy, dz);
        }
    }
}
