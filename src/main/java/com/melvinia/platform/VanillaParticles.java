/*
 * Holds particle types under fixed names. Four melvinia types are created and passed to
 * Reg.register with the particle registry, keeping what it returns. Two existing vanilla types are
 * aliased. Registration happens as the static fields initialise, which register() triggers by
 * loading the class.
 */
package com.melvinia.platform;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Provides access to particle types.
 */
public final class VanillaParticles {

    private VanillaParticles() {
    }

    // Registered particle types
    public static final SimpleParticleType WHITE_SMOKE =
            Reg.register(BuiltInRegistries.f_257034_,
                    new ResourceLocation("melvinia", "white_smoke"),
                    new SimpleParticleType(false));

    /**
     * These initialisers run in declaration order, once, when the class first loads; nothing
     * registers them again on later calls to register().
     */
    public static final SimpleParticleType CORRUPT_MOTE =
            Reg.register(BuiltInRegistries.f_257034_,
                    new ResourceLocation("melvinia", "corrupt_mote"),
                    new SimpleParticleType(false));

    public static final SimpleParticleType CULT_SWIRL =
            Reg.register(BuiltInRegistries.f_257034_,
                    new ResourceLocation("melvinia", "cult_swirl"),
                    new SimpleParticleType(false));

    public static final SimpleParticleType PROPHET_SWIRL =
            Reg.register(BuiltInRegistries.f_257034_,
                    new ResourceLocation("melvinia", "prophet_swirl"),
                    new SimpleParticleType(false));

    // Vanilla particle types
    public static final SimpleParticleType GUST_EMITTER_LARGE = ParticleTypes.f_123813_;
    /**
     * The two vanilla aliases are not registered here; they are the same objects as their
     * ParticleTypes constants.
     */
    public static final SimpleParticleType SMALL_GUST = ParticleTypes.f_123759_;

    /**
     * Loads the class so its field initializers register the particle types.
     * Intentionally empty.
     */
    public static void register() {
    }
}
